package com.brinoro.task.model;

import java.beans.*;
import java.io.*;
import java.net.*;
import java.util.*;

import javax.swing.tree.*;

/** A scenario: a tree of tasks and loops, its data sources and user task types, in PLC files. */
public class ScenarioModel extends DefaultTreeModel {

	/** The type name of a loop. */
	public static final String LOOP = "Loop";

	private static Map<String, String> systemTaskTypes = new TreeMap<>();

	private static Map<String, String> genericTasksMapping = new TreeMap<>();

	private Map<String, String> dataSources = new TreeMap<>();

	private Map<String, String> userTaskTypes = new TreeMap<>();

	/** Creates an empty scenario. */
	public ScenarioModel() {
		super(new DefaultMutableTreeNode(new Task("Scenario", new String[0])));
	}

	/** Sets the system task types, name to class name. */
	public static void setSystemTaskTypes(Map<String, String> types) {
		systemTaskTypes = new TreeMap<>(types);
	}

	/** Returns the system task types, name to class name. */
	public static Map<String, String> getSystemTaskTypes() {
		return systemTaskTypes;
	}

	/** Sets the generic task names to system type names. */
	public static void setGenericTasksMapping(Map<String, String> mapping) {
		genericTasksMapping = new TreeMap<>(mapping);
	}

	/** Returns true when each system task type loads. */
	public static boolean isSystemTaskTypesVerified() {
		return systemTaskTypes.values().stream().allMatch(className -> verify(className).equals("OK"));
	}

	/** Returns OK when the class loads as a task type, else why not. */
	public static String verify(String className) {
		try {
			loadTaskType(className);
			return "OK";
		} catch (Throwable e) {
			return e.toString();
		}
	}

	private static TaskType loadTaskType(String className) throws Exception {
		URL folder = new File(System.getProperty("autoreload.class.path", "extensions/classes")).toURI().toURL();
		Class<?> type = new URLClassLoader(new URL[] {folder}, ScenarioModel.class.getClassLoader()).loadClass(className);
		return type.asSubclass(TaskType.class).getDeclaredConstructor().newInstance();
	}

	/** Returns a new task of a user, system or generic type name. */
	public TaskType createTaskType(String name) throws Exception {
		String className = userTaskTypes.getOrDefault(name,
				systemTaskTypes.getOrDefault(name, systemTaskTypes.get(genericTasksMapping.getOrDefault(name, ""))));
		if (className == null) {
			throw new ClassNotFoundException("No task type " + name);
		}
		return loadTaskType(className);
	}

	/** Returns the data sources, name to values one a line. */
	public Map<String, String> getDataSources() {
		return dataSources;
	}

	/** Returns the user task types, name to class name. */
	public Map<String, String> getUserTaskTypes() {
		return userTaskTypes;
	}

	/** Returns true when there is anything to save. */
	public boolean hasContent() {
		return ((DefaultMutableTreeNode) root).getChildCount() > 0 || !dataSources.isEmpty() || !userTaskTypes.isEmpty();
	}

	/** Adds the task last under the root. */
	public void addTask(Task task) {
		insertNodeInto(new DefaultMutableTreeNode(task), (DefaultMutableTreeNode) root, root.getChildCount());
	}

	/** Reads a PLC file. */
	@SuppressWarnings("unchecked")
	public static ScenarioModel readFile(String path) throws IOException {
		try (XMLDecoder decoder = new XMLDecoder(new BufferedInputStream(new FileInputStream(path)), null, e -> {
			throw new IllegalArgumentException(e);
		})) {
			Object[] content = (Object[]) decoder.readObject();
			ScenarioModel model = new ScenarioModel();
			model.setRoot((DefaultMutableTreeNode) content[0]);
			model.dataSources = (Map<String, String>) content[1];
			model.userTaskTypes = (Map<String, String>) content[2];
			return model;
		} catch (RuntimeException e) {
			throw new IOException(path + " is no PLC file: " + e.getMessage(), e);
		}
	}

	/** Writes the scenario as a PLC file. */
	public void writeFile(String path) throws IOException {
		try (XMLEncoder encoder = new XMLEncoder(new BufferedOutputStream(new FileOutputStream(path)))) {
			encoder.writeObject(new Object[] {root, dataSources, userTaskTypes});
		}
	}

	/** Adds the content of another PLC file. */
	public void importFile(String path) throws IOException {
		ScenarioModel other = readFile(path);
		DefaultMutableTreeNode otherRoot = (DefaultMutableTreeNode) other.getRoot();
		while (otherRoot.getChildCount() > 0) {
			((DefaultMutableTreeNode) root).add((DefaultMutableTreeNode) otherRoot.getFirstChild());
		}
		dataSources.putAll(other.dataSources);
		userTaskTypes.putAll(other.userTaskTypes);
		nodeStructureChanged(root);
	}
}
