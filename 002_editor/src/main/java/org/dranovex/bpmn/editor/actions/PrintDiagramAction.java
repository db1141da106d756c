/*
 * File-menu action that prints the diagram of the selected BPMN tab through the Java print
 * service. It is enabled only while such a tab is selected and asaf.shutdown.mode is not 0, 3 or
 * 6.
 */
package org.dranovex.bpmn.editor.actions;

import aQute.bnd.annotation.component.Component;

import java.awt.event.ActionEvent;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.JOptionPane;

import org.dranovex.asaf.ASAF;
import org.dranovex.asaf.AppAction;
import org.dranovex.asaf.FileTab;
import org.dranovex.asaf.ResourceMap;
import org.dranovex.asaf.task.Task;
import org.dranovex.bpmn.editor.views.BPMNFileTab;
import org.dranovex.graph.swing.GraphComponent;

@Component(properties = { "action.name:String=printDiagram", "action.group:String=file",
		"action.menu.priority:Integer=805", "action.menu.path:String=file#100" }, provide = AppAction.class)
public class PrintDiagramAction extends AppAction {

	private static final long serialVersionUID = 3060264223703093065L;

	@Override
	public boolean isEnabled() {
		int shutdownMode = Integer.getInteger("asaf.shutdown.mode", -1);
		if (shutdownMode == 0 || shutdownMode == 6 || shutdownMode == 3)
			return false;

		FileTab selectedTab = ASAF.getSelectedFileTab();
		return selectedTab instanceof BPMNFileTab;
	}

	public Task<?, ?> processAction(ActionEvent evt) {
		FileTab selectedTab = ASAF.getSelectedFileTab();
		// Checked again because the selection may have changed since isEnabled ran; any other kind
		// of tab prints nothing.
		if (selectedTab instanceof BPMNFileTab) {
			GraphComponent graphComponent = ((BPMNFileTab) selectedTab).getGraphComponent();

			PrinterJob printJob = PrinterJob.getPrinterJob();
			// printDialog returns false when the user cancels, and then nothing is printed.
			if (printJob.printDialog()) {
				// pageFormat
				printJob.setPrintable(graphComponent, graphComponent.getPageFormat());
				try {
					printJob.print();
				} catch (PrinterException e) {
					// A print failure is written to standard output and also shown in an error
					// dialog titled with App.title.
					System.out.println(e);
					JOptionPane.showMessageDialog(null, e.getMessage(), ResourceMap.getString("App.title"),
							JOptionPane.ERROR_MESSAGE);
				}
			}
		}

		return null;
	}

}
