package org.dranovex.model;

/**
 * Any node of an XML document held by the model: an element, an attribute or the list of repeated
 * child elements of one name. Its text value is never null ("" when empty).
 */
public abstract class XMLElement {

	protected XMLElement parent;
	protected String name;
	/** Namespace URI and prefix the element is written with; null for none. */
	protected String namespace;
	protected String prefix;
	protected String value;

	public XMLElement getParent() {
		return parent;
	}

	public void setParent(XMLElement parent) {
		this.parent = parent;
	}

	public String toValue() {
		return value == null ? "" : value;
	}

	public String toName() {
		return name == null ? "" : name;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setElementName(String name) {
		this.name = name;
	}

	public void setNamespace(String namespace, String prefix) {
		this.namespace = namespace;
		this.prefix = prefix;
	}

	public String getNamespace() {
		return namespace;
	}

	public String getPrefix() {
		return prefix;
	}

	@Override
	public String toString() {
		return toValue();
	}
}
