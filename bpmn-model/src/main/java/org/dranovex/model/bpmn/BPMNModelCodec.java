/*
 * Reads BPMN 2.0 XML into a Definitions tree by overriding the hooks of XMLModelCodec. The public
 * decode turns its source into a DOM root, names the Definitions after it and hands it to the
 * inherited decode. That decode walks every child element and calls newChild, collectionName and
 * newCollection for children the tree does not already hold. newChild picks the model class from
 * the element's namespace and name, collectionName decides whether the child is held directly or
 * in which collection, and keepAttribute keeps the root's namespace declarations. Any failure
 * while reading comes out as an IllegalArgumentException.
 */
package org.dranovex.model.bpmn;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLModelCodec;
import org.dranovex.model.bpmn.elements.collaboration.MessageFlow;
import org.dranovex.model.bpmn.elements.collaboration.Participant;
import org.dranovex.model.bpmn.elements.core.common.BPMNError;
import org.dranovex.model.bpmn.elements.core.common.FlowElement;
import org.dranovex.model.bpmn.elements.core.common.FlowElements;
import org.dranovex.model.bpmn.elements.core.common.Message;
import org.dranovex.model.bpmn.elements.core.common.SequenceFlow;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.core.service.Interface;
import org.dranovex.model.bpmn.elements.core.service.Operation;
import org.dranovex.model.bpmn.elements.events.BoundaryEvent;
import org.dranovex.model.bpmn.elements.events.EndEvent;
import org.dranovex.model.bpmn.elements.events.ErrorEventDefinition;
import org.dranovex.model.bpmn.elements.events.EventDefinition;
import org.dranovex.model.bpmn.elements.events.IntermediateCatchEvent;
import org.dranovex.model.bpmn.elements.events.IntermediateThrowEvent;
import org.dranovex.model.bpmn.elements.events.MessageEventDefinition;
import org.dranovex.model.bpmn.elements.events.StartEvent;
import org.dranovex.model.bpmn.elements.gateways.EventBasedGateway;
import org.dranovex.model.bpmn.elements.gateways.ExclusiveGateway;
import org.dranovex.model.bpmn.elements.gateways.Gateway;
import org.dranovex.model.bpmn.elements.gateways.InclusiveGateway;
import org.dranovex.model.bpmn.elements.gateways.ParallelGateway;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.BusinessRuleTask;
import org.dranovex.model.bpmn.elements.process.activities.CallActivity;
import org.dranovex.model.bpmn.elements.process.activities.MultiInstanceLoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.ReceiveTask;
import org.dranovex.model.bpmn.elements.process.activities.ScriptTask;
import org.dranovex.model.bpmn.elements.process.activities.SendTask;
import org.dranovex.model.bpmn.elements.process.activities.ServiceTask;
import org.dranovex.model.bpmn.elements.process.activities.StandardLoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;
import org.dranovex.model.bpmn.elements.process.activities.Task;
import org.dranovex.model.bpmn.elements.process.data.Assignment;
import org.dranovex.model.bpmn.elements.process.data.DataInput;
import org.dranovex.model.bpmn.elements.process.data.DataInputAssociation;
import org.dranovex.model.bpmn.elements.process.data.DataObject;
import org.dranovex.model.bpmn.elements.process.data.DataObjectReference;
import org.dranovex.model.bpmn.elements.process.data.DataOutput;
import org.dranovex.model.bpmn.elements.process.data.DataOutputAssociation;
import org.dranovex.model.bpmn.elements.process.data.DataStoreReference;
import org.dranovex.model.bpmn.elements.process.data.InputSet;
import org.dranovex.model.bpmn.elements.process.data.OutputSet;
import org.dranovex.model.bpmn.elements.process.data.Property;
import org.dranovex.model.bpmn.elements.process.humaninteraction.UserTask;
import org.dranovex.model.elements.Import;
import org.dranovex.model.util.XMLModelUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a BPMN 2.0 document into {@link Definitions}. Elements of the BPMN model namespace become
 * the classes of the model; flow elements are held in the container's {@link FlowElements}, root
 * elements in the collection "rootElements", event definitions in "eventDefinitions", other
 * repeated children in a collection of their name.
 */
public class BPMNModelCodec extends XMLModelCodec {

