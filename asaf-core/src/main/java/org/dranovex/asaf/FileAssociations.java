/*
 * Keeps four static registries: a file extension mapped to an editor class, to a syntax style name
 * and to a tab icon, and an XML root namespace URI mapped to an extension. Extension keys are
 * lower-cased on every put and get, so "XML" and "xml" share one entry, while namespace URIs must
 * match exactly. Every method is static synchronized on the class, so registrations and lookups
 * from different threads see one state.
 */
package org.dranovex.asaf;

import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;

/**
 * Which editor, syntax style and icon a file extension gets, and which extension an XML file
 * gets from its root element's namespace.
 */
public class FileAssociations {

	private static final Map<String, Class<?>> editors = new HashMap<String, Class<?>>();
	private static final Map<String, String> styles = new HashMap<String, String>();
	private static final Map<String, Icon> icons = new HashMap<String, Icon>();
	private static final Map<String, String> xmlTypes = new HashMap<String, String>();

	/**
	 * Replaces any editor already registered for the extension; a null extension throws
	 * NullPointerException from toLowerCase.
	 */
	public static synchronized void addEditor(String ext, Class<? extends FileTab> editor) {
		editors.put(ext.toLowerCase(), editor);
	}

	public static synchronized void removeEditor(String ext) {
		editors.remove(ext.toLowerCase());
	}

	public static synchronized Class<?> getEditor(String ext) {
		return editors.get(ext.toLowerCase());
	}

	public static synchronized void addEditorStyle(String ext, String syntaxStyle) {
		styles.put(ext.toLowerCase(), syntaxStyle);
	}

	static synchronized String getEditorStyle(String ext) {
		return styles.get(ext.toLowerCase());
	}

	public static synchronized void addEditorIcon(String ext, Icon icon) {
		icons.put(ext.toLowerCase(), icon);
	}

	static synchronized Icon getEditorIcon(String ext) {
		return icons.get(ext.toLowerCase());
	}

	/**
	 * The extension stored here is then looked up in editors, as Utils.getFileEditor does for .xml
	 * files.
	 */
	public static synchronized void addXMLType(String namespaceUri, String ext) {
		xmlTypes.put(namespaceUri, ext);
	}

	public static synchronized void removeXMLType(String namespaceUri) {
		xmlTypes.remove(namespaceUri);
	}

	static synchronized String getXMLType(String namespaceUri) {
		return xmlTypes.get(namespaceUri);
	}
}
