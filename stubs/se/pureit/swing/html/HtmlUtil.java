package se.pureit.swing.html;

import java.awt.*;
import java.io.IOException;

import javax.swing.*;

/** Stand-in for se.pureit, written from its callers: shows a web page. */
public class HtmlUtil {

	/** Opens the URL with the browser command, else in a Swing window. */
	public static void showURL(Component parent, String url, String browserExec) {
		try {
			if (!browserExec.isBlank()) {
				new ProcessBuilder(browserExec.trim(), url).inheritIO().start();
				return;
			}
			JEditorPane page = new JEditorPane(url);
			page.setEditable(false);
			JFrame frame = new JFrame(url);
			frame.add(new JScrollPane(page));
			frame.setSize(700, 600);
			frame.setLocationRelativeTo(parent);
			frame.setVisible(true);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(parent, "Can't show " + url + ":\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
