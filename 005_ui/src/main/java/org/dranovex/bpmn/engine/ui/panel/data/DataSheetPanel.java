/*
 * Shows complex XML data elements in a property sheet grouped by category, one category per data
 * element labelled with its text and structure reference. Each element's XML is turned recursively
 * into a property tree, and every property in it is named with the element id. Leaf values are
 * XMLProperty objects that read from and write to the XML elements directly. Data comes either
 * from the activity instance store, through the constructor's map, or already decoded through
 * fillProperties. Edits flow from the sheet listener into the XML, and saveData encodes each id's
 * XML back to the activity instance store.
 */
package org.dranovex.bpmn.engine.ui.panel.data;

import com.l2fprod.common.propertysheet.DefaultProperty;
import com.l2fprod.common.propertysheet.Property;
import com.l2fprod.common.propertysheet.PropertySheet;
import com.l2fprod.common.propertysheet.PropertySheetPanel;
import com.l2fprod.common.propertysheet.ReadOnlyProperty;

import java.awt.BorderLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.dranovex.asaf.panel.Panel;
import org.dranovex.asaf.panel.PanelContainer;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.model.XMLAttribute;
import org.dranovex.model.XMLCollectionElement;
import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.XMLModelCodec;
import org.dranovex.model.bpmn.elements.process.activities.Activity;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;
import org.dranovex.model.util.XMLModelUtils;

public class DataSheetPanel extends Panel {

	private static final long serialVersionUID = -8063725031509465890L;

	private PropertySheetPanel sheet;
	private Activity activity;
	/**
	 * XML per data element id; saveData looks values up here by property name, so property names
	 * must match these keys.
	 */
	private Map<String, XMLComplexElement> data = new HashMap<String, XMLComplexElement>();
	/**
	 * Elements and their schemas shown at construction; may be empty, as in the process data view.
	 */
	private Map<ItemAwareElement, XMLComplexElement> complexDataMap;
	/**
	 * Read by XMLProperty to decide whether leaf values get a value type.
	 */
	private boolean editable;

	public DataSheetPanel(PanelContainer panelContainer, Object owner, Map<ItemAwareElement, XMLComplexElement> complexDataMap, boolean editable) {
		this(panelContainer, owner, null, complexDataMap, editable);
	}
	public DataSheetPanel(PanelContainer panelContainer, Object owner, Activity activity, Map<ItemAwareElement, XMLComplexElement> complexDataMap, boolean editable) {
		super(panelContainer, owner);
		setLayout(new BorderLayout());
		this.activity = activity;
		this.complexDataMap = complexDataMap;
		this.editable = editable;
		sheet = new PropertySheetPanel();
		sheet.setMode(PropertySheet.VIEW_AS_CATEGORIES);
		sheet.getTable().setWantsExtraIndent(true);
		sheet.setToolBarVisible(false);
		sheet.setDescriptionVisible(false);
		sheet.addPropertySheetChangeListener(listener);
		// Properties are built before the sheet is added; with an empty map the sheet starts
		// empty.
		initProperties();
		add(sheet);
	}
	
	private void initProperties() {
		List<Property> propList = new ArrayList<Property>();
		for (Map.Entry<ItemAwareElement, XMLComplexElement> oneData : complexDataMap.entrySet()) {
			ItemAwareElement objData = oneData.getKey();
			// One category groups all properties of one element: an element shown as X with
			// structure ref Y becomes "X - Y".
			String category = objData.toString()+" - "+objData.getStructureRef();
			XMLComplexElement xmlData = oneData.getValue();
			// Replaces the schema with an instance generated from it and filled with the stored
			// data of this element id.
			xmlData = getData(objData.getId(), xmlData);
			data.put(objData.getId(), xmlData);
			propList.addAll(addProperties(objData.getId(), null, category, xmlData));
		}
		sheet.setProperties(propList.toArray(new Property[propList.size()]));
		// XMLProperty ignores the argument and reads its value from its own XML element.
		for (Property p : sheet.getProperties()) {
			p.readFromObject(null);
		}
	}
	
	/**
	 * Rebuilds the sheet from entries that already hold the element under "data_element" and the
	 * decoded XML under "dataXML". No store lookup happens here, and ids from earlier calls stay
	 * in the data map.
	 */
	public void fillProperties(List<Map<String, Object>> dataList) {
		List<Property> propList = new ArrayList<Property>();
		for (Map<String, Object> oneData : dataList) {
			ItemAwareElement objData = (ItemAwareElement) oneData.get("data_element");
			String category = objData.toString()+" - "+objData.getStructureRef();
			XMLComplexElement xmlData = (XMLComplexElement) oneData.get("dataXML");
			data.put(objData.getId(), xmlData);
			propList.addAll(addProperties(objData.getId(), null, category, xmlData));
		}
		sheet.setProperties(propList.toArray(new Property[propList.size()]));
		for (Property p : sheet.getProperties()) {
			p.readFromObject(null);
		}
	}

