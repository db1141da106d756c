/*
 * Turns the public no-argument instance methods of a StaticActions object into Swing actions by
 * reflection and keeps them in a static registry by name. The owner of each name is recorded so
 * that removeActions can drop every action one object contributed. A later addActions with the
 * same name replaces both the action and its owner.
 */
package org.dranovex.asaf;

import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;

public class StaticActionMap {

	private static final Map<String, Action> actions = new HashMap<String, Action>();
	private static final Map<String, StaticActions> owners = new HashMap<String, StaticActions>();

	public static synchronized void addActions(final StaticActions staticActions) {
		for (final Method m : staticActions.getClass().getMethods()) {
			String n = m.getName();
			// getMethods includes inherited public methods, so superclass methods qualify too
			// unless Object declares them; a method named just "Action" (length 6) would give an
			// empty name and is skipped.
			if (m.getParameterCount() != 0 || !n.endsWith("Action") || n.length() == 6
					|| Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class)
				continue;
			// Example: openFileAction gives the name openFile; its text comes from
			// openFile.Action.text, or the bare name when no bundle has that key.
			String name = n.substring(0, n.length() - 6);
			Action action = new AbstractAction(ResourceMap.hasText(name + ".Action.text") ? ResourceMap
					.getString(name + ".Action.text") : name, ResourceMap.getImageIcon(name + ".Action.icon")) {
				private static final long serialVersionUID = 1L;

				public void actionPerformed(ActionEvent e) {
					try {
						m.invoke(staticActions);
					} catch (InvocationTargetException ex) {
						// The exception thrown by the action method itself is printed, not the
						// reflective wrapper.
						ex.getCause().printStackTrace();
					} catch (IllegalAccessException ex) {
						ex.printStackTrace();
					}
				}
			};
			action.putValue(Action.ACTION_COMMAND_KEY, name);
			actions.put(name, action);
			owners.put(name, staticActions);
		}
	}

	public static synchronized void removeActions(StaticActions staticActions) {
		for (Iterator<Map.Entry<String, StaticActions>> i = owners.entrySet().iterator(); i.hasNext();) {
			Map.Entry<String, StaticActions> e = i.next();
			if (e.getValue() == staticActions) {
				actions.remove(e.getKey());
				i.remove();
			}
		}
	}

	static synchronized Action getAction(String name) {
		return actions.get(name);
	}
}
