package org.dranovex.asaf.frame;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Accepts folders and the files ending with one extension, given with its dot (".png").
 */
public class DefaultFileFilter extends FileFilter {

	private final String extension;
	private final String description;

	public DefaultFileFilter(String extension, String description) {
		this.extension = extension;
		this.description = description;
	}

	public String getExtension() {
		return extension;
	}

	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(extension.toLowerCase());
	}

	public String getDescription() {
		return description;
	}
}
