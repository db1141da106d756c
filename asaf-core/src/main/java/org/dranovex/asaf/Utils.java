package org.dranovex.asaf;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class Utils {

	/**
	 * The editor registered for the file's extension; an .xml file takes the extension that its
	 * root element's namespace is registered for. Null when there is none.
	 */
	public static Class<?> getFileEditor(File f) {
		String ext = getExtension(f);
		if ("xml".equals(ext)) {
			String type = FileAssociations.getXMLType(getRootNamespace(f));
			if (type != null)
				ext = type;
		}
		return FileAssociations.getEditor(ext);
	}

	static String getExtension(File f) {
		String name = f.getName();
		int i = name.lastIndexOf('.');
		return i < 0 ? "" : name.substring(i + 1).toLowerCase();
	}

	static String getRootNamespace(File f) {
		if (!f.isFile())
			return "";
		try (InputStream in = new FileInputStream(f)) {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			XMLStreamReader reader = factory.createXMLStreamReader(in);
			while (reader.hasNext()) {
				if (reader.next() == XMLStreamReader.START_ELEMENT) {
					String ns = reader.getNamespaceURI();
					return ns == null ? "" : ns;
				}
			}
		} catch (Exception e) {
			// not readable as XML
		}
		return "";
	}

	/**
	 * The service registered under the class's name, or null.
	 */
	public static Object getService(BundleContext ctx, Class<?> c) {
		ServiceReference<?> ref = ctx.getServiceReference(c.getName());
		return ref == null ? null : ctx.getService(ref);
	}
}
