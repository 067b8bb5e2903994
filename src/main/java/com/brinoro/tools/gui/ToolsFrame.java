package com.brinoro.tools.gui;

import com.brinoro.task.model.ScenarioModel;

import java.awt.*;
import java.awt.event.ActionListener;
import java.io.*;
import java.util.function.Supplier;

import javax.swing.*;

import se.pureit.swing.util.PureSwingUtil;
import se.pureit.swing.xmlactions.ActionManager;

/** Base frame of the editor, recorder and crawler: actions, console and start-up. */
public abstract class ToolsFrame extends JFrame {

	protected ActionManager actionManager = new ActionManager(ToolsFrame.class.getResource("/puretest-actions.xml"));

	protected LoadSaveHandler loadSaveHandler;

	private final boolean isMain;

	private JFrame console;

	/** Creates the frame; a main tool gets a console and exits on close. */
	public ToolsFrame(boolean isMain, String name) {
		super(name);
		this.isMain = isMain;
		setDefaultCloseOperation(isMain ? WindowConstants.EXIT_ON_CLOSE : WindowConstants.HIDE_ON_CLOSE);
		if (isMain) {
			console = createConsole();
		}
	}

	/** Builds, sizes and shows the tool. */
	public void initializeFrame() {
		initTool();
		initSizeAndCenter();
		if (isMain) {
			setVisible(true);
		}
		initToolFinished();
	}

	protected abstract void initTool();

	protected void initToolFinished() {
	}

	protected void initSizeAndCenter() {
		pack();
		PureSwingUtil.centerWindowOnScreen(this);
	}

	protected void setFrameLabel() {
	}

	protected void setScenarioModel(ScenarioModel model) {
	}

	/** Returns the tool's action manager. */
	public ActionManager getActionManager() {
		return actionManager;
	}

	/** Returns true for the program that was started. */
	public boolean isMain() {
		return isMain;
	}

	/** Shows the wait cursor while busy. */
	public void setBusy(boolean busy) {
		setCursor(Cursor.getPredefinedCursor(busy ? Cursor.WAIT_CURSOR : Cursor.DEFAULT_CURSOR));
	}

	/** Returns the window of all that is printed. */
	public JFrame getConsole() {
		return console;
	}

	/** Shares another tool's console. */
	public void setConsole(JFrame console) {
		this.console = console;
	}

	/** Lays out the controls, a Save button and the list. */
	protected void initListTool(DefaultListModel<String> list, Supplier<ScenarioModel> model, JComponent... controls) {
		loadSaveHandler = new LoadSaveHandler(this);
		JPanel panel = new JPanel();
		for (JComponent control : controls) {
			panel.add(control);
		}
		panel.add(button("Save", e -> loadSaveHandler.askAndSaveFile(this, model.get(), loadSaveHandler.getCurrentPLCFile())));
		add(panel, BorderLayout.NORTH);
		add(new JScrollPane(new JList<>(list)), BorderLayout.CENTER);
	}

	/** Returns a button with the text and listener. */
	protected static JButton button(String text, ActionListener listener) {
		JButton button = new JButton(text);
		button.addActionListener(listener);
		return button;
	}

	private static JFrame createConsole() {
		JTextArea text = new JTextArea(25, 90);
		JFrame frame = new JFrame("Console");
		frame.add(new JScrollPane(text));
		frame.pack();
		System.setOut(echo(System.out, text));
		System.setErr(echo(System.err, text));
		return frame;
	}

	private static PrintStream echo(PrintStream terminal, JTextArea text) {
		return new PrintStream(terminal, true) {
			public void write(byte[] bytes, int offset, int length) {
				super.write(bytes, offset, length);
				String written = new String(bytes, offset, length);
				SwingUtilities.invokeLater(() -> text.append(written));
			}
		};
	}
}
