/*
 * Static access to the running App: each method looks up App.getApp() when it is called and
 * forwards to it, so nothing is cached here. Callers such as FileActions and the viewer's tests
 * reach the selected tab, actions and settings this way.
 */
package org.dranovex.asaf;

import java.awt.Image;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.sql.Connection;

import javax.swing.Action;

import org.dranovex.asaf.core.App;

import bibliothek.gui.dock.common.CControl;
import bibliothek.gui.dock.common.perspective.CPerspective;

/**
 * The static face of the running App.
 */
public class ASAF {

	public static FileTab getSelectedFileTab() {
		return App.getApp().getSelectedFileTab();
	}

	public static FileTab getFileTab(File file) {
		return App.getApp().getFileTab(file);
	}

	public static void showFileTab(FileTab tab) {
		App.getApp().showFileTab(tab);
	}

	public static void setFrameTitle(String title, File file) {
		App.getApp().setFrameTitle(title, file);
	}

	/**
	 * The directory is stored as the "lastOpenDir" setting, which the file choosers in FileActions
	 * read back as their starting folder.
	 */
	public static void setLastOpenDir(String dir) {
		App.getApp().setSetting("lastOpenDir", dir);
	}

	public static CControl getDockController() {
		return App.getApp().getDockController();
	}

	public static void addBuiltinPerspective(String name, CPerspective perspective) {
		App.getApp().addBuiltinPerspective(name, perspective);
	}

	public static void removeBuiltinPerspective(String name) {
		App.getApp().removeBuiltinPerspective(name);
	}

	/**
	 * An AppAction by its action.name, else an action of the StaticActions; null if none.
	 */
	public static Action getAction(String actionName) {
		// The App's actions are looked up first, so an App action with the same name shadows the
		// StaticActionMap one.
		Action action = App.getApp().getAction(actionName);
		return action != null ? action : StaticActionMap.getAction(actionName);
	}

	public static Image getLogo() {
		return App.getApp().getLogo();
	}

	public static String getVersion() {
		return App.getApp().getVersion();
	}

	public static Connection getDBConnection() {
		return App.getApp().getDBConnection();
	}

	public static void closeDBConnection() {
		App.getApp().closeDBConnection();
	}

	public static void fireViewEvent(String type, Object value) {
		App.getApp().fireViewEvent(type, value);
	}

	public static PropertyChangeSupport getChangeSupport() {
		return App.getApp().getChangeSupport();
	}

	public static String getSetting(String key, String defaultValue) {
		return App.getApp().getSetting(key, defaultValue);
	}
}
