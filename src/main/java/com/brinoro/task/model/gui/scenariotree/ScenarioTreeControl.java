/*
 * Edits the scenario tree: selecting a node shows its task parameters as key=value lines, and
 * leaving that node, running or switching models parses the text back into the task.
 * lastSelectedNode is the node that receives the text; it is cleared whenever that node should no
 * longer receive it. Run saves pending edits and starts the runner on a new thread.
 */
package com.brinoro.task.model.gui.scenariotree;

import com.brinoro.task.model.*;
import com.brinoro.tools.runner.ScenarioRunner;

import java.awt.BorderLayout;
import java.util.*;

import javax.swing.*;
import javax.swing.tree.*;

import se.pureit.swing.util.ActionCommand;
import se.pureit.swing.xmlactions.ActionManager;

/** The scenario tree, the selected node's parameters as key=value lines, and a debug toolbar. */
public class ScenarioTreeControl extends JPanel {

	private final JTree tree = new JTree();

	private final JTextArea parametersText = new JTextArea();

	private final JToolBar debugToolBar = new JToolBar();

	private ScenarioModel model;

	private DefaultMutableTreeNode lastSelectedNode;

	/** Creates the view and registers its commands. */
	public ScenarioTreeControl(ActionManager actionManager) {
		super(new BorderLayout());
		JButton run = new JButton("Run");
		run.addActionListener(e -> {
			applyChangesForLastSelectedNode();
			new Thread(() -> ScenarioRunner.run(model)).start();
		});
		debugToolBar.add(run);
		add(debugToolBar, BorderLayout.NORTH);
		JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JScrollPane(parametersText));
		split.setDividerLocation(300);
		add(split, BorderLayout.CENTER);
		tree.addTreeSelectionListener(e -> showSelectedNode());
		actionManager.addActionCommand(new ActionCommand(this, "add-command") {
			public void execute() {
				addNode();
			}
		});
		actionManager.addActionCommand(new ActionCommand(this, "remove-command") {
			public void execute() {
				DefaultMutableTreeNode node = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
				if (node != null && !node.isRoot()) {
					// Cleared first so the selection change caused by removing the node does not
					// write the text area into the detached node.
					lastSelectedNode = null;
					model.removeNodeFromParent(node);
				}
			}
		});
		actionManager.addActionCommand(new ActionCommand(this, "debug-toolbar-command") {
			public void execute() {
				showDebugToolBar(!isDebugToolBarVisible());
			}
		});
	}

	/** Shows the scenario's tree. */
	public void setScenarioModel(ScenarioModel model) {
		this.model = model;
		// Cleared before the model changes so the old model's node is not rewritten and reported
		// through the new model.
		lastSelectedNode = null;
		tree.setModel(model);
		showSelectedNode();
	}

	/** Shows or hides the debug toolbar. */
	public void showDebugToolBar(boolean visible) {
		debugToolBar.setVisible(visible);
	}

	/** Returns true when the debug toolbar shows. */
	public boolean isDebugToolBarVisible() {
		return debugToolBar.isVisible();
	}

	/** Writes the key=value lines into the shown node's parameters. */
	public void applyChangesForLastSelectedNode() {
		if (lastSelectedNode != null) {
			Map<String, String> parameters = new LinkedHashMap<>();
			// Only lines with '=' after at least one character count: the key is trimmed, the
			// value kept as typed, and a later duplicate key wins; e.g. " count = 3" gives count
			// mapped to " 3", while "=x" or "note" is dropped.
			for (String line : parametersText.getText().split("\n")) {
				int split = line.indexOf('=');
				if (split > 0) {
					parameters.put(line.substring(0, split).trim(), line.substring(split + 1));
				}
			}
			((Task) lastSelectedNode.getUserObject()).setParameters(parameters);
			model.nodeChanged(lastSelectedNode);
		}
	}

	private void showSelectedNode() {
		// Saves the edits of the node being left before the text is replaced.
		applyChangesForLastSelectedNode();
		lastSelectedNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		StringBuilder text = new StringBuilder();
		if (lastSelectedNode != null) {
			((Task) lastSelectedNode.getUserObject()).getParameters().forEach((key, value) -> text.append(key + "=" + value + "\n"));
		}
		parametersText.setText(text.toString());
	}

	private void addNode() {
		List<String> types = new ArrayList<>(List.of(ScenarioModel.LOOP));
		types.addAll(model.getUserTaskTypes().keySet());
		types.addAll(ScenarioModel.getSystemTaskTypes().keySet());
		String type = (String) JOptionPane.showInputDialog(this, "Type", "Add", JOptionPane.QUESTION_MESSAGE, null, types.toArray(), types.get(0));
		if (type == null) {
			return;
		}
		DefaultMutableTreeNode parent = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
		// A new node goes under the selected node only if it is a loop; any other selection, or
		// none, puts it last under the root.
		if (parent == null || !((Task) parent.getUserObject()).getType().equals(ScenarioModel.LOOP)) {
			parent = (DefaultMutableTreeNode) model.getRoot();
		}
		// A loop gets count 1 and an empty dataSource; other types are replaced below by a task
		// with an empty value for each parameter name the loaded type declares, and a type that
		// fails to load adds nothing.
		Task task = new Task(type, new String[] {"count", "dataSource"});
		task.getParameters().put("count", "1");
		try {
			if (!type.equals(ScenarioModel.LOOP)) {
				task = new Task(type, model.createTaskType(type).getParameterNames());
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, "Can't load " + type + ":\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		DefaultMutableTreeNode node = new DefaultMutableTreeNode(task);
		model.insertNodeInto(node, parent, parent.getChildCount());
		// Selecting the new node fires showSelectedNode, which shows its parameters for editing.
		tree.setSelectionPath(new TreePath(node.getPath()));
	}
}
