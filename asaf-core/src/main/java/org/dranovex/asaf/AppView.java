package org.dranovex.asaf;

import java.beans.PropertyChangeEvent;

import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import bibliothek.gui.dock.common.DefaultSingleCDockable;

/**
 * A view contributed as a DS component: a single dockable under its id. The framework calls
 * initView() once it is registered, then passes it every view event on the Swing thread.
 */
public abstract class AppView extends DefaultSingleCDockable {

	/** The context of the bundle that holds the view's class. */
	protected org.osgi.framework.BundleContext bundleContext;

	public AppView(String uniqueId) {
		super(uniqueId);
		Bundle bundle = FrameworkUtil.getBundle(getClass());
		if (bundle != null)
			bundleContext = bundle.getBundleContext();
		setCloseable(true);
	}

	public void initView() {
	}

	/**
	 * The event's property is "view", its old value the event type and its new value the payload.
	 */
	public void processEvent(PropertyChangeEvent e) {
	}
}
