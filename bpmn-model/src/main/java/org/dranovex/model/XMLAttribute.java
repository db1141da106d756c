package org.dranovex.model;

import java.util.Objects;

/** An attribute of a complex element. Two attributes are equal when name and value are. */
public class XMLAttribute extends XMLElement {

	public XMLAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof XMLAttribute && toName().equals(((XMLAttribute) obj).toName())
				&& toValue().equals(((XMLAttribute) obj).toValue());
	}

	@Override
	public int hashCode() {
		return Objects.hash(toName(), toValue());
	}
}
