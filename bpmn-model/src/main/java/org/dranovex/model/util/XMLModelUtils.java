package org.dranovex.model.util;

import java.io.InputStream;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.soap.Detail;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPFault;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/** DOM helpers and the generation of data trees from XML Schema element declarations. */
public class XMLModelUtils {

	public static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

	private static DocumentBuilder builder() throws Exception {
		DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
		f.setNamespaceAware(true);
		return f.newDocumentBuilder();
	}

	public static Document createDocument() {
		try {
			return builder().newDocument();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Parses the stream (namespace aware); null when it is not well-formed XML. */
	public static Document parseXml(InputStream in) {
		try {
			return builder().parse(in);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Serialises any node; a document keeps its XML declaration. */
	public static String getXml(Node node) {
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			if (!(node instanceof Document)) {
				t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			}
			StringWriter w = new StringWriter();
			t.transform(new DOMSource(node), new StreamResult(w));
			return w.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String localName(Node n) {
		return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
	}

	public static SOAPBody getSOAPBody(SOAPMessage message) {
		try {
			return message.getSOAPBody();
		} catch (Exception e) {
			// (not SOAPException: this class must load where no SAAJ is wired)
			e.printStackTrace();
			return null;
		}
	}

	/** The first entry of the fault's detail, else the fault itself. */
	public static Node getSOAPFaultDetail(SOAPFault fault) {
		Detail detail = fault.getDetail();
		if (detail != null) {
			for (Node n = detail.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof Element) {
					return n;
				}
			}
		}
		return fault;
	}

	public static XMLComplexElement generateXmlFromSchema(XMLComplexElement schema) {
		return generateXmlFromSchema(schema, false, null);
	}

	/**
	 * The flag is set where values are added to the tree (assignments, the data sheet of an
	 * activity with an "add" property). The tree already holds every declared child, and repeated
	 * children as collections that take new items, so it needs nothing more.
	 */
	public static XMLComplexElement generateXmlFromSchema(XMLComplexElement schema, boolean add) {
		return generateXmlFromSchema(schema, add, null);
	}

	/**
	 * A new data tree for the element declaration: one child per declared child element (an empty
	 * collection for repeated ones), the declared attributes, and blank text values. The prefix
	 * ("m", null for none) is the one the tree is written with.
	 */
	public static XMLComplexElement generateXmlFromSchema(XMLComplexElement schema, boolean add, String prefix) {
		if (schema == null) {
			return null;
		}
		return generate(schema, prefix == null ? null : prefix.replace(":", ""), 0);
	}

	private static XMLComplexElement generate(XMLComplexElement decl, String prefix, int depth) {
		XMLComplexElement root = schemaRoot(decl);
		if (!decl.attr("ref").isEmpty()) {
			XMLComplexElement ref = global(root, "element", decl.attr("ref"));
			if (ref != null) {
				decl = ref;
			}
		}
		XMLComplexElement e = new XMLComplexElement(decl.attr("name"));
		boolean top = decl.getParent() == root;
		if (root != null && !root.attr("targetNamespace").isEmpty()
				&& (top || "qualified".equals(root.attr("elementFormDefault")))) {
			e.setNamespace(root.attr("targetNamespace"), prefix);
		}
		if (depth > 12) {
			return e;
		}
		XMLComplexElement type = decl.element("complexType");
		if (type == null && !decl.attr("type").isEmpty()) {
			type = global(root, "complexType", decl.attr("type"));
		}
		if (type != null) {
			fill(e, type, root, prefix, depth);
		}
		return e;
	}

	private static void fill(XMLComplexElement e, XMLComplexElement type, XMLComplexElement root, String prefix, int depth) {
		for (XMLElement x : type.getXMLElements()) {
			XMLComplexElement part = (XMLComplexElement) x;
			String kind = part.toName();
			if (kind.equals("element")) {
				String max = part.attr("maxOccurs");
				if (max.equals("unbounded") || (!max.isEmpty() && Integer.parseInt(max) > 1)) {
					String name = part.attr("name").isEmpty() ? stripPrefix(part.attr("ref")) : part.attr("name");
					XMLCollectionElement c = new XMLCollectionElement(name, part);
					c.setNamespace(null, prefix);
					e.addChild(c);
				} else {
					e.addChild(generate(part, prefix, depth + 1));
				}
			} else if (kind.equals("attribute")) {
				e.setAttribute(part.attr("name"), part.attr("fixed").isEmpty() ? part.attr("default") : part.attr("fixed"));
			} else if (kind.equals("extension") || kind.equals("restriction")) {
				XMLComplexElement base = global(root, "complexType", part.attr("base"));
				if (base != null) {
					fill(e, base, root, prefix, depth + 1);
				}
				fill(e, part, root, prefix, depth);
			} else if (kind.equals("sequence") || kind.equals("all") || kind.equals("choice")
					|| kind.equals("complexContent") || kind.equals("simpleContent")) {
				fill(e, part, root, prefix, depth);
			}
		}
	}

	/** The schema element enclosing the declaration. */
	public static XMLComplexElement schemaRoot(XMLElement decl) {
		XMLElement p = decl;
		while (p != null && !p.toName().equals("schema")) {
			p = p.getParent();
		}
		return (XMLComplexElement) p;
	}

	/** The global declaration of that kind ("element", "complexType") and (prefixed) name in the schema. */
	public static XMLComplexElement global(XMLComplexElement root, String kind, String name) {
		if (root == null) {
			return null;
		}
		String local = stripPrefix(name);
		for (XMLElement x : root.getXMLElements()) {
			if (x.toName().equals(kind) && ((XMLComplexElement) x).attr("name").equals(local)) {
				return (XMLComplexElement) x;
			}
		}
		return null;
	}

	public static String stripPrefix(String qname) {
		return qname.substring(qname.indexOf(':') + 1);
	}
}