	// Listen for any change in our inner properties panel.
	PropertyChangeListener listener = new PropertyChangeListener() {

		@Override
		public void propertyChange(PropertyChangeEvent event) {
			Property property = (Property) event.getSource();
			// Each sheet edit goes straight into the edited property's XML element; nothing is
			// stored until saveData runs.
			property.writeToObject(owner);
		}

	};

	/**
	 * Turns an XML element recursively into properties. An element with children, or one that is
	 * not complex, becomes a group node (an editable XMLProperty for attributes) and its children
	 * are added beneath it. An unnamed element passes its children straight to the parent. A
	 * complex element with no children is a leaf: an XMLProperty under a parent, or a read-only
	 * entry at top level. Only properties without a parent are returned; nested ones are linked
	 * through addSubProperty.
	 */
	public List<Property> addProperties(String name, DefaultProperty parent, String category, XMLElement xmlData) {
		List<Property> list = new ArrayList<Property>();
		List<XMLElement> childData = new ArrayList<XMLElement>();
		if (xmlData instanceof XMLComplexElement) {
			childData = ((XMLComplexElement) xmlData).getXMLElements();
			// Attributes are appended after child elements, so they show below them.
			childData.addAll(((XMLComplexElement) xmlData).getXMLAttributes());
		} else if (xmlData instanceof XMLCollectionElement) {
			childData = ((XMLCollectionElement) xmlData).getXMLElements();
		}
		if (!childData.isEmpty() || !(xmlData instanceof XMLComplexElement)) {
			DefaultProperty property = null;
			// For an unnamed element, the children attach to the given parent, or become top-level
			// entries when the parent is null.
			if (xmlData.toName().isEmpty())
				property = parent;
			else {
				if (xmlData instanceof XMLAttribute)
					property = new XMLProperty(name, xmlData, category, String.class);
				else 
					property = new ReadOnlyProperty(name, xmlData.toName(), category);
				if (parent != null)
					parent.addSubProperty(property);
				else
					list.add(property);
			}
			for (XMLElement child : childData) {
				list.addAll(addProperties(name, property, category, child));
			}
		} else {
			if (parent != null)
				parent.addSubProperty(new XMLProperty(name, xmlData, category, String.class));
			else
				list.add(new ReadOnlyProperty(name, (xmlData.toName()), category));
		}
		return list;
	}

	/**
	 * Builds the data of the current activity instance from the given schema
	 * and fills it with the stored instance data, if any.
	 */
	public XMLComplexElement getData(String id, XMLComplexElement schema) {
		// The owner must be a map holding the activity instance id.
		Long actInstId = (Long) ((Map<?,?>) owner).get("activity_instance_id");
		// The flag is true only when an activity is set and has a property named "add"; panels
		// built without an activity always pass false.
		XMLComplexElement data = XMLModelUtils.generateXmlFromSchema(schema, activity != null && activity.getPropertyByName("add") != null);
		Object result = BPMEngine.getEngine().getActivityService().getActivityInstanceData(actInstId, id, true);
		// With no stored data, the schema-generated element is returned unchanged.
		if (result != null) {
			InputStream xmlInputStream = new ByteArrayInputStream((byte[]) result);
			Document doc = XMLModelUtils.parseXml(xmlInputStream);
			XMLModelCodec codec = new XMLModelCodec();
			codec.decode(doc.getDocumentElement(), data);
		}
		return data;
	}

	/**
	 * For each top-level property, encodes the XML stored under its name with the "m:" prefix and
	 * writes it to the activity instance, using the same true flag that getData reads with.
	 */
	public void saveData() {
		for (Property property : sheet.getProperties()) {
			String id = property.getName();
			XMLComplexElement xmlElement = data.get(id);
			Document doc = XMLModelUtils.createDocument();
			XMLModelCodec codec = new XMLModelCodec();
			codec.encode(doc, xmlElement, "m:");
			Long actInstId = (Long) ((Map<?,?>) owner).get("activity_instance_id");
			BPMEngine.getEngine().getActivityService().updateActivityInstanceData(actInstId, id,
					XMLModelUtils.getXml(doc), true, false);
		}
	}

	// Support class for XML Properties.
	class XMLProperty extends DefaultProperty {
		private static final long serialVersionUID = 8999344578570046084L;

		private XMLElement data;

		public XMLProperty(String id, XMLElement data, String category, Class<?> type) {
			this.data = data;
			setName(id);
			setDisplayName(data.toName());
			setShortDescription(data.toName());
			setCategory(category);
			// When the sheet is not editable the type is left null, so the sheet gets no value
			// type for this property.
			setType(editable ? type : null);
		}

		@Override
		public void readFromObject(Object component) {
			// Ignores the given object; the value comes from the XML element itself.
			this.initializeValue(data.toValue());
		}

		@Override
		public void writeToObject(Object component) {
			// Stores the edited value's text back into the XML element, whatever component is
			// passed.
			data.setValue(this.getValue().toString());
		}
	}
}
