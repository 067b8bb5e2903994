/*
 * Edits the scenario's data sources in a split view: the list holds the names, and the text area
 * shows the selected source's value text and writes each edit straight back into the model's map.
 * The list model mirrors the map's keys, so add and remove change both together. setScenarioModel
 * has to be called before any selection or command, because the listeners read the model field.
 */
package com.brinoro.task.datasource.gui;

import com.brinoro.task.model.ScenarioModel;

import java.awt.BorderLayout;

import javax.swing.*;
import javax.swing.event.*;

import se.pureit.swing.util.ActionCommand;
import se.pureit.swing.xmlactions.ActionManager;

/** The data sources, and the selected one's values, one a line. */
public class DataSourceEditor extends JPanel {

	private final DefaultListModel<String> names = new DefaultListModel<>();

	private final JList<String> nameList = new JList<>(names);

	private final JTextArea valuesText = new JTextArea();

	private ScenarioModel model;

	/** Creates the editor and registers its commands. */
	public DataSourceEditor(ActionManager actionManager) {
		super(new BorderLayout());
		nameList.setFixedCellWidth(200);
		add(new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(nameList), new JScrollPane(valuesText)), BorderLayout.CENTER);
		// setText below fires a remove and then an insert event while the new name is already
		// selected, so keepValues first stores an empty value for it and then the loaded text
		// again.
		nameList.addListSelectionListener(e -> {
			String name = nameList.getSelectedValue();
			valuesText.setEditable(name != null);
			valuesText.setText(name == null ? "" : model.getDataSources().get(name));
		});
		valuesText.getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) {
				keepValues();
			}

			public void removeUpdate(DocumentEvent e) {
				keepValues();
			}

			public void changedUpdate(DocumentEvent e) {
			}
		});
		// Cancel (null), blank names and names already listed do nothing; a new source starts with
		// an empty value and is selected.
		actionManager.addActionCommand(new ActionCommand(this, "add-command") {
			public void execute() {
				String name = JOptionPane.showInputDialog(DataSourceEditor.this, "Data source name");
				if (name != null && !name.isBlank() && !names.contains(name)) {
					model.getDataSources().put(name, "");
					names.addElement(name);
					nameList.setSelectedValue(name, true);
				}
			}
		});
		actionManager.addActionCommand(new ActionCommand(this, "remove-command") {
			public void execute() {
				String name = nameList.getSelectedValue();
				if (name != null) {
					model.getDataSources().remove(name);
					names.removeElement(name);
				}
			}
		});
	}

	/** Shows the data sources of the scenario. */
	public void setScenarioModel(ScenarioModel model) {
		this.model = model;
		names.clear();
		model.getDataSources().keySet().forEach(names::addElement);
	}

	private void keepValues() {
		String name = nameList.getSelectedValue();
		if (name != null) {
			model.getDataSources().put(name, valuesText.getText());
		}
	}
}
