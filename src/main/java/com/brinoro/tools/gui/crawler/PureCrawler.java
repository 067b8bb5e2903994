/*
 * Crawls a site breadth-first on a background thread: each fetched page's status and URL go into
 * the list, and a GET task for it goes into a fresh scenario model that the Save button writes.
 * Links are read from the page HTML with a pattern and followed only on the start URL's host and
 * port.
 */
package com.brinoro.tools.gui.crawler;

import com.brinoro.task.model.ScenarioModel;
import com.brinoro.task.tasks.HttpTask;
import com.brinoro.tools.gui.ToolsFrame;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.regex.*;

import javax.swing.*;

import se.pureit.util.ThreadCommand;

/** Follows a site's links from a start URL, listing each page once with its status. */
public class PureCrawler extends ToolsFrame {

	private static final int MAX_PAGES = 500;

	/**
	 * Captures an href value up to the first quote or '#', so fragments are cut off and
	 * "page.html#top" is followed as page.html.
	 */
	private static final Pattern HREF = Pattern.compile("(?i)href\\s*=\\s*[\"']([^\"'#]*)");

	private final JTextField urlField = new JTextField("http://localhost:8080/", 30);

	private final DefaultListModel<String> pages = new DefaultListModel<>();

	private final JButton crawl = button("Crawl", e -> startCrawl());

	private ScenarioModel model = new ScenarioModel();

	/** Creates the crawler window. */
	public PureCrawler(boolean isMain) {
		super(isMain, "PureCrawler");
		initializeFrame();
	}

	/** Starts the crawler as the main program. */
	public static void main(String[] argv) {
		new PureCrawler(true);
	}

	protected void initTool() {
		initListTool(pages, () -> model, new JLabel("Start URL"), urlField, crawl);
	}

	private void startCrawl() {
		URL start;
		try {
			start = new URL(urlField.getText().trim());
		} catch (MalformedURLException e) {
			JOptionPane.showMessageDialog(this, "No URL: " + urlField.getText() + "\n" + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}
		crawl.setEnabled(false);
		pages.clear();
		model = new ScenarioModel();
		new ThreadCommand() {
			protected void execute() {
				crawlSite(start);
			}

			protected void finished() {
				crawl.setEnabled(true);
			}
		}.start();
	}

	private void crawlSite(URL start) {
		// seen holds every URL ever queued, as strings, so each page is fetched at most once; its
		// size also caps the crawl at MAX_PAGES.
		Set<String> seen = new HashSet<>(Set.of(start.toString()));
		Queue<URL> queue = new ArrayDeque<>(Set.of(start));
		while (!queue.isEmpty()) {
			URL page = queue.poll();
			String status;
			String html = "";
			try {
				HttpURLConnection connection = (HttpURLConnection) page.openConnection();
				status = String.valueOf(connection.getResponseCode());
				// Only pages below 400 are read; error pages and failed connections leave html
				// empty, so no links come from them.
				if (connection.getResponseCode() < 400) {
					html = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
				}
			} catch (IOException e) {
				status = e.toString();
			}
			String line = status + " " + page;
			SwingUtilities.invokeLater(() -> {
				pages.addElement(line);
				model.addTask(HttpTask.createTask(page.toString(), "GET", ""));
			});
			Matcher links = HREF.matcher(html);
			while (links.find() && seen.size() < MAX_PAGES) {
				try {
					URL link = new URL(page, links.group(1));
					if (start.getAuthority().equals(link.getAuthority()) && seen.add(link.toString())) {
						queue.add(link);
					}
				} catch (MalformedURLException e) {
					// Not a link to follow.
				}
			}
		}
	}
}
