/*
 * Runs an HTTP proxy on a localhost port: each request a client sends through it is forwarded with
 * HttpTask.send, the answer is returned to the client, and the request is then listed and stored
 * as an HTTP task in the model that Save writes. Requests are handled on a cached thread pool, so
 * list and model updates are handed to the Swing thread.
 */
package com.brinoro.tools.gui.recorder;

import com.brinoro.task.model.ScenarioModel;
import com.brinoro.task.tasks.HttpTask;
import com.brinoro.tools.gui.ToolsFrame;
import com.sun.net.httpserver.*;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Executors;

import javax.swing.*;

/** An HTTP proxy on localhost that records each request as a task. */
public class PureRecorder extends ToolsFrame {

	private final JTextField portField = new JTextField("8088", 6);

	private final DefaultListModel<String> requests = new DefaultListModel<>();

	private final ScenarioModel model = new ScenarioModel();

	private HttpServer server;

	/** Creates the recorder window. */
	public PureRecorder(boolean isMain) {
		super(isMain, "PureRecorder");
		initializeFrame();
	}

	/** Starts the recorder as the main program. */
	public static void main(String[] argv) {
		new PureRecorder(true);
	}

	protected void initTool() {
		initListTool(requests, () -> model, new JLabel("Port"), portField, button("Start", e -> startProxy()), button("Stop", e -> stopProxy()));
	}

	private void startProxy() {
		// Any running server is stopped first, so pressing Start again rebinds to the port now in
		// the field.
		stopProxy();
		try {
			server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(portField.getText())), 0);
		} catch (NumberFormatException | IOException e) {
			JOptionPane.showMessageDialog(this, "Can't listen on port " + portField.getText() + ":\n" + e, "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		server.createContext("/", this::forward);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	private void stopProxy() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private void forward(HttpExchange exchange) throws IOException {
		// A client using a proxy sends the full target URL in the request line, so this is the
		// address to forward to.
		String url = exchange.getRequestURI().toString();
		String method = exchange.getRequestMethod();
		byte[] body = exchange.getRequestBody().readAllBytes();
		HttpURLConnection connection = HttpTask.send(url, method, exchange.getRequestHeaders(), body);
		byte[] answer = HttpTask.answer(connection);
		connection.getHeaderFields().forEach((name, values) -> {
			// Those of one connection are not passed on.
			if (name != null && !List.of("connection", "keep-alive", "transfer-encoding", "content-length").contains(name.toLowerCase())) {
				exchange.getResponseHeaders().put(name, values);
			}
		});
		// A length of -1 tells HttpExchange there is no body; otherwise the exact byte count is
		// sent, which is why the upstream content-length and transfer-encoding headers were
		// dropped.
		exchange.sendResponseHeaders(connection.getResponseCode(), answer.length == 0 ? -1 : answer.length);
		exchange.getResponseBody().write(answer);
		exchange.close();
		SwingUtilities.invokeLater(() -> {
			requests.addElement(method + " " + url);
			model.addTask(HttpTask.createTask(url, method, new String(body, StandardCharsets.UTF_8)));
		});
	}
}
