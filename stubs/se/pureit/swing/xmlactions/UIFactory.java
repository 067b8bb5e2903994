package se.pureit.swing.xmlactions;

import java.net.URL;

import javax.swing.*;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.*;

/**
 * Stand-in for the se.pureit library, written from its callers: builds menu bars and tool bars
 * from the action definitions XML (menubar and toolbar elements by id, holding menu, item and
 * separator elements with command and label attributes).
 */
public class UIFactory {

	private final ActionManager manager;

	private final URL definitions;

	UIFactory(ActionManager manager, URL definitions) {
		this.manager = manager;
		this.definitions = definitions;
	}

	/** Returns the menu bar of the id, or null when the definitions have none. */
	public JMenuBar createMenuBar(String id) {
		Element definition = find("menubar", id);
		if (definition == null) {
			return null;
		}
		JMenuBar bar = new JMenuBar();
		fill(bar, definition);
		return bar;
	}

	/** Returns the tool bar of the id, or null when the definitions have none. */
	public JComponent createToolBar(String id) {
		Element definition = find("toolbar", id);
		if (definition == null) {
			return null;
		}
		JToolBar bar = new JToolBar();
		fill(bar, definition);
		return bar;
	}

	private void fill(JComponent parent, Element definition) {
		NodeList children = definition.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node node = children.item(i);
			if (!(node instanceof Element)) {
				continue;
			}
			Element child = (Element) node;
			String command = child.getAttribute("command");
			JComponent made;
			if (child.getTagName().equals("separator")) {
				made = parent instanceof JToolBar ? new JToolBar.Separator() : new JPopupMenu.Separator();
			} else if (child.getTagName().equals("menu")) {
				JMenu menu = new JMenu(child.getAttribute("label"));
				fill(menu, child);
				manager.putJComponent(2, command, menu);
				made = menu;
			} else if (parent instanceof JToolBar) {
				JButton button = new JButton(manager.getAction(command));
				button.setText(child.getAttribute("label"));
				made = button;
			} else {
				JMenuItem item = new JMenuItem(manager.getAction(command));
				item.setText(child.getAttribute("label"));
				made = item;
			}
			parent.add(made);
		}
	}

	private Element find(String tag, String id) {
		try {
			NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(definitions.toString()).getElementsByTagName(tag);
			for (int i = 0; i < list.getLength(); i++) {
				if (((Element) list.item(i)).getAttribute("id").equals(id)) {
					return (Element) list.item(i);
				}
			}
			return null;
		} catch (Exception e) {
			throw new IllegalStateException("Can't read the action definitions " + definitions, e);
		}
	}
}
