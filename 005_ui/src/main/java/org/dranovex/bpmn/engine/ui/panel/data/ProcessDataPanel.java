/*
 * Shows a process instance's data in two parts stacked vertically: a table of simple values and a
 * property sheet of complex XML values. setData sorts the given rows, decodes the XML ones against
 * their element's structure and hands each group to its part. It then shows only the parts that
 * have rows.
 */
package org.dranovex.bpmn.engine.ui.panel.data;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.swing.BoxLayout;

import org.w3c.dom.Document;
import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.asaf.panel.TablePanel;
import org.dranovex.bpmn.engine.ui.panel.EngineDialog;
import org.dranovex.bpmn.engine.ui.panel.EngineTableGenerator;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLModelCodec;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;
import org.dranovex.model.util.XMLModelUtils;

public class ProcessDataPanel extends Panel {

	private static final long serialVersionUID = -1024693409320299076L;

	private TablePanel dataTable;
	private DataSheetPanel dataSheet;

	public ProcessDataPanel(PanelContainer panelContainer, XMLElement owner) {
		super(panelContainer, owner);

		this.setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

		List<String> columns = new ArrayList<String>();
		columns.add("data_name");
		columns.add("data_type");
		columns.add("data_value");

		// Starts with no rows; setData fills it.
		dataTable = new TablePanel(panelContainer, owner,
				EngineTableGenerator.getInstance(), "data", null,
				columns, Collections.EMPTY_LIST, 320, 250, false, true);
		dataTable.getTable().addMouseListener(new MouseAdapter() {

			@Override
			public void mouseClicked(MouseEvent e) {
				// Only double clicks open the dialog, with the "simpleData" key.
				if (e.getClickCount() > 1) {
					EngineDialog.createDialog().show(dataTable, false, dataTable.getSelectedObject(),
							"simpleData");
				}
			}
		});
		this.add(dataTable);
		
		// Built from an empty map, the sheet starts empty and reads no stored data until setData
		// fills it.
		dataSheet = new DataSheetPanel(panelContainer, owner, Collections.emptyMap(), false);
		this.add(dataSheet);
	}
	
	public void setData(List<Map<String, Object>> dataList) {
		List<Map<String, Object>> simpleDataList = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> complexDataList = new ArrayList<Map<String, Object>>();
		if (dataList != null) {
			for (Map<String, Object> oneData : dataList) {
				// Rows carrying XML bytes are complex; all others go to the table.
				if (oneData.get("data_xml_value") != null) {
					ItemAwareElement dataElement = (ItemAwareElement) oneData.get("data_element");
					// A complex row without its data element has no structure to decode against
					// and is dropped.
					if (dataElement == null) continue;
					XMLComplexElement dataXML = XMLModelUtils.generateXmlFromSchema(dataElement.getStructure());
					XMLModelCodec codec = new XMLModelCodec();
					Document doc = XMLModelUtils.parseXml(new ByteArrayInputStream((byte[])oneData.get("data_xml_value")));
					codec.decode(doc.getDocumentElement(), dataXML);
					// Stores the decoded XML in the caller's map under the key that fillProperties
					// reads.
					oneData.put("dataXML", dataXML);
					complexDataList.add(oneData);
				} else
					simpleDataList.add(oneData);
			}
		}
		dataTable.fillTableContent(simpleDataList);
		// Container.add moves a child that is already present to the end, so adding the table and
		// then the sheet keeps the table above the sheet.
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
		
		// Revalidate and repaint make the layout reflect the children just added or removed.
		this.revalidate();
		this.repaint();
	}
	
	/**
	 * Removes only the table, without revalidating; the sheet stays.
	 */
	public void clearData() {
		this.remove(dataTable);
	}
}
