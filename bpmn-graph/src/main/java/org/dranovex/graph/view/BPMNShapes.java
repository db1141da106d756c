/*
 * Adds the BPMN shapes to mxGraphics2DCanvas's shared shape table under the names that the graph's
 * stylesheet uses in "shape=". Each shape first lets its mxGraph base class draw the outline and
 * fill, then takes the stroke graphics from pen and draws the marker named by the style. path and
 * closed build the marker geometry from coordinate pairs. register must run before any cell with
 * these shape names is painted.
 */
package org.dranovex.graph.view;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.util.Map;

import com.mxgraph.canvas.mxGraphics2DCanvas;
import com.mxgraph.shape.mxBasicShape;
import com.mxgraph.shape.mxEllipseShape;
import com.mxgraph.shape.mxRectangleShape;
import com.mxgraph.shape.mxRhombusShape;
import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxUtils;
import com.mxgraph.view.mxCellState;

/**
 * The BPMN shapes painted on Swing canvases: events with their rings and markers, gateways with
 * their markers, activities with the collapsed and loop markers, data objects and annotations.
 * The style key "bpmnMarker" names the marker; "bpmnThrow=1" fills it.
 */
class BPMNShapes {

	/**
	 * The registry is static, so these single instances are shared by every canvas and cell.
	 */
	static void register() {
		mxGraphics2DCanvas.putShape("bpmnEvent", new EventShape());
		mxGraphics2DCanvas.putShape("bpmnGateway", new GatewayShape());
		mxGraphics2DCanvas.putShape("bpmnActivity", new ActivityShape());
		mxGraphics2DCanvas.putShape("bpmnDataObject", new DataObjectShape());
		mxGraphics2DCanvas.putShape("bpmnAnnotation", new AnnotationShape());
	}

	/** Prepares the graphics for a marker line drawing and returns them, or null. */
	static Graphics2D pen(mxGraphics2DCanvas canvas, mxCellState state) {
		// Without a stroke colour in the style, every shape skips its marker drawing.
		Color color = mxUtils.getColor(state.getStyle(), mxConstants.STYLE_STROKECOLOR);
		if (color == null)
			return null;
		Graphics2D g = canvas.getGraphics();
		g.setColor(color);
		// The stroke grows with zoom but never falls below 1 pixel; at scale 2 it is 2 pixels
		// wide.
		g.setStroke(new BasicStroke((float) Math.max(1, canvas.getScale())));
		return g;
	}

	static String marker(mxCellState state) {
		// The empty default leaves the event switch at its default case and matches none of the
		// gateway or activity tests.
		return mxUtils.getString(state.getStyle(), "bpmnMarker", "");
	}

	/**
	 * The outline is drawn after the fill so that it stays visible on top.
	 */
	static void paint(Graphics2D g, Shape s, boolean fill) {
		if (fill)
			g.fill(s);
		g.draw(s);
	}

