package org.dranovex.graph.util;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;

import com.mxgraph.canvas.mxICanvas;
import com.mxgraph.canvas.mxSvgCanvas;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.util.mxCellRenderer;
import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxDomUtils;
import com.mxgraph.util.mxUtils;
import com.mxgraph.util.mxXmlUtils;
import com.mxgraph.view.mxCellState;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.dranovex.graph.io.bpmn.BPMNCodec;
import org.dranovex.graph.model.GraphModel;
import org.dranovex.graph.swing.GraphComponent;
import org.dranovex.graph.view.Graph;

/**
 * Image export, style persistence and swimlane sizing for diagrams.
 */
public class GraphUtils {

	/**
	 * Writes the diagram of the component to filename (a path with its extension) as "svg",
	 * "png" or any other ImageIO format, at the given scale on bg (null: transparent, or white
	 * where the format has no transparency). With exportSubProcesses each sub-process of the
	 * diagram gets an image of its own beside it, named after the file and the sub-process id.
	 * 
	 * @return the paths of the files written
	 */
	public static List<String> saveProcessImages(GraphComponent gc, String filename, String format, double scale,
			Color bg, boolean exportSubProcesses) {
		List<String> files = new ArrayList<String>();
		Graph graph = gc.getGraph();
		GraphModel model = graph.getModel();
		writeImage(graph, graph.getDefaultParent(), filename, format, scale, bg, files);
		if (exportSubProcesses) {
			int dot = filename.lastIndexOf('.');
			String base = (dot > filename.lastIndexOf(File.separatorChar)) ? filename.substring(0, dot) : filename;
			String ext = filename.substring(base.length());
			for (Object cell : model.getDescendants(model, graph.getDefaultParent())) {
				if (!model.isSubProcess(cell))
					continue;
				String name = base + "_" + ((com.mxgraph.model.mxICell) cell).getId() + ext;
				Object layer = findDiagram(model, ((com.mxgraph.model.mxICell) cell).getId());
				if (model.getChildCount(cell) > 0) {
					writeImage(graph, cell, name, format, scale, bg, files);
				} else if (layer != null) {
					Graph subGraph = new Graph(model);
					subGraph.setDefaultParent(layer);
					writeImage(subGraph, layer, name, format, scale, bg, files);
				}
			}
		}
		return files;
	}

	/** The diagram (layer) whose plane shows the element with the given id, or null. */
	private static Object findDiagram(GraphModel model, String elementId) {
		Object root = model.getRoot();
		for (int i = 0; i < model.getChildCount(root); i++) {
			Object layer = model.getChildAt(root, i);
			Object value = model.getValue(layer);
			if (value instanceof Element) {
				NodeList planes = ((Element) value).getElementsByTagNameNS(BPMNCodec.BPMNDI_NS, "BPMNPlane");
				if (planes.getLength() > 0 && elementId.equals(((Element) planes.item(0)).getAttribute("bpmnElement")))
					return layer;
			}
		}
		return null;
	}

