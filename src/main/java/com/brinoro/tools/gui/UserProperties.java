package com.brinoro.tools.gui;

import java.io.*;
import java.util.*;

/** The user's settings, in the file named by brinoro.userprops. */
public class UserProperties {

	private static UserProperties userProperties;

	private final Properties props = new Properties();

	/** Returns the user properties. */
	public static UserProperties getUserProperties() {
		if (userProperties == null) {
			userProperties = new UserProperties();
			try (InputStream in = new FileInputStream(System.getProperty("brinoro.userprops"))) {
				userProperties.props.load(in);
			} catch (IOException e) {
				// No file yet.
			}
		}
		return userProperties;
	}

	/** Returns true when the debug toolbar is to be shown. */
	public boolean isDebugToolbarVisible() {
		return Boolean.parseBoolean(props.getProperty("debugToolbarVisible"));
	}

	/** Sets whether the debug toolbar is to be shown. */
	public void setDebugToolbarVisible(boolean visible) {
		props.setProperty("debugToolbarVisible", String.valueOf(visible));
	}

	/** Returns the browser command, or an empty string. */
	public String getBrowserExec() {
		return props.getProperty("browserExec", "");
	}

	/** Sets the command that opens a URL in a browser. */
	public void setBrowserExec(String browserExec) {
		props.setProperty("browserExec", browserExec);
	}

	/** Returns the recent files, newest first. */
	public List<String> getRecentFiles() {
		String files = props.getProperty("recentFiles", "");
		return new ArrayList<>(files.isEmpty() ? List.of() : Arrays.asList(files.split("\n")));
	}

	/** Puts the file first among the recent files. */
	public void addRecentFile(String path) {
		List<String> files = getRecentFiles();
		files.remove(path);
		files.add(0, path);
		props.setProperty("recentFiles", String.join("\n", files));
	}

	/** Writes the properties to their file. */
	public void writeProps() {
		try (OutputStream out = new FileOutputStream(System.getProperty("brinoro.userprops"))) {
			props.store(out, null);
		} catch (IOException e) {
			System.out.println("Can't write the user properties: " + e);
		}
	}
}
