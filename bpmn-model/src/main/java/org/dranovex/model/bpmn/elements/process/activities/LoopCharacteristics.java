/*
 * Abstract base of the standard and multi-instance loop markers.
 */
package org.dranovex.model.bpmn.elements.process.activities;

import org.dranovex.model.bpmn.elements.core.foundation.BaseElement;

public abstract class LoopCharacteristics extends BaseElement {
}
