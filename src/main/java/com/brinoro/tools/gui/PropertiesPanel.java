package com.brinoro.tools.gui;

import javax.swing.JOptionPane;

/** Edits the browser command of the user properties. */
public class PropertiesPanel {

	private final ToolsFrame owner;

	/** Creates the panel of the tool. */
	public PropertiesPanel(ToolsFrame owner) {
		this.owner = owner;
	}

	/** Asks for the browser command and writes it. */
	public void showInFrame() {
		UserProperties properties = UserProperties.getUserProperties();
		String browserExec = JOptionPane.showInputDialog(owner, "Browser command (empty: a window of its own)", properties.getBrowserExec());
		if (browserExec != null) {
			properties.setBrowserExec(browserExec);
			properties.writeProps();
		}
	}
}
