package com.brinoro.scenarioeditor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;

import se.pureit.util.PureUtil;
import se.pureit.util.i18n.I18N;

/**
 * Wrapper to invoke dynamically one of the Pure Test applications depending on the started JVM
 * argument.
 */
public class PureTestWrapper {

    // Table of application information.
    private static AppInfo[] appInfos = {new AppInfo("console",
            "com.brinoro.scenarioeditor.ScenarioEditor"),
            new AppInfo("recorder",
                    "com.brinoro.tools.gui.recorder.PureRecorder"),
            new AppInfo("crawler",
                    "com.brinoro.tools.gui.crawler.PureCrawler"),
            new AppInfo("runner", "com.brinoro.tools.runner.ScenarioRunner")};

    // Default preferences file name.
    private static final String defAppPrefsFile = "puretest.prefs";

    private static final String appPropsPath = "puretest.properties";

    /**
     * Startup launcher for PureTestWrapper.
     *
     * @param argv command line argument settings
     */
    public static void main(String[] argv) {
        // Set the locale of the jvm for message and text resources.
        Locale.setDefault(I18N.getLocale());

        try {
            // The constructor parses arguments, sets properties and starts the application. Any
            // Throwable escaping it is only printed.
            new PureTestWrapper(argv);
        } catch (Throwable th) {
            // We could not initialize.
            th.printStackTrace();
        }
    }

    /**
     * Print the usage parameters for this method.
     */
    private static void printUsageError() {
        // After the localized text this prints " [ console | recorder | crawler | runner ] [
        // plc-file ]", built from appInfos so new entries show up automatically.
        System.out.println(I18N.getString(PureTestWrapper.class, "usageError"));
        System.out.print(" [ ");
        for (int i = 0; i < appInfos.length; i++) {
            if (i > 0) {
                System.out.print(" | ");
            }
            System.out.print(appInfos[i].appName);
        }
        System.out.println(" ] [ plc-file ]");
    }

    /**
     * Constructor which loads user properties, sets system properties, parse command line argument
     * and start handling of commands.
     *
     * @param argv command line argument settings
     */
    protected PureTestWrapper(String[] argv) {
        String appName = null;
        String[] appArgv = new String[0];

        // Split up the arguments into the application name and command arguments.
        if (argv != null && argv.length > 0) {
            // Everything after the first argument goes to the application, e.g. "recorder a.plc"
            // starts the recorder with {"a.plc"}. With no arguments, appName stays null and the
            // array stays empty.
            appArgv = new String[argv.length - 1];
            for (int i = 0; i < argv.length; i++) {
                if (i == 0) {
                    appName = argv[0];
                    // A single argument naming an existing file is taken as a file for the default
                    // application. A file in the working directory whose name equals an
                    // application name is therefore opened, not matched as a name.
                    if (argv.length == 1) {
                        File file = new File(appName);
                        if (file.exists()) {
                            appName = null;
                            appArgv = new String[1];
                            appArgv[0] = argv[0];
                        }
                    }
                } else {
                    appArgv[i - 1] = argv[i];
                }
            }
        }

        // Initialize (system) properties
        initProps();
        // Order matters. initProps runs first because both loaders read brinoro.home. Each loader
        // fills only keys that are still unset, so -D settings beat the prefs file, which beats
        // puretest.properties. disableerrordialog is forced by initProps and is changed by neither
        // -D nor either file.
        initSystemPropertiesFromPrefs();
        initSystemPropertiesFromPropertiesFile();

        // Start the application.
        startApp(appName, appArgv);
    }

    /**
     * Start the application
     *
     * @param appName the name of the application
     * @param argv the command arguments
     */
    protected static void startApp(String appName, String[] argv) {
        AppInfo appInfo = null;

        // Check for the default.
        if (appName != null) {
            for (int i = 0; i < appInfos.length; i++) {
                // Matched case-insensitively, so "Recorder" and "RECORDER" both select the
                // recorder.
                if (appInfos[i].appName.equalsIgnoreCase(appName)) {
                    appInfo = appInfos[i];
                    break;
                }
            }
        } else {
            // No name selects the first entry, so console must stay at index 0.
            appInfo = appInfos[0];
        }

        // If not application found, display usage.
        if (appInfo == null) {
            printUsageError();
            // For an unknown name, usage is printed and the JVM exits with status 2 before
            // invokeApp is reached.
            System.exit(2);
        }

        // Invoke the application.
        invokeApp(appInfo, argv);
    }