	/**
	 * Takes an even number of values, at least two, read as x,y pairs: the first pair starts the
	 * path and each later pair adds a straight segment.
	 */
	static GeneralPath path(double... xy) {
		GeneralPath p = new GeneralPath();
		p.moveTo(xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			p.lineTo(xy[i], xy[i + 1]);
		return p;
	}

	static class EventShape extends mxEllipseShape {
		public void paintShape(mxGraphics2DCanvas canvas, mxCellState state) {
			super.paintShape(canvas, state);
			Graphics2D g = pen(canvas, state);
			if (g == null)
				return;
			Map<String, Object> style = state.getStyle();
			Rectangle r = state.getRectangle();
			double x = r.x, y = r.y, w = r.width, h = r.height;
			// Intermediate and boundary events get an inner ring inset by 3 scaled pixels.
			if ("doubleEllipse".equals(style.get("svgShape"))) {
				double d = 3 * canvas.getScale();
				g.draw(new Ellipse2D.Double(x + d, y + d, w - 2 * d, h - 2 * d));
			}
			// Only "1" fills the marker; end events get it from their stylesheet entry.
			boolean fill = "1".equals(mxUtils.getString(style, "bpmnThrow", "0"));
			// m is a quarter of the width, so most markers span about half the event; a width of
			// 40 gives m = 10 and a marker 20 wide around the centre.
			double cx = x + w / 2, cy = y + h / 2, m = w * 0.25;
			switch (marker(state)) {
			case "message":
				paint(g, new java.awt.geom.Rectangle2D.Double(cx - m, cy - m * 0.7, 2 * m, 1.4 * m), fill);
				// A filled envelope gets its flap in white so the flap shows against the filled
				// body.
				g.setColor(fill ? Color.WHITE : g.getColor());
				g.draw(path(cx - m, cy - m * 0.7, cx, cy, cx + m, cy - m * 0.7));
				break;
			case "timer":
				g.draw(new Ellipse2D.Double(cx - m * 1.2, cy - m * 1.2, m * 2.4, m * 2.4));
				g.draw(path(cx, cy - m, cx, cy, cx + m * 0.7, cy));
				break;
			case "signal":
				paint(g, closed(path(cx, cy - m, cx + m, cy + m * 0.8, cx - m, cy + m * 0.8)), fill);
				break;
			case "error":
				paint(g, closed(path(cx - m, cy + m, cx - m * 0.4, cy - m, cx + m * 0.2, cy + m * 0.2, cx + m,
						cy - m, cx + m * 0.4, cy + m, cx - m * 0.2, cy - m * 0.2)), fill);
				break;
			case "escalation":
				paint(g, closed(path(cx, cy - m, cx + m * 0.8, cy + m, cx, cy + m * 0.2, cx - m * 0.8, cy + m)), fill);
				break;
			case "terminate":
				// Terminate is filled whatever bpmnThrow says.
				paint(g, new Ellipse2D.Double(cx - m * 1.2, cy - m * 1.2, m * 2.4, m * 2.4), true);
				break;
			case "conditional":
				g.draw(new java.awt.geom.Rectangle2D.Double(cx - m * 0.8, cy - m, m * 1.6, m * 2));
				for (int i = -1; i <= 1; i++)
					g.draw(path(cx - m * 0.5, cy + i * m * 0.5, cx + m * 0.5, cy + i * m * 0.5));
				break;
			case "link":
				paint(g, closed(path(cx - m, cy - m * 0.4, cx + m * 0.2, cy - m * 0.4, cx + m * 0.2, cy - m, cx + m,
						cy, cx + m * 0.2, cy + m, cx + m * 0.2, cy + m * 0.4, cx - m, cy + m * 0.4)), fill);
				break;
			case "compensate":
				paint(g, closed(path(cx - m, cy, cx, cy - m * 0.7, cx, cy + m * 0.7)), fill);
				paint(g, closed(path(cx, cy, cx + m, cy - m * 0.7, cx + m, cy + m * 0.7)), fill);
				break;
			case "cancel":
				// Two crossing diagonals form the cancel cross, never filled.
				paint(g, path(cx - m, cy - m, cx + m, cy + m), false);
				paint(g, path(cx + m, cy - m, cx - m, cy + m), false);
				break;
			default:
			}
		}
	}

	/**
	 * Closes the given path in place and returns the same object so calls can be nested.
	 */
	static GeneralPath closed(GeneralPath p) {
		p.closePath();
		return p;
	}

	static class GatewayShape extends mxRhombusShape {
		public void paintShape(mxGraphics2DCanvas canvas, mxCellState state) {
			super.paintShape(canvas, state);
			Graphics2D g = pen(canvas, state);
			if (g == null)
				return;
			Rectangle r = state.getRectangle();
			// m is a fifth of the width; a 50-wide gateway gives m = 10.
			double cx = r.x + r.width / 2.0, cy = r.y + r.height / 2.0, m = r.width * 0.2;
			// Gateway markers use a thick stroke of 3 scaled pixels.
			g.setStroke(new BasicStroke((float) Math.max(1, 3 * canvas.getScale())));
			String marker = marker(state);
			// The tests are separate ifs so that "complex" gets both the X and the plus.
			if (marker.equals("exclusive") || marker.equals("complex")) {
				g.draw(path(cx - m * 0.8, cy - m * 0.8, cx + m * 0.8, cy + m * 0.8));
				g.draw(path(cx + m * 0.8, cy - m * 0.8, cx - m * 0.8, cy + m * 0.8));
			}
			if (marker.equals("parallel") || marker.equals("complex")) {
				g.draw(path(cx, cy - m, cx, cy + m));
				g.draw(path(cx - m, cy, cx + m, cy));
			}
			if (marker.equals("inclusive"))
				g.draw(new Ellipse2D.Double(cx - m, cy - m, 2 * m, 2 * m));
			if (marker.equals("eventBased")) {
				// Event-based returns to the thin stroke and draws a double ring around a
				// pentagon.
				g.setStroke(new BasicStroke((float) Math.max(1, canvas.getScale())));
				g.draw(new Ellipse2D.Double(cx - m * 1.2, cy - m * 1.2, 2.4 * m, 2.4 * m));
				g.draw(new Ellipse2D.Double(cx - m, cy - m, 2 * m, 2 * m));
				g.draw(closed(path(cx, cy - m * 0.6, cx + m * 0.6, cy - m * 0.1, cx + m * 0.4, cy + m * 0.5,
						cx - m * 0.4, cy + m * 0.5, cx - m * 0.6, cy - m * 0.1)));
			}
		}
	}

	static class ActivityShape extends mxRectangleShape {
		public void paintShape(mxGraphics2DCanvas canvas, mxCellState state) {
			super.paintShape(canvas, state);
			Graphics2D g = pen(canvas, state);
			if (g == null)
				return;
			Rectangle r = state.getRectangle();
			// s is the 12-unit marker size, scaled; by is the marker's top, 2 scaled pixels above
			// the bottom edge: at scale 1, y 0 and height 60, by = 46.
			double s = 12 * canvas.getScale(), cx = r.x + r.width / 2.0, by = r.y + r.height - s - 2 * canvas.getScale();
			String marker = marker(state);
			if (marker.contains("collapsed")) {
				g.draw(new java.awt.geom.Rectangle2D.Double(cx - s / 2, by, s, s));
				g.draw(path(cx - s / 3, by + s / 2, cx + s / 3, by + s / 2));
				g.draw(path(cx, by + s / 6, cx, by + s * 5 / 6));
				// The next marker moves 1.5 s to the left so it sits beside the collapsed box.
				cx -= s * 1.5;
			}
			if (marker.contains("loop")) {
				g.draw(new java.awt.geom.Arc2D.Double(cx - s / 2, by, s, s, -60, 300, java.awt.geom.Arc2D.OPEN));
			}
			// The loop runs only for multi-instance markers: "parallel" gives three vertical bars
			// and wins over "sequential", which gives three horizontal bars.
			for (int i = -1; i <= 1 && (marker.contains("parallel") || marker.contains("sequential")); i++) {
				if (marker.contains("parallel"))
					g.draw(path(cx + i * s / 3, by, cx + i * s / 3, by + s));
				else
					g.draw(path(cx - s / 2, by + s / 2 + i * s / 3, cx + s / 2, by + s / 2 + i * s / 3));
			}
		}
	}

	static class DataObjectShape extends mxBasicShape {
		public Shape createShape(mxGraphics2DCanvas canvas, mxCellState state) {
			Rectangle r = state.getRectangle();
			// The folded corner is 30% of the shorter side; 40 by 50 gives 12.
			double f = Math.min(r.width, r.height) * 0.3;
			// This outline leaves out the top-right corner, which is cut off diagonally for the
			// fold.
			return closed(path(r.x, r.y, r.x + r.width - f, r.y, r.x + r.width, r.y + f, r.x + r.width, r.y + r.height,
					r.x, r.y + r.height));
		}

		public void paintShape(mxGraphics2DCanvas canvas, mxCellState state) {
			super.paintShape(canvas, state);
			Graphics2D g = pen(canvas, state);
			if (g != null) {
				Rectangle r = state.getRectangle();
				double f = Math.min(r.width, r.height) * 0.3;
				// Draws the inner edges of the fold over the painted outline.
				g.draw(path(r.x + r.width - f, r.y, r.x + r.width - f, r.y + f, r.x + r.width, r.y + f));
			}
		}
	}

	static class AnnotationShape extends mxBasicShape {
		public void paintShape(mxGraphics2DCanvas canvas, mxCellState state) {
			// super.paintShape is not called, so nothing is filled and only the left bracket is
			// drawn; d is capped at the width.
			Graphics2D g = pen(canvas, state);
			if (g != null) {
				Rectangle r = state.getRectangle();
				double d = Math.min(10 * canvas.getScale(), r.width);
				g.draw(path(r.x + d, r.y, r.x, r.y, r.x, r.y + r.height, r.x + d, r.y + r.height));
			}
		}
	}
}
