package com.brinoro.task.model;

import java.util.Map;

/** A kind of task, system or user, that a scenario runs. */
public interface TaskType {

	/** Returns the parameter names. */
	String[] getParameterNames();

	/** Runs the task; returns true when it passes. */
	boolean execute(Map<String, String> parameters) throws Exception;
}