	private static void writeImage(Graph graph, Object cell, String filename, String format, double scale, Color bg,
			List<String> files) {
		try {
			if ("svg".equals(format)) {
				mxSvgCanvas canvas = (mxSvgCanvas) mxCellRenderer.drawCells(graph, new Object[] { cell }, scale, null,
						new mxCellRenderer.CanvasFactory() {
							public mxICanvas createCanvas(int width, int height) {
								return new BPMNSvgCanvas(mxDomUtils.createSvgDocument(width, height));
							}
						});
				if (canvas == null)
					return;
				mxUtils.writeFile(mxXmlUtils.getXml(canvas.getDocument()), filename);
			} else {
				if (bg == null && !"png".equals(format) && !"gif".equals(format))
					bg = Color.WHITE;
				BufferedImage image = mxCellRenderer.createBufferedImage(graph, new Object[] { cell }, scale, bg, true,
						null);
				// a format that writes only black and white (wbmp) gets the image so
				if (image != null && !ImageIO.getImageWriters(ImageTypeSpecifier.createFromRenderedImage(image), format).hasNext()) {
					BufferedImage binary = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
					binary.getGraphics().drawImage(image, 0, 0, null);
					image = binary;
				}
				if (image == null || !ImageIO.write(image, format, new File(filename)))
					return;
			}
			files.add(filename);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Paints the BPMN shapes with the SVG shape named in their style ("svgShape").
	 */
	static class BPMNSvgCanvas extends mxSvgCanvas {
		BPMNSvgCanvas(org.w3c.dom.Document document) {
			super(document);
		}

		@Override
		public Object drawCell(mxCellState state) {
			Map<String, Object> style = state.getStyle();
			if (style.containsKey("svgShape")) {
				Map<String, Object> svgStyle = new java.util.HashMap<String, Object>(style);
				svgStyle.put(mxConstants.STYLE_SHAPE, style.get("svgShape"));
				state.setStyle(svgStyle);
				try {
					return super.drawCell(state);
				} finally {
					state.setStyle(style);
				}
			}
			return super.drawCell(state);
		}
	}

	/**
	 * Records the given style keys of the selected cells on their diagram interchange elements
	 * (as attributes of the extension namespace), so that they are kept with the diagram; a key
	 * the cell's style no longer has is removed there.
	 */
	public static void setElementStyles(Graph graph, String[] styleKeys) {
		GraphModel model = graph.getModel();
		for (Object cell : graph.getSelectionCells()) {
			Element di = findDiagramElement(model, cell);
			if (di != null)
				setElementStyles(di, model.getStyle(cell), styleKeys);
		}
	}

	/** Records the given keys of a cell's style on its diagram interchange element. */
	public static void setElementStyles(Element di, String style, String[] styleKeys) {
		for (String key : styleKeys) {
			String value = getStyleValue(style, key);
			if (value == null)
				di.removeAttributeNS(BPMNCodec.EXTENSION_NS, key);
			else
				di.setAttributeNS(BPMNCodec.EXTENSION_NS, "dranovex:" + key, value);
		}
	}

	/** The BPMNShape or BPMNEdge of a cell, found in the diagram element of its layer. */
	public static Element findDiagramElement(GraphModel model, Object cell) {
		Object layer = cell;
		while (layer != null && model.getParent(layer) != model.getRoot())
			layer = model.getParent(layer);
		Object value = (layer == null) ? null : model.getValue(layer);
		if (value instanceof Element) {
			String id = ((com.mxgraph.model.mxICell) cell).getId();
			NodeList list = ((Element) value).getElementsByTagName("*");
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				if (id.equals(((Element) node).getAttribute("bpmnElement")) && !"BPMNPlane".equals(node.getLocalName()))
					return (Element) node;
			}
		}
		return null;
	}

	private static String getStyleValue(String style, String key) {
		if (style != null) {
			for (String pair : style.split(";")) {
				if (pair.startsWith(key + "="))
					return pair.substring(key.length() + 1);
			}
		}
		return null;
	}

	/**
	 * Gives every pool of the component's diagram the length its swimlane maximum allows (the
	 * width of horizontal pools, the height of vertical ones); with lanes also every lane inside
	 * them, which then ends where its pool ends.
	 */
	public static void arrangeAllSwimlaneLength(GraphComponent gc, boolean lanes) {
		Graph graph = gc.getGraph();
		GraphModel model = graph.getModel();
		Object diagram = graph.getDefaultParent();
		model.beginUpdate();
		try {
			for (int i = 0; i < model.getChildCount(diagram); i++) {
				Object pool = model.getChildAt(diagram, i);
				if (model.isParticipant(pool)) {
					boolean horizontal = !mxUtils.isTrue(graph.getCellStyle(pool), mxConstants.STYLE_HORIZONTAL, true);
					int length = horizontal ? gc.getSwimlaneMaxWidth() : gc.getSwimlaneMaxHeight();
					if (length > 0)
						setLength(model, pool, horizontal, length, lanes);
				}
			}
		} finally {
			model.endUpdate();
		}
	}

	private static void setLength(GraphModel model, Object cell, boolean horizontal, double length, boolean lanes) {
		mxGeometry geo = (mxGeometry) model.getGeometry(cell).clone();
		if (horizontal)
			geo.setWidth(length);
		else
			geo.setHeight(length);
		model.setGeometry(cell, geo);
		for (int i = 0; lanes && i < model.getChildCount(cell); i++) {
			Object lane = model.getChildAt(cell, i);
			if (model.isLane(lane)) {
				mxGeometry g = model.getGeometry(lane);
				setLength(model, lane, horizontal, length - (horizontal ? g.getX() : g.getY()), true);
			}
		}
	}
}
