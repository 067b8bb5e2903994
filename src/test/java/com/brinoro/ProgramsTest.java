/*
 * Drives each program end to end: launch calls PureTestWrapper.main in this JVM with the given
 * arguments, and the tests then find Swing components across all open windows, click them on the
 * event thread and answer dialogs. A local HttpServer serves the pages that the runner, recorder
 * and crawler fetch. System.exit is trapped by a SecurityManager that records the status in exits
 * and throws instead of ending the JVM. User settings go to a per-class-load file under target,
 * and each test's start and stop reset the server, the exit trap, the launcher's system properties
 * and the windows.
 */
package com.brinoro;

import static org.junit.Assert.*;

import com.brinoro.scenarioeditor.*;
import com.brinoro.task.model.*;
import com.brinoro.task.tasks.HttpTask;
import com.brinoro.tools.gui.*;
import com.brinoro.tools.gui.crawler.PureCrawler;
import com.brinoro.tools.gui.recorder.PureRecorder;
import com.sun.net.httpserver.HttpServer;
import java.awt.*;
import java.awt.event.WindowEvent;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.Arrays;
import java.util.concurrent.Callable;
import javax.swing.*;
import javax.swing.tree.DefaultMutableTreeNode;
import org.junit.*;

/** Each program, started as the launcher starts it and driven as a user does. */
public class ProgramsTest {

	/**
	 * Filled by the trapping security manager, which may run on any thread, and reset by launch.
	 */
	static final StringBuilder exits = new StringBuilder();

	/**
	 * Shared by all tests of one run, so settings written by one test are still there in the next.
	 */
	static final Path userProps = Path.of("target/userprops" + System.nanoTime());

	HttpServer site;

	String home;

