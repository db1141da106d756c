package org.dranovex.model.bpmn.elements.process.data;

import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;

/**
 * A data element (property, data object, data input or output). Its type is the structure of
 * the item definition named by itemSubjectRef; implementations are XMLComplexElements.
 */
public interface ItemAwareElement {

	String getId();

	String getName();

	/** A value held on the element (an initial value), or null. */
	Object getData();

	void setData(Object data);

	/** The structureRef of the item definition, "" when there is none. */
	default String getStructureRef() {
		Definitions defs = BPMNModelUtils.getDefinitions((XMLElement) this);
		XMLElement item = defs == null ? null : defs.getElement(((XMLComplexElement) this).attr("itemSubjectRef"));
		return item instanceof XMLComplexElement ? ((XMLComplexElement) item).attr("structureRef") : "";
	}

	/** The imported XML Schema declaration of the structure, null for simple data. */
	default XMLComplexElement getStructure() {
		Definitions defs = BPMNModelUtils.getDefinitions((XMLElement) this);
		return defs == null ? null : defs.getStructure(BaseElement.strip(getStructureRef()));
	}

	/** Whether values are XML documents of the structure rather than text. */
	default boolean isComplexData() {
		return getStructure() != null;
	}
}
