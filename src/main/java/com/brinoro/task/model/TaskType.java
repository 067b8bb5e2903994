package com.brinoro.task.model;

import java.util.Map;

/** A kind of task that a scenario can run: system tasks and user tasks implement it. */
public interface TaskType {

	String[] getParameterNames();

	boolean execute(Map<String, String> parameters) throws Exception;
}
