/*
 * Runs a saved scenario without a window: main registers the system task types, reads the file and
 * turns the outcome into exit status 0, 1 or 2. run walks the task tree depth first through
 * runChildren, keeping per-run counters. Loop nodes repeat their children and bind ${name}
 * placeholders, and every other node executes once and prints one PASS or FAIL line.
 */
package com.brinoro.tools.runner;

import com.brinoro.task.model.*;
import com.brinoro.task.tasks.SystemTasksHandler;

import java.io.IOException;
import java.util.*;

import javax.swing.tree.DefaultMutableTreeNode;

/** Runs a scenario without a window, a line per task and a summary. */
public class ScenarioRunner {

	/**
	 * Counts every non-loop task executed, including ones that threw.
	 */
	private int run;

	/**
	 * Counts tasks whose execute returned false or threw.
	 */
	private int failed;

	/** Runs the PLC file argv[0]; exits 0 when all pass, 1 when one fails, 2 when unread. */
	public static void main(String[] argv) {
		if (argv.length == 0) {
			System.out.println("Usage: runner plc-file");
			System.exit(2);
		}
		ScenarioModel.setSystemTaskTypes(SystemTasksHandler.getSystemTaskTypes());
		ScenarioModel.setGenericTasksMapping(SystemTasksHandler.getGenericTasksMapping());
		try {
			// An IOException from readFile exits 2 instead.
			System.exit(run(ScenarioModel.readFile(argv[0])) ? 0 : 1);
		} catch (IOException e) {
			System.out.println("Can't read " + argv[0] + ": " + e.getMessage());
			System.exit(2);
		}
	}

	/** Runs the scenario, printing a line per task; returns true when all pass. */
	public static boolean run(ScenarioModel model) {
		ScenarioRunner runner = new ScenarioRunner();
		// No names are bound at the top, so placeholders there stay as written.
		runner.runChildren(model, (DefaultMutableTreeNode) model.getRoot(), new HashMap<>());
		System.out.println("Scenario done: " + runner.run + " tasks run, " + runner.failed + " failing.");
		return runner.failed == 0;
	}

	private void runChildren(ScenarioModel model, DefaultMutableTreeNode parent, Map<String, String> values) {
		for (int i = 0; i < parent.getChildCount(); i++) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) parent.getChildAt(i);
			Task task = (Task) node.getUserObject();
			// A copy, so substitution never changes the task held in the model; insertion order is
			// kept for the printed map.
			Map<String, String> parameters = new LinkedHashMap<>(task.getParameters());
			// With values {name=bob}, "POST${name}" becomes "POSTbob"; a placeholder with no bound
			// name is left unchanged.
			parameters.replaceAll((name, value) -> {
				for (Map.Entry<String, String> known : values.entrySet()) {
					value = value.replace("${" + known.getKey() + "}", known.getValue());
				}
				return value;
			});
			if (!ScenarioModel.LOOP.equals(task.getType())) {
				String result;
				try {
					// An exception from createTaskType or execute is also a FAIL, with its text
					// printed.
					result = model.createTaskType(task.getType()).execute(parameters) ? "PASS " : "FAIL ";
				} catch (Exception e) {
					result = "FAIL " + e + " ";
				}
				run++;
				failed += result.startsWith("FAIL") ? 1 : 0;
				System.out.println(result + task.getType() + " " + parameters);
			} else if (!parameters.getOrDefault("dataSource", "").isEmpty()) {
				String dataSource = parameters.get("dataSource");
				for (String value : model.getDataSources().getOrDefault(dataSource, "").split("\n")) {
					// A copy per line, so nested loops see the binding but sibling tasks do not;
					// "ann\nbob" runs the children twice. An unknown data source splits "" into
					// one empty value, giving one pass.
					Map<String, String> loopValues = new HashMap<>(values);
					loopValues.put(dataSource, value.trim());
					runChildren(model, node, loopValues);
				}
			} else {
				// A count of 0 or less skips the children; a count that is not an integer throws
				// NumberFormatException out of run.
				int count = Integer.parseInt(parameters.getOrDefault("count", "1").trim());
				for (int n = 0; n < count; n++) {
					runChildren(model, node, values);
				}
			}
		}
	}
}
