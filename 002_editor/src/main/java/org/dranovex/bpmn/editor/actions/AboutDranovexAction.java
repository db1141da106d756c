/*
 * Help-menu action that opens a modal About dialog with a gradient banner, the splash image and
 * the version text. It also holds the current and expiry dates that Activator.start compares.
 * processAction builds a new AboutDialog each time. The dialog's constructor assembles the banner
 * and content, and its root pane closes it on Escape.
 */
package org.dranovex.bpmn.editor.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.task.Task;

@Component(properties = { "action.name:String=aboutDranovex", "action.menu.priority:Integer=900",
		"action.menu.path:String=help" }, provide = AppAction.class)
public class AboutDranovexAction extends AppAction {

	private static final long serialVersionUID = -1152224446225457412L;

	// Captured once when the class loads, so every comparison uses that moment rather than the
	// time of each check.
	public static Date CURRENT_DATE = new Date();
	public static Date EXPIRE_DATE = new GregorianCalendar(9017, 5, 6).getTime();

	// Passes to activate the same three properties the @Component annotation declares, so an
	// instance made with new carries the same name, menu priority and menu path.
	public AboutDranovexAction() {
		Map<String, Object> initMap = new HashMap<String, Object>();
		initMap.put("action.name", "aboutDranovex");
		initMap.put("action.menu.priority", 900);
		initMap.put("action.menu.path", "help");
		this.activate(null, initMap);
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	// The dialog is modal, so setVisible blocks until it closes. Returns null because no
	// background task is started.
	public Task<?, ?> processAction(ActionEvent evt) {
		new AboutDialog().setVisible(true);
		return null;
	}

	class AboutDialog extends JDialog {

		private static final long serialVersionUID = 486040778898381718L;

		public AboutDialog() {
			// Modal with no owner frame. DISPOSE_ON_CLOSE releases it once it is closed, and each
			// action call builds a fresh one.
			super((Frame) null, true);
			this.setIconImage(ASAF.getLogo());
			this.setTitle(ResourceMap.getString("aboutDranovexDialog.title"));
			this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);

			this.setLayout(new BorderLayout());

			// banner of the window
			JPanel bannerPanel = new JPanel(new BorderLayout()) {
				private static final long serialVersionUID = -5062895855016210947L;

				// Paints a horizontal gradient over the whole panel, from white at the left edge
				// to the panel's background colour at the right.
				public void paintComponent(Graphics g) {
					super.paintComponent(g);

					Graphics2D g2d = (Graphics2D) g;
					GradientPaint gp = new GradientPaint(0, 0, Color.WHITE, getWidth(), 0, this.getBackground());
					g2d.setPaint(gp);
					g2d.fillRect(0, 0, getWidth(), getHeight());
				}
			};
			// A 1-pixel grey line along the bottom separates the banner from the content. The
			// inner empty border pads 8 pixels on three sides and 12 at the bottom.
			bannerPanel.setBorder(BorderFactory.createCompoundBorder(
					BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY), BorderFactory.createEmptyBorder(8, 8, 12, 8)));

			JLabel titleLabel = new JLabel(ResourceMap.getString("dranovex.title"));
			Font font = titleLabel.getFont();
			// Keeps the label's font family but forces bold at 13 points.
			titleLabel.setFont(new Font(font.getName(), Font.BOLD, 13));
			titleLabel.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
			titleLabel.setOpaque(false);
			bannerPanel.add(titleLabel);

			this.getContentPane().add(bannerPanel, BorderLayout.NORTH);

			JPanel dialogMainPanel = new JPanel();
			dialogMainPanel.setLayout(new BoxLayout(dialogMainPanel, BoxLayout.Y_AXIS));
			dialogMainPanel.add(this.createAboutPanel());

			this.getContentPane().add(dialogMainPanel, BorderLayout.CENTER);
			setResizable(false);
			// pack fixes the final size first, so setLocationRelativeTo(null) centres the finished
			// dialog on the screen.
			pack();
			setLocationRelativeTo(null);
		}

		private JPanel createAboutPanel() {
			JPanel aboutPanel = new JPanel();
			aboutPanel.setLayout(new BorderLayout());

			aboutPanel.add(new JLabel(ResourceMap.getImageIcon("splash.image", false)), BorderLayout.NORTH);

			JEditorPane aboutText = new JEditorPane();
			aboutText.setAlignmentX(0.5f);
			aboutText.setAlignmentY(0f);

			aboutText.setContentType("text/html");
			aboutText.setOpaque(false);

			String str = ResourceMap.getString("version.Label.text");
			// Falls back to a fixed version string when the platform reports none.
			String aboutVersion = ASAF.getVersion() == null ? "5.3.0" : ASAF.getVersion();
			String verifyLabels = ResourceMap.getString("visitwebsite.text");

			String expiredInfo = "<b>Expiration Date: "
					+ SimpleDateFormat.getDateInstance().format(EXPIRE_DATE)
					+ "</b><br><br>";

			if (CURRENT_DATE.after(EXPIRE_DATE))
				expiredInfo = "";

			// Centred HTML with the localized version label, the version and the website text.
			String aboutimageText = "<html><p align=center><b>" + str + ": " + aboutVersion + "</b><br>" + "<br>"
					+ verifyLabels + "<br></html>";

			aboutText.setText(aboutimageText);
			aboutText.setEditable(false);

			aboutPanel.add(aboutText, BorderLayout.CENTER);
			return aboutPanel;
		}

		/**
		 * JDialog calls this from its constructor, so the Escape binding exists before any content
		 * is added. Escape closes and disposes the dialog.
		 */
		protected JRootPane createRootPane() {
			KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
			JRootPane rootPane = new JRootPane();

			rootPane.registerKeyboardAction(new ActionListener() {
				public void actionPerformed(ActionEvent actionEvent) {
					dispose();
				}
			}, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
			return rootPane;
		}
	}

}
