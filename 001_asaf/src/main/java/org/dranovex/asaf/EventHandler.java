/*
 * Listens to OSGi bundle, framework and service events to move the splash progress and to capture
 * the App service object in the shared mainService field. Each bundle change and each service
 * registration adds one to the splash progress. The App object is taken either from its service
 * event or, when the asaf.shutdown.mode property is set, looked up at framework start. On STARTED
 * it is called through reflection (isReady, then show if not ready), the splash is closed, and the
 * property is reset to -1.
 */
package org.dranovex.asaf;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.ServiceEvent;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceReference;

public class EventHandler implements BundleListener, FrameworkListener,
		ServiceListener {

	private Object mainService;

	public Object getMainService() {
		return mainService;
	}

	@Override
	public void serviceChanged(ServiceEvent event) {
		// A missing or non-numeric property yields -1.
		int shutdownMode = Integer.getInteger("asaf.shutdown.mode", -1);
		// these shutdown modes ignore service events
		if (shutdownMode == 0
				|| shutdownMode == 6
				|| shutdownMode == 3)
			return;

		// Each new service advances the splash by one.
		if (event.getType() == ServiceEvent.REGISTERED)
			SplashScreen.increaseProgress(1);
		
		ServiceReference serviceReference = event.getServiceReference();
		// The reference's string form is compared with fixed text. On a match, the object is
		// fetched through the registering bundle's context.
		if ("[org.dranovex.asaf.core.App]".equals(serviceReference.toString())) {
			BundleContext bundleContext = serviceReference.getBundle()
					.getBundleContext();
			mainService = bundleContext.getService(serviceReference);
		}
	}

	@Override
	public void frameworkEvent(FrameworkEvent event) {
		// With a shutdown mode set, the App service is looked up here instead
		// of through its registration event.
		if (event.getType() == FrameworkEvent.STARTED) {
			int shutdownMode = Integer.getInteger("asaf.shutdown.mode", -1);
			// The property is -1 when it is unset or after the reset below.
			if (shutdownMode != -1) {
				BundleContext bundleContext = event.getBundle()
						.getBundleContext();
				ServiceReference serviceReference = bundleContext
						.getServiceReference("org.dranovex.asaf.core.App");
				bundleContext = serviceReference.getBundle().getBundleContext();
				mainService = bundleContext.getService(serviceReference);
			}
			// If no App object was captured, nothing is invoked and the splash is not closed here.
			if (mainService != null) {
				try {
					boolean isready = (Boolean) mainService.getClass()
							.getMethod("isReady").invoke(mainService);
					if (!isready)
						mainService.getClass().getMethod("show")
								.invoke(mainService);
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The close signal runs in finally, so the splash still closes when the
					// reflective calls throw.
					SplashScreen.closeSplash();
				}
			}

			// The reset lets later service events pass the mode filter again.
			System.setProperty("asaf.shutdown.mode",
					Integer.toString(-1));
		}
		if (event.getThrowable() != null) {
			event.getThrowable().printStackTrace();
		}
	}

	@Override
	public void bundleChanged(BundleEvent event) {
		SplashScreen.increaseProgress(1);
	}
}
