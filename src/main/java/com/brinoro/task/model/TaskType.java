package com.brinoro.task.model;

import java.util.Map;

/** A kind of task, system or user, that a scenario runs. */
public interface TaskType {

	String[] getParameterNames();

	boolean execute(Map<String, String> parameters) throws Exception;
}
