package org.dranovex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * An XML element with attributes, child elements and a text value. Repeated children of one name
 * are held in an {@link XMLCollectionElement}. The getters return fresh lists.
 */
public class XMLComplexElement extends XMLElement {

	private final List<XMLAttribute> attributes = new ArrayList<XMLAttribute>();
	private final List<XMLElement> elements = new ArrayList<XMLElement>();

	public XMLComplexElement() {
	}

	public XMLComplexElement(String name) {
		this.name = name;
	}

	/** The attribute or child element of that name (a collection for repeated children), or null. */
	public XMLElement get(String name) {
		for (XMLAttribute a : attributes) {
			if (a.toName().equals(name)) {
				return a;
			}
		}
		for (XMLElement e : elements) {
			if (e.toName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	public List<XMLElement> getXMLElements() {
		return new ArrayList<XMLElement>(elements);
	}

	public List<XMLAttribute> getXMLAttributes() {
		return new ArrayList<XMLAttribute>(attributes);
	}

	public boolean isEmpty() {
		return elements.isEmpty();
	}

	/**
	 * Adds a child: into the collection of its name when there is one (as scripts do with
	 * {@code x.add(item)}), else as a direct child.
	 */
	public void add(XMLElement element) {
		XMLElement e = get(element.toName());
		if (e instanceof XMLCollectionElement) {
			((XMLCollectionElement) e).add(element);
		} else {
			addChild(element);
		}
	}

	public void addChild(XMLElement element) {
		element.setParent(this);
		elements.add(element);
	}

	/** The attribute's value, "" when absent. */
	public String attr(String name) {
		for (XMLAttribute a : attributes) {
			if (a.toName().equals(name)) {
				return a.toValue();
			}
		}
		return "";
	}

	public void setAttribute(String name, String value) {
		for (XMLAttribute a : attributes) {
			if (a.toName().equals(name)) {
				a.setValue(value);
				return;
			}
		}
		XMLAttribute a = new XMLAttribute(name, value);
		a.setParent(this);
		attributes.add(a);
	}

	/** The direct child element of that name, or null. */
	public XMLComplexElement element(String name) {
		XMLElement e = get(name);
		return e instanceof XMLComplexElement ? (XMLComplexElement) e : null;
	}

	/**
	 * The direct child element of that name; when missing, an empty one that has this element as
	 * parent but is not added (optional children are always present to readers).
	 */
	public XMLComplexElement optional(String name) {
		XMLComplexElement e = element(name);
		if (e == null) {
			e = new XMLComplexElement(name);
			e.setNamespace(namespace, prefix);
			e.setParent(this);
		}
		return e;
	}

	/** The text of the child element of that name, "" when absent. */
	public String text(String name) {
		XMLComplexElement e = element(name);
		return e == null ? "" : e.toValue().trim();
	}

	/** The collection of that name, created when missing and create is set. */
	public XMLCollectionElement collection(String name, boolean create) {
		for (XMLElement e : elements) {
			if (e instanceof XMLCollectionElement && e.toName().equals(name)) {
				return (XMLCollectionElement) e;
			}
		}
		if (!create) {
			return null;
		}
		XMLCollectionElement c = new XMLCollectionElement(name);
		addChild(c);
		return c;
	}

	/** The items of the collection of that name that are of the type, as a fresh list. */
	public <T> List<T> list(String collection, Class<T> type) {
		List<T> l = new ArrayList<T>();
		XMLCollectionElement c = collection(collection, false);
		if (c != null) {
			for (XMLElement e : c.getXMLElements()) {
				if (type.isInstance(e)) {
					l.add(type.cast(e));
				}
			}
		}
		return l;
	}

	public List<XMLElement> list(String collection) {
		return list(collection, XMLElement.class);
	}
}
