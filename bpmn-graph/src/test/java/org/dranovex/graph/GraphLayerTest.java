/*
 * Tests the Graph class of org.dranovex.graph together with its BPMN codec and Swing component. It
 * covers decoding diagrams into cells, saving images, keeping styles in the diagram element,
 * stretching swimlanes, fitting the zoom to the page height and showing warning overlays. Each
 * test starts from the sample resource decoded by the setup method into graph and model. Some
 * tests build a GraphComponent, and one shows it in a real frame.
 */
package org.dranovex.graph;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.IntStream;

import javax.imageio.ImageIO;
import javax.swing.JFrame;

import com.mxgraph.model.mxCell;
import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxUtils;
import com.mxgraph.util.mxXmlUtils;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;
import org.dranovex.graph.io.bpmn.BPMNCodec;
import org.dranovex.graph.model.GraphModel;
import org.dranovex.graph.swing.GraphComponent;
import org.dranovex.graph.util.Constants;
import org.dranovex.graph.util.GraphUtils;
import org.dranovex.graph.view.Graph;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

public class GraphLayerTest {

	private Graph graph;

	private GraphModel model;

	@Before
	public void decode() throws Exception {
		graph = decode(getClass().getResourceAsStream("/sample.bpmn").readAllBytes());
		model = graph.getModel();
	}

	private static Graph decode(byte[] bytes) {
		Graph graph = new Graph(new GraphModel(null));
		new BPMNCodec(graph).decode(new ByteArrayInputStream(bytes));
		return graph;
	}

	@Test
	public void decodesDiagramsIntoCellsWithBpmnIdsAndModelValues() {
		assertNotNull(graph.getBpmnModel());
		// The root holds one child per diagram in the sample, here two.
		assertEquals(2, model.getChildCount(model.getRoot()));
		// The default parent's value is the diagram's DOM element, which carries the page counts
		// and the background color read below.
		Element diagram = (Element) ((mxCell) graph.getDefaultParent()).getValue();
		assertTrue(Integer.parseInt(diagram.getAttribute("horizontalCount")) >= 1);
		assertTrue(Integer.parseInt(diagram.getAttribute("verticalCount")) >= 1);
		assertNotNull(mxUtils.parseColor(diagram.getAttribute("background")));
		// The component is named after the diagram shown by its graph's default parent.
		assertEquals("diagram1", new GraphComponent(graph).getName());

		Object task = model.getCell("t1");
		assertEquals("t1", ((BaseElement) model.getValue(task)).getId());
		assertEquals("Check order", graph.convertValueToString(task));
		assertEquals("Stock is checked", graph.convertValueToString(model.getCell("ann")));
		// The task's parent is its lane rather than the pool or the diagram.
		assertSame(model.getCell("lane1"), model.getParent(task));
		assertEquals(120, model.getGeometry(task).getX(), 0.1); // 200 in the diagram, the lane at 80
		assertTrue(model.isParticipant(model.getCell("pool1")));
		assertFalse(model.isParticipant(null));
		assertTrue(model.isSubProcess(model.getCell("sub")));
		assertSame(model.getCell("sub"), model.getParent(model.getCell("subTask")));
		Object flow = model.getCell("f1");
		assertSame(model.getCell("start"), model.getTerminal(flow, true));
		assertSame(task, model.getTerminal(flow, false));
		// t3 belongs to the second diagram, so the first graph's view has no state for it.
		assertTrue(graph.getView().getState(task) != null && graph.getView().getState(model.getCell("t3")) == null);

		// A second Graph on the same model with diagram2 as its default parent sees the opposite:
		// t3 is visible and t1 is not.
		Graph second = new Graph(model);
		second.setDefaultParent(model.getCell("diagram2"));
		assertEquals("diagram2", new GraphComponent(second).getName());
		assertNotNull(second.getView().getState(model.getCell("t3")));
		assertNull(second.getView().getState(task));
	}

