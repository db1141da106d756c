/*
 * Builds the data view of one activity instance. It resolves the activity from the owner map's
 * process instance id and activity id, then stacks a data-input panel above a data-output panel.
 * Both halves sort the activity's data elements the same way and leave out the multi-instance loop
 * element. Elements without a structure count as simple and those with an XML structure count as
 * complex, and the counts pick the layout. The input sheet is built non-editable, and the output
 * widgets are kept in fields so callers can reach them through the getters to save edits.
 */
package org.dranovex.bpmn.engine.ui.panel.data;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.asaf.panel.TablePanel;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.ui.panel.EngineDialog;
import org.dranovex.bpmn.engine.ui.panel.EngineTableGenerator;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.process.activities.Activity;
import org.dranovex.model.bpmn.elements.process.activities.LoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.activities.MultiInstanceLoopCharacteristics;
import org.dranovex.model.bpmn.elements.process.data.DataInput;
import org.dranovex.model.bpmn.elements.process.data.DataOutput;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;

public class DataPanel extends Panel {

    private static final long serialVersionUID = -5290681958034246427L;

    /**
     * The activity whose data is shown; the constructor resolves it once and both panel builders
     * read it.
     */
    private Activity activity;

    /**
     * Set only when the outputs include complex data and null otherwise, so callers of the getter
     * must check.
     */
    private DataSheetPanel dataOutputSheetPanel;
    /**
     * Set only when the activity has exactly one simple output and no complex ones; it stays null
     * in every other layout.
     */
    private SimpleWorkItemDataPanel simpleDataOutputPanel;

    public DataPanel(PanelContainer panelContainer, Object owner) {
        super(panelContainer, owner);

        this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

        BPMEngine engine = BPMEngine.getEngine();
        // The owner must be a map carrying the process instance id and the activity id; any other
        // owner fails this cast.
        Long processInstanceId = (Long) ((Map<?, ?>) owner).get("process_instance_id");
        Object[] processAndDefinitions = engine.getRepositoryService().getBPMNDefinitionByInstance(processInstanceId);
        // Element 0 is the process id and element 1 is the Definitions that contain that
        // process.
        Definitions bpmnModel = (Definitions) processAndDefinitions[1];
        // Looks up the flow element by activity id inside the process named by element 0; the cast
        // assumes that element is an activity.
        activity = (Activity) BPMNModelUtils.getFlowElement(bpmnModel.getProcess((String) processAndDefinitions[0]), (String) ((Map<?, ?>) owner).get("activity_id"));

        // The input panel goes first and the output panel second, stacked top to bottom by the
        // vertical box layout.
        this.add(createDataInputPanel());
        this.add(createDataOutputPanel());
    }

