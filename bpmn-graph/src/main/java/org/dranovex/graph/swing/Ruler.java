/*
 * Draws a tick ruler along one edge of the graph control. The view's scale and translate events
 * and the control's resize events all call invoke, which revalidates and repaints the ruler.
 * getPreferredSize takes the ruler's length from the control's preferred size. paintComponent
 * reads the current scale and translation on every paint, so the ruler holds no state of its own
 * apart from the component and its orientation.
 */
package org.dranovex.graph.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;

import javax.swing.JComponent;

import com.mxgraph.util.mxEvent;
import com.mxgraph.util.mxEventObject;
import com.mxgraph.util.mxEventSource.mxIEventListener;
import com.mxgraph.util.mxPoint;
import com.mxgraph.view.mxGraphView;

/**
 * A ruler in diagram units (pixels at 100%) for the column or row header of a GraphComponent. It
 * follows the component's zoom and translation; the scroll pane keeps it in step with scrolling.
 */
public class Ruler extends JComponent implements mxIEventListener {

	private static final long serialVersionUID = 1L;

	public static final int ORIENTATION_HORIZONTAL = 0;

	public static final int ORIENTATION_VERTICAL = 1;

	private static final int SIZE = 20;

	private final GraphComponent graphComponent;

	private final int orientation;

	public Ruler(GraphComponent graphComponent, int orientation) {
		this.graphComponent = graphComponent;
		this.orientation = orientation;
		mxGraphView view = graphComponent.getGraph().getView();
		view.addListener(mxEvent.SCALE, this);
		view.addListener(mxEvent.TRANSLATE, this);
		view.addListener(mxEvent.SCALE_AND_TRANSLATE, this);
		// Resizing the graph control changes this ruler's preferred length, so the ruler must be
		// laid out again as well as repainted.
		graphComponent.getGraphControl().addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				invoke(null, null);
			}
		});
		setFont(new Font("Dialog", Font.PLAIN, 9));
	}

	/**
	 * The arguments are ignored, which lets the resize listener pass nulls.
	 */
	public void invoke(Object sender, mxEventObject evt) {
		revalidate();
		repaint();
	}

	@Override
	public Dimension getPreferredSize() {
		Dimension d = graphComponent.getGraphControl().getPreferredSize();
		// Length along the axis follows the graph control and thickness is fixed at SIZE, so the
		// ruler scrolls in step with the control.
		return (orientation == ORIENTATION_HORIZONTAL) ? new Dimension(d.width, SIZE) : new Dimension(SIZE, d.height);
	}

	@Override
	protected void paintComponent(Graphics g) {
		Rectangle clip = g.getClipBounds();
		g.setColor(new Color(0xF2F2F2));
		g.fillRect(clip.x, clip.y, clip.width, clip.height);
		g.setColor(Color.DARK_GRAY);
		boolean horizontal = orientation == ORIENTATION_HORIZONTAL;
		mxGraphView view = graphComponent.getGraph().getView();
		double scale = view.getScale();
		mxPoint translate = view.getTranslate();
		// Screen position of diagram coordinate 0; for example, translate 10 at scale 2 gives 20.
		double origin = (horizontal ? translate.getX() : translate.getY()) * scale;
		double step = 10;
		// Doubles the step until ticks are at least 5 pixels apart; at scale 0.2 the step goes 10
		// (2 px), 20 (4 px), then 40 (8 px).
		while (step * scale < 5)
			step *= 2;
		double px = step * scale;
		int from = horizontal ? clip.x : clip.y;
		int to = from + (horizontal ? clip.width : clip.height);
		// Floor gives the first tick at or before the clip start, including negative indices; with
		// from 0, origin 20 and px 10, i starts at -2 and pos is 0.
		for (long i = (long) Math.floor((from - origin) / px); origin + i * px <= to; i++) {
			int pos = (int) Math.round(origin + i * px);
			// Every tenth tick is full height and labelled with i*step diagram units, every fifth
			// is half height and the rest are a quarter; negative multiples also give a remainder
			// of 0.
			int len = (i % 10 == 0) ? SIZE : (i % 5 == 0) ? SIZE / 2 : SIZE / 4;
			if (horizontal) {
				g.drawLine(pos, SIZE - len, pos, SIZE);
				if (i % 10 == 0)
					g.drawString(String.valueOf((long) (i * step)), pos + 2, 9);
			} else {
				g.drawLine(SIZE - len, pos, SIZE, pos);
				if (i % 10 == 0)
					g.drawString(String.valueOf((long) (i * step)), 1, pos + 9);
			}
		}
	}
}