	@Test
	public void savesDiagramAndSubProcessImages() throws Exception {
		GraphComponent gc = new GraphComponent(graph);
		File dir = Files.createTempDirectory(new File("target").toPath(), "img").toFile();
		// With the last flag set, one more file is written per subprocess, named from the base
		// name plus the subprocess id (d_sub.png).
		List<String> files = GraphUtils.saveProcessImages(gc, dir + "/d.png", "png", 1, null, true);
		assertEquals(List.of(dir + "/d.png", dir + "/d_sub.png"), files);
		assertTrue(ImageIO.read(new File(files.get(0))).getWidth() > 800);
		// The same export as JPEG at half scale and, below, as SVG text; only the first file is
		// checked each time.
		files = GraphUtils.saveProcessImages(gc, dir + "/d.jpg", "jpg", 0.5, null, false);
		assertNotNull(ImageIO.read(new File(files.get(0))));
		files = GraphUtils.saveProcessImages(gc, dir + "/d.svg", "svg", 1, null, false);
		assertTrue(Files.readString(new File(files.get(0)).toPath()).contains("<svg"));
	}

	@Test
	public void keepsStylesInTheDiagramAndStretchesSwimlanes() {
		graph.setSelectionCell(model.getCell("t1"));
		graph.setCellStyles(mxConstants.STYLE_FILLCOLOR, "#ff0000");
		// The fill color set on the selected cell is copied into the diagram element. Decoding
		// that element's whole document again must therefore give t1 the same fill.
		GraphUtils.setElementStyles(graph, new String[] { mxConstants.STYLE_FILLCOLOR });
		Element diagram = (Element) ((mxCell) graph.getDefaultParent()).getValue();
		Graph again = decode(mxXmlUtils.getXml(diagram.getOwnerDocument()).getBytes(StandardCharsets.UTF_8));
		assertEquals("#ff0000", again.getCellStyle(again.getModel().getCell("t1")).get(mxConstants.STYLE_FILLCOLOR));

		GraphComponent gc = new GraphComponent(graph);
		gc.setSwimlaneMaxWidth(1000);
		// With a maximum of 1000, the pool is stretched to 1000 and its lane to 970, which is 30
		// narrower than the pool.
		GraphUtils.arrangeAllSwimlaneLength(gc, true);
		assertEquals(1000, model.getGeometry(model.getCell("pool1")).getWidth(), 0.1);
		assertEquals(970, model.getGeometry(model.getCell("lane1")).getWidth(), 0.1);
	}

	@Test
	public void fitsHeightAndShowsWarningsOnlyWhenAsked() throws Exception {
		GraphComponent gc = new GraphComponent(graph);
		JFrame frame = new JFrame();
		frame.add(gc);
		frame.setSize(900, 500);
		frame.setVisible(true);
		try {
			// Policy 3 fits the page height. The expected scale is the viewport height minus 8,
			// divided by the full page height, rounded down to a multiple of 0.05. For example,
			// 460 and 1000 give 452/1000 = 0.452, then 9.04 truncated to 9, which gives 0.45.
			gc.setZoomPolicy(3);
			double pageHeight = Math.round(gc.getPageFormat().getHeight() * gc.getPageScale() * gc.getVerticalPageCount());
			double expected = (int) ((gc.getViewport().getHeight() - 8) / pageHeight * 20) / 20.0;
			assertEquals(expected, graph.getView().getScale(), 0.001);

			Object orphan = model.getCell("orphan");
			// With showWarning on, validation puts an overlay on the unconnected orphan and none
			// on t1.
			Constants.SETTINGS.setProperty("showWarning", "1");
			gc.validateGraph();
			assertNotNull(gc.getCellOverlays(orphan));
			assertNull(gc.getCellOverlays(model.getCell("t1")));
			// The marker's GIF is animated, its second half second empty: components made at any time show it
			for (int i = 0; i < 4; i++) {
				GraphComponent other = i == 0 ? gc : new GraphComponent(graph);
				other.validateGraph();
				Component marker = (Component) other.getCellOverlays(orphan)[0];
				int w = marker.getWidth(), h = marker.getHeight();
				BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
				marker.paint(image.getGraphics());
				// The marker passes if at least one painted pixel has a non-zero alpha.
				assertTrue(IntStream.of(image.getRGB(0, 0, w, h, null, 0, w)).anyMatch(rgb -> rgb >>> 24 != 0));
				// Four samples 250 ms apart cover a full second of the animation, including its
				// empty half.
				Thread.sleep(250);
			}
			Constants.SETTINGS.setProperty("showWarning", "0");
			gc.validateGraph();
			assertNull(gc.getCellOverlays(orphan));
		} finally {
			// The frame is disposed even when an assertion fails, so no window stays open.
			frame.dispose();
		}
	}
}
