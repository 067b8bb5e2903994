package com.brinoro.task.model;

import java.util.*;

/** A task or loop of a scenario: its type and its parameters. */
public class Task {

	private String type;

	private Map<String, String> parameters = new LinkedHashMap<>();

	/** Creates a task for the XML decoder. */
	public Task() {
	}

	/** Creates a task with empty parameters of the names. */
	public Task(String type, String[] parameterNames) {
		this.type = type;
		for (String name : parameterNames) {
			parameters.put(name, "");
		}
	}

	/** Returns the task type name. */
	public String getType() {
		return type;
	}

	/** Sets the task type name. */
	public void setType(String type) {
		this.type = type;
	}

	/** Returns the parameters, name to value, in order. */
	public Map<String, String> getParameters() {
		return parameters;
	}

	/** Sets the parameters. */
	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	/** Returns the type and first parameter value. */
	public String toString() {
		return parameters.isEmpty() ? type : type + " " + parameters.values().iterator().next();
	}
}
