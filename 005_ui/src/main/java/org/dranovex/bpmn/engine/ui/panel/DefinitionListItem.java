/*
 * Wraps a list entry so Swing shows and compares it by text. A definition map renders as its
 * def_name and version, for example "Order, Version 2"; any other object uses its toString, and
 * null gives an empty string.
 */
package org.dranovex.bpmn.engine.ui.panel;

import java.util.Map;

public class DefinitionListItem {

	/**
	 * Defaults to "", so an item built without arguments reports isEmpty as true.
	 */
	protected Object object = "";

	public DefinitionListItem() {
	}

	public DefinitionListItem(Object object) {
		this.object = object;
	}

	public Object getObject() {
		return object;
	}

	public boolean isEmpty() {
		return toString().isEmpty();
	}

	@Override
	public boolean equals(Object obj) {
		if (this.object == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		return this.toString().equals(obj.toString());
	}

	@Override
	public String toString() {
		if (this.object == null) {
			return "";
		}
		if (this.object instanceof Map) {
			Map definition = (Map) this.object;
			return definition.get("def_name") + ", Version " + definition.get("version");
		}
		return this.object.toString();

	}

}