    private JPanel createDataInputPanel() {
        List<ItemAwareElement> simpleList = new ArrayList<ItemAwareElement>();
        // Insertion order keeps the model's input order, which becomes the category order in the
        // sheet.
        Map<ItemAwareElement, XMLComplexElement> complexDataMap = new LinkedHashMap<ItemAwareElement, XMLComplexElement>();

        DataInput loopDataInput = null;
        LoopCharacteristics loopCharacteristics = activity.getLoopCharacteristics();
        if (loopCharacteristics instanceof MultiInstanceLoopCharacteristics)
            loopDataInput = ((MultiInstanceLoopCharacteristics) loopCharacteristics).getLoopDataInput();
        List<DataInput> dataInputs = activity.getInputSet().getRefDataInputs();
        for (DataInput inputData : dataInputs) {
            // The identity comparison drops the multi-instance loop data input, so only the
            // activity's other inputs are listed.
            if (inputData == loopDataInput) continue;
            XMLComplexElement dataXML = inputData.getStructure();
            // An element without a structure goes to the table or single-field view; one with a
            // structure is shown in a property sheet.
            if (dataXML == null)
                simpleList.add(inputData);
            else
                complexDataMap.put(inputData, dataXML);
        }
        // With nothing to show, a bare panel without a titled border fills the slot.
        if (simpleList.isEmpty() && complexDataMap.isEmpty()) {
            return new JPanel();
        }

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(rb.getString("dataInput.title")));
        // Tabs are used for two or more complex elements alone, or for any mix of simple and
        // complex. Trace: 1+0 and 0+1 (simple+complex) fall to the else branch because the total
        // is 1. 3+0 also falls there, since simple is non-empty and complex is empty. 0+2 and 2+1
        // both take tabs.
        if (simpleList.size()+complexDataMap.size() != 1 && (simpleList.size() <= 0 || !complexDataMap.isEmpty())) {
            JTabbedPane tab = new JTabbedPane();
            panel.add(tab);
            if (!complexDataMap.isEmpty()) {
                // The fixed preferred size gives the property sheet room inside the tab.
                panel.setPreferredSize(new Dimension(300, 150));
                tab.addTab(rb.getString("complexDataInputs.Tab.title"), new DataSheetPanel(panelContainer, owner, complexDataMap, false));
            }
            if (!simpleList.isEmpty()) {
                tab.addTab(rb.getString("dataInputs.Tab.title"), createSimpleDataTable(simpleList));
            }
        } else {
            if (complexDataMap.isEmpty()) {
                if (simpleList.size() == 1) {
                    // A single simple input gets the field view instead of a one-row table.
                    panel.add(new SimpleWorkItemDataPanel(panelContainer, simpleList.get(0)));
                } else
                    panel.add(createSimpleDataTable(simpleList));
            } else {
                panel.setPreferredSize(new Dimension(300, 150));
                // The input sheet is built without the activity and with editing off.
                panel.add(new DataSheetPanel(panelContainer, owner, complexDataMap, false));
            }
        }
        return panel;
    }

    private JPanel createDataOutputPanel() {
        List<ItemAwareElement> simpleList = new ArrayList<ItemAwareElement>();
        Map<ItemAwareElement, XMLComplexElement> complexDataMap = new LinkedHashMap<ItemAwareElement, XMLComplexElement>();

        DataOutput loopDataOutput = null;
        LoopCharacteristics loopCharacteristics = activity.getLoopCharacteristics();
        if (loopCharacteristics instanceof MultiInstanceLoopCharacteristics)
            loopDataOutput = ((MultiInstanceLoopCharacteristics) loopCharacteristics).getLoopDataOutput();
        List<DataOutput> dataOutputs = activity.getOutputSet().getRefDataOutputs();
        for (DataOutput outputData : dataOutputs) {
            // Applies the same loop-element filter as the inputs, here against the loop data
            // output.
            if (outputData == loopDataOutput) continue;
            XMLComplexElement dataXML = outputData.getStructure();
            if (dataXML == null)
                simpleList.add(outputData);
            else
                complexDataMap.put(outputData, dataXML);
        }
        if (simpleList.isEmpty() && complexDataMap.isEmpty()) {
            return new JPanel();
        }

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.setBorder(BorderFactory.createTitledBorder(rb.getString("dataOutput.title")));
        // Applies the same layout rule as the input panel; see the trace there.
        if (simpleList.size()+complexDataMap.size() != 1 && (simpleList.size() <= 0 || !complexDataMap.isEmpty())) {
            JTabbedPane tab = new JTabbedPane();
            panel.add(tab);
            if (!complexDataMap.isEmpty()) {
                panel.setPreferredSize(new Dimension(300, 150));
                // Unlike the input sheet, the output sheet gets the activity and editing on, and
                // is kept in the field for saving.
                dataOutputSheetPanel = new DataSheetPanel(panelContainer, owner, activity, complexDataMap, true);
                tab.addTab(rb.getString("complexDataOutputs.Tab.title"), dataOutputSheetPanel);
            }
            if (!simpleList.isEmpty()) {
                tab.addTab(rb.getString("dataOutputs.Tab.title"), createSimpleDataTable(simpleList));
            }
        } else {
            if (complexDataMap.isEmpty()) {
                if (simpleList.size() == 1) {
                    // Kept so a caller can save the single simple output through its saveObjects.
                    simpleDataOutputPanel = new SimpleWorkItemDataPanel(panelContainer, simpleList.get(0));
                    panel.add(simpleDataOutputPanel);
                } else
                    panel.add(createSimpleDataTable(simpleList));
            } else {
                panel.setPreferredSize(new Dimension(300, 150));
                dataOutputSheetPanel = new DataSheetPanel(panelContainer, owner, activity, complexDataMap, true);
                panel.add(dataOutputSheetPanel);
            }
        }
        return panel;
    }

    /**
     * Builds a table with id, name, type and value columns over the given elements. A double click
     * opens the engine dialog for the selected element with the "dataValue" key.
     */
    private TablePanel createSimpleDataTable(List<ItemAwareElement> dataList) {
        List<String> columns = new ArrayList<String>();
        columns.add("id");
        columns.add("name");
        columns.add("type");
        columns.add("value");

        final TablePanel dataTable = new TablePanel(
                panelContainer,
                owner,
                EngineTableGenerator.getInstance(),
                "dataElement",
                null,
                columns,
                dataList,
                320, 100, false, true);
        dataTable.getTable().addMouseListener(new MouseAdapter() {

            @Override
            public void mouseClicked(MouseEvent e) {
                // Only double clicks open the dialog, so a single click still just selects the
                // row.
                if (e.getClickCount() > 1) {
                    EngineDialog.createDialog().show(dataTable, false, dataTable.getSelectedObject(),
                            "dataValue");
                }
            }
        });
        return dataTable;
    }

    /**
     * Null when the outputs had no complex data.
     */
    public DataSheetPanel getDataOutputSheetPanel() {
        return dataOutputSheetPanel;
    }

    public SimpleWorkItemDataPanel getSimpleDataOutputPanel() {
        return simpleDataOutputPanel;
    }


}
