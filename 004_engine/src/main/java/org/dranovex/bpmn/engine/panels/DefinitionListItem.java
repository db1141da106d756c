/*
 * Wraps an object as a list entry shown by its text: a map as def_name and version, null as empty
 * text, anything else by toString; equality and emptiness both use that text.
 */
package org.dranovex.bpmn.engine.panels;

import java.util.Map;

public class DefinitionListItem {
	
	protected Object object;
	
	public DefinitionListItem() {
		object = "";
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
		if (object == obj)
			return true;
		if (obj == null)
			return false;
		return toString().equals(obj.toString());
	}
	
	@SuppressWarnings("unchecked")
	public String toString() {
		if (object == null) {
			return "";
		} else if (object instanceof Map) {
			Map<String, Object> map = (Map<String, Object>)object;
			// A map {def_name=Invoice, version=2} gives "Invoice, Version 2"; a missing key prints
			// as null.
			return map.get("def_name") + ", Version " + map.get("version");
		} else
			return object.toString();
	}

}
