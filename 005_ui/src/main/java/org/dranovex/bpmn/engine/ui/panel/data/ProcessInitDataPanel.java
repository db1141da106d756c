package org.dranovex.bpmn.engine.ui.panel.data;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;

import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.asaf.panel.TablePanel;
import org.dranovex.bpmn.engine.ui.panel.EngineDialog;
import org.dranovex.bpmn.engine.ui.panel.EnginePanelFactory;
import org.dranovex.bpmn.engine.ui.panel.EngineTableGenerator;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;
import org.dranovex.model.util.XMLModelUtils;

/**
 * Shows the initial data of a process before it starts: simple elements in a table, whose values are
 * edited in the "initDataValue" dialog, and structured ones in an editable property sheet. The values
 * entered are kept in the elements themselves (ItemAwareElement.setData), where the start reads them.
 */
public class ProcessInitDataPanel extends Panel {

	private static final long serialVersionUID = 3969172530163524611L;

	private TablePanel dataTable;
	private DataSheetPanel dataSheet;

	public ProcessInitDataPanel(PanelContainer panelContainer, Object owner) {
		super(panelContainer, owner);

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		List<String> columns = new ArrayList<String>();
		columns.add("id");
		columns.add("name");
		columns.add("type");
		columns.add("value");

		dataTable = new TablePanel(panelContainer, owner,
				EngineTableGenerator.getInstance(), "initData", null,
				columns, Collections.EMPTY_LIST, 320, 150, false, true);
		dataTable.getTable().addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// A double click opens the value dialog for the selected element.
				if (e.getClickCount() > 1 && dataTable.getSelectedObject() != null) {
					EngineDialog.createDialog().show(dataTable, false, dataTable.getSelectedObject(),
							EnginePanelFactory.INIT_DATA_VALUE);
				}
			}
		});

		this.add(dataTable);

		// Edits in the sheet are written into the XML trees that the elements hold.
		dataSheet = new DataSheetPanel(panelContainer, owner, Collections.emptyMap(), true);
		this.add(dataSheet);
	}

	/**
	 * Shows the given data elements. An element with a structure gets an XML tree generated from it,
	 * unless it already holds one.
	 */
	public void init(List<XMLElement> dataElements) {
		List<ItemAwareElement> simpleDataList = new ArrayList<ItemAwareElement>();
		List<Map<String, Object>> complexDataList = new ArrayList<Map<String, Object>>();
		for (XMLElement element : dataElements) {
			ItemAwareElement data = (ItemAwareElement) element;
			if (data.getStructure() == null) {
				simpleDataList.add(data);
			} else {
				if (!(data.getData() instanceof XMLComplexElement)) {
					data.setData(XMLModelUtils.generateXmlFromSchema(data.getStructure()));
				}
				// the keys that DataSheetPanel.fillProperties reads
				Map<String, Object> oneData = new HashMap<String, Object>();
				oneData.put("data_element", data);
				oneData.put("dataXML", data.getData());
				complexDataList.add(oneData);
			}
		}
		dataTable.fillTableContent(simpleDataList);
		if (simpleDataList.isEmpty()) {
			this.remove(dataTable);
		} else {
			this.add(dataTable);
		}

		dataSheet.fillProperties(complexDataList);
		if (complexDataList.isEmpty()) {
			this.remove(dataSheet);
		} else {
			this.add(dataSheet);
		}

		this.revalidate();
		this.repaint();
	}

	/**
	 * Shows no data.
	 */
	public void clearData() {
		init(Collections.<XMLElement>emptyList());
	}
}
