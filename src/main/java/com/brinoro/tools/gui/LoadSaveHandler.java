package com.brinoro.tools.gui;

import com.brinoro.task.model.ScenarioModel;

import java.io.File;
import java.util.List;

import javax.swing.*;

/** Opens, imports and saves a tool's PLC files. */
public class LoadSaveHandler {

	private final ToolsFrame tool;

	private String currentPLCFile;

	/** Creates the handler of the tool's files. */
	public LoadSaveHandler(ToolsFrame tool) {
		this.tool = tool;
	}

	/** Returns the file last opened or saved, or null. */
	public String getCurrentPLCFile() {
		return currentPLCFile;
	}

	/** Reads the file into a new model for the frame. */
	public void loadPlcFile(ToolsFrame frame, String path) {
		open(frame, path, null);
	}

	/** Asks for a file and opens it. */
	public void askAndLoadFile(ToolsFrame frame, ScenarioModel model) {
		open(frame, ask(frame, false), null);
	}

	/** Asks for a file and adds its content to the model. */
	public void askAndImportFile(ToolsFrame frame, ScenarioModel model) {
		open(frame, ask(frame, false), model);
	}

	private void open(ToolsFrame frame, String path, ScenarioModel into) {
		try {
			if (path != null && into != null) {
				into.importFile(path);
				frame.setScenarioModel(into);
			} else if (path != null) {
				frame.setScenarioModel(ScenarioModel.readFile(path));
				setCurrentFile(frame, path);
			}
		} catch (Exception e) {
			showError(frame, "Can't open " + path, e);
		}
	}

	/** Writes the model to the path, or one asked for. */
	public void saveFile(ToolsFrame frame, ScenarioModel model, String path) {
		if (path == null) {
			askAndSaveFile(frame, model, null);
			return;
		}
		try {
			model.writeFile(path);
			setCurrentFile(frame, path);
		} catch (Exception e) {
			showError(frame, "Can't save " + path, e);
		}
	}

	/** Asks for a file and writes the model to it. */
	public void askAndSaveFile(ToolsFrame frame, ScenarioModel model, String path) {
		String chosen = ask(frame, true);
		if (chosen != null) {
			saveFile(frame, model, chosen);
		}
	}

	/** Fills the menu with an item a recent file. */
	public void updateRecentFiles(JMenu menu, List<String> recentFiles) {
		menu.removeAll();
		for (String path : recentFiles) {
			JMenuItem item = new JMenuItem(path);
			item.addActionListener(e -> loadPlcFile(tool, path));
			menu.add(item);
		}
	}

	private void setCurrentFile(ToolsFrame frame, String path) {
		currentPLCFile = path;
		UserProperties properties = UserProperties.getUserProperties();
		properties.addRecentFile(new File(path).getAbsolutePath());
		properties.writeProps();
		frame.setFrameLabel();
	}

	private String ask(ToolsFrame frame, boolean save) {
		JFileChooser chooser = new JFileChooser(currentPLCFile == null ? "." : currentPLCFile);
		int answer = save ? chooser.showSaveDialog(frame) : chooser.showOpenDialog(frame);
		return answer == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile().getPath() : null;
	}

	private static void showError(ToolsFrame frame, String message, Exception e) {
		JOptionPane.showMessageDialog(frame, message + ":\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
	}
}
