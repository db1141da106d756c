/*
 * Checks that a BPMN file decoded into a BPMNGraph is written back unchanged, and that edits made
 * through the graph reach both the BPMN model and its diagram interchange elements. Before each
 * test, the sample resource is decoded into fresh graph and model fields. Helpers decode bytes
 * into a new graph, encode a graph back to XML text, and insert vertices by cloning a new cell
 * into a parent. Results are read either from the live model or by decoding the saved text again
 * with BPMNModelCodec.
 */
package org.dranovex.bpmn.graph;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.dranovex.bpmn.graph.io.BPMNCodec;
import org.dranovex.bpmn.graph.view.BPMNGraph;
import org.dranovex.graph.model.GraphModel;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.bpmn.BPMNModelCodec;
import org.dranovex.model.bpmn.elements.core.common.FlowNode;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.util.XMLModelUtils;

/**
 * The editor's graph: edits reach the model and the diagram interchange, and the codec writes
 * the file back.
 */
public class EditingGraphTest {

	/**
	 * Replaced before every test by the setup method, so edits made in one test never reach
	 * another.
	 */
	private BPMNGraph graph;

	private GraphModel model;

	@Before
	public void decode() throws Exception {
		graph = decode(getClass().getResourceAsStream("/sample.bpmn").readAllBytes());
		model = graph.getModel();
	}

	private static BPMNGraph decode(byte[] bytes) {
		// Every call builds its own GraphModel, so graphs from separate decodes share no cells or
		// ids.
		BPMNGraph graph = new BPMNGraph(new GraphModel(null));
		new BPMNCodec(graph).decode(new ByteArrayInputStream(bytes));
		return graph;
	}

	private static String encode(BPMNGraph graph) {
		return XMLModelUtils.getXml(new BPMNCodec(graph).encode());
	}

	/**
	 * The vertex is 100 wide and 60 high and its value is an XML snippet; moveCells with clone set
	 * inserts a copy into the parent. The copy is returned because it carries the id and model
	 * element the graph assigned, not the cell built here.
	 */
	private mxCell add(String xml, String style, Object parent, double x, double y) {
		mxCell cell = new mxCell(xml, new mxGeometry(x, y, 100, 60), style);
		cell.setVertex(true);
		return (mxCell) graph.moveCells(new Object[] { cell }, 0, 0, true, parent, null)[0];
	}

	/**
	 * Looks up the diagram interchange element of the cell with that id; the result is null once
	 * the element has been removed, as the test expects for f3.
	 */
	private Element di(String id) {
		return BPMNCodec.diagramElement(model, model.getCell(id), false);
	}

	@Test
	public void savedFileOpensAgainUnchanged() {
		String saved = encode(graph);
		// Encoding, decoding that text and encoding again must give identical text, so a second
		// save changes nothing.
		assertEquals(saved, encode(decode(saved.getBytes(StandardCharsets.UTF_8))));
		Definitions defs = new BPMNModelCodec().decode(saved.getBytes(StandardCharsets.UTF_8));
		assertEquals(BPMNCodec.EXPORTER, defs.attr("exporter"));
		assertEquals("gw", ((FlowNode) defs.getElement("t1")).getOutgoingSequenceFlows().get(0).attr("targetRef"));
		// Literal pieces of the sample that must survive saving unchanged: ids, a second diagram,
		// exact Bounds and a marker attribute.
		for (String kept : new String[] { "t2_in", "med1", "ls1", "\"diagram2\"", "<dc:Bounds height=\"14\" width=\"20\" x=\"560\" y=\"150\"/>",
				"<dc:Bounds height=\"80\" width=\"100\" x=\"200\" y=\"108\"/>", "isMarkerVisible=\"true\"" })
			assertTrue(kept, saved.contains(kept));
	}

