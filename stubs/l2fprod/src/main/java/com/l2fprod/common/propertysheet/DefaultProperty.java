// Stands in for the l2fprod property sheet (no registry serves it): only the members that the engine UI's DataSheetPanel calls and the sheet itself reads.
package com.l2fprod.common.propertysheet;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.List;

/**
 * A property that holds its value itself; subclasses read and write it elsewhere.
 */
public class DefaultProperty implements Property {

    private String name;
    private String displayName;
    private String category;
    private Class<?> type;
    private Object value;
    private final List<Property> subProperties = new ArrayList<Property>();
    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    /** The stand-in shows no description. */
    public void setShortDescription(String shortDescription) {
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public Class<?> getType() {
        return type;
    }

    public void setType(Class<?> type) {
        this.type = type;
    }

    public Object getValue() {
        return value;
    }

    /** Sets the value without telling anyone, as when it is first read. */
    public void initializeValue(Object value) {
        this.value = value;
    }

    public void setValue(Object value) {
        Object old = this.value;
        this.value = value;
        changeSupport.firePropertyChange("value", old, value);
    }

    /** The value stays as it is; the sub-properties read theirs. */
    public void readFromObject(Object object) {
        for (Property property : subProperties) {
            property.readFromObject(object);
        }
    }

    public void writeToObject(Object object) {
    }

    public void addSubProperty(Property property) {
        subProperties.add(property);
    }

    public Property[] getSubProperties() {
        return subProperties.toArray(new Property[subProperties.size()]);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }
}