	/**
	 * Only elements in this namespace get model classes and join the flowElements or rootElements
	 * collections; all others become plain XMLComplexElement.
	 */
	public static final String BPMN_NS = "http://www.omg.org/spec/BPMN/20100524/MODEL";

	/**
	 * Maps a BPMN local name to the constructor of its model class. It is filled once in the
	 * static block and is only read afterwards.
	 */
	private static final Map<String, Supplier<XMLComplexElement>> CLASSES = new HashMap<String, Supplier<XMLComplexElement>>();

	/** Children held directly (at most one per parent); all others are held in collections. */
	private static final Set<String> SINGLE = new HashSet<String>(Arrays.asList("ioSpecification",
			"standardLoopCharacteristics", "multiInstanceLoopCharacteristics", "script", "conditionExpression",
			"condition", "loopCondition", "loopCardinality", "completionCondition", "loopDataInputRef",
			"loopDataOutputRef", "inputDataItem", "outputDataItem", "transformation", "targetRef", "from", "to",
			"inMessageRef", "outMessageRef", "operationRef", "resourceAssignmentExpression", "formalExpression",
			"expression", "extensionElements", "text", "timeDate", "timeCycle", "timeDuration", "dataState",
			"childLaneSet", "participantMultiplicity"));

	static {
		CLASSES.put("process", BPMNProcess::new);
		CLASSES.put("subProcess", SubProcess::new);
		// Several names share one class, for example transaction and adHocSubProcess with
		// SubProcess. newChild sets the element name afterwards, so such elements are still
		// written with their own tag.
		CLASSES.put("transaction", SubProcess::new);
		CLASSES.put("adHocSubProcess", SubProcess::new);
		CLASSES.put("task", Task::new);
		CLASSES.put("manualTask", Task::new);
		CLASSES.put("userTask", UserTask::new);
		CLASSES.put("scriptTask", ScriptTask::new);
		CLASSES.put("serviceTask", ServiceTask::new);
		CLASSES.put("sendTask", SendTask::new);
		CLASSES.put("receiveTask", ReceiveTask::new);
		CLASSES.put("businessRuleTask", BusinessRuleTask::new);
		CLASSES.put("callActivity", CallActivity::new);
		CLASSES.put("startEvent", StartEvent::new);
		CLASSES.put("endEvent", EndEvent::new);
		CLASSES.put("intermediateCatchEvent", IntermediateCatchEvent::new);
		CLASSES.put("intermediateThrowEvent", IntermediateThrowEvent::new);
		CLASSES.put("boundaryEvent", BoundaryEvent::new);
		CLASSES.put("exclusiveGateway", ExclusiveGateway::new);
		CLASSES.put("inclusiveGateway", InclusiveGateway::new);
		CLASSES.put("parallelGateway", ParallelGateway::new);
		CLASSES.put("eventBasedGateway", EventBasedGateway::new);
		CLASSES.put("complexGateway", Gateway::new);
		CLASSES.put("sequenceFlow", SequenceFlow::new);
		CLASSES.put("dataObject", DataObject::new);
		CLASSES.put("dataObjectReference", DataObjectReference::new);
		CLASSES.put("dataStoreReference", DataStoreReference::new);
		CLASSES.put("message", Message::new);
		CLASSES.put("error", BPMNError::new);
		CLASSES.put("interface", Interface::new);
		CLASSES.put("operation", Operation::new);
		CLASSES.put("participant", Participant::new);
		CLASSES.put("messageFlow", MessageFlow::new);
		CLASSES.put("messageEventDefinition", MessageEventDefinition::new);
		CLASSES.put("errorEventDefinition", ErrorEventDefinition::new);
		CLASSES.put("standardLoopCharacteristics", StandardLoopCharacteristics::new);
		CLASSES.put("multiInstanceLoopCharacteristics", MultiInstanceLoopCharacteristics::new);
		CLASSES.put("dataInput", DataInput::new);
		CLASSES.put("inputDataItem", DataInput::new);
		CLASSES.put("dataOutput", DataOutput::new);
		CLASSES.put("outputDataItem", DataOutput::new);
		CLASSES.put("inputSet", InputSet::new);
		CLASSES.put("outputSet", OutputSet::new);
		CLASSES.put("property", Property::new);
		CLASSES.put("dataInputAssociation", DataInputAssociation::new);
		CLASSES.put("dataOutputAssociation", DataOutputAssociation::new);
		CLASSES.put("assignment", Assignment::new);
		CLASSES.put("import", Import::new);
	}

