/*
 * A read-only tab showing one process instance on top of its BPMN diagram. The constructor decodes
 * the diagram stream into a runtime-mode graph, binds the instance map and highlights the active
 * activities. setProcessInstance finds the diagram cell of the instance's process (a pool or the
 * process itself), records a pool's original style in the instance map, outlines the pool in
 * green, and picks an open or closed icon from the engine's instance states. activeActivities
 * keeps each highlighted activity's original style so highLightActiveActivity(id, false) or
 * clearHighLights can restore it. Selection changes are broadcast as "selectActivity" view events,
 * which ProcessDataView consumes.
 */
package org.dranovex.bpmn.engine.ui.view;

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

import org.w3c.dom.Element;
import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.FileTab;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.InstanceViewer;
import org.dranovex.graph.io.bpmn.BPMNCodec;
import org.dranovex.graph.model.GraphModel;
import org.dranovex.graph.swing.GraphComponent;
import org.dranovex.graph.view.Graph;
import org.dranovex.model.bpmn.elements.collaboration.Participant;

public class ProcessInstanceFileTab extends FileTab implements InstanceViewer {

	private static final ImageIcon INSTANCE_ICON = new ImageIcon(
			ProcessInstanceFileTab.class.getResource("/org/dranovex/bpmn/engine/ui/resources/icons/instance.gif"));

	private static final ImageIcon INSTANCE_CLOSED_ICON = new ImageIcon(
			ProcessInstanceFileTab.class.getResource("/org/dranovex/bpmn/engine/ui/resources/icons/instance_closed.png"));

	private GraphComponent graphComponent;

	/**
	 * Outlines keyed by graph component name. getOutline looks up the one belonging to the
	 * selected component.
	 */
	protected Map<String, mxGraphOutline> graphOutlineMap = new HashMap<>();

	/**
	 * Instance row from the engine, read through keys such as global_key, def_name, version, id
	 * and process_id. setProcessInstance also writes process_cell and process_cell_style into this
	 * same map.
	 */
	private Map<String, Object> processInstance;

	/**
	 * Maps an activity id to the cell style it had before highlighting. Restoring writes these
	 * values back.
	 */
	private Map<String, String> activeActivities = new HashMap<>();


	public ProcessInstanceFileTab(InputStream graphStream, Map<String, Object> processInstance, List<String> activeActivities) {
		// The instance's global key becomes the tab's file identity. The diagram is added before
		// setProcessInstance runs because that method reads graphComponent.
		super(new File((String) processInstance.get("global_key")), null, false);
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
		// def_name is the tab title. getAbsolutePath extends it for the tooltip, e.g. "Order,
		// Version 3, Instance Id:42".
		return (String) processInstance.get("def_name");
	}

	public String getAbsolutePath() {
		return new StringBuilder()
				.append((String) processInstance.get("def_name"))
				.append(", Version ")
				.append(processInstance.get("version"))
				.append(", Instance Id:")
				.append(processInstance.get("id"))
				.toString();
	}

	@Override
	protected void save() {
		/**
		 * Don't permit process instance graph editing, so empty.
		 */
	}

	@Override
	public boolean isSavable() {
		return false;
	}

	@Override
	public boolean isModified() {
		return false;
	}

