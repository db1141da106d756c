/*
 * Shows a 400x260 window with an image and a thin progress bar, fed from other threads through a
 * static counter. Listener threads write the counter through synchronized static methods. A Swing
 * Timer started by showSplash polls it every 20 ms on the event thread and copies it into the bar.
 * A value of -1 stops the timer and hides the window; a value above 99, for example after 100
 * increments, turns the bar indeterminate.
 */
package org.dranovex.asaf;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class SplashScreen extends JWindow {

	private static final long serialVersionUID = 6257170269552348015L;

	private JProgressBar progressBar = new JProgressBar();

	/**
	 * The field is volatile so the timer sees writes from listener threads. The value -1 is the
	 * close signal.
	 */
	private static volatile int value = 0;

	private Timer progress;

	public SplashScreen() {
		setLayout(null);

		JLabel label = new JLabel(new ImageIcon(getClass().getResource(
				"splash.png")));
		label.setBounds(0, 0, 400, 260);
		add(label);

		progressBar.setMaximum(100);
		// The bar's 5-pixel height overlaps the bottom of the 260-pixel image.
		progressBar.setBounds(0, 255, 400, 5);
		add(progressBar);
	}

	private void loadProgressBar() {
		// Counting starts at zero, which also clears a close signal set before showing.
		setProgress(0);

		progress = new Timer(20, new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				progressBar.setValue(value);

				toFront();

				if (value == -1) {
					progress.stop();
					setVisible(false);
					// After hiding, the counter returns to zero.
					SplashScreen.setProgress(0);
				} else if (value > 99)
					progressBar.setIndeterminate(true);
			}
		});
		progress.start();
	}

	public void showSplash() {
		loadProgressBar();

		setSize(400, 260);
		setLocationRelativeTo(null); // This centers the splash on screen

		Runnable runMe = new Runnable() {
			public void run() {

				setVisible(true);

				toFront();
			}
		};

		// invokeAndWait would throw if called on the event thread, so that case runs directly.
		if (SwingUtilities.isEventDispatchThread()) {
			runMe.run();
		} else {
			try {
				SwingUtilities.invokeAndWait(runMe);
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
		}
	}

	public static void closeSplash() {
		SplashScreen.setProgress(-1);
	}

	public static synchronized void increaseProgress(int step) {
		// Once the close signal is set, progress no longer replaces it.
		if (value != -1)
			setProgress(value + step);
	}

	/**
	 * Unlike increaseProgress, this method overwrites a -1 close signal.
	 */
	public static synchronized void setProgress(int value) {
		SplashScreen.value = value;
	}

	public static int getProgress() {
		return SplashScreen.value;
	}
}
