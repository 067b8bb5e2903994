package com.brinoro.task.tasks;

import com.brinoro.task.model.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

/** Sends an HTTP request; passes when the status is below 400 and the answer holds expect. */
public class HttpTask implements TaskType {

	/** Returns url, method (GET when empty), data and expect. */
	public String[] getParameterNames() {
		return new String[] {"url", "method", "data", "expect"};
	}

	/** Sends the request and checks the answer. */
	public boolean execute(Map<String, String> parameters) throws Exception {
		HttpURLConnection connection = send(parameters.get("url"), parameters.getOrDefault("method", ""), Map.of(),
				parameters.getOrDefault("data", "").getBytes(StandardCharsets.UTF_8));
		String answer = new String(answer(connection), StandardCharsets.UTF_8);
		return connection.getResponseCode() < 400 && answer.contains(parameters.getOrDefault("expect", ""));
	}

	/** Sends a request with the headers. */
	public static HttpURLConnection send(String url, String method, Map<String, List<String>> headers, byte[] body) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
		connection.setInstanceFollowRedirects(false);
		connection.setRequestMethod(method.isEmpty() ? "GET" : method);
		headers.forEach((name, values) -> values.forEach(value -> connection.addRequestProperty(name, value)));
		if (body.length > 0) {
			connection.setDoOutput(true);
			connection.getOutputStream().write(body);
		}
		return connection;
	}

	/** Returns the body of the answer, also of an error. */
	public static byte[] answer(HttpURLConnection connection) throws IOException {
		InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
		return in == null ? new byte[0] : in.readAllBytes();
	}

	/** Returns a generic http task for the request. */
	public static Task createTask(String url, String method, String data) {
		Task task = new Task(SystemTasksHandler.GENERIC_HTTP, new HttpTask().getParameterNames());
		task.getParameters().put("url", url);
		task.getParameters().put("method", method);
		task.getParameters().put("data", data);
		return task;
	}
}
