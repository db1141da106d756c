// Stands in for the l2fprod property sheet (no registry serves it): only the members that the engine UI's DataSheetPanel calls and the sheet itself reads.
package com.l2fprod.common.propertysheet;

/**
 * A named value shown in a property sheet, possibly with sub-properties beneath it.
 */
public interface Property {

    String getName();

    String getDisplayName();

    String getCategory();

    /** The type of the value; a property without one cannot be edited. */
    Class<?> getType();

    Object getValue();

    /** Sets the value and tells the sheet that it changed. */
    void setValue(Object value);

    /** Takes the value (and those of the sub-properties) from the object the sheet shows. */
    void readFromObject(Object object);

    /** Gives the value back to the object the sheet shows. */
    void writeToObject(Object object);

    Property[] getSubProperties();

    void addPropertyChangeListener(java.beans.PropertyChangeListener listener);
}
