/*
 * Looks up model elements by id through an index that is built lazily and rebuilt whole when a
 * lookup misses or finds a stale entry. It also reads imported schemas, WSDLs and DMN models into
 * lists that getStructure, getEndPointAddress and getDecisions search. initImportedElements has to
 * run first; until then those lookups return null, "" or an empty map. getStartingProcesses
 * combines the call activities of every process with the collaboration's message flows.
 */
package org.dranovex.model.bpmn.elements.core.infrastructure;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLModelCodec;
import org.dranovex.model.bpmn.elements.collaboration.MessageFlow;
import org.dranovex.model.bpmn.elements.collaboration.Participant;
import org.dranovex.model.bpmn.elements.core.common.FlowElement;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.CallActivity;
import org.dranovex.model.elements.Import;
import org.dranovex.model.util.XMLModelUtils;
import org.w3c.dom.Document;

/**
 * A BPMN {@code <definitions>} document. Elements are found by id; the documents it imports (XML
 * Schema, WSDL, DMN) are read by {@link #initImportedElements(String)}.
 */
public class Definitions extends BaseElement {

	/** Elements by id; rebuilt whole and then published, as engine threads share the model. */
	private volatile Map<String, XMLElement> index = new HashMap<String, XMLElement>();
	/**
	 * Holds standalone schemas and schemas found inside WSDL types, in import order; getStructure
	 * takes the first declaration it finds in this order.
	 */
	private final List<XMLComplexElement> schemas = new ArrayList<XMLComplexElement>();
	private final List<XMLComplexElement> wsdls = new ArrayList<XMLComplexElement>();
	private final Map<String, org.dranovex.model.dmn.elements.Definitions> dmnModels = new LinkedHashMap<String, org.dranovex.model.dmn.elements.Definitions>();
	/**
	 * Caches only found declarations by local name, so an unknown name is searched again on each
	 * call; it is cleared on re-import because its entries point into the old schemas.
	 */
	private final Map<String, XMLComplexElement> structures = new ConcurrentHashMap<String, XMLComplexElement>();

	/** The element with that id (QName prefix ignored), or null. */
	public XMLElement getElement(String ref) {
		String id = strip(ref);
		// An empty or null ref, or "tns:" alone, strips to "" and returns null without touching
		// the index.
		if (id.isEmpty()) {
			return null;
		}
		XMLElement e = index.get(id);
		// Rebuilds when the id is missing or when the cached element's parent chain no longer
		// leads here (it was moved or detached). The new map is filled fully before it is
		// assigned, so concurrent readers see either the old map or a complete one. An id that is
		// absent triggers a full rebuild on every lookup.
		if (e == null || org.dranovex.model.bpmn.BPMNModelUtils.getDefinitions(e) != this) {
			Map<String, XMLElement> m = new HashMap<String, XMLElement>();
			index(this, m);
			index = m;
			e = m.get(id);
		}
		return e;
	}

	/**
	 * Walks depth-first in document order; elements without an id are skipped, and for a duplicate
	 * id the first element keeps the entry. Collections are only passed through.
	 */
	private static void index(XMLElement e, Map<String, XMLElement> index) {
		if (e instanceof XMLComplexElement) {
			String id = ((XMLComplexElement) e).attr("id");
			if (!id.isEmpty() && !index.containsKey(id)) {
				index.put(id, e);
			}
			for (XMLElement c : ((XMLComplexElement) e).getXMLElements()) {
				index(c, index);
			}
		} else if (e instanceof XMLCollectionElement) {
			for (XMLElement c : ((XMLCollectionElement) e).getXMLElements()) {
				index(c, index);
			}
		}
	}

