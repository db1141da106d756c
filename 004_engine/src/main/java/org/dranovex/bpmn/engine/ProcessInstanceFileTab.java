/*
 * Read-only tab that shows a BPMN diagram for one process instance and marks its running state on
 * it. The constructor decodes the diagram into a runtime-mode graph first, then attaches the
 * instance, which saves the style of the process's participant cell and outlines that cell in
 * green, and finally highlights the active activities. Highlighting always starts from a saved
 * original style, so restoring or clearing puts cells back as decoded. The title icon shows
 * whether any instance with the same global key is still open.
 */
package org.dranovex.bpmn.engine;

import com.mxgraph.model.mxCell;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.swing.mxGraphOutline;
import com.mxgraph.util.mxEvent;
import com.mxgraph.util.mxEventObject;
import com.mxgraph.util.mxEventSource;
import com.mxgraph.util.mxUtils;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

import org.osgi.framework.BundleContext;
import org.w3c.dom.Element;
import org.dranovex.asaf.core.FileTab;
import org.dranovex.graph.io.bpmn.BPMNCodec;
import org.dranovex.graph.model.GraphModel;
import org.dranovex.graph.swing.GraphComponent;
import org.dranovex.graph.view.Graph;
import org.dranovex.model.bpmn.elements.collaboration.Participant;

public class ProcessInstanceFileTab extends FileTab {

	private static final ImageIcon INSTANCE_ICON = new ImageIcon(
			ProcessInstanceFileTab.class.getResource("/org/dranovex/bpmn/engine/resources/icons/instance.gif"));
	private static final ImageIcon INSTANCE_CLOSED_ICON = new ImageIcon(
			ProcessInstanceFileTab.class.getResource("/org/dranovex/bpmn/engine/resources/icons/instance_closed.png"));

	private GraphComponent graphComponent;
	protected Map<String, mxGraphOutline> graphOutlineMap = new HashMap<String, mxGraphOutline>();
	private Map<String, Object> processInstance;
	/**
	 * Maps each activity id to the cell style it had before highlighting.
	 */
	private Map<String, String> activeActivities = new HashMap<String, String>();

	public ProcessInstanceFileTab(BundleContext context, InputStream graphStream,
			Map<String, Object> processInstance, List<String> activeActivities) {
		// The file is named after the instance's global_key. createDiagram must run before
		// setProcessInstance because that method reads graphComponent.
		super(context, new File((String) processInstance.get("global_key")), null, false);
		add(createDiagram(graphStream));
		
		setProcessInstance(processInstance);
		highLightActiveActivities(activeActivities);

		setTitleText(getFilePath());
	}

	public GraphComponent getMainGraphComponent() {
		return graphComponent;
	}

	public GraphComponent getSelectedGraphComponent() {
		return graphComponent;
	}

	public JComponent getOutline() {
		return graphOutlineMap.get(getSelectedGraphComponent().getName());
	}

	public String getFilePath() {
		return (String) processInstance.get("def_name");
	}

	/**
	 * For def_name Order, version 3 and id 42 this gives "Order, Version 3, Instance Id:42".
	 */
	public String getAbsolutePath() {
		return (String) processInstance.get("def_name") + ", Version " + processInstance.get("version") + ", Instance Id:"
				+ processInstance.get("id");
	}

	protected void save() {
	}

	public boolean isSavable() {
		return false;
	}

	public boolean isModified() {
		return false;
	}

	public boolean setModified(boolean modified) {
		return true;
	}

	public boolean isReadOnly() {
		return true;
	}

	public boolean reload() {
		return false;
	}

