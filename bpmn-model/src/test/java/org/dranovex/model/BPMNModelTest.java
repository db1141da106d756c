/*
 * Decodes one BPMN file once and checks the model's navigation against it. The checks cover
 * starting processes and nodes, sequence and message flows, task and event accessors, data
 * associations and loop markers, imported schemas and decisions, and a schema-generated data tree
 * written to XML and read back. The decoded definitions and process are static and shared by all
 * four tests. JUnit does not fix the order of tests, so no test may change the model in a way
 * another test would see.
 */
package org.dranovex.model;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import org.dranovex.model.bpmn.BPMNModelCodec;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.common.SequenceFlow;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.events.BoundaryEvent;
import org.dranovex.model.bpmn.elements.events.ErrorEventDefinition;
import org.dranovex.model.bpmn.elements.events.MessageEventDefinition;
import org.dranovex.model.bpmn.elements.events.StartEvent;
import org.dranovex.model.bpmn.elements.gateways.ExclusiveGateway;
import org.dranovex.model.bpmn.elements.process.BPMNProcess;
import org.dranovex.model.bpmn.elements.process.activities.MultiInstanceLoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.ServiceTask;
import org.dranovex.model.bpmn.elements.process.activities.StandardLoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.SubProcess;
import org.dranovex.model.bpmn.elements.process.activities.Task;
import org.dranovex.model.bpmn.elements.process.data.Assignment;
import org.dranovex.model.bpmn.elements.process.data.DataInputAssociation;
import org.dranovex.model.bpmn.elements.process.humaninteraction.UserTask;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;
import org.dranovex.model.util.XMLModelUtils;
import org.junit.BeforeClass;
import org.w3c.dom.Document;
import org.junit.Test;

/** Decoding a BPMN file and resolving its references and imports, as the engine reads them. */
public class BPMNModelTest {

	/**
	 * Set once in decode and never rebuilt; each test reads the same instances.
	 */
	private static Definitions defs;
	private static BPMNProcess proc;

	@BeforeClass
	public static void decode() throws Exception {
		try (InputStream in = new FileInputStream("src/test/resources/model/order.bpmn")) {
			defs = new BPMNModelCodec().decode((Object) in);
		}
		// Runs once on the decoded definitions, before the process lookup and before any test; the
		// imports checks go through these same definitions.
		defs.initImportedElements("");
		proc = defs.getProcess("proc1");
	}

	/**
	 * The cast is unchecked, so an id that names a flow element that is not a node throws
	 * ClassCastException.
	 */
	private static FlowNode node(String id) {
		return (FlowNode) BPMNModelUtils.getFlowElement(proc, id);
	}

	@Test
	public void flowsAndStartingElements() {
		// proc2 is started by a message flow and proc3 by a call activity
		assertEquals(Arrays.asList(proc), defs.getStartingProcesses());
		// Only start1 starts the top process; the events inside sub1 are not counted here.
		assertEquals(Arrays.asList(node("start1")), proc.getStartingFlowNodes());
		ExclusiveGateway xor = (ExclusiveGateway) node("xor1");
		List<SequenceFlow> out = xor.getOutgoingSequenceFlows();
		// Outgoing flows come in document order: f3 first, then the default flow.
		assertEquals("f3", out.get(0).getId());
		// assertSame shows that the default flow is the very instance in the outgoing list, not a
		// copy.
		assertSame(out.get(1), xor.getDefaultSequenceFlow());
		// trim is needed because the condition text keeps the whitespace around it in the XML.
		assertEquals("counter > 0", out.get(0).getConditionExpression().toValue().trim());
		// The default flow has no condition, and its expression value is "" rather than null.
		assertEquals("", out.get(1).getConditionExpression().toValue());
		assertSame(node("sub1"), out.get(0).getTargetFlowNode());
		// The script task leads back into the gateway, so the gateway is reached from script1
		// through its first outgoing flow.
		assertSame(xor, node("script1").getOutgoingSequenceFlows().get(0).getTargetFlowNode());
		// a node inside a sub-process: its grandparent is the sub-process, its process the top one
		FlowNode subTask = node("subTask");
		assertSame(node("sub1"), subTask.getParent().getParent());
		assertSame(proc, BPMNModelUtils.getParentProcess(subTask));
		// A sub-process finds its starting nodes among its own children only.
		assertEquals(Arrays.asList(node("subStart")), ((SubProcess) node("sub1")).getStartingFlowNodes());
		// Two data objects are reachable from the sub-task's enclosing container.
		assertEquals(2, subTask.getParent().getAccessibleDataObjects().size());
		assertTrue(subTask.getOutgoingSequenceFlows().isEmpty());
		// toString gives the process name, not its id.
		assertEquals("Order handling", proc.toString());
		assertEquals("proc1", defs.getParticipantByProcess("proc1").getRefProcess().getId());
		// The message flow from send1 ends at msgStart, which is found by id across the whole
		// definitions even though it lies in proc2 (see the later check).
		assertSame(defs.getElement("msgStart"), node("send1").getOutgoingMessageFlows().get(0).getTargetElement());
	}

