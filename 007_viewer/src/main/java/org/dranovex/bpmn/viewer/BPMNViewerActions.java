/*
 * Implements the viewer's toolbar and menu actions, each working on the diagram of the currently
 * selected BPMNFileTab. Style actions change the selected cells through the graph and then pass
 * the touched style key to GraphUtils.setElementStyles. Color actions also move the chosen color
 * to the front of the shared LAST_FILLCOLOR list, which Activator loads and saves. Toggle actions
 * keep the tab's button selection and Nimbus state in step with the component. The getters return
 * null unless a BPMN tab is selected, so every action expects one to be active.
 */
package org.dranovex.bpmn.viewer;

import com.mxgraph.model.mxCell;
import com.mxgraph.util.mxConstants;
import com.mxgraph.util.mxUtils;

import java.awt.Color;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JOptionPane;

import org.w3c.dom.Element;
import org.dranovex.asaf.core.App;
import org.dranovex.asaf.FileTab;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.StaticActions;
import org.dranovex.graph.model.GraphModel;
import org.dranovex.graph.swing.GraphComponent;
import org.dranovex.graph.swing.Ruler;
import org.dranovex.graph.util.Constants;
import org.dranovex.graph.util.GraphUtils;
import org.dranovex.graph.view.Graph;

/**
 * The BPMN Viewer Actions.
 * 
 */
public class BPMNViewerActions extends StaticActions {

	public BPMNViewerActions(App app, ResourceMap rb) {
		super(app, rb);
	}

	public void fontStyleBoldAction() {
		setFontStyle(mxConstants.FONT_BOLD);
	}

	public void fontStyleItalicAction() {
		setFontStyle(mxConstants.FONT_ITALIC);
	}

	public void taskLabelLeftAction() {
		setStyle(mxConstants.STYLE_ALIGN, mxConstants.ALIGN_LEFT);
	}

	public void taskLabelCenterAction() {
		setStyle(mxConstants.STYLE_ALIGN, mxConstants.ALIGN_CENTER);
	}

	public void taskLabelRightAction() {
		setStyle(mxConstants.STYLE_ALIGN, mxConstants.ALIGN_RIGHT);
	}

	public void noLabelWrapAction() {
		// A null value removes the whiteSpace key from the selected cells' styles, which turns
		// label wrapping off.
		setStyle(mxConstants.STYLE_WHITE_SPACE, null);
	}

	public void labelWrapAction() {
		setStyle(mxConstants.STYLE_WHITE_SPACE, "wrap");
	}

	public void backgroundAction() {
		GraphComponent graphComponent = getGraphComponent();
		// A null result means the dialog was cancelled, and the repaint below runs anyway.
		Color newColor = JColorChooser.showDialog(null, rb.getString("background.Dialog.title"), null);
		if (newColor != null) {
			graphComponent.getViewport().setOpaque(true);
			graphComponent.getViewport().setBackground(newColor);
			GraphModel model = graphComponent.getGraph().getModel();
			// The diagram's root cell is looked up by the component's name as its id, and its
			// value must be a DOM Element. getHexColorString yields alpha followed by RGB, so
			// substring(2) drops the alpha pair: opaque red is stored as "#ff0000".
			mxCell root = (mxCell) model.getCell(graphComponent.getName());
			((Element) root.getValue()).setAttribute("background", "#" + mxUtils.getHexColorString(newColor).substring(2));
		}
		graphComponent.repaint();
	}

	public void fillColorAction() {
		setColor(rb.getString("fillColor.Dialog.title"), mxConstants.STYLE_FILLCOLOR);
	}

	public void strokeAction() {
		setColor(rb.getString("stroke.Dialog.title"), mxConstants.STYLE_STROKECOLOR);
	}

	public void fontColorAction() {
		setColor(rb.getString("fontColor.Dialog.title"), mxConstants.STYLE_FONTCOLOR);
	}

	public void labelFillAction() {
		setColor(rb.getString("labelFill.Dialog.title"), mxConstants.STYLE_LABEL_BACKGROUNDCOLOR);
	}

	public void labelBorderAction() {
		setColor(rb.getString("labelBorder.Dialog.title"), mxConstants.STYLE_LABEL_BORDERCOLOR);
	}

	public void gradientAction() {
		setColor(rb.getString("gradient.Dialog.title"), mxConstants.STYLE_GRADIENTCOLOR);
	}

