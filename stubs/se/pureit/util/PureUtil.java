package se.pureit.util;

/** Stand-in for se.pureit, written from its callers: platform facts. */
public class PureUtil {

	/** Returns true when the JVM runs on Windows. */
	public static boolean isWindowsPlatform() {
		return System.getProperty("os.name", "").startsWith("Windows");
	}
}