	/**
	 * Reads the document from an InputStream, a byte[], a File, a file path, a DOM Document or
	 * Element. Imports are not read here: callers call initImportedElements afterwards.
	 */
	public Definitions decode(Object source) {
		// Failures from opening, parsing or filling all reach the single catch below.
		try {
			Element root;
			if (source instanceof Element) {
				root = (Element) source;
			} else if (source instanceof Document) {
				root = ((Document) source).getDocumentElement();
			} else {
				// Any source that is not a stream, a byte array or a File is taken as a path
				// through its toString.
				InputStream in = source instanceof InputStream ? (InputStream) source
						: source instanceof byte[] ? new ByteArrayInputStream((byte[]) source)
						: new FileInputStream(source instanceof File ? (File) source : new File(source.toString()));
				try {
					root = XMLModelUtils.parseXml(in).getDocumentElement();
				} finally {
					// The stream is closed even when parsing fails, including an InputStream the
					// caller passed in.
					in.close();
				}
			}
			Definitions defs = new Definitions();
			// The Definitions take the root's local name, namespace and prefix, so encoding writes
			// the root tag as it was read.
			defs.setElementName(XMLModelUtils.localName(root));
			defs.setNamespace(root.getNamespaceURI(), root.getPrefix());
			decode(root, defs);
			return defs;
		} catch (Exception e) {
			// The message includes the cause's own toString, so the reason shows without
			// unwrapping.
			throw new IllegalArgumentException("Not a BPMN document: " + e, e);
		}
	}

	@Override
	protected boolean keepAttribute(Element owner, Node a) {
		// namespace declarations of the document element are kept, so that encoding writes them back
		return owner.getParentNode() instanceof Document || super.keepAttribute(owner, a);
	}

	@Override
	protected XMLElement newChild(XMLComplexElement owner, Element c) {
		String local = XMLModelUtils.localName(c);
		XMLComplexElement e;
		// The checks run in order: a foreign namespace gives a plain element, then a known name
		// gives its class, then any name ending in EventDefinition that is not in the map gives a
		// generic EventDefinition, and everything else gives a BaseElement.
		if (!BPMN_NS.equals(c.getNamespaceURI())) {
			e = new XMLComplexElement();
		} else if (CLASSES.containsKey(local)) {
			e = CLASSES.get(local).get();
		} else if (local.endsWith("EventDefinition")) {
			e = new EventDefinition();
		} else {
			e = new BaseElement();
		}
		// The name is always set from the DOM element, overriding whatever name the constructor
		// gave.
		e.setElementName(local);
		e.setNamespace(c.getNamespaceURI(), c.getPrefix());
		return e;
	}

	@Override
	protected XMLCollectionElement newCollection(String name) {
		// The flowElements collection gets its own collection class; every other name gets a plain
		// collection.
		return name.equals("flowElements") ? new FlowElements() : super.newCollection(name);
	}

	/**
	 * Only consulted for children the target does not hold yet. Returning null adds the child
	 * directly; any other result names the collection it joins, which is created when missing.
	 */
	@Override
	protected String collectionName(XMLComplexElement owner, Element c, XMLElement child) {
		String local = child.toName();
		// A foreign-namespace child of any element other than Definitions goes into a collection
		// of its own name. Under Definitions, such a child skips the root-element rule and reaches
		// the SINGLE check at the end.
		if (!BPMN_NS.equals(c.getNamespaceURI()) && !(owner instanceof Definitions)) {
			return local;
		}
		// Flow elements are collected under flowElements, whatever the container is.
		if (child instanceof FlowElement) {
			return "flowElements";
		}
		if (child instanceof EventDefinition) {
			return "eventDefinitions";
		}
		// Under Definitions, every BPMN element except import, extension, relationship and
		// documentation is a root element.
		if (owner instanceof Definitions && !local.equals("import") && !local.equals("extension")
				&& !local.equals("relationship") && !local.equals("documentation") && BPMN_NS.equals(c.getNamespaceURI())) {
			return "rootElements";
		}
		// Names in SINGLE are held directly because a parent has at most one of them, for example
		// conditionExpression under a sequenceFlow. Any other name, such as documentation, gets a
		// collection of that name.
		return SINGLE.contains(local) ? null : local;
	}
}
