package com.brinoro.tools.gui;

import javax.swing.JOptionPane;

/** Edits the user properties no other view sets: the browser command. */
public class PropertiesPanel {

	private final ToolsFrame owner;

	/** Creates the panel of the tool. */
	public PropertiesPanel(ToolsFrame owner) {
		this.owner = owner;
	}

	/** Asks for the browser command and writes it to the user properties. */
	public void showInFrame() {
		UserProperties properties = UserProperties.getUserProperties();
		Object browserExec = JOptionPane.showInputDialog(owner, "Browser command (empty: a window of its own)", "Properties",
				JOptionPane.PLAIN_MESSAGE, null, null, properties.getBrowserExec());
		if (browserExec != null) {
			properties.setBrowserExec(browserExec.toString());
			properties.writeProps();
		}
	}
}
