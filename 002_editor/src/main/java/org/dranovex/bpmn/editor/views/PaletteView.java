/*
 * Builds the palette content when initView runs. First comes a folderless Palette that holds the
 * built-in BPMN elements, grouped from the rows of ELEMENTS, and a connections category whose
 * entries are clicked instead of dragged. Then come the artifacts palette, read from its folder,
 * and the titled fragments palette. All three stack in one vertical box inside a Top panel in a
 * vertical-only scroll pane. The artifacts and fragments palettes are kept in fields, returned by
 * the getters, and built only by initView, so the getters return null before it runs.
 */
package org.dranovex.bpmn.editor.views;

import aQute.bnd.annotation.component.Component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.Scrollable;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppView;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.bpmn.graph.view.BPMNGraph;
import org.dranovex.graph.util.Constants;

/**
 * The dockable "palette" of the editor's perspective: the BPMN elements that the user drags onto a
 * diagram and the connections (a click chooses the one drawn between two shapes where their kinds
 * leave a choice), then the artifacts palette (its menu offers renaming and removing categories)
 * and last the fragments palette.
 */
@Component(provide = AppView.class)
public class PaletteView extends AppView {

	/** Category, name, style, width, height and the XML of each element. */
	private static final String[][] ELEMENTS = {
			{ "events", "startEvent", "startEvent", "36", "36", "<startEvent/>" },
			{ "events", "messageStartEvent", "startEvent;bpmnMarker=message", "36", "36", "<startEvent><messageEventDefinition/></startEvent>" },
			{ "events", "timerStartEvent", "startEvent;bpmnMarker=timer", "36", "36", "<startEvent><timerEventDefinition/></startEvent>" },
			{ "events", "messageCatchEvent", "intermediateEvent;bpmnMarker=message", "36", "36", "<intermediateCatchEvent><messageEventDefinition/></intermediateCatchEvent>" },
			{ "events", "timerCatchEvent", "intermediateEvent;bpmnMarker=timer", "36", "36", "<intermediateCatchEvent><timerEventDefinition/></intermediateCatchEvent>" },
			{ "events", "messageThrowEvent", "intermediateEvent;bpmnMarker=message;bpmnThrow=1", "36", "36", "<intermediateThrowEvent><messageEventDefinition/></intermediateThrowEvent>" },
			{ "events", "endEvent", "endEvent", "36", "36", "<endEvent/>" },
			{ "events", "terminateEndEvent", "endEvent;bpmnMarker=terminate", "36", "36", "<endEvent><terminateEventDefinition/></endEvent>" },
			{ "activities", "task", "task", "100", "60", "<task/>" },
			{ "activities", "userTask", "task", "100", "60", "<userTask/>" },
			{ "activities", "serviceTask", "task", "100", "60", "<serviceTask/>" },
			{ "activities", "scriptTask", "task", "100", "60", "<scriptTask/>" },
			{ "activities", "sendTask", "task", "100", "60", "<sendTask/>" },
			{ "activities", "receiveTask", "task", "100", "60", "<receiveTask/>" },
			{ "activities", "businessRuleTask", "task", "100", "60", "<businessRuleTask/>" },
			{ "activities", "manualTask", "task", "100", "60", "<manualTask/>" },
			{ "activities", "subProcess", "subProcess;verticalAlign=top", "300", "160", "<subProcess/>" },
			{ "gateways", "exclusiveGateway", "gateway;bpmnMarker=exclusive", "50", "50", "<exclusiveGateway/>" },
			{ "gateways", "parallelGateway", "gateway;bpmnMarker=parallel", "50", "50", "<parallelGateway/>" },
			{ "gateways", "inclusiveGateway", "gateway;bpmnMarker=inclusive", "50", "50", "<inclusiveGateway/>" },
			{ "gateways", "eventBasedGateway", "gateway;bpmnMarker=eventBased", "50", "50", "<eventBasedGateway/>" },
			{ "swimlanes", "pool", "pool;horizontal=0", "600", "200", "<participant/>" },
			{ "swimlanes", "lane", "lane;horizontal=0", "570", "100", "<lane/>" },
			{ "data", "dataObject", "dataObject", "36", "50", "<dataObject/>" },
			{ "data", "textAnnotation", "textAnnotation", "100", "40", "<textAnnotation><text/></textAnnotation>" } };

	/**
	 * Each type serves as the resource key prefix of its entry's text and as the style of its
	 * icon, and is handed to BPMNGraph.setConnectionType when clicked.
	 */
	private static final String[] CONNECTIONS = { "sequenceFlow", "messageFlow", "association", "dataAssociation" };

	private Palette artifacts;

	private Palette fragments;

	public PaletteView() {
		super("palette");
	}

