package org.dranovex.asaf.panel;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tracks the Panel services that bundles register.
 */
public class PanelServiceTracker extends ServiceTracker<Panel, Panel> {

	public PanelServiceTracker(BundleContext context) {
		super(context, Panel.class.getName(), null);
	}
}
