/*
 * Keeps the engine's logger in step with the registered Logger OSGi services. Each added service
 * becomes the engine's logger, a modified one is cleared and set again, and a removed one clears
 * the logger and releases its reference.
 */
package org.dranovex.bpmn.engine.ui;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.dranovex.bpmn.engine.BPMEngine;
import org.dranovex.bpmn.engine.Logger;

public class LoggerServiceTracker<S, T> extends ServiceTracker<S, T> {

    private static final int             ADDED    = 1;
    private static final int             MODIFIED = 2;
    private static final int             REMOVED  = 3;

    private BundleContext       context;

    public LoggerServiceTracker(BundleContext ctx) {
        super(ctx, Logger.class.getName(), null);
        this.context = ctx;
    }

    @Override
    public T addingService(ServiceReference<S> reference) {
        Logger service = (Logger) context.getService(reference);

        processLogger(ADDED, reference, service);

        return (T) service;
    }

    @Override
    public void modifiedService(ServiceReference<S> reference, T service) {
        processLogger(MODIFIED, reference, (Logger) service);
    }

    @Override
    public void removedService(ServiceReference<S> reference, T service) {
        processLogger(REMOVED, reference, (Logger) service);
    }

    private void processLogger(int type, ServiceReference<S> reference, Logger logger) {
        switch (type) {
        // With a single logger slot, the last added or modified service is the one in use.
        // Removing any tracked logger leaves the engine with none until another is added.
        case MODIFIED:
            BPMEngine.getEngine().setLogger(null);
            // falls through to set the modified logger
        case ADDED:
            BPMEngine.getEngine().setLogger(logger);
            break;
        case REMOVED:
            BPMEngine.getEngine().setLogger(null);
            // Balances the getService call made when the logger was added.
            context.ungetService(reference);
            break;
        }
    }

}
