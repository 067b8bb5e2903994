/*
 * Lists the system types and the scenario's user types in one table, rebuilding every row after
 * each change. Each row runs verify on its class name, so each refresh tries to load every listed
 * class, and Status shows OK or the load error.
 */
package com.brinoro.task.model.gui.tasktype;

import com.brinoro.task.model.ScenarioModel;

import java.awt.BorderLayout;
import java.util.Map;

import javax.swing.*;
import javax.swing.table.DefaultTableModel;

import se.pureit.swing.util.ActionCommand;
import se.pureit.swing.xmlactions.ActionManager;

/** A table of the task types, their classes and whether they load. */
public class TaskTypesPanel extends JPanel {

	private final DefaultTableModel rows = new DefaultTableModel(new Object[] {"Name", "Class", "Kind", "Status"}, 0);

	private final JTable table = new JTable(rows);

	private ScenarioModel model;

	/** Creates the panel and registers its commands. */
	public TaskTypesPanel(ActionManager actionManager) {
		super(new BorderLayout());
		add(new JScrollPane(table), BorderLayout.CENTER);
		actionManager.addActionCommand(new ActionCommand(this, "add-command") {
			public void execute() {
				String className = JOptionPane.showInputDialog(TaskTypesPanel.this, "Class name of the user task type");
				if (className != null && !className.isBlank()) {
					// The type name is the text after the last dot, e.g. com.example.MyTask gives
					// MyTask; with no dot lastIndexOf gives -1 and the whole text is used. A user
					// type of the same name is replaced.
					model.getUserTaskTypes().put(className.substring(className.lastIndexOf('.') + 1), className);
					showTypes();
				}
			}
		});
		actionManager.addActionCommand(new ActionCommand(this, "remove-command") {
			public void execute() {
				int row = table.getSelectedRow();
				// Only rows whose kind in column 2 is user can be removed.
				if (row >= 0 && "user".equals(rows.getValueAt(row, 2))) {
					model.getUserTaskTypes().remove(rows.getValueAt(row, 0));
					showTypes();
				}
			}
		});
	}

	/** Shows the task types of the scenario. */
	public void setScenarioModel(ScenarioModel model) {
		this.model = model;
		showTypes();
	}

	private void showTypes() {
		rows.setRowCount(0);
		addRows(ScenarioModel.getSystemTaskTypes(), "system");
		addRows(model.getUserTaskTypes(), "user");
	}

	private void addRows(Map<String, String> types, String kind) {
		types.forEach((name, className) -> rows.addRow(new Object[] {name, className, kind, ScenarioModel.verify(className)}));
	}
}
