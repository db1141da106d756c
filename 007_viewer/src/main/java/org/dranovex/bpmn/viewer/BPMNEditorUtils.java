package org.dranovex.bpmn.viewer;

import java.awt.print.PageFormat;
import java.awt.print.PrinterJob;

import org.dranovex.graph.util.Constants;

/**
 * Helpers of the BPMN viewer.
 */
public class BPMNEditorUtils {

	/**
	 * New diagrams start on the default paper of the system's printer, in landscape.
	 */
	public static void setDefaultPageFormat() {
		PageFormat pageFormat = PrinterJob.getPrinterJob().defaultPage();
		pageFormat.setOrientation(PageFormat.LANDSCAPE);
		Constants.PAGE_FORMAT = pageFormat;
	}
}