	/** Starts a site: / links to /a, missing and another host; /a echoes the method and body. */
	@Before
	public void start() throws Exception {
		// Set before any launch so the programs write their user settings where tests read them,
		// as browserExec and debugToolbarVisible are checked later.
		System.setProperty("brinoro.userprops", userProps.toString());
		trapExits();
		// Port 0 picks a free port; home is built from the port actually bound.
		site = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		site.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// The root page links to a relative "a", to "missing" (which is answered 404) and to
			// another host. The crawler test expects exactly three pages, so that host is never
			// listed. /a echoes the method and body, so a POST of x=1 gets "hello POSTx=1".
			String page = path.equals("/") ? "<a href='a'></a><a href=\"missing\"></a><a href='http://other.invalid/'></a>"
					: path.equals("/a") ? "hello " + exchange.getRequestMethod() + new String(exchange.getRequestBody().readAllBytes()) : "";
			// Any other path gets an empty page, which means 404 with no body.
			exchange.sendResponseHeaders(page.isEmpty() ? 404 : 200, page.length());
			exchange.getResponseBody().write(page.getBytes());
			exchange.close();
		});
		site.start();
		home = "http://localhost:" + site.getAddress().getPort();
	}

	@After
	public void stop() {
		site.stop(0);
		// Removes the exit trap; start installs a new one before the next test.
		System.setSecurityManager(null);
		// The launcher sets these, and launcherSettingsOrder shows that a title already set is
		// kept, so leaving them would change the next launch.
		for (String key : new String[] {"application.title", "application.version", "application.prefs", "brinoro.home"}) {
			System.clearProperty(key);
		}
		// Old windows would otherwise still be found by find in later tests.
		for (Window window : Window.getWindows()) {
			window.dispose();
		}
	}

	/** Runs the launcher; returns what it printed and the first exit status asked for. */
	static String launch(String... argv) {
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output is captured from here on, including what the programs print later on other
		// threads.
		System.setOut(new PrintStream(printed, true));
		exits.setLength(0);
		PureTestWrapper.main(argv);
		// Text from the first "Error starting" on is dropped, and only the first exit line is
		// kept: "exit 2\nexit 1\n" becomes "exit 2\n".
		return printed.toString().split("Error starting")[0] + exits.toString().replaceAll("(?s)\n.*", "\n");
	}

	static void trapExits() {
		System.setSecurityManager(new SecurityManager() {
			// Allows everything else; only exits are intercepted.
			public void checkPermission(java.security.Permission permission) {
			}

			public void checkExit(int status) {
				// A frame that exits on close asks too.
				if (!Arrays.toString(Thread.currentThread().getStackTrace()).contains("setDefaultCloseOperation")) {
					exits.append("exit " + status + "\n");
					// Throwing keeps the JVM alive; the launcher's own call stack sees the
					// exception.
					throw new SecurityException();
				}
			}
		});
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms and fails after 200 tries, about ten seconds.
		for (int i = 0; !condition.call(); i++) {
			assertTrue("timed out", i < 200);
			Thread.sleep(50);
		}
	}

	/** Waits for a showing component of the type, and the text for a button; returns the newest. */
	@SuppressWarnings("unchecked")
	static <T> T find(Class<T> type, String text) throws Exception {
		// Rebuilt on each poll so components that have closed drop out.
		java.util.List<Component> found = new java.util.ArrayList<>();
		waitFor(() -> {
			found.clear();
			for (Window window : Window.getWindows()) {
				collect(window, found);
			}
			// Given a text, every component of the type is cast to AbstractButton, so text must
			// only be passed for button types.
			found.removeIf(component -> !type.isInstance(component) || text != null && !text.equals(((AbstractButton) component).getText()));
			return !found.isEmpty();
		});
		// The last match in Window.getWindows order and depth-first within each window, which is
		// the most recently opened one in these tests.
		return (T) found.get(found.size() - 1);
	}

	static void collect(Component component, java.util.List<Component> found) {
		// Menu items are kept even when not showing, since items of a closed menu never show; a
		// JMenu's items are reached through getMenuComponents, not getComponents.
		if (component.isShowing() || component instanceof JMenuItem) {
			found.add(component);
			for (Component child : component instanceof JMenu ? ((JMenu) component).getMenuComponents() : ((Container) component).getComponents()) {
				collect(child, found);
			}
		}
	}

	static void click(String text) throws Exception {
		// invokeLater, so the test thread is not blocked by a modal dialog that the click opens.
		SwingUtilities.invokeLater(((AbstractButton) find(AbstractButton.class, text))::doClick);
	}

	static String answer(Object value) throws Exception {
		JOptionPane pane = find(JOptionPane.class, null);
		SwingUtilities.invokeLater(() -> {
			pane.setInputValue(value);
			// setInputValue answers input dialogs and setValue closes the pane; null is sent as
			// CLOSED_OPTION, as if the dialog were closed.
			pane.setValue(value == null ? JOptionPane.CLOSED_OPTION : value);
		});
		closed(pane);
		// The message is returned so tests can check the prompt or error text.
		return String.valueOf(pane.getMessage());
	}

	static void choose(File file) throws Exception {
		JFileChooser chooser = find(JFileChooser.class, null);
		SwingUtilities.invokeLater(() -> {
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
		closed(chooser);
	}

	static void closed(Component dialog) throws Exception {
		waitFor(() -> !dialog.isShowing());
		// Lets the events queued before it run, so the program has reacted to the answer when this
		// returns.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	static ScenarioEditor editor(String... argv) throws Exception {
		launch(argv);
		return find(ScenarioEditor.class, null);
	}

	static File temp() throws IOException {
		// An empty file, so exitAsksToSave can tell whether it was written by its length.
		return File.createTempFile("scenario", ".plc");
	}

	static String save(ScenarioModel model) throws Exception {
		File file = temp();
		model.writeFile(file.getPath());
		return file.getPath();
	}

	@Test
	public void launcherStartsProgramsAndFiles() throws Exception {
		assertEquals("PureTest - No file loaded", editor().getTitle());
		// A program name the launcher knows but does not single out still opens the editor, as the
		// next line's usage text suggests.
		editor("Console");
		// Same usage text and status 2 as ScenarioRunner.main given no file.
		assertEquals("Usage: runner plc-file\nexit 2\n", launch("Runner"));
		String file = save(new ScenarioModel());
		ScenarioEditor editor = editor(file);
		waitFor(() -> editor.getTitle().equals("PureTest - " + file));
		assertEquals("Usage: java com.brinoro.scenarioeditor.PureTestWrapper\n [ console | recorder | crawler | runner ] [ plc-file ]\nexit 2\n",
				launch("nosuch"));
	}

	@Test
	public void launcherSettingsOrder() throws Exception {
		Path home = Files.createTempDirectory("home");
		Files.createDirectory(home.resolve("bin"));
		// The file's version 9 ends up in the properties, but the title ends up "PureTest", not
		// the file's "Properties".
		Files.writeString(home.resolve("bin/puretest.properties"), "application.title=Properties\napplication.version=9");
		System.setProperty("brinoro.home", home.toString());
		launch("runner");
		assertEquals("PureTest 9", System.getProperty("application.title") + " " + System.getProperty("application.version"));
		System.setProperty("application.title", "Defined");
		System.setProperty("application.prefs", "none.prefs");
		// A title already set as a system property survives a launch with an unreadable prefs
		// file.
		assertTrue(launch("runner").startsWith("Can't read the properties file /none.prefs\n"));
		assertEquals("Defined", System.getProperty("application.title"));
	}

	@Test
	public void editorWindowAndItsTools() throws Exception {
		ScenarioEditor editor = editor();
		assertEquals("Open Recent", editor.getJMenuBar().getMenu(0).getItem(1).getText());
		find(JToolBar.class, null);
		JTabbedPane tabs = find(JTabbedPane.class, null);
		assertEquals("Param Gen", tabs.getTitleAt(2));
		tabs.setSelectedIndex(1);
		click("Add...");
		// Closing the prompt adds nothing; only its text is checked.
		assertEquals("Class name of the user task type", answer(null));
		System.out.println("printed");
		click("Console");
		waitFor(editor.getConsole()::isShowing);
		JTextArea console = find(JTextArea.class, null);
		// The console shows text printed before it was opened.
		waitFor(() -> console.getText().contains("printed"));
		click("Users guide");
		assertTrue(find(JEditorPane.class, null).getText().contains("users guide"));
		click("About");
		assertEquals("PureTest\nVersion 1.0", answer(0));
		click("Properties...");
		answer("my-browser");
		assertTrue(Files.readString(userProps).contains("browserExec=my-browser"));
		click("Recorder");
		click("Crawler");
		for (ToolsFrame tool : new ToolsFrame[] {find(PureRecorder.class, null), find(PureCrawler.class, null)}) {
			// Both tools share the editor's console and hide instead of exiting when closed.
			assertSame(editor.getConsole(), tool.getConsole());
			assertEquals(WindowConstants.HIDE_ON_CLOSE, tool.getDefaultCloseOperation());
		}
	}

	@Test
	public void exitAsksToSave() throws Exception {
		// Three rounds: "" exits without a prompt because nothing was changed, "Yes" saves through
		// the chooser and "No" exits without saving. In the changed rounds a window close is first
		// cancelled ("Cancel", or closing the dialog for "No") so the editor stays open for Exit.
		for (String choice : new String[] {"", "Yes", "No"}) {
			ScenarioEditor editor = editor();
			if (!choice.isEmpty()) {
				click("Add...");
				answer(ScenarioModel.LOOP);
				// dispatchEvent runs on the event thread, as a real close would.
				SwingUtilities.invokeLater(() -> editor.dispatchEvent(new WindowEvent(editor, WindowEvent.WINDOW_CLOSING)));
				assertEquals("Save the scenario before exit?", answer(choice.equals("No") ? null : "Cancel"));
			}
			click("Exit");
			File file = temp();
			if (!choice.isEmpty()) {
				answer(choice);
			}
			if (choice.equals("Yes")) {
				choose(file);
			}
			// editor() reset exits, so exactly one exit 0 is expected each round.
			waitFor(() -> exits.toString().equals("exit 0\n"));
			assertEquals(choice.equals("Yes"), file.length() > 0);
		}
	}

	@Test
	public void editSaveOpenImportRecent() throws Exception {
		ScenarioEditor editor = editor();
		click("Add...");
		answer(ScenarioModel.LOOP);
		click("Add...");
		answer("HTTP Request");
		JTextArea parameters = find(JTextArea.class, null);
		JTree tree = find(JTree.class, null);
		SwingUtilities.invokeAndWait(() -> {
			// The edited URL reaches the saved file, as the leaf text asserted below shows.
			parameters.setText(parameters.getText().replace("url=", "url=http://localhost/"));
			tree.setSelectionRow(0);
		});
		File file = new File(Files.createTempDirectory("plc").toFile(), "a".repeat(80) + ".plc");
		click("Save");
		choose(file);
		// The name is 80 a's plus ".plc", 84 characters, so the title ends in "..." followed by
		// the path's last 80 characters: 76 a's and ".plc".
		assertEquals("PureTest - ..." + file.getPath().substring(file.getPath().length() - 80), editor.getTitle());
		DefaultMutableTreeNode saved = (DefaultMutableTreeNode) ScenarioModel.readFile(file.getPath()).getRoot();
		assertEquals("HTTP Request http://localhost/", saved.getFirstLeaf().toString());
		tree.setSelectionRow(1);
		click("Remove");
		click("Save As...");
		File copy = temp();
		choose(copy);
		click("Open...");
		choose(file);
		click("Import...");
		choose(file);
		click("Open...");
		// A file that is not a scenario gives an error dialog and leaves the tree as it was.
		choose(new File("pom.xml"));
		assertTrue(answer(0).startsWith("Can't open pom.xml"));
		assertEquals(3, tree.getRowCount());
		editor.updateRecentFiles();
		JMenu recent = (JMenu) editor.getJMenuBar().getMenu(0).getItem(1);
		// The most recently saved or opened file is listed first and the copy second.
		assertEquals(file.getAbsolutePath(), recent.getItem(0).getText());
		SwingUtilities.invokeLater(recent.getItem(1)::doClick);
		// The copy was saved after the loop was removed, so reopening it shows a single row.
		waitFor(() -> tree.getRowCount() == 1 && editor.getTitle().endsWith(copy.getPath()));
		// The recent list is written to the user settings.
		assertTrue(Files.readString(userProps).contains(copy.getName()));
	}

	@Test
	public void taskTypesAndDataSources() throws Exception {
		ScenarioEditor editor = editor();
		JTabbedPane tabs = find(JTabbedPane.class, null);
		tabs.setSelectedIndex(1);
		JTable types = find(JTable.class, null);
		click("Add...");
		answer("no.Such");
		types.setRowSelectionInterval(0, 0);
		// The system type in row 0 is not removed, which is why row 1 below is still the failed
		// user type.
		click("Remove");
		assertEquals("HTTP Request system OK", types.getValueAt(0, 0) + " " + types.getValueAt(0, 2) + " " + types.getValueAt(0, 3));
		// A user type whose class cannot be loaded stays listed, with the load error as its
		// status.
		assertEquals("java.lang.ClassNotFoundException: no.Such", types.getValueAt(1, 3));
		tabs.setSelectedIndex(2);
		click("Add...");
		answer("users");
		((JTextArea) find(JTextArea.class, null)).setText("ann\nbob");
		File file = temp();
		click("Save");
		choose(file);
		ScenarioModel saved = ScenarioModel.readFile(file.getPath());
		// The user type is keyed by its simple class name, "Such" for no.Such.
		assertEquals("{users=ann\nbob} {Such=no.Such}", saved.getDataSources() + " " + saved.getUserTaskTypes());
		tabs.setSelectedIndex(1);
		types.setRowSelectionInterval(1, 1);
		click("Remove");
		waitFor(() -> types.getRowCount() == 1);
	}

	@Test
	public void debugToolbarRunsAndIsRemembered() throws Exception {
		ScenarioModel model = new ScenarioModel();
		model.addTask(HttpTask.createTask(home + "/a", "GET", ""));
		String file = save(model);
		ScenarioEditor editor = editor("console", file);
		waitFor(() -> editor.getTitle().endsWith(file));
		click("Debug toolbar");
		click("Run");
		click("Console");
		waitFor(editor.getConsole()::isShowing);
		JTextArea console = find(JTextArea.class, null);
		// Parameters print in the order HttpTask.createTask gave them: url, method, data, expect.
		waitFor(() -> console.getText().contains("PASS http {url=" + home + "/a, method=GET, data=, expect=}\nScenario done: 1 tasks run, 0 failing."));
		click("Exit");
		answer("No");
		waitFor(() -> Files.readString(userProps).contains("debugToolbarVisible=true"));
		editor();
		find(JButton.class, "Run");
	}

	@Test
	public void runnerRunsTasksLoopsAndUserTypes() throws Exception {
		ScenarioModel model = new ScenarioModel();
		model.getDataSources().put("name", "ann\nbob");
		Task post = HttpTask.createTask(home + "/a", "POST", "${name}");
		post.getParameters().put("expect", "POST${name}");
		for (String loop : new String[] {"dataSource", "count"}) {
			Task task = new Task(ScenarioModel.LOOP, new String[0]);
			task.getParameters().put(loop, loop.equals("count") ? "2" : "name");
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(task);
			node.add(new DefaultMutableTreeNode(post));
			// Each loop goes in at index 0, so the count loop comes first and the dataSource loop
			// second; 2 count passes plus 2 names make 4 tasks.
			model.insertNodeInto(node, (DefaultMutableTreeNode) model.getRoot(), 0);
		}
		String output = launch("runner", save(model));
		assertTrue(output.contains("PASS http {url=" + home + "/a, method=POST, data=bob, expect=POSTbob}\n"));
		assertTrue(output.endsWith("Scenario done: 4 tasks run, 0 failing.\nexit 0\n"));
		model.addTask(HttpTask.createTask(home + "/missing", "", ""));
		model.addTask(post);
		post.getParameters().put("expect", "absent");
		// post is one shared Task, so expect "absent" applies to all five of its runs (four in
		// loops, one at the top), plus the 404 task, giving 6 failing out of 6.
		assertTrue(launch("runner", save(model)).endsWith("Scenario done: 6 tasks run, 6 failing.\nexit 1\n"));
		assertEquals("Can't read no.plc: no.plc (No such file or directory)\nexit 2\n", launch("runner", "no.plc"));
		model = new ScenarioModel();
		model.getUserTaskTypes().put("Version", "Version");
		model.addTask(new Task("Version", new String[0]));
		String file = save(model);
		Path source = Files.createTempDirectory("src").resolve("Version.java");
		for (String version : new String[] {"one", "two"}) {
			Files.writeString(source, "public class Version implements com.brinoro.task.model.TaskType { public String[] getParameterNames() {"
					+ " return null; } public boolean execute(java.util.Map<String, String> p) { System.out.println(\"" + version + "\"); return true; } }");
			// Compiled into extensions/classes against target/classes; the second version printing
			// "two" shows that each launch loads the class anew.
			javax.tools.ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", "target/classes", "-d", "extensions/classes", source.toString());
			assertTrue(launch("runner", file).startsWith(version + "\nPASS Version {}"));
		}
	}

	@Test
	public void recorderPassesRequestsOnAndSavesThem() throws Exception {
		// Program names are matched regardless of case, as "RECORDER", "Crawler", "runner" and
		// "Runner" all start.
		launch("RECORDER");
		find(PureRecorder.class, null);
		JTextField port = find(JTextField.class, null);
		// Held open so the second attempt fails on a busy port, after the first fails on "no".
		ServerSocket socket = new ServerSocket(0);
		for (Object used : new Object[] {"no", socket.getLocalPort()}) {
			port.setText(String.valueOf(used));
			click("Start");
			assertTrue(answer(0).startsWith("Can't listen on port " + used));
		}
		socket.close();
		// invokeAndWait, so the recorder is listening before the requests are sent through it.
		SwingUtilities.invokeAndWait(((JButton) find(JButton.class, "Start"))::doClick);
		Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", socket.getLocalPort()));
		for (String body : new String[] {"", "x=1"}) {
			HttpURLConnection connection = (HttpURLConnection) new URL(home + "/a").openConnection(proxy);
			connection.setDoOutput(!body.isEmpty());
			if (!body.isEmpty()) {
				connection.getOutputStream().write(body.getBytes());
			}
			// Requests sent through the recorder still reach the site and get the echoed reply.
			assertEquals("hello " + connection.getRequestMethod() + body, new String(connection.getInputStream().readAllBytes()));
		}
		JList<?> requests = find(JList.class, null);
		waitFor(() -> requests.getModel().getSize() == 2);
		click("Stop");
		click("Save");
		File file = temp();
		choose(file);
		// Binding the port again checks that Stop released it; a port still in use would throw.
		new ServerSocket(socket.getLocalPort()).close();
		// The two recorded requests replay and pass.
		assertTrue(launch("runner", file.getPath()).endsWith("Scenario done: 2 tasks run, 0 failing.\nexit 0\n"));
	}

	@Test
	public void crawlerListsEachPageOnceAndSavesThem() throws Exception {
		launch("Crawler");
		find(PureCrawler.class, null);
		JTextField url = find(JTextField.class, null);
		url.setText("no url");
		click("Crawl");
		assertTrue(answer(0).startsWith("No URL: no url"));
		url.setText(home + "/");
		click("Crawl");
		JList<?> pages = find(JList.class, null);
		JButton crawl = find(JButton.class, "Crawl");
		// The Crawl button is enabled again once the crawl has finished.
		waitFor(() -> crawl.isEnabled() && pages.getModel().getSize() == 3);
		assertEquals("[200 " + home + "/, 200 " + home + "/a, 404 " + home + "/missing]", pages.getModel().toString());
		click("Save");
		File file = temp();
		choose(file);
		// The 404 page fails when replayed, the other two pass.
		assertTrue(launch("runner", file.getPath()).endsWith("Scenario done: 3 tasks run, 1 failing.\nexit 1\n"));
	}
}
