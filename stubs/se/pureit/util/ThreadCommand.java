package se.pureit.util;

import javax.swing.SwingUtilities;

/**
 * Stand-in for the se.pureit library, written from its callers: work on its own thread, then a
 * finishing step on the event thread.
 */
public abstract class ThreadCommand {

	/** Runs execute on a new thread, then finished on the event thread. */
	public void start() {
		new Thread(() -> {
			try {
				execute();
			} finally {
				SwingUtilities.invokeLater(this::finished);
			}
		}).start();
	}

	protected abstract void execute();

	protected void finished() {
	}
}