	public void setProcessInstance(Map<String, Object> processInstance) {
		// Restores the previous instance's process cell before switching, so one instance's green
		// outline does not stay on the diagram for the next.
		if (this.processInstance != null) {
			resetProcessCellStyle();
		}
		
		this.processInstance = processInstance;
		
		Object processCell = getProcessCell();
		if (processCell != null) {
			GraphModel model = graphComponent.getGraph().getModel();
			// The cell and its unhighlighted style are stored in the given map itself, where
			// resetProcessCellStyle and highLightProcess read them back.
			this.processInstance.put("process_cell", processCell);
			this.processInstance.put("process_cell_style", model.getStyle(processCell));
		}
		
		// The open icon is used if any instance sharing this global_key has a state starting with
		// "open"; otherwise the closed icon is used, including when the list is empty.
		ImageIcon icon = INSTANCE_CLOSED_ICON;
		List<Map<String, Object>> processInstances = BPMEngine.getEngine(app)
				.getProcessService().getProcessInstances((String) processInstance.get("global_key"));
		for (Map<String, Object> instance: processInstances) {
			if (instance.get("state").toString().startsWith("open")) {
				icon = INSTANCE_ICON;
				break;
			}
		}
		setTitleIcon(icon);
		setTitleToolTip(getAbsolutePath());
		
		highLightProcess();
	}
	
	public Map<String, Object> getProcessInstance() {
		return processInstance;
	}
	
	public Map<String, String> getActiveActivities() {
		return activeActivities;
	}

	/**
	 * Records a style as the original without touching the cell; a later highlight of that id
	 * keeps this style and restores it on unhighlight.
	 */
	public void addActiveActivity(String activityId, String originalStyle) {
		activeActivities.put(activityId, originalStyle);
	}
	
	private void resetProcessCellStyle() {
		Object processCell = processInstance.get("process_cell");
		if (processCell != null) {
			String originalStyle = processInstance.get("process_cell_style").toString();
			graphComponent.getGraph().getModel().setStyle(processCell, originalStyle);
		}
	}
	
	private Object getProcessCell() {
		Object processCell = null;
		GraphModel model = graphComponent.getGraph().getModel();
		// Null when no participant is mapped to the instance's process_id, and then no process
		// cell is stored.
		Participant participant = graphComponent.getBpmnModel().getParticipantByProcess((String) processInstance.get("process_id"));
		if (participant != null) {
			processCell = model.getCell(participant.getId());
		}
		return processCell;
	}
	
	private void highLightProcess() {
		GraphModel model = graphComponent.getGraph().getModel();
		Object processCell = processInstance.get("process_cell");
		if (processCell != null) {
			String originalStyle = processInstance.get("process_cell_style").toString();
			// Built from the saved original each time, so repeated calls don't stack; "pool"
			// becomes "pool;strokeWidth=2;strokeColor=#00FF00".
			model.setStyle(processCell,
				new StringBuilder(originalStyle)
					.append(";strokeWidth=2;strokeColor=")
					.append("#00FF00")
					.toString());
		}
	}
	
