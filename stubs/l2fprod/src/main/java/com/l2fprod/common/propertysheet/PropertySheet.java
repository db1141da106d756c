// Stands in for the l2fprod property sheet (no registry serves it): only the members that the engine UI's DataSheetPanel calls.
package com.l2fprod.common.propertysheet;

/**
 * The ways a sheet lays out its properties.
 */
public interface PropertySheet {

    /** The properties are grouped under a row for each category, in the order the categories first appear. */
    int VIEW_AS_CATEGORIES = 1;
}
