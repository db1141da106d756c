package org.dranovex.asaf.task;

import javax.swing.SwingWorker;

/**
 * Background work an action hands back from processAction; the action executes it.
 */
public abstract class Task<T, V> extends SwingWorker<T, V> {
}
