package org.dranovex.asaf;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;

/**
 * The texts and images of every bundle: each bundle adds its resource bundle by base name, and a
 * key is looked up in the bundles added last first. An image key holds a path, relative to the
 * folder of its resource bundle or absolute when it starts with '/'.
 */
public class ResourceMap {

	private static final List<Object[]> bundles = new ArrayList<Object[]>();

	/**
	 * The instance that the rb fields hold; its lookups are the static ones.
	 */
	public ResourceMap() {
	}

	public static synchronized void add(String bundleBaseName, ClassLoader loader) {
		for (Object[] b : bundles) {
			if (b[0].equals(bundleBaseName))
				return;
		}
		ResourceBundle rb = ResourceBundle.getBundle(bundleBaseName, Locale.getDefault(), loader);
		bundles.add(0, new Object[] { bundleBaseName, rb, loader });
	}

	static synchronized boolean tryAdd(String bundleBaseName, ClassLoader loader) {
		try {
			add(bundleBaseName, loader);
			return true;
		} catch (MissingResourceException e) {
			return false;
		}
	}

	private static synchronized Object[] find(String key) {
		for (Object[] b : bundles) {
			if (((ResourceBundle) b[1]).containsKey(key))
				return b;
		}
		return null;
	}

	/**
	 * Returns the key itself when no bundle holds it.
	 */
	public static String getString(String key) {
		Object[] b = find(key);
		return b == null ? key : ((ResourceBundle) b[1]).getString(key);
	}

	public static boolean hasText(String key) {
		return find(key) != null;
	}

	/**
	 * The text is a java.text.MessageFormat pattern: {0} is the first argument.
	 */
	public static String getString(String key, Object... args) {
		return MessageFormat.format(getString(key), args);
	}

	public static ImageIcon getImageIcon(String key) {
		return getImageIcon(key, false);
	}

	/**
	 * Returns null when the key or its image is missing, or a blank 16x16 icon if placeholder is
	 * true.
	 */
	public static ImageIcon getImageIcon(String key, boolean placeholder) {
		Object[] b = find(key);
		if (b != null) {
			String path = ((ResourceBundle) b[1]).getString(key).trim();
			if (!path.startsWith("/")) {
				String base = (String) b[0];
				path = base.substring(0, base.lastIndexOf('.') + 1).replace('.', '/') + path;
			} else {
				path = path.substring(1);
			}
			URL url = ((ClassLoader) b[2]).getResource(path);
			if (url != null)
				return new ImageIcon(url);
		}
		return placeholder ? new ImageIcon(new java.awt.image.BufferedImage(16, 16,
				java.awt.image.BufferedImage.TYPE_INT_ARGB)) : null;
	}
}
