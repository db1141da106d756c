package org.dranovex.model.bpmn.elements.core.foundation;

import java.util.List;

import org.dranovex.model.XMLComplexElement;
import org.dranovex.model.XMLElement;
import org.dranovex.model.bpmn.BPMNModelUtils;
import org.dranovex.model.bpmn.elements.core.infrastructure.Definitions;
import org.dranovex.model.bpmn.elements.process.activities.BusinessRuleTask;
import org.dranovex.model.bpmn.elements.process.data.ItemAwareElement;

/** Any BPMN element (tBaseElement); also the model of BPMN elements without a class of their own. */
public class BaseElement extends XMLComplexElement {

	public String getId() {
		return attr("id");
	}

	public String getName() {
		return attr("name");
	}

	/**
	 * As {@link XMLComplexElement#get(String)}; the attributes that editors and data tables bind
	 * to (id, name, a data element's itemSubjectRef, a business rule task's implementation) exist
	 * even when the document leaves them out.
	 */
	@Override
	public XMLElement get(String name) {
		XMLElement e = super.get(name);
		if (e == null && (name.equals("id") || name.equals("name")
				|| (name.equals("itemSubjectRef") && this instanceof ItemAwareElement)
				|| (name.equals("implementation") && this instanceof BusinessRuleTask))) {
			setAttribute(name, "");
			e = super.get(name);
		}
		return e;
	}

	/** The display name: the name, else the id. */
	@Override
	public String toString() {
		return getName().isEmpty() ? getId() : getName();
	}

	/** The element of the model with that id (a QName prefix is ignored), or null. */
	protected XMLElement resolve(String ref) {
		Definitions defs = BPMNModelUtils.getDefinitions(this);
		return defs == null ? null : defs.getElement(ref);
	}

	/** The resolved element if it is of the type, else null. */
	protected <T> T resolve(String ref, Class<T> type) {
		XMLElement e = resolve(ref);
		return type.isInstance(e) ? type.cast(e) : null;
	}

	/** The items of that kind ("dataInput", "inputSet"...) in this element's ioSpecification. */
	protected <T> List<T> io(String kind, Class<T> type) {
		XMLComplexElement spec = optional("ioSpecification");
		return spec.list(kind, type);
	}

	public static <T extends ItemAwareElement> T byId(List<T> list, String id) {
		for (T t : list) {
			if (t.getId().equals(id)) {
				return t;
			}
		}
		return null;
	}

	/** The first element whose itemSubjectRef names the item definition (QName prefixes ignored). */
	public static <T extends ItemAwareElement> T byItemRef(List<T> list, String itemRef) {
		String local = strip(itemRef);
		for (T t : list) {
			if (strip(((XMLComplexElement) t).attr("itemSubjectRef")).equals(local)) {
				return t;
			}
		}
		return null;
	}

	public static String strip(String ref) {
		String r = ref == null ? "" : ref.trim();
		return r.substring(r.indexOf(':') + 1);
	}
}
