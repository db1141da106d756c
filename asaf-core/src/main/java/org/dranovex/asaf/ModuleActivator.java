package org.dranovex.asaf;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Base of the bundles' activators. start adds the bundle's texts found by convention,
 * <activator package>.resources.locale, when the bundle has them.
 */
public abstract class ModuleActivator implements BundleActivator {

	protected ResourceMap rb;

	public void start(BundleContext ctx) throws Exception {
		String name = getClass().getName();
		ResourceMap.tryAdd(name.substring(0, name.lastIndexOf('.')) + ".resources.locale", getClass().getClassLoader());
		rb = new ResourceMap();
	}

	public void stop(BundleContext ctx) throws Exception {
	}
}