	/**
	 * Reads the imported documents, relative to basePath ("" is the working directory) unless the
	 * location starts with "http". Missing or unreadable documents are skipped.
	 */
	public void initImportedElements(String basePath) {
		// Clearing first makes a repeat call replace the imported data instead of adding to it.
		schemas.clear();
		wsdls.clear();
		dmnModels.clear();
		structures.clear();
		for (Object o : getImportList()) {
			String location = ((Import) o).getLocation();
			Document doc = null;
			// The "http" prefix also covers https; a relative location with a null or empty
			// basePath resolves against the working directory.
			try (InputStream in = location.startsWith("http") ? new URL(location).openStream()
					: new FileInputStream(basePath == null || basePath.isEmpty() ? new File(location) : new File(basePath, location))) {
				doc = XMLModelUtils.parseXml(in);
			} catch (Exception e) {
				System.err.println("Import not read: " + location + " (" + e + ")");
			}
			if (doc == null) {
				continue;
			}
			// String.valueOf turns a missing namespace into "null", so contains cannot throw; the
			// DMN check is case-sensitive.
			String ns = String.valueOf(doc.getDocumentElement().getNamespaceURI());
			if (ns.contains("DMN")) {
				org.dranovex.model.dmn.elements.Definitions dmn = new org.dranovex.model.dmn.elements.Definitions();
				new XMLModelCodec().decode(doc.getDocumentElement(), dmn);
				// A later model with the same name (or id, when it has no name) replaces the
				// earlier one.
				dmnModels.put(dmn.attr("name").isEmpty() ? dmn.attr("id") : dmn.attr("name"), dmn);
				continue;
			}
			XMLComplexElement root = new XMLComplexElement();
			new XMLModelCodec().decode(doc.getDocumentElement(), root);
			// Stores the root under its local name, so that "xsd:schema" compares as "schema"
			// below.
			root.setElementName(XMLModelUtils.localName(doc.getDocumentElement()));
			if (root.toName().equals("schema")) {
				schemas.add(root);
			} else if (root.toName().equals("definitions")) {
				wsdls.add(root);
				XMLComplexElement types = root.element("types");
				if (types != null) {
					for (XMLElement s : types.getXMLElements()) {
						if (s.toName().equals("schema")) {
							schemas.add((XMLComplexElement) s);
						}
					}
				}
			}
		}
	}

	/** The XML Schema element declaration named by a structure reference, or null (simple or unknown types). */
	public XMLComplexElement getStructure(String structureRef) {
		String local = strip(structureRef);
		if (local.isEmpty()) {
			return null;
		}
		XMLComplexElement s = structures.get(local);
		for (int i = 0; s == null && i < schemas.size(); i++) {
			s = XMLModelUtils.global(schemas.get(i), "element", local);
			// Only complexType names are turned into elements; simpleType names give null.
			if (s == null && XMLModelUtils.global(schemas.get(i), "complexType", local) != null) {
				// a type: declare an element of that name and type
				s = new XMLComplexElement("element");
				s.setAttribute("name", local);
				// The type keeps the full reference, prefix included, as given by the caller.
				s.setAttribute("type", structureRef);
				s.setParent(schemas.get(i));
			}
		}
		if (s != null) {
			structures.put(local, s);
		}
		return s;
	}

	/** The SOAP address of the imported WSDL service port bound to the port type, else of the first port. */
	public String getEndPointAddress(String portTypeRef) {
		// For example, "tns:OrderPT" matches a binding whose type is "tns:OrderPT"; a port whose
		// binding attribute is "tns:OrderBinding" then matches that binding's name "OrderBinding"
		// after stripping.
		String portType = strip(portTypeRef);
		String first = "";
		for (XMLComplexElement wsdl : wsdls) {
			List<String> bindings = new ArrayList<String>();
			for (XMLElement b : wsdl.getXMLElements()) {
				if (b.toName().equals("binding") && strip(((XMLComplexElement) b).attr("type")).equals(portType)) {
					bindings.add(((XMLComplexElement) b).attr("name"));
				}
			}
			for (XMLElement s : wsdl.getXMLElements()) {
				if (!s.toName().equals("service")) {
					continue;
				}
				for (XMLElement p : ((XMLComplexElement) s).getXMLElements()) {
					XMLComplexElement address = p.toName().equals("port") ? ((XMLComplexElement) p).element("address") : null;
					if (address == null) {
						continue;
					}
					// Returns the first matching port across WSDLs in import order. Otherwise the
					// first port with an address seen anywhere is used, and "" is returned when
					// there is none.
					if (bindings.contains(strip(((XMLComplexElement) p).attr("binding")))) {
						return address.attr("location");
					}
					if (first.isEmpty()) {
						first = address.attr("location");
					}
				}
			}
		}
		return first;
	}

