/*
 * Mirrors every registered WSEndPoint OSGi service into the engine's EndPointManager. The tracker
 * follows services by class name, and its add, modify and remove callbacks all go through one
 * switch that adds, re-adds or removes the end point.
 */
package org.dranovex.bpmn.engine.ui;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.dranovex.bpmn.engine.service.ws.EndPointManager;
import org.dranovex.bpmn.engine.service.ws.WSEndPoint;

public class EndPointServiceTracker<S, T> extends ServiceTracker<S, T> {

    private static final int             ADDED    = 1;
    private static final int             MODIFIED = 2;
    private static final int             REMOVED  = 3;

    private BundleContext       context;
    private EndPointManager endPointManager;

    public EndPointServiceTracker(BundleContext ctx, EndPointManager endPointManager) {
        // A null customizer makes the tracker call its own overridden callbacks below.
        super(ctx, WSEndPoint.class.getName(), null);
        this.context = ctx;
        this.endPointManager = endPointManager;
    }

    @Override
    public T addingService(ServiceReference<S> reference) {
        WSEndPoint service = (WSEndPoint) context.getService(reference);

        processEndPoint(ADDED, reference, service);

        // Returning the service rather than null tells the tracker to keep tracking it. The same
        // object comes back as the service argument on modify and remove.
        return (T) service;
    }

    @Override
    public void modifiedService(ServiceReference<S> reference, T service) {
        processEndPoint(MODIFIED, reference, (WSEndPoint) service);
    }

    @Override
    public void removedService(ServiceReference<S> reference, T service) {
        processEndPoint(REMOVED, reference, (WSEndPoint) service);
    }

    private void processEndPoint(int type, ServiceReference<S> reference, WSEndPoint service) {
        switch (type) {
        case MODIFIED:
            endPointManager.removeWSEndPoint(service);
            // falls through to re-add the modified end point
        case ADDED:
            endPointManager.addWSEndPoint(service);
            break;
        case REMOVED:
            endPointManager.removeWSEndPoint(service);
            // Releases the reference obtained by getService in addingService once the end point
            // has left the manager.
            context.ungetService(reference);
            break;
        }
    }

}