	@Test
	public void tasksEventsAndData() {
		// The script text comes back exactly, with no trimming needed.
		assertEquals("counter = 1;", ((org.dranovex.model.bpmn.elements.process.activities.ScriptTask) node("script1")).getScript());
		// The quotes belong to the expression text; role() trims only the surrounding whitespace.
		assertEquals("\"alice\"", ((UserTask) node("user1")).getPerformer());
		assertEquals("managers", ((UserTask) node("user1")).getPotentialOwner());
		ServiceTask svc = (ServiceTask) node("svc1");
		// The first boundary event in document order among svc1's siblings.
		BoundaryEvent be = svc.getBoundaryEvents().iterator().next();
		ErrorEventDefinition err = (ErrorEventDefinition) be.getAllEventDefinitionList().get(0);
		// The error's structure ref is used as an item ref to pick the boundary event's data
		// output errOut.
		assertEquals("errOut", be.getDataOutputByItemRef(err.getError().getStructureRef()).getId());
		// The item ref of the operation's out message selects the task's output svcOut.
		assertEquals("svcOut", svc.getDataOutputByItemRef(svc.getOperation().getOutMessage().getItemRef()).getId());
		Task mi = (Task) node("mi1");
		MultiInstanceLoopCharacteristics milc = (MultiInstanceLoopCharacteristics) mi.getLoopCharacteristics();
		// loopDataInputRef resolves to the same instance as the activity's own data input.
		assertSame(mi.getDataInput("miIn"), milc.getLoopDataInput());
		// The input set's first ref resolves to that same instance.
		assertSame(milc.getLoopDataInput(), mi.getInputSet().getRefDataInputs().get(0));
		assertEquals("miItem", milc.getInputDataItem().getId());
		// The input data item of a multi-instance task appears in the task's data map.
		assertTrue(BPMNModelUtils.getDataMap(mi).containsKey("miItem"));
		StandardLoopCharacteristics sl = (StandardLoopCharacteristics) ((Task) node("loop1")).getLoopCharacteristics();
		assertTrue(sl.isTestBefore());
		// An unset loopMaximum gives "", which means unbounded.
		assertEquals("", sl.getLoopMaximum());
		assertTrue(((StartEvent) BPMNModelUtils.getFlowElement(defs.getProcess("proc2"), "msgStart"))
				.getEventDefinition() instanceof MessageEventDefinition);
		// data associations: the reference leads to the data object; assignments reach their association
		DataInputAssociation dia = (DataInputAssociation) svc.getDataInputAssociationList().get(0);
		// The association's source ref goes through a data object reference to do1 itself.
		assertSame(BPMNModelUtils.getFlowElement(proc, "do1"), dia.getSourceDataElement());
		Assignment a = (Assignment) dia.getAssignmentList().get(0);
		assertEquals("request", a.getToExpression().toValue());
		// The assignment's parent is a container, and the association is one level above it.
		assertSame(dia, a.getParent().getParent());
		assertSame(svc, BPMNModelUtils.getParentActivityOrEvent(dia));
		// With no transformation, the optional element is still returned and its value is "".
		assertEquals("", dia.getTransformationExpression().toValue());
		// lists are fresh copies
		proc.getPropertyList().addAll(proc.getDataObjects());
		// Still 1 after the addAll above, which shows each call returns a new list.
		assertEquals(1, proc.getPropertyList().size());
		// Four entries: the one property, plus the data objects and the ioSpecification inputs and
		// outputs.
		assertEquals(4, proc.getData().size());
	}

