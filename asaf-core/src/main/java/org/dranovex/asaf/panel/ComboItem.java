package org.dranovex.asaf.panel;

import java.util.Map;

/**
 * An entry of a ComboPanel. Its text is the object's text; for a map, its "name" entry or else
 * the entry under the combo's name. The empty item means "no choice".
 */
public class ComboItem {

	private final Object object;
	private final String key;

	ComboItem(Object object, String key) {
		this.object = object;
		this.key = key;
	}

	public Object getObject() {
		return object;
	}

	public boolean isEmpty() {
		return toString().isEmpty();
	}

	public String toString() {
		Object text = object;
		if (object instanceof Map) {
			Map<?, ?> map = (Map<?, ?>) object;
			text = map.get("name") != null ? map.get("name") : map.get(key);
		}
		return text == null ? "" : text.toString();
	}

	public boolean equals(Object obj) {
		return obj instanceof ComboItem && toString().equals(obj.toString());
	}

	public int hashCode() {
		return toString().hashCode();
	}
}
