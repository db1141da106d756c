package org.dranovex.asaf;

import org.dranovex.asaf.core.App;

/**
 * A set of actions written as public no-argument methods named <name>Action; StaticActionMap
 * makes each reachable as the action <name>.
 */
public class StaticActions {

	protected App app;
	protected ResourceMap rb;

	public StaticActions() {
		this(App.getApp(), new ResourceMap());
	}

	public StaticActions(App app, ResourceMap rb) {
		this.app = app;
		this.rb = rb;
	}
}