	@Test
	public void imports() {
		ServiceTask svc = (ServiceTask) node("svc1");
		assertEquals("http://localhost:18080/orders", svc.getOperation().getInterface().getEndPointAddress());
		// svcIn's item definition names a structure found in an imported schema, so the input is
		// complex.
		assertTrue(svc.getDataInput("svcIn").isComplexData());
		// structureRef keeps its prefix; getStructure applies strip before it looks the name up.
		assertEquals("o:order", svc.getDataInput("svcIn").getStructureRef());
		assertEquals("receipt", svc.getDataOutput("svcOut").getStructure().attr("name"));
		// The output named result has no schema structure, so its values are plain text.
		assertFalse(proc.getDataOutputByName("result").isComplexData());
		// Decisions are keyed by import prefix and decision id; d1 maps to "Discount".
		assertEquals("Discount", defs.getDecisions().get("rules:d1"));
		// For d2 the mapped value is "d2", the same text as its id.
		assertEquals("d2", defs.getDecisions().get("rules:d2"));
		// The imported DMN document is reached through the same prefix "rules".
		assertNotNull(defs.getImportedDMNModel("rules").getDecision("d1"));
	}

	@Test
	public void dataValuesFromSchemaRoundTrip() {
		XMLComplexElement schema = ((ItemAwareElement) BPMNModelUtils.getFlowElement(proc, "do1")).getStructure();
		// Generated without the add flag or a prefix; children follow the declaration order of the
		// schema.
		XMLComplexElement order = XMLModelUtils.generateXmlFromSchema(schema);
		// the repeated child is the first child, an empty collection
		XMLCollectionElement items = (XMLCollectionElement) order.getXMLElements().get(0);
		assertTrue(items.getXMLElements().isEmpty());
		for (String n : new String[] { "a", "b" }) {
			// generateNewElement builds an item from the collection's declaration; it must then be
			// added, which the next lines do.
			XMLComplexElement item = (XMLComplexElement) items.generateNewElement();
			item.get("name").setValue(n);
			items.add(item);
		}
		// Scalar children are filled by setting values on the nodes that were generated for them.
		order.get("total").setValue("2");
		order.get("id").setValue("o1");
		Document doc = XMLModelUtils.createDocument();
		// The tree is encoded with the prefix "m:", so element names come out as m:order and
		// m:name.
		new XMLModelCodec().encode(doc, order, "m:");
		String xml = XMLModelUtils.getXml(doc);
		// The XML is passed as the message, so a failing check prints what was produced.
		assertTrue(xml, xml.contains("<m:order") && xml.contains("<m:name>b</m:name>"));
		// A second tree from the same schema, with the add flag set, receives the parsed values.
		XMLComplexElement back = XMLModelUtils.generateXmlFromSchema(schema, true, null);
		// Decoding fills the generated tree in place; the repeated item elements go into its
		// collection.
		new XMLModelCodec().decode(XMLModelUtils.parseXml(new ByteArrayInputStream(xml.getBytes())).getDocumentElement(), back);
		List<XMLElement> got = ((XMLCollectionElement) back.get("item")).getXMLElements();
		assertEquals(2, got.size());
		// Items keep their order, so the second one read back is "b".
		assertEquals("b", ((XMLComplexElement) got.get(1)).get("name").toValue());
		assertEquals("2", back.get("total").toValue());
		assertEquals("o1", back.get("id").toValue());
	}
}