	public void zoomInAction() {
		getGraphComponent().zoomIn();
	}

	public void zoomActualAction() {
		getGraphComponent().zoomActual();
	}

	public void zoomOutAction() {
		getGraphComponent().zoomOut();
	}

	public void fitPageAction() {
		getGraphComponent().setZoomPolicy(GraphComponent.ZOOM_POLICY_PAGE);
	}

	public void fitWidthAction() {
		getGraphComponent().setZoomPolicy(GraphComponent.ZOOM_POLICY_WIDTH);
	}

	public void fitHeightAction() {
		getGraphComponent().setZoomPolicy(GraphComponent.ZOOM_POLICY_HEIGHT);
	}

	public void pageSetupAction() {
		GraphModel model = getGraphComponent().getGraph().getModel();
		PrinterJob pj = PrinterJob.getPrinterJob();
		// The dialog starts from the page format stored in the model.
		PageFormat pf = pj.pageDialog(model.getPageFormat());

		if (pf != null) {
			model.setPageFormat(pf);
			for (GraphComponent comp : getBPMNFileTab().getGraphComponents()) {
				comp.setPageFormat(pf);
				// The swimlane limits span every page minus a SWIMLANE_START_POINT margin on each
				// side. For example, width 612, scale 1, 2 pages and a start point of 10 give 1224
				// - 20 = 1204.
				comp.setSwimlaneMaxWidth((int) (pf.getWidth() * comp.getPageScale() * comp.getHorizontalPageCount()) - 2 * Constants.SWIMLANE_START_POINT);
				comp.setSwimlaneMaxHeight((int) (pf.getHeight() * comp.getPageScale() * comp.getVerticalPageCount()) - 2 * Constants.SWIMLANE_START_POINT);
				// Lanes are resized to the new limits before the view is re-centred.
				GraphUtils.arrangeAllSwimlaneLength(comp, true);
				comp.zoomAndCenter();
			}
			getBPMNFileTab().setModified(true);
		}
	}

