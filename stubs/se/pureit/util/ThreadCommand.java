package se.pureit.util;

import javax.swing.SwingUtilities;

/** Stand-in for se.pureit, written from its callers: work off the event thread. */
public abstract class ThreadCommand {

	/** Runs execute on a new thread, then finished on the event thread. */
	public void start() {
		new Thread(() -> {
			execute();
			SwingUtilities.invokeLater(this::finished);
		}).start();
	}

	protected abstract void execute();

	protected void finished() {
	}
}
