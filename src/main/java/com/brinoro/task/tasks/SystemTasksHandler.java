package com.brinoro.task.tasks;

import java.util.Map;

/** The system task types, and the generic names the tools save tasks under. */
public class SystemTasksHandler {

	/** The generic name of an HTTP request task. */
	public static final String GENERIC_HTTP = "http";

	/** Returns the system task types, name to class name. */
	public static Map<String, String> getSystemTaskTypes() {
		return Map.of("HTTP Request", HttpTask.class.getName());
	}

	/** Returns the generic task names to system type names. */
	public static Map<String, String> getGenericTasksMapping() {
		return Map.of(GENERIC_HTTP, "HTTP Request");
	}
}
