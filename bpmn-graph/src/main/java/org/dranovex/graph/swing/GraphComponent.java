package org.dranovex.graph.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Hashtable;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import com.mxgraph.model.mxICell;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.swing.util.mxICellOverlay;
import com.mxgraph.util.mxPoint;

import org.dranovex.graph.util.Constants;
import org.dranovex.graph.view.Graph;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;

/**
 * Shows one diagram on pages. Its name is the id of the diagram's cell (the graph's default
 * parent).
 */
public class GraphComponent extends mxGraphComponent {

	private static final long serialVersionUID = 1L;

	/** Zoom policy that fits the page height into the view. */
	public static final int ZOOM_POLICY_HEIGHT = 3;

	private int swimlaneMaxWidth;

	private int swimlaneMaxHeight;

	public GraphComponent(Graph graph) {
		super(graph);
		setFoldingEnabled(false);
		setPageVisible(true);
		setCenterPage(true);
		setPreferPageSize(true);
		setGridVisible(false);
		setPageFormat(graph.getModel().getPageFormat());
		// The marker as a ready image, which the control below paints at once: the first frame of the
		// animated GIF, whose second frame is empty
		try {
			warningIcon = new ImageIcon(
					ImageIO.read(mxGraphComponent.class.getResource("/com/mxgraph/swing/images/warning.gif")));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * The control paints the validation markers (overlay components) itself, since a repaint of the
	 * whole control does not always reach them.
	 */
	@Override
	protected mxGraphControl createGraphControl() {
		return new mxGraphControl() {
			private static final long serialVersionUID = 1L;

			@Override
			public void paint(Graphics g) {
				super.paint(g);
				for (mxICellOverlay[] list : overlays.values()) {
					for (mxICellOverlay overlay : list) {
						Component c = (Component) overlay;
						if (c.isVisible()) {
							Graphics cg = g.create(c.getX(), c.getY(), c.getWidth(), c.getHeight());
							c.paint(cg);
							cg.dispose();
						}
					}
				}
			}
		};
	}

	/**
	 * The id of the diagram's cell, the graph's default parent.
	 */
	@Override
	public String getName() {
		Object diagram = (graph == null) ? null : graph.getDefaultParent();
		return (diagram instanceof mxICell) ? ((mxICell) diagram).getId() : super.getName();
	}

	@Override
	public Graph getGraph() {
		return (Graph) graph;
	}

	public Definitions getBpmnModel() {
		return getGraph().getBpmnModel();
	}

	/**
	 * In navigation mode the diagram can be selected, scrolled and zoomed, but not changed.
	 */
	public void setNavigationMode(boolean navigation) {
		Graph graph = getGraph();
		graph.setCellsLocked(navigation);
		graph.setCellsEditable(!navigation);
		graph.setCellsDeletable(!navigation);
		graph.setDropEnabled(!navigation);
		setConnectable(!navigation);
		setDragEnabled(!navigation);
		setPanning(navigation);
	}

	public int getSwimlaneMaxWidth() {
		return swimlaneMaxWidth;
	}

	public void setSwimlaneMaxWidth(int swimlaneMaxWidth) {
		this.swimlaneMaxWidth = swimlaneMaxWidth;
	}

	public int getSwimlaneMaxHeight() {
		return swimlaneMaxHeight;
	}

	public void setSwimlaneMaxHeight(int swimlaneMaxHeight) {
		this.swimlaneMaxHeight = swimlaneMaxHeight;
	}

	/**
	 * Policy 3 fits the height of the pages into the view; the others are mxGraphComponent's.
	 */
	@Override
	public void zoom(boolean page, boolean center) {
		if (zoomPolicy != ZOOM_POLICY_HEIGHT) {
			super.zoom(page, center);
		} else if (pageVisible) {
			int off = (getPageShadowColor() != null) ? 8 : 0;
			Dimension d = getPreferredSizeForPage();
			double scale = (double) ((int) ((getViewport().getHeight() - off) / (double) d.height * 20)) / 20;
			if (scale > 0) {
				mxPoint translate = centerPage ? getPageTranslate(scale) : new mxPoint();
				graph.getView().scaleAndTranslate(scale, translate.getX(), translate.getY());
			}
		}
	}

	/**
	 * Shows the validation warnings of the diagram when the setting "showWarning" is "1", and
	 * removes them otherwise.
	 */
	@Override
	public String validateGraph() {
		String warning = null;
		if ("1".equals(Constants.SETTINGS.getProperty("showWarning", "0"))) {
			warning = validateGraph(graph.getDefaultParent(), new Hashtable<Object, Object>());
		} else {
			clearCellOverlays();
		}
		getGraphControl().paintImmediately(getGraphControl().getVisibleRect());
		return warning;
	}
}
