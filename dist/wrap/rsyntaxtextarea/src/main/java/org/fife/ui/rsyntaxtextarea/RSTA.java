package org.fife.ui.rsyntaxtextarea;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.fife.rsta.ac.LanguageSupport;
import org.fife.rsta.ac.LanguageSupportFactory;

/**
 * Written for this project, not part of RSyntaxTextArea: lets the language support factory load
 * language supports that live in another bundle. {@link LanguageSupportFactory#getSupportFor(String)}
 * loads a registered class by name with this bundle's class loader, which under OSGi cannot see a
 * bundle such as the BPMN editor; {@link #setClassLoader(ClassLoader)} makes the factory look each
 * registered class up through the given loader first.
 */
public class RSTA {

	private RSTA() {
	}

	/**
	 * Sets the class loader through which the factory loads the language supports registered with
	 * {@link LanguageSupportFactory#addLanguageSupport(String, String)}. A class the loader cannot
	 * find is left to the factory's own lookup.
	 */
	@SuppressWarnings("unchecked")
	public static void setClassLoader(final ClassLoader loader) throws ReflectiveOperationException {
		LanguageSupportFactory factory = LanguageSupportFactory.get();
		Field classes = LanguageSupportFactory.class.getDeclaredField("styleToSupportClass");
		Field supports = LanguageSupportFactory.class.getDeclaredField("styleToSupport");
		classes.setAccessible(true);
		supports.setAccessible(true);
		final Map<String, String> names = (Map<String, String>) classes.get(factory);
		Map<String, LanguageSupport> map = new HashMap<String, LanguageSupport>(
				(Map<String, LanguageSupport>) supports.get(factory)) {

			private static final long serialVersionUID = 1L;

			@Override
			public LanguageSupport get(Object style) {
				LanguageSupport support = super.get(style);
				String name = names.get(style);
				if (support == null && name != null) {
					try {
						support = (LanguageSupport) loader.loadClass(name).getDeclaredConstructor().newInstance();
					} catch (ReflectiveOperationException e) {
						return null;
					}
					put((String) style, support);
				}
				return support;
			}
		};
		supports.set(factory, map);
	}

}
