// Stands in for the l2fprod property sheet (no registry serves it): only the members that the engine UI's DataSheetPanel calls.
package com.l2fprod.common.propertysheet;

/**
 * A property that only shows its name (and its sub-properties): it has no type, so it cannot be edited.
 */
public class ReadOnlyProperty extends DefaultProperty {

    public ReadOnlyProperty(String name, String displayName, String category) {
        setName(name);
        setDisplayName(displayName);
        setCategory(category);
    }
}