	private GraphComponent createDiagram(InputStream graphStream) {
		final Graph graph = new Graph(new GraphModel(null));
		graph.setMode("runtime");
		graphComponent = new GraphComponent(app, graph);
		graphComponent.setNavigationMode(true);
		graphComponent.setToolTips(false);
		graphComponent.setColumnHeader(null);
		graphComponent.setRowHeader(null);
		
		BPMNCodec codec = new BPMNCodec(graph);
		codec.decode(graphStream);
		graph.getBpmnModel().initImportedElements("");
		// Every selection change forwards the selected cell's value to the app as a selectActivity
		// view event.
		graph.getSelectionModel().addListener(mxEvent.CHANGE, new mxEventSource.mxIEventListener() {
			public void invoke(Object source, mxEventObject evt) {
				Object activity = graph.getModel().getValue(graph.getSelectionCell());
				app.fireViewEvent("selectActivity", activity);
			}
		});

		graphComponent.setPageFormat(graph.getModel().getPageFormat());

		// Page counts and background come from attributes on the default parent's value element;
		// Integer.parseInt throws if a count attribute is missing or not a number.
		Element layouts = (Element) ((mxCell) graph.getDefaultParent()).getValue();
		graphComponent.setHorizontalPageCount(Integer.parseInt(layouts.getAttribute("horizontalCount")));
		graphComponent.setVerticalPageCount(Integer.parseInt(layouts.getAttribute("verticalCount")));

		graphComponent.getViewport().setOpaque(false);
		graphComponent.setBackground(mxUtils.parseColor(layouts.getAttribute("background")));

		MouseWheelListener wheelTracker = new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent e) {
				GraphModel model = graphComponent.getGraph().getModel();
				// Zooms only when the model is non-empty and the wheel turns over the outline or
				// with Ctrl held; a negative rotation (wheel up) zooms in, and anything else zooms
				// out.
				if (model.getChildCount(model.getRoot()) > 0) {
					if (e.getSource() instanceof mxGraphOutline || e.isControlDown()) {
						if (e.getWheelRotation() < 0) {
							graphComponent.zoomIn();
						} else {
							graphComponent.zoomOut();
						}
					}
				}
			}
		};
		graphComponent.addMouseWheelListener(wheelTracker);

		createGraphOutline(graphComponent, wheelTracker);
		return graphComponent;
	}

	public mxGraphOutline createGraphOutline(final GraphComponent graphComponent, MouseWheelListener wheelTracker) {
		mxGraphOutline graphOutline = new mxGraphOutline(graphComponent);
		graphOutline.addMouseWheelListener(wheelTracker);
		graphOutline.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click on the outline sets the zoom policy to fit the whole page.
				if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2) {
					graphComponent.setZoomPolicy(mxGraphComponent.ZOOM_POLICY_PAGE);
				}
			}
		});
		graphOutlineMap.put(graphComponent.getName(), graphOutline);
		return graphOutline;
	}
	
	private void highLightActiveActivities(List<String> activeActivityIds) {
		for (String activityId: activeActivityIds) {
			highLightActiveActivity(activityId, true);
		}
	}
	
	public void highLightActiveActivity(String activityId, boolean highlight) {
		GraphModel model = graphComponent.getGraph().getModel();
		Object activityCell = model.getCell(activityId);
		if (activityCell != null) {
			if (highlight) {
				// Removing and re-inserting keeps the first saved style, so highlighting an
				// already highlighted cell never saves the highlighted style as its original.
				String originalStyle = activeActivities.remove(activityId);
				if (originalStyle == null) {
					originalStyle = model.getStyle(activityCell);
				}
				activeActivities.put(activityId, originalStyle);
				// For style "task" the cell gets
				// "task;strokeWidth=2;strokeColor=#00FF00;fillColor=#FFFF00;gradientColor=#CFCF00";
				// sub-processes keep their fill and only get the green stroke.
				model.setStyle(activityCell,
					new StringBuilder(String.valueOf(originalStyle))
						.append(";strokeWidth=2;strokeColor=")
						.append("#00FF00")
						.append(model.isSubProcess(activityCell) ? "" : ";fillColor=#FFFF00;gradientColor=#CFCF00")
						.toString());
			} else {
				String originalStyle = activeActivities.remove(activityId);
				// Ids that were never highlighted or recorded have no saved style and are left as
				// they are; ids with no cell are ignored in both branches.
				if (originalStyle != null) {
					model.setStyle(activityCell, originalStyle);
				}
			}
		}
	}
	
	public void clearHighLights(Map<String, Object> processInstance) {
		// Resets and re-outlines the process cell for the new instance, then restores every saved
		// activity style and forgets them.
		setProcessInstance(processInstance);
		GraphModel model = graphComponent.getGraph().getModel();
		for (Map.Entry<String, String> entry: activeActivities.entrySet()) {
			model.setStyle(model.getCell(entry.getKey()), entry.getValue());
		}
		activeActivities.clear();
	}
	
	public Graph getGraph() {
		return graphComponent.getGraph();
	}
	
}
