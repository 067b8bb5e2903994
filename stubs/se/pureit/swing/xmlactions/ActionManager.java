package se.pureit.swing.xmlactions;

import java.awt.event.ActionEvent;
import java.net.URL;
import java.util.*;

import javax.swing.*;

import se.pureit.swing.util.ActionCommand;

/** Stand-in for se.pureit, written from its callers: runs the current context's command, else the static one. */
public class ActionManager {

	private final Map<Object, Map<String, ActionCommand>> commands = new HashMap<>();

	private final Map<String, Action> actions = new HashMap<>();

	private final UIFactory factory;

	private JComponent context;

	/** Creates a manager of the action definitions at the URL. */
	public ActionManager(URL definitions) {
		factory = new UIFactory(this, definitions);
	}

	/** Adds a command for every context without its own. */
	public void addStaticActionCommand(ActionCommand command) {
		add(this, command);
	}

	/** Adds a command of its owner's context. */
	public void addActionCommand(ActionCommand command) {
		add(command.getValue("owner"), command);
	}

	/** Makes the component the current context. */
	public void setCurrentContext(JComponent component) {
		context = component;
		updateActions();
	}

	/** Returns the factory of menus and tool bars. */
	public UIFactory getUIFactory() {
		return factory;
	}

	/** Returns the component made for the command; kind 2 is a menu. */
	public JComponent getJComponent(int kind, String command) {
		return kind == 2 ? factory.menus.get(command) : null;
	}

	Action getAction(String command) {
		Action action = actions.computeIfAbsent(command, name -> new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				find(name).actionPerformed(e);
			}
		});
		updateActions();
		return action;
	}

	private void add(Object owner, ActionCommand command) {
		commands.computeIfAbsent(owner, key -> new HashMap<>()).put((String) command.getValue(Action.ACTION_COMMAND_KEY), command);
		updateActions();
	}

	private ActionCommand find(String command) {
		return commands.getOrDefault(context, Map.of()).getOrDefault(command, commands.getOrDefault(this, Map.of()).get(command));
	}

	private void updateActions() {
		actions.forEach((command, action) -> action.setEnabled(find(command) != null && find(command).isEnabled()));
	}
}
