package com.brinoro.tools.gui;

import java.awt.Component;

import javax.swing.JOptionPane;

/** Shows the application's title and version. */
public class AboutPane {

	private final String title;

	/** Creates the pane for the title. */
	public AboutPane(String title) {
		this.title = title;
	}

	/** Shows the title and version. */
	public void showAboutDialog(Component parent) {
		JOptionPane.showMessageDialog(parent, title + "\nVersion " + System.getProperty("application.version"), "About " + title,
				JOptionPane.INFORMATION_MESSAGE);
	}
}