    /**
     * Load the prefs settings and add them to the system properties. The puretest.prefs or the
     * properties set in System.getProperty("application.prefs") will be read
     */
    protected static void initSystemPropertiesFromPrefs() {
        String prefsFile = System.getProperty("application.prefs");
        if (prefsFile == null) {
            prefsFile = defAppPrefsFile;
        }
        // The leading slash makes getResourceAsStream look in the class path root instead of this
        // class's package. A missing resource gives a null stream, which load rejects with the
        // NullPointerException caught below, so only a message is printed.
        prefsFile = '/' + prefsFile;

        try {
            // Read the preference file from the class path root.
            Properties appProps = new Properties();
            try (InputStream in = PureTestWrapper.class.getResourceAsStream(prefsFile)) {
                appProps.load(in);
            }

            // System properties have higher priority which can override the prefs settings.
            Properties sysProps = System.getProperties();
            Enumeration e = appProps.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                // Only keys absent from the system properties are copied, so an existing value is
                // never replaced.
                if (sysProps.getProperty(key) == null) {
                    Object value = appProps.get(key);
                    if (key != null && value != null) {
                        sysProps.put(key, value);
                    }
                }
            }
            System.setProperties(sysProps);
        } catch (IOException e) {
            System.out.println(I18N.getString(PureTestWrapper.class,
                    "propsFileError", new Object[] {prefsFile}));
        } catch (NullPointerException e) {
            System.out.println(I18N.getString(PureTestWrapper.class,
                    "propsFileError", new Object[] {prefsFile}));
        }
    }

    /**
     * Load the properties settings and add them to the system properties. The puretest.properties
     * file in ${brinoro.home}/bin, or else in ${brinoro.home}/lib, will be read
     */
    protected static void initSystemPropertiesFromPropertiesFile() {
        String brinoroHome = System.getProperty("brinoro.home");
        File binDir = new File(brinoroHome, "bin");
        File propsFile = new File(binDir, appPropsPath);
        // bin is preferred, and lib is used only when bin has no puretest.properties. If neither
        // exists, the open fails into the IOException branch and only a message is printed.
        if (!propsFile.exists()) {
            binDir = new File(brinoroHome, "lib");
            propsFile = new File(binDir, appPropsPath);
        }
        try {
            // Read the properties file from the bin or lib path.
            Properties appProps = new Properties();
            try (InputStream in = new BufferedInputStream(new FileInputStream(propsFile))) {
                appProps.load(in);
            }

            // System properties have higher priority which can override the
            // prefs settings.
            Properties sysProps = System.getProperties();
            Enumeration e = appProps.keys();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                if (sysProps.getProperty(key) == null) {
                    Object value = appProps.get(key);
                    if (key != null && value != null) {
                        sysProps.put(key, value);
                    }
                }
            }
            System.setProperties(sysProps);
        } catch (IOException e) {
            System.out.println(I18N.getString(PureTestWrapper.class,
                    "propsFileError", new Object[] {propsFile}));
        } catch (NullPointerException e) {
            System.out.println(I18N.getString(PureTestWrapper.class,
                    "propsFileError", new Object[] {propsFile}));
        }
    }

    /**
     * Initialize the properties for the JRE.
     */
    protected static void initProps() {
        Properties props = System.getProperties();

        String userHome = props.getProperty("user.home");
        // Per-user file under user.home is ".brinoro", or "brinoro.props" on Windows, e.g.
        // /home/u/.brinoro. An already set brinoro.userprops is kept.
        String userProps = ".brinoro";

        // See if we're in windows.
        if (PureUtil.isWindowsPlatform()) {
            props.put("disableerrordialog", "false");
            userProps = "brinoro.props";
        } else {
            props.put("disableerrordialog", "true");
        }

        // Properties userProps change depending on user.home directory.
        if (props.getProperty("brinoro.userprops") == null) {
            if (userHome != null) {
                props.put("brinoro.userprops", userHome + File.separator
                        + userProps);
            }
        }

        String brinoroHome = props.getProperty("brinoro.home");
        if (brinoroHome == null) {
            // Without -Dbrinoro.home the working directory is used, and application.home always
            // mirrors the result.
            brinoroHome = props.getProperty("user.dir");
            props.put("brinoro.home", brinoroHome);
        }

        // Write application home.
        if (brinoroHome != null) {
            props.put("application.home", brinoroHome);
        }

        // Add the extensions/classes dir to the autoreload class loader.
        props.put("autoreload.class.path", brinoroHome + File.separator + "extensions" + File.separator + "classes");
    }

    /**
     * Dynamically call the application main class.
     *
     * @param appInfo The application to invoke.
     * @param argv The application arguments.
     */
    private static void invokeApp(AppInfo appInfo, String[] argv) {
        Class mainAppClass = null;
        try {
            mainAppClass = Class.forName(appInfo.mainClass);
        } catch (ClassNotFoundException ex) {
            showError("Can't find class: " + appInfo.mainClass, ex);
            System.exit(-1);
        }

        // Get the main entry point method.
        Method main = null;
        try {
            // Finds only a main declared by this class itself, not one inherited from a
            // superclass.
            main = mainAppClass.getDeclaredMethod("main", String[].class);
        } catch (Exception ex) {
            showError("Can't find main() method.", ex);
            System.exit(-1);
        }

        // Call the main().
        try {
            // The String[] is wrapped so invoke passes it as the single main parameter instead of
            // spreading it as varargs.
            Object[] args = {argv};
            main.invoke(null, args);
        } catch (Throwable ex) {
            showError("Failed starting main() method.", ex);
            System.exit(-1);
        }
    }

    /**
     * Show an error message.
     *
     * @param msg an initial message
     * @param ex the exception which was thrown
     */
    private static void showError(String msg, Throwable ex) {
        StringBuffer err = new StringBuffer();
        err.append("Error starting application:\n");
        err.append(msg);
        err.append("\n");

        // The message line is skipped when the message is null, but the stack trace is always
        // appended.
        if (ex.getMessage() != null) {
            err.append("Exception message is:\n  ");
            err.append(ex.getMessage());
        }

        err.append("\n\nStack Trace:\n ");
        StringWriter swr = new StringWriter();
        PrintWriter pr = new PrintWriter(swr);
        ex.printStackTrace(pr);
        pr.close();
        err.append(swr.toString());
        System.out.println(err.toString());
    }

    /**
     * A mapping between a application name and its main class.
     */
    static class AppInfo {

        String appName;
        String mainClass;

        AppInfo(String appName, String mainClass) {
            this.appName = appName;
            this.mainClass = mainClass;
        }
    }
}
