package se.pureit.swing.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/** Stand-in for se.pureit, written from its callers: a named command of an owner. */
public abstract class ActionCommand extends AbstractAction {

	/** Creates the command with its owner and its name. */
	public ActionCommand(Object owner, String command) {
		putValue("owner", owner);
		putValue(ACTION_COMMAND_KEY, command);
	}

	/** Runs the command. */
	public abstract void execute();

	/** Runs the command. */
	public void actionPerformed(ActionEvent e) {
		execute();
	}
}
