package org.dranovex.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The repeated child elements of one name (or of one group, then the collection is nameless) under
 * a complex element. The items have the collection as their parent.
 */
public class XMLCollectionElement extends XMLElement {

	private final List<XMLElement> items = new ArrayList<XMLElement>();
	/** Schema declaration of the items, used to generate new ones; null outside data values. */
	private XMLComplexElement itemSchema;

	public XMLCollectionElement(String name) {
		this.name = name;
	}

	public XMLCollectionElement(String name, XMLComplexElement itemSchema) {
		this(name);
		this.itemSchema = itemSchema;
	}

	public List<XMLElement> getXMLElements() {
		return new ArrayList<XMLElement>(items);
	}

	/** A new item, not yet added, built from the item schema (or a plain element of the collection's name). */
	public XMLElement generateNewElement() {
		if (itemSchema != null) {
			return org.dranovex.model.util.XMLModelUtils.generateXmlFromSchema(itemSchema, false, prefix);
		}
		XMLComplexElement e = new XMLComplexElement(name);
		e.setNamespace(namespace, prefix);
		return e;
	}

	public XMLComplexElement getItemSchema() {
		return itemSchema;
	}

	public void add(XMLElement element) {
		element.setParent(this);
		items.add(element);
	}

	public void clear() {
		items.clear();
	}

	/** Takes the item out of the collection; the others keep their order. */
	public void remove(XMLElement element) {
		if (items.remove(element))
			element.setParent(null);
	}
}
