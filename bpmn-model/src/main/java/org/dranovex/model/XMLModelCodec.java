package org.dranovex.model;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.dranovex.model.util.XMLModelUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Writes model trees into DOM documents and reads DOM elements into model trees. Decoding fills a
 * tree generated from a schema (repeated elements become items of its collections) and adds plain
 * elements for children the tree does not hold.
 */
public class XMLModelCodec {

	public void encode(Document doc, XMLComplexElement element) {
		encode(doc, element, null);
	}

	/**
	 * Appends the element as the document element; a non-null prefix ("" for none, "m:") replaces
	 * the elements' own. Empty attributes are left out.
	 */
	public void encode(Document doc, XMLComplexElement element, String prefix) {
		doc.appendChild(toElement(doc, element, prefix));
	}

	public Element toElement(Document doc, XMLComplexElement e, String prefixOverride) {
		String px = prefixOverride == null ? e.getPrefix() : prefixOverride.replace(":", "");
		String ns = e.getNamespace();
		// an element without namespace stays so inside a default namespace (xmlns="")
		Element el = ns == null || ns.isEmpty() ? (e.toName().contains(":") ? doc.createElement(e.toName()) : doc.createElementNS(null, e.toName()))
				: doc.createElementNS(ns, px == null || px.isEmpty() ? e.toName() : px + ":" + e.toName());
		for (XMLAttribute a : e.getXMLAttributes()) {
			if (a.toValue().isEmpty()) {
				continue;
			} else if (a.getNamespace() != null) {
				el.setAttributeNS(a.getNamespace(), a.toName(), a.toValue());
			} else {
				el.setAttribute(a.toName(), a.toValue());
			}
		}
		for (XMLElement c : e.getXMLElements()) {
			if (c instanceof XMLComplexElement) {
				el.appendChild(toElement(doc, (XMLComplexElement) c, prefixOverride));
			} else if (c instanceof XMLCollectionElement) {
				for (XMLElement item : ((XMLCollectionElement) c).getXMLElements()) {
					if (item instanceof XMLComplexElement) {
						el.appendChild(toElement(doc, (XMLComplexElement) item, prefixOverride));
					}
				}
			}
		}
		if (!e.toValue().isEmpty()) {
			el.appendChild(doc.createTextNode(e.toValue()));
		}
		return el;
	}

	/** Fills target with the attributes, children and text of root. */
	public void decode(Element root, XMLComplexElement target) {
		NamedNodeMap attrs = root.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			String n = a.getNodeName();
			if (keepAttribute(root, a)) {
				target.setAttribute(n, a.getNodeValue());
				if (a.getNamespaceURI() != null) {
					target.get(n).setNamespace(a.getNamespaceURI(), a.getPrefix());
				}
			}
		}
		// children already filled in this pass; a collection in it has been emptied of its old items
		Set<XMLElement> used = Collections.newSetFromMap(new IdentityHashMap<XMLElement, Boolean>());
		boolean hasChildElements = false;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element)) {
				continue;
			}
			hasChildElements = true;
			Element c = (Element) n;
			String local = XMLModelUtils.localName(c);
			XMLElement slot = null;
			for (XMLElement e : target.getXMLElements()) {
				if (e.toName().equals(local) && (e instanceof XMLCollectionElement || !used.contains(e))) {
					slot = e;
					break;
				}
			}
			if (slot instanceof XMLCollectionElement) {
				XMLCollectionElement coll = (XMLCollectionElement) slot;
				if (used.add(coll)) {
					coll.clear();
				}
				XMLElement item = coll.getItemSchema() != null ? coll.generateNewElement() : newChild(target, c);
				coll.add(item);
				fill(c, item);
			} else if (slot != null) {
				used.add(slot);
				fill(c, slot);
			} else {
				XMLElement child = newChild(target, c);
				String group = collectionName(target, c, child);
				if (group == null) {
					used.add(child);
					target.addChild(child);
				} else {
					XMLCollectionElement coll = target.collection(group, false);
					if (coll == null) {
						coll = newCollection(group);
						target.addChild(coll);
					}
					used.add(coll);
					coll.add(child);
				}
				fill(c, child);
			}
		}
		if (!hasChildElements) {
			target.setValue(root.getTextContent());
		}
	}

	private void fill(Element c, XMLElement e) {
		if (e instanceof XMLComplexElement) {
			decode(c, (XMLComplexElement) e);
		} else {
			e.setValue(c.getTextContent());
		}
	}

	/** Whether the attribute is read into the model; namespace declarations are not. */
	protected boolean keepAttribute(Element owner, Node a) {
		return !a.getNodeName().equals("xmlns") && !a.getNodeName().startsWith("xmlns:");
	}

	/** The model element that holds a child element the target does not have yet. */
	protected XMLElement newChild(XMLComplexElement owner, Element c) {
		XMLComplexElement e = new XMLComplexElement(XMLModelUtils.localName(c));
		e.setNamespace(c.getNamespaceURI(), c.getPrefix());
		return e;
	}

	protected XMLCollectionElement newCollection(String name) {
		return new XMLCollectionElement(name);
	}

	/** Name of the owner's collection that holds such a child, or null to hold it directly. */
	protected String collectionName(XMLComplexElement owner, Element c, XMLElement child) {
		return null;
	}
}
