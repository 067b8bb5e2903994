package se.pureit.swing.xmlactions;

import java.net.URL;
import java.util.*;

import javax.swing.*;
import javax.xml.xpath.*;

import org.w3c.dom.*;
import org.xml.sax.InputSource;

/** Stand-in for se.pureit, written from its callers: menu and tool bars from the action XML. */
public class UIFactory {

	private final ActionManager manager;

	private final URL definitions;

	final Map<String, JMenu> menus = new HashMap<>();

	UIFactory(ActionManager manager, URL definitions) {
		this.manager = manager;
		this.definitions = definitions;
	}

	/** Returns the menu bar of the id, or null. */
	public JMenuBar createMenuBar(String id) {
		return (JMenuBar) fill(new JMenuBar(), find("menubar", id));
	}

	/** Returns the tool bar of the id, or null. */
	public JComponent createToolBar(String id) {
		return fill(new JToolBar(), find("toolbar", id));
	}

	private JComponent fill(JComponent parent, Element definition) {
		if (definition == null) {
			return null;
		}
		NodeList children = definition.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				Element child = (Element) children.item(i);
				String command = child.getAttribute("command");
				AbstractButton made = child.getTagName().equals("menu") ? new JMenu()
						: parent instanceof JToolBar ? new JButton(manager.getAction(command)) : new JMenuItem(manager.getAction(command));
				made.setText(child.getAttribute("label"));
				if (made instanceof JMenu) {
					fill(made, child);
					menus.put(command, (JMenu) made);
				}
				parent.add(made);
			}
		}
		return parent;
	}

	private Element find(String tag, String id) {
		try {
			return (Element) XPathFactory.newInstance().newXPath().evaluate("//" + tag + "[@id='" + id + "']",
					new InputSource(definitions.toString()), XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			throw new IllegalStateException("Can't read " + definitions, e);
		}
	}
}