	@Override
	public boolean setModified(boolean isModified) {
		return true;
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public boolean reload() {
		return false;
	}

	public void setProcessInstance(Map<String, Object> processInstance) {

		// When switching instances, the previous pool's style is restored and the selection
		// cleared before the new map is bound.
		if (this.processInstance != null) {

			resetProcessCellStyle();
			graphComponent.getGraph().clearSelection();
		}

		this.processInstance = processInstance;

		Object cell = getProcessCell();

		GraphModel model = graphComponent.getGraph().getModel();
		// A pool cell stays in the full view and is recorded for highlighting. Otherwise the view
		// is rooted at the process cell.
		if (model.isParticipant(cell)) {

			graphComponent.getGraph().getView().setCurrentRoot(null);
			this.processInstance.put("process_cell", cell);
			this.processInstance.put("process_cell_style", model.getStyle(cell));
		} else {
			graphComponent.getGraph().getView().setCurrentRoot(cell);
		}

		ImageIcon icon = INSTANCE_CLOSED_ICON;
		// The open icon is used if any instance under the same global key has a state beginning
		// with "open", even when other instances are closed.
		List<Map<String, Object>> processes = BPMEngine.getEngine().getProcessService().getProcessInstances(
				(String) processInstance.get("global_key"));

		for (Map<String, Object> process : processes) {
			if (process.get("state").toString().startsWith("open")) {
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

	public void addActiveActivity(String activityId, String style) {
		activeActivities.put(activityId, style);
	}

	private void resetProcessCellStyle() {

		Object cell = processInstance.get("process_cell");

		if (cell != null) {
			// process_cell is only stored together with process_cell_style, so the style is
			// present whenever a cell is.
			String style = processInstance.get("process_cell_style").toString();
			graphComponent.getGraph().getModel().setStyle(cell, style);
		}
	}

	private Object getProcessCell() {

		Object cell = null;
		GraphModel model = graphComponent.getGraph().getModel();
		String processId = (String) processInstance.get("process_id");
		// A process drawn inside a pool is found through the participant's id. Otherwise the cell
		// id equals the process id.
		Participant participant = graphComponent.getBpmnModel().getParticipantByProcess(processId);

		if (participant != null) {
			cell = model.getCell(participant.getId());
		} else {
			cell = model.getCell(processId);
		}

		return cell;
	}

	private void highLightProcess() {

		GraphModel model = graphComponent.getGraph().getModel();
		Object cell = processInstance.get("process_cell");

		if (cell != null) {
			String style = processInstance.get("process_cell_style").toString();
			// The green border is appended to the recorded original style, not the current one, so
			// rebinding does not stack attributes.
			model.setStyle(cell, new StringBuilder(style)
					.append(";strokeWidth=2;strokeColor=")
					.append("#00FF00")
					.toString());
		}
	}

	private GraphComponent createDiagram(InputStream graphStream) {

		Graph graph = new Graph(new GraphModel(null));

		graph.setMode("runtime");

		graphComponent = new GraphComponent(graph);
		graphComponent.setNavigationMode(true);
		graphComponent.setToolTips(false);

		// No row and column header views
		graphComponent.setColumnHeader(null);
		graphComponent.setRowHeader(null);

		new BPMNCodec(graph).decode(graphStream);
		graph.getBpmnModel().initImportedElements("");

		graph.getSelectionModel().addListener(mxEvent.CHANGE, new mxEventSource.mxIEventListener() {
			/**
			 * Fires a view event if the selection has changed.
			 */
			public void invoke(Object sender, mxEventObject evt) {
				ASAF.fireViewEvent("selectActivity", graph.getModel().getValue(graph.getSelectionCell()));
			}
		});

		// Validate graph
		graph.getModel().addListener(mxEvent.CHANGE, new mxEventSource.mxIEventListener() {
			public void invoke(Object sender, mxEventObject evt) {
				graph.getView().validate();
			}

		});

		graphComponent.setPageFormat(graph.getModel().getPageFormat());

		Element diagramElement = (Element)((mxCell) graph.getDefaultParent()).getValue();
		// Updates the page count
		graphComponent.setHorizontalPageCount(Integer.parseInt(diagramElement.getAttribute("horizontalCount")));
		graphComponent.setVerticalPageCount(Integer.parseInt(diagramElement.getAttribute("verticalCount")));
		graphComponent.getViewport().setOpaque(false);
		graphComponent.setBackground(mxUtils.parseColor(diagramElement.getAttribute("background")));

		MouseWheelListener wheelTracker = new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent e) {

				GraphModel graphModel = graphComponent.getGraph().getModel();
				// Zooms only when the diagram has content and the wheel turns over the outline or
				// with Ctrl held. A negative rotation (wheel up) zooms in.
				if ((graphModel.getChildCount(graphModel.getRoot()) > 0) &&
						(e.getSource() instanceof mxGraphOutline || e.isControlDown())) {
					if (e.getWheelRotation() < 0) {
						graphComponent.zoomIn();
					} else {
						graphComponent.zoomOut();
					}
				}
			}
		};

		// Handles mouse wheel events in the outline and graph component
		graphComponent.addMouseWheelListener(wheelTracker);

		createGraphOutline(graphComponent, wheelTracker);

		return graphComponent;
	}

	/**
	 * Creates a graph outline and registers it under the component's name.
	 */
	public mxGraphOutline createGraphOutline(GraphComponent graphComponent, MouseWheelListener wheelTracker) {

		final mxGraphOutline outline = new mxGraphOutline(graphComponent);
		outline.addMouseWheelListener(wheelTracker);

		// A double click on the outline zooms the graph to fit the page.
		outline.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				// A double click switches the zoom policy so the whole page fits the view.
				if (e.getID() == MouseEvent.MOUSE_CLICKED && e.getClickCount() == 2) {
					graphComponent.setZoomPolicy(mxGraphComponent.ZOOM_POLICY_PAGE);
				}
			}
		});

		graphOutlineMap.put(graphComponent.getName(), outline);

		return outline;
	}

	public void highLightActiveActivities(List<String> activityIds) {
		for (String id : activityIds) {
			highLightActiveActivity(id, true);
		}
	}

	public void highLightActiveActivity(String activityId, boolean inProgress) {

		GraphModel model = graphComponent.getGraph().getModel();
		Object cell = model.getCell(activityId);

		if (cell != null) {

			if (inProgress) {

				// Removing and re-putting keeps the first recorded style. Example: a cell styled
				// "task" is stored as "task" and drawn highlighted. A second call finds "task" in
				// the map and never saves the highlighted style as the original.
				String style = activeActivities.remove(activityId);

				if (style == null) {
					style = model.getStyle(cell);
				}

				activeActivities.put(activityId, style);

				// Subprocesses get only the green border. Other activities also get a yellow
				// gradient fill.
				model.setStyle(cell, new StringBuilder(String.valueOf(style))
						.append(";strokeWidth=2;strokeColor=")
						.append("#00FF00")
						.append(model.isSubProcess(cell) ? "" : ";fillColor=#FFFF00;gradientColor=#CFCF00")
						.toString());

			} else {
				// Only recorded styles are restored. An id that was never highlighted is ignored.
				String style = activeActivities.remove(activityId);

				if (style != null) {
					model.setStyle(cell, style);
				}
			}
		}
	}

	public void clearHighLights(Map<String, Object> processInstance) {

		// Rebinding first resets the previous pool and highlights the new one. Then every recorded
		// activity style is written back and the map is emptied.
		setProcessInstance(processInstance);

		GraphModel model = graphComponent.getGraph().getModel();

		for (Map.Entry<String, String> entry : activeActivities.entrySet()) {
			model.setStyle(model.getCell(entry.getKey()), entry.getValue());
		}

		activeActivities.clear();
	}

	public Graph getGraph() {
		return graphComponent.getGraph();
	}
}