	@Test
	public void editsReachTheModelAndTheDiagram() {
		// The task is placed in lane2, but its owner is proc1, the process holding its
		// flowElements collection. The id comes from the element name plus a counter, giving
		// userTask_1.
		mxCell task = add("<userTask/>", "task", model.getCell("lane2"), 250, 380);
		assertEquals("userTask_1", task.getId());
		assertEquals("proc1", owner(task.getValue()));
		assertEquals("sub", owner(add("<task/>", "task", model.getCell("sub"), 650, 300).getValue()));

		// t1 already has a flow to gw, so this new edge becomes its second outgoing flow and is
		// checked at index 1.
		graph.insertEdge(graph.getDefaultParent(), null, "", model.getCell("t1"), task);
		// An edge from dor into t1 becomes a dataInputAssociation held by t1, with dor as its
		// sourceRef.
		graph.insertEdge(graph.getDefaultParent(), null, "", model.getCell("dor"), model.getCell("t1"));
		// An edge from the task to another pool becomes a messageFlow whose targetRef is pool2.
		graph.insertEdge(graph.getDefaultParent(), null, "", task, model.getCell("pool2"));
		graph.cellLabelChanged(task, "Approve", false);
		graph.cellLabelChanged(model.getCell("ann"), "Checked twice", false);
		// The expected Bounds x of 610 means the orphan sat at x 600 in the diagram before this 10
		// pixel move.
		graph.moveCells(new Object[] { model.getCell("orphan") }, 10, 20);
		// Removing t2 also drops its flows, associations and their diagram elements, listed below.
		graph.removeCells(new Object[] { model.getCell("t2") });

		Definitions defs = new BPMNModelCodec().decode(encode(graph).getBytes(StandardCharsets.UTF_8));
		assertEquals("userTask_1", ((FlowNode) defs.getElement("t1")).getOutgoingSequenceFlows().get(1).attr("targetRef"));
		assertEquals("Approve", defs.getElement("userTask_1").toString());
		assertEquals("dor", ((XMLComplexElement) defs.getElement("dataInputAssociation_1")).list("sourceRef").get(0).toValue());
		assertEquals("t1", owner(defs.getElement("dataInputAssociation_1")));
		assertEquals("pool2", ((XMLComplexElement) defs.getElement("messageFlow_1")).attr("targetRef"));
		assertEquals("Checked twice", ((XMLComplexElement) defs.getElement("ann")).text("text"));
		for (String gone : new String[] { "t2", "f3", "f5", "dia1", "mf1", "as1", "t2_in" })
			assertNull(gone, defs.getElement(gone));
		assertNull(di("f3"));
		assertEquals("250", first(di("userTask_1"), "Bounds").getAttribute("x"));
		assertEquals("610", first(di("orphan"), "Bounds").getAttribute("x"));
		// The new message flow is written with exactly two waypoints.
		assertEquals(2, children(di("messageFlow_1"), "waypoint"));
	}

	@Test
	public void poolsAndFragmentsGetTheirOwnProcessAndIds() {
		// A second graph over the same model, with the root's second child (the second diagram) as
		// its default parent.
		BPMNGraph other = new BPMNGraph(model);
		other.setDefaultParent(model.getChildAt(model.getRoot(), 1));
		// The fragment is decoded into its own model and reuses the id t1 that already exists in
		// the sample.
		BPMNGraph fragment = decode(("<definitions xmlns='" + BPMNModelCodec.BPMN_NS + "'><process id='p'><task id='t1'/>"
				+ "<task id='x'/><sequenceFlow id='f1' sourceRef='t1' targetRef='x'/></process></definitions>")
						.getBytes(StandardCharsets.UTF_8));
		GraphModel fm = fragment.getModel();
		mxCell a = new mxCell(fm.getBpmnModel().getElement("t1"), new mxGeometry(0, 0, 80, 40), "task");
		mxCell b = new mxCell(fm.getBpmnModel().getElement("x"), new mxGeometry(200, 0, 80, 40), "task");
		a.setVertex(true);
		b.setVertex(true);
		mxCell f = new mxCell(fm.getBpmnModel().getElement("f1"), new mxGeometry(), "sequenceFlow");
		f.setEdge(true);
		f.getGeometry().setRelative(true);
		f.setTerminal(a, true);
		f.setTerminal(b, false);
		// A participant added under a null parent; it ends up owned by collab and refers through
		// processRef to a process that exists.
		mxCell pool = add("<participant/>", "pool;horizontal=0", null, 0, 700);
		// Cloning the fragment's cells into the other graph gives them new ids such as task_1
		// instead of the clashing t1. The flow's refs follow the new ids, and the flow is owned by
		// proc2.
		Object[] cells = other.moveCells(new Object[] { a, b, f }, 0, 0, true, null, null);

		Definitions defs = graph.getBpmnModel();
		XMLComplexElement participant = (XMLComplexElement) model.getValue(pool);
		assertEquals("collab", owner(participant));
		assertNotNull(defs.getProcess(participant.attr("processRef")));
		assertEquals("task_1", ((mxCell) cells[0]).getId());
		XMLComplexElement flow = (XMLComplexElement) model.getValue(cells[2]);
		assertEquals("task_1", flow.attr("sourceRef"));
		assertEquals(((mxCell) cells[1]).getId(), flow.attr("targetRef"));
		assertEquals("proc2", owner(flow));
	}

	/** The id of the element that holds the element (through its collection). */
	private static String owner(Object element) {
		// Climbs two levels, from the element to its collection and from there to the holding
		// element, then reads the id. For a task, this gives the id of its process.
		return ((XMLComplexElement) ((XMLComplexElement) element).getParent().getParent()).attr("id");
	}

	private static Element first(Element parent, String name) {
		// The wildcard namespace matches Bounds and waypoint whatever prefix they carry; when
		// nothing matches, the result is null.
		return (Element) parent.getElementsByTagNameNS("*", name).item(0);
	}

	private static int children(Element parent, String name) {
		return parent.getElementsByTagNameNS("*", name).getLength();
	}
}