	public List<BPMNProcess> getProcesses() {
		return list("rootElements", BPMNProcess.class);
	}

	/**
	 * The processes an instance is created for when the definitions are started: all but those
	 * called by a call activity and those started by a message flow from a node of another process.
	 */
	public List<BPMNProcess> getStartingProcesses() {
		List<BPMNProcess> result = new ArrayList<BPMNProcess>();
		// Holds the prefix-stripped calledElement values of call activities at any sub-process
		// depth, across all processes.
		List<String> called = new ArrayList<String>();
		for (BPMNProcess p : getProcesses()) {
			collectCalled(p.getFlowElements(), called);
		}
		next: for (BPMNProcess p : getProcesses()) {
			if (called.contains(p.getId())) {
				continue;
			}
			for (FlowNode n : p.getStartingFlowNodes()) {
				for (MessageFlow f : n.getIncomingMessageFlows()) {
					// A message flow from a pool (participant) keeps the process; only a source
					// that resolves to a flow node removes it.
					if (getElement(f.attr("sourceRef")) instanceof FlowNode) {
						continue next;
					}
				}
			}
			result.add(p);
		}
		return result;
	}

	private void collectCalled(List<FlowElement> elements, List<String> called) {
		for (FlowElement e : elements) {
			if (e instanceof CallActivity) {
				called.add(strip(((CallActivity) e).getCalledElement()));
			} else if (e instanceof org.dranovex.model.bpmn.elements.process.activities.SubProcess) {
				collectCalled(((org.dranovex.model.bpmn.elements.process.activities.SubProcess) e).getFlowElements(), called);
			}
		}
	}

	public BPMNProcess getProcess(String id) {
		for (BPMNProcess p : getProcesses()) {
			// Only the argument is stripped; stored process ids are compared as written.
			if (p.getId().equals(strip(id))) {
				return p;
			}
		}
		return null;
	}

	/** The collaboration elements' children of that kind ("participant", "messageFlow"). */
	public <T> List<T> getCollaborationElements(String kind, Class<T> type) {
		List<T> l = new ArrayList<T>();
		// Participants and message flows from every collaboration are combined, in document order.
		for (XMLElement c : list("rootElements")) {
			if (c.toName().equals("collaboration")) {
				l.addAll(((XMLComplexElement) c).list(kind, type));
			}
		}
		return l;
	}

	public Participant getParticipantByProcess(String processId) {
		for (Participant p : getCollaborationElements("participant", Participant.class)) {
			// The processRef is stripped, but processId is compared as given, so a prefixed
			// argument never matches.
			if (strip(p.attr("processRef")).equals(processId)) {
				return p;
			}
		}
		return null;
	}

	@SuppressWarnings("rawtypes")
	public List getImportList() {
		return list("import", Import.class);
	}

	/** Every decision of the imported DMN models, keyed "model:decision", with its name; a new map per call. */
	public Map<String, String> getDecisions() {
		Map<String, String> map = new LinkedHashMap<String, String>();
		for (Map.Entry<String, org.dranovex.model.dmn.elements.Definitions> m : dmnModels.entrySet()) {
			for (XMLElement d : m.getValue().getXMLElements()) {
				if (d.toName().equals("decision")) {
					XMLComplexElement decision = (XMLComplexElement) d;
					String label = decision.attr("name").isEmpty() ? decision.attr("id") : decision.attr("name");
					// For example, decision id "d1" named "Price" in model "Pricing" gives
					// "Pricing:d1" -> "Price"; a decision with no name uses its id as the label.
					map.put(m.getKey() + ":" + decision.attr("id"), label);
				}
			}
		}
		return map;
	}

	public org.dranovex.model.dmn.elements.Definitions getImportedDMNModel(String modelName) {
		return dmnModels.get(modelName);
	}

	public void setExporter(String exporter) {
		setAttribute("exporter", exporter);
	}

	public void setExporterVersion(String version) {
		setAttribute("exporterVersion", version);
	}
}