	public void printDiagramAction() {
		GraphComponent graphComponent = getGraphComponent();
		PrinterJob printerJob = PrinterJob.getPrinterJob();
		// Prints only if the user confirms the dialog. Printer errors go to standard output and are
		// shown in an error message.
		if (printerJob.printDialog()) {
			// The component itself is the Printable, laid out with its own page format.
			printerJob.setPrintable(graphComponent, graphComponent.getPageFormat());
			try {
				printerJob.print();
			} catch (PrinterException e) {
				System.out.println(e);
				JOptionPane.showMessageDialog(null, e.getMessage(), rb.getString("App.title"), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	public void rulersAction() {
		BPMNFileTab tab = getBPMNFileTab();
		GraphComponent graphComponent = tab.getGraphComponent();
		JButton rulersButton = tab.getRulersBtn();
		// A present column header is taken to mean the rulers are shown, so one call removes both
		// headers and the next one adds fresh Ruler instances.
		if (graphComponent.getColumnHeader() != null) {
			rulersButton.setSelected(false);
			// The Nimbus.State client property is changed together with the selection, so the
			// button's Nimbus state follows the toggle.
			rulersButton.putClientProperty("Nimbus.State", null);
			graphComponent.setColumnHeader(null);
			graphComponent.setRowHeader(null);
		} else {
			rulersButton.setSelected(true);
			rulersButton.putClientProperty("Nimbus.State", "MouseOver");
			graphComponent.setColumnHeaderView(new Ruler(graphComponent, Ruler.ORIENTATION_HORIZONTAL));
			graphComponent.setRowHeaderView(new Ruler(graphComponent, Ruler.ORIENTATION_VERTICAL));
		}
	}

	public void gridAction() {
		BPMNFileTab tab = getBPMNFileTab();
		GraphComponent graphComponent = tab.getGraphComponent();
		JButton gridBtn = tab.getGridBtn();
		boolean visible = !graphComponent.isGridVisible();
		if (visible) {
			gridBtn.setSelected(true);
			gridBtn.putClientProperty("Nimbus.State", "MouseOver");
		} else {
			gridBtn.setSelected(false);
			gridBtn.putClientProperty("Nimbus.State", null);
		}
		graphComponent.setGridVisible(visible);
		// Snapping is enabled only while the grid is visible and snapToGrid is "1"; hiding the
		// grid always disables snapping.
		boolean isSnapToGrid = false;
		if (visible) {
			isSnapToGrid = Constants.SETTINGS.getProperty("snapToGrid", "0").equals("1");
		}
		graphComponent.getGraph().setGridEnabled(isSnapToGrid);
		graphComponent.repaint();
	}

	public void validateAction() {
		BPMNFileTab tab = getBPMNFileTab();
		GraphComponent graphComponent = tab.getGraphComponent();
		JButton validateBtn = tab.getValidateBtn();
		// The button state is set from the old value before the flip, so an absent or "0"
		// showWarning becomes "1" and selects the button.
		boolean isShowWarning = Constants.SETTINGS.getProperty("showWarning", "0").equals("1");
		if (!isShowWarning) {
			validateBtn.setSelected(true);
			validateBtn.putClientProperty("Nimbus.State", "MouseOver");
		} else {
			validateBtn.setSelected(false);
			validateBtn.putClientProperty("Nimbus.State", null);
		}
		// The flipped value goes into SETTINGS, which Activator.stop saves; validateGraph then
		// runs with the new value.
		Constants.SETTINGS.put("showWarning", isShowWarning ? "0" : "1");
		graphComponent.validateGraph();
	}

	/**
	 * To set the element color
	 * 
	 * @param title
	 * @param mxStyleName
	 */
	private void setColor(String title, String mxStyleName) {
		Graph graph = getGraphComponent().getGraph();
		// With an empty selection nothing happens, not even the dialog.
		if (!graph.isSelectionEmpty()) {
			Color newColor = JColorChooser.showDialog(null, title, null);
			if (newColor != null) {
				// This keeps the recent list at a fixed size. A color already present moves to the
				// front; otherwise the last entry is dropped. For example, [A,B,C] with B gives
				// [B,A,C], and with D gives [D,A,B].
				int i = Constants.LAST_FILLCOLOR.indexOf(newColor);
				if (i > -1)
					Constants.LAST_FILLCOLOR.remove(i);
				else
					Constants.LAST_FILLCOLOR.remove(Constants.LAST_FILLCOLOR.size() - 1);
				Constants.LAST_FILLCOLOR.add(0, newColor);
				// Without an explicit cell array, setCellStyles applies to the current selection.
				graph.setCellStyles(mxStyleName, mxUtils.hexString(newColor));
				GraphUtils.setElementStyles(graph, new String[] { mxStyleName });
			}
		}
	}

	/**
	 * To set a style of the selected elements
	 * 
	 * @param key
	 * @param value
	 */
	private void setStyle(String key, String value) {
		Graph graph = getGraphComponent().getGraph();
		graph.setCellStyles(key, value, graph.getSelectionCells());
		GraphUtils.setElementStyles(graph, new String[] { key });
	}

	/**
	 * To set the element font style
	 * 
	 * @param style
	 */
	private void setFontStyle(int style) {
		GraphComponent graphComponent = getGraphComponent();
		Graph graph = graphComponent.getGraph();
		GraphModel model = graph.getModel();
		Object cell = graph.getSelectionCell();
		// begin/endUpdate groups the toggle into one model change, and endUpdate in finally keeps
		// the update level balanced if the toggle throws.
		model.beginUpdate();
		try {
			// Only the first selected cell is checked; the toggle applies to the whole selection.
			if (cell != null) {
				// stopEditing(false) ends any in-place label edit and keeps the typed text before
				// the style changes.
				graphComponent.stopEditing(false);
				// This flips the style bit, so running the bold action twice turns bold off again.
				graphComponent.getGraph().toggleCellStyleFlags(mxConstants.STYLE_FONTSTYLE, style);

				GraphUtils.setElementStyles(graph, new String[] { mxConstants.STYLE_FONTSTYLE });
			}
		} finally {
			model.endUpdate();
		}
	}

	/**
	 * Returns null when no tab is selected or the selected tab belongs to another editor type.
	 */
	private BPMNFileTab getBPMNFileTab() {
		FileTab fileTab = app.getSelectedFileTab();
		if (fileTab instanceof BPMNFileTab)
			return (BPMNFileTab) fileTab;
		return null;
	}

	private GraphComponent getGraphComponent() {
		GraphComponent component = null;
		FileTab fileTab = app.getSelectedFileTab();
		if (fileTab instanceof BPMNFileTab)
			component = ((BPMNFileTab) fileTab).getGraphComponent();
		return component;
	}

}