	@Override
	public void initView() {
		// With no folder, folders() is empty and reload is never called, so this palette holds
		// only what the loops below add.
		Palette elements = new Palette(null, null);
		JPanel category = null;
		for (String[] e : ELEMENTS) {
			// A new category starts whenever the first column differs from the previous row's.
			// Rows of one category must therefore stay adjacent in ELEMENTS, or a second panel of
			// that category appears. The raw key is stored as the panel's name for this
			// comparison, because its border shows the translated text.
			if (category == null || !e[0].equals(category.getName())) {
				category = elements.addCategory(ResourceMap.getString(e[0] + ".Palette.text"));
				category.setName(e[0]);
			}
			// The same sizes give both the icon and the dropped geometry. A task drops at 100 by
			// 60, while its icon scales by min(1, 36/100, 28/60) = 0.36 to 36 by 21.6.
			double width = Double.parseDouble(e[3]), height = Double.parseDouble(e[4]);
			// The supplier builds a new cell on every drag, so separate drops never share one
			// mxCell.
			elements.addEntry(category, ResourceMap.getString(e[1] + ".Palette.text"),
					Palette.icon(e[2], width, height, false), () -> new Object[] { Palette.vertex(e[5], e[2], width, height) });
		}
		JPanel connections = elements.addCategory(ResourceMap.getString("connections.Palette.text"));
		for (String type : CONNECTIONS) {
			// A null supplier gives a plain entry with no drag recognizer; the connection type is
			// chosen by clicking it.
			JLabel entry = elements.addEntry(connections, ResourceMap.getString(type + ".Palette.text"),
					Palette.icon(type, 36, 28, true), null);
			entry.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// Clearing every border first leaves only the clicked entry framed, marking
					// the current choice.
					for (java.awt.Component c : connections.getComponents())
						((JComponent) c).setBorder(null);
					entry.setBorder(BorderFactory.createLineBorder(Color.GRAY));
					BPMNGraph.setConnectionType(type);
				}
			});
		}
		artifacts = new Palette(Constants.DRANOVEX_ARTIFACTS_DIR, null);
		artifacts.setBorder(BorderFactory.createTitledBorder(ResourceMap.getString("artifacts.Palette.text")));
		artifacts.reload();
		// The popup trigger can come on press or on release depending on the platform, so both
		// handlers call popup, which checks for it.
		artifacts.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				popup(e);
			}

			public void mouseReleased(MouseEvent e) {
				popup(e);
			}
		});
		// A title switches Palette.reload to fragments: one category of that title with the PNGs
		// that have a .bpmn beside them.
		fragments = new Palette(Constants.DRANOVEX_FRAGMENTS_DIR, ResourceMap.getString("fragments.Palette.text"));
		fragments.reload();
		Box all = Box.createVerticalBox();
		all.add(elements);
		all.add(artifacts);
		all.add(fragments);
		add(new JScrollPane(new Top(all), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));
	}

	/** The palettes at the top of the view, as wide as it is. */
	private static class Top extends JPanel implements Scrollable {
		private static final long serialVersionUID = 1L;

		Top(JComponent palettes) {
			// NORTH keeps the palettes at their preferred height at the top instead of stretching
			// them over a taller viewport.
			super(new BorderLayout());
			add(palettes, BorderLayout.NORTH);
		}

		public Dimension getPreferredScrollableViewportSize() {
			return getPreferredSize();
		}

		public int getScrollableUnitIncrement(Rectangle visible, int orientation, int direction) {
			return 16;
		}

		public int getScrollableBlockIncrement(Rectangle visible, int orientation, int direction) {
			return visible.height;
		}

		/**
		 * Tracking the width keeps the two-column grids inside the view, since the horizontal
		 * scroll bar is never shown.
		 */
		public boolean getScrollableTracksViewportWidth() {
			return true;
		}

		/**
		 * Not tracking the height lets the panel grow taller than the viewport, so the vertical
		 * bar scrolls it.
		 */
		public boolean getScrollableTracksViewportHeight() {
			return false;
		}
	}

	/** The artifacts palette's menu: rename or remove categories. */
	private void popup(MouseEvent e) {
		if (!e.isPopupTrigger())
			return;
		JPopupMenu menu = new JPopupMenu();
		for (String name : new String[] { "renameCategory", "removeArtifacts" }) {
			// Actions that ASAF does not know are left out; each item copies the action's enabled
			// state at the moment the menu opens.
			Action action = ASAF.getAction(name);
			if (action != null)
				menu.add(action).setEnabled(action.isEnabled());
		}
		menu.show(e.getComponent(), e.getX(), e.getY());
	}

	public Palette getArtifactsPalette() {
		return artifacts;
	}

	public Palette getFragmentsPalette() {
		return fragments;
	}
}
