package com.brinoro.scenarioeditor;

import com.brinoro.task.datasource.gui.DataSourceEditor;
import com.brinoro.task.model.ScenarioModel;
import com.brinoro.task.model.gui.scenariotree.ScenarioTreeControl;
import com.brinoro.task.model.gui.tasktype.TaskTypesPanel;
import com.brinoro.task.tasks.SystemTasksHandler;
import com.brinoro.tools.gui.AboutPane;
import com.brinoro.tools.gui.LoadSaveHandler;
import com.brinoro.tools.gui.PropertiesPanel;
import com.brinoro.tools.gui.ToolsFrame;
import com.brinoro.tools.gui.UserProperties;
import com.brinoro.tools.gui.crawler.PureCrawler;
import com.brinoro.tools.gui.recorder.PureRecorder;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import se.pureit.swing.html.HtmlUtil;
import se.pureit.swing.util.ActionCommand;
import se.pureit.swing.util.PureSwingUtil;
import se.pureit.swing.xmlactions.UIFactory;
import se.pureit.util.ThreadCommand;
import se.pureit.util.i18n.I18N;

/**
 * This fulfill the role as main frame. It creates the different components. Handles Load/Save
 * functionality. Handles Recent file handling.
 */
public class ScenarioEditor extends ToolsFrame {

	/** Data model for scenario. */
	private ScenarioModel scenarioModel;

	/** Properties panel. */
	private PropertiesPanel propsPanel;

	/** AboutPane Dialog. */
	private AboutPane aboutPanel;

	/** Data source editor pane. Show edit panel for data source types. */
	private DataSourceEditor dataSourceEditor;

	/**
	 * The tree view for scenario with tasks and loops. It shows also selected properties for selected element.
	 */
	private ScenarioTreeControl scenarioTreeControl;

	/** Pane with all tasks and user defined task types. */
	private TaskTypesPanel taskTypesPanel;

	/** User interface with Crawler functionality. */
	private PureCrawler pureCrawler;

	/** User interface with Recorder fuctionality. */
	private PureRecorder pureRecorder;

	/** The scenario tabs. */
	private JTabbedPane scenarioTabs;

	/** The recent loaded file menu. */
	private JMenu fileRecentMenu;

	/** Initial PLC file that should be loaded at startup. */
	private String plcFilePath;

	/**
	 * Create a new ScenarioEditor with and a optinal argument with a initial plc file.
	 *
	 * @param filePath Path name to a plc file.
	 */
	public ScenarioEditor(String filePath) {
		// plcFilePath is assigned before initializeFrame because initToolFinished reads it to load
		// the initial file.
		super(true, "ScenarioEditor");
		plcFilePath = filePath;
		super.initializeFrame();
	}

	protected void initTool() {
		// Closing the window must go through quit so the user can save or cancel. The default
		// close action would bypass that.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				quit();
			}
		});

		JPanel mainPanel = (JPanel) getContentPane();
		mainPanel.setLayout(new BorderLayout());

		// Get the properties.
		UserProperties up = UserProperties.getUserProperties();

		// Setup all actions.
		initActions();
		// Actions must be registered before the factory builds menus and toolbar from them. The
		// File menu looked up further down exists only after this call.
		createActionManagerComponents();

		// The data source editor.
		dataSourceEditor = new DataSourceEditor(getActionManager());
		scenarioTreeControl = new ScenarioTreeControl(getActionManager());
		scenarioTreeControl.showDebugToolBar(up.isDebugToolbarVisible());

		// The task types panel
		taskTypesPanel = new TaskTypesPanel(getActionManager());

		// Init the scenario model.
		initScenarioModel();
		// Created after the model exists and before setFrameLabel and updateRecentFiles, which
		// both use it.
		loadSaveHandler = new LoadSaveHandler(this);

		// Tabs that shows the main panel.
		scenarioTabs = new JTabbedPane(JTabbedPane.BOTTOM);
		scenarioTabs.addChangeListener(new ChangeListener() {
			// This method is called whenever the selected tab changes
			public void stateChanged(ChangeEvent e) {
				// The selected tab becomes the action context, so the same commands act on
				// whichever panel is showing.
				JComponent comp = (JComponent) scenarioTabs.getSelectedComponent();
				if (comp != null) {
					getActionManager().setCurrentContext(comp);
				}
			}
		});
		// The listener fires only on tab changes, so the initial context is set to the tree, which
		// is the first tab.
		getActionManager().setCurrentContext(scenarioTreeControl);

		// Add all tabs.
		scenarioTabs.addTab(getText("scenarioControl"), null, scenarioTreeControl, getText("scenarioControl.info"));
		scenarioTabs.addTab(getText("taskTypes"), null, taskTypesPanel, getText("taskTypes.info"));
		scenarioTabs.addTab(getText("paramGen"), null, dataSourceEditor, getText("paramGen.info"));
		JTabbedPane mainTabs = new JTabbedPane();
		mainTabs.addTab(getText("scenarios"), null, scenarioTabs, getText("scenarios.info"));
		mainPanel.add("Center", mainTabs);

		// Sets the frame title.
		setFrameLabel();

		// Handle recently loaded files.
		JMenu fileMenu = (JMenu) actionManager.getJComponent(2, "file-menu-command");
		// Create and add the recent menu.
		fileRecentMenu = new JMenu(getText("openRecent"));
		// Add the menu at index 1.
		fileMenu.add(fileRecentMenu, 1);
		// Add the listener that update the recent menu.
		fileMenu.addMenuListener(new MenuListener() {
			public void menuCanceled(MenuEvent e) {
			}

			public void menuDeselected(MenuEvent e) {
			}

			public void menuSelected(MenuEvent e) {
				updateRecentFiles();
			}
		});
	}

	/**
	 * Updates the menu with recent files.
	 */
	public void updateRecentFiles() {
		loadSaveHandler.updateRecentFiles(fileRecentMenu, UserProperties.getUserProperties().getRecentFiles());
	}

	protected void initToolFinished() {
		// Load the file that was set as argv[0].
		if (plcFilePath != null && plcFilePath.length() > 0) {
			// The load is queued until initialization has finished. The busy state is set here and
			// cleared by LoadCommand.finished after the file is loaded.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					setBusy(true);
					new LoadCommand(plcFilePath).start();
				}
			});
		}
	}

	/**
	 * Calculate a minimum size.
	 */
	protected void initSizeAndCenter() {
		// Only grows the packed size, never shrinks it. On a 1920x1080 screen the minimum is
		// 960x720, so a packed 800x900 frame becomes 960x900. The frame is centered in every case.
		pack();

		// Size is ...
		Dimension size = getSize();

		// Get the size of the screen.
		Dimension scr = Toolkit.getDefaultToolkit().getScreenSize();

		// Calculate the width and the height.
		int minWidth = scr.width / 2;
		int minHeight = scr.height * 2 / 3;

		boolean adjustSize = false;

		// If size.width is less then minWidth.
		if (size.width < minWidth) {
			// .. use the calculated width.
			size.width = minWidth;
			adjustSize = true;
		}

		// If size.height is less then minHeight.
		if (size.height < minHeight) {
			// .. use the calculated height.
			size.height = minHeight;
			adjustSize = true;
		}

		// Adjust the size of the frame.
		if (adjustSize) {
			setSize(size);
			validate();
		}

		// Centrerar fönstret i mitten.
		PureSwingUtil.centerWindowOnScreen(this);
	}

	/**
	 * Sets the name of the frame according to the loaded file.
	 */
	protected void setFrameLabel() {
		String fileName = loadSaveHandler.getCurrentPLCFile();

		// Formates the file name.
		if (fileName == null) {
			fileName = getText("noFileLoaded");
		} else {
			fileName = getFileNameLabel(fileName);
		}

		// Sets the Title of the Frame.
		setTitle(System.getProperty("application.title", "ScenarioEditor") + " - " + fileName);
	}

	/**
	 * Return a substring of the fileName. Only the last 80 characters is allowed.
	 *
	 * @param fileName the original file name to trimm.
	 * @return a trimmed filepath that is not longer then 80 characters.
	 */
	private String getFileNameLabel(String fileName) {
		// A 100-character path becomes "..." followed by its last 80 characters, 83 characters in
		// all. Shorter paths are returned unchanged.
		if (fileName.length() > 80) {
			fileName = "..." + fileName.substring(fileName.length() - 80, fileName.length());
		}
		return fileName;
	}

	/**
	 * Create all action commands.
	 */
	private void initActions() {
		// Action commands for properties.
		ActionCommand propertiesAction = new ActionCommand(this, "tool-properties-command") {
			public void execute() {
				if (propsPanel == null) {
					propsPanel = new PropertiesPanel(ScenarioEditor.this);
				}
				propsPanel.showInFrame();
			}
		};

		// Load file from disk.
		ActionCommand loadFileAction = new ActionCommand(this, "open-command") {
			public void execute() {
				// Pending edits of the selected tree node are written into the model before it is
				// replaced, read or saved. The same applies to the import, save and exit actions.
				scenarioTreeControl.applyChangesForLastSelectedNode();
				loadSaveHandler.askAndLoadFile(ScenarioEditor.this, scenarioModel);
			}
		};

		// Executes on import command.
		ActionCommand importFileAction = new ActionCommand(this, "import-command") {
			public void execute() {
				scenarioTreeControl.applyChangesForLastSelectedNode();
				loadSaveHandler.askAndImportFile(ScenarioEditor.this, scenarioModel);
			}
		};

		// Action commands for save current file.
		ActionCommand saveFileAction = new ActionCommand(this, "save-command") {
			public void execute() {
				saveCurrentFile();
			}
		};

		// Action commands for save to a new file.
		ActionCommand saveAsAction = new ActionCommand(this, "save-as-command") {
			public void execute() {
				saveAsCurrentFile();
			}
		};

		// Action commands for display console.
		ActionCommand consoleAction = new ActionCommand(this, "debug-window-command") {
			// Always enabled, so the console stays reachable whatever the current context.
			public boolean isEnabled() {
				return true;
			}

			public void execute() {
				getConsole().setVisible(true);
			}
		};

		// Init exit action.
		ActionCommand exitAction = new ActionCommand(this, "exit-command") {
			public void execute() {
				scenarioTreeControl.applyChangesForLastSelectedNode();
				quit();
			}
		};

		// Init crawler action.
		ActionCommand crawlerAction = new ActionCommand(this, "display-crawler-command") {
			public void execute() {
				// Created once on first use and then reused, sharing this editor's console.
				if (pureCrawler == null) {
					pureCrawler = new PureCrawler(false);
					pureCrawler.setConsole(getConsole());
				}
				pureCrawler.setVisible(true);
			}
		};

		// Init recorder action.
		ActionCommand recorderAction = new ActionCommand(this, "display-recorder-command") {
			public void execute() {
				if (pureRecorder == null) {
					pureRecorder = new PureRecorder(false);
					pureRecorder.setConsole(getConsole());
				}
				pureRecorder.setVisible(true);
			}
		};

		// Init help action.
		ActionCommand helpAction = new ActionCommand(this, "help-users-guide-command") {
			public void execute() {
				// application.home is set by PureTestWrapper from brinoro.home.
				// application.info.url is appended to it as a relative path.
				HtmlUtil.showURL(ScenarioEditor.this,
						"file:///" + System.getProperty("application.home") + "/"
								+ System.getProperty("application.info.url"),
						UserProperties.getUserProperties().getBrowserExec());
			}
		};

		// Init about action.
		ActionCommand aboutAction = new ActionCommand(this, "help-about-command") {
			public void execute() {
				if (aboutPanel == null) {
					aboutPanel = new AboutPane(System.getProperty("application.title"));
				}
				aboutPanel.showAboutDialog(ScenarioEditor.this);
			}
		};

		// Add actions to action manager.
		actionManager.addStaticActionCommand(propertiesAction);
		// Load file actions.
		actionManager.addStaticActionCommand(loadFileAction);
		actionManager.addStaticActionCommand(importFileAction);
		actionManager.addStaticActionCommand(saveFileAction);
		actionManager.addStaticActionCommand(saveAsAction);
		actionManager.addStaticActionCommand(consoleAction);
		actionManager.addStaticActionCommand(exitAction);
		actionManager.addStaticActionCommand(crawlerAction);
		actionManager.addStaticActionCommand(recorderAction);
		actionManager.addStaticActionCommand(helpAction);
		actionManager.addStaticActionCommand(aboutAction);
	}

	/**
	 * Create necessary menu components.
	 */
	private void createActionManagerComponents() {
		UIFactory factory = actionManager.getUIFactory();

		// Create menubar.
		JMenuBar menubar = factory.createMenuBar("puretest-main-menu");
		if (menubar != null) {
			setJMenuBar(menubar);
		}

		// Create the toolbar.
		JToolBar toolbar = (JToolBar) factory.createToolBar("puretest-main-toolbar");
		if (toolbar != null) {
			getContentPane().add(toolbar, "North");
		}
	}

	/**
	 * Handles save method for all files.
	 */
	private void saveCurrentFile() {
		scenarioTreeControl.applyChangesForLastSelectedNode();
		loadSaveHandler.saveFile(this, scenarioModel, loadSaveHandler.getCurrentPLCFile());
	}

	/**
	 * Handles save as method for all files.
	 */
	private void saveAsCurrentFile() {
		scenarioTreeControl.applyChangesForLastSelectedNode();
		loadSaveHandler.askAndSaveFile(this, scenarioModel, loadSaveHandler.getCurrentPLCFile());
	}

	/**
	 * Graceful shutdown of editor.
	 */
	private void quit() {
		// First we offer to save any loaded plc file.
		if (scenarioModel.hasContent()) {
			Object[] options = {getText("exitAndSave.yes"), getText("exitAndSave.no"), getText("cancel")};

			int rc = JOptionPane.showOptionDialog(this, getText("exitAndSave.msg"), getText("exitAndSave.label"),
					JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);

			switch (rc) {
				case JOptionPane.YES_OPTION:
					// First save the plc.
					saveCurrentFile();
					// Now we wait for 1 second to let the file be saved
					// before we exit.
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
					break;

				case JOptionPane.CLOSED_OPTION:
				case JOptionPane.CANCEL_OPTION:
					return;

				case JOptionPane.NO_OPTION:
				default:
					break;
			}
		}
		// The window is always disposed. Only when this is the main application are the debug
		// toolbar state written to the user properties and the JVM exited.
		dispose();

		// If this is the main application, terminate the VM.
		if (isMain()) {
			// Get the current properties.
			UserProperties up = UserProperties.getUserProperties();
			if (up != null) {
				up.setDebugToolbarVisible(scenarioTreeControl.isDebugToolBarVisible());
				up.writeProps();
			}

			System.exit(0);
		}
	}

	/**
	 * Establish scenario model.
	 *
	 * @param model scenario with all tasks.
	 */
	protected void setScenarioModel(ScenarioModel model) {
		// One model instance is shared by the tree, task types and data source views. All three
		// must exist before this call.
		scenarioModel = model;
		scenarioTreeControl.setScenarioModel(scenarioModel);
		taskTypesPanel.setScenarioModel(scenarioModel);
		dataSourceEditor.setScenarioModel(scenarioModel);
	}

	/**
	 * Return a i18n text message.
	 *
	 * @param key a key
	 * @return the correct i18n message
	 */
	private String getText(String key) {
		return I18N.getString(ScenarioEditor.class, key);
	}

	/**
	 * Initialize the scenario model.
	 */
	protected void initScenarioModel() {
		// First load the system task types.
		ScenarioModel.setSystemTaskTypes(SystemTasksHandler.getSystemTaskTypes());
		ScenarioModel.setGenericTasksMapping(SystemTasksHandler.getGenericTasksMapping());

		// A failed verification is only reported, and startup continues with the model.
		if (!ScenarioModel.isSystemTaskTypesVerified()) {
			System.out.println("Error loading system tasks! (Check Task Types for more information).");
		}

		// Create the model.
		scenarioModel = new ScenarioModel();

		setScenarioModel(scenarioModel);
	}

	/**
	 * Load a PLC file.
	 *
	 * @param plcFileName the name of the plc file to load.
	 */
	public void loadPlcFile(String plcFileName) {
		loadSaveHandler.loadPlcFile(this, plcFileName);
	}

	/**
	 * Start Pure Scenario Editor with possible initial PLC.
	 *
	 * @param argv command line argument.
	 */
	public static void main(String argv[]) {
		String fileName = null;

		// Just get the first argument.
		if (argv != null && argv.length > 0) {
			// Only the first argument is used, as the PLC file, and any further arguments are
			// ignored.
			fileName = argv[0];
		}

		// Create a new editor.
		new ScenarioEditor(fileName);
	}

	/**
	 * An LoadCommand is and automated way to start the load of a file.
	 */
	class LoadCommand extends ThreadCommand {
		/**
		 * The path to load.
		 */
		String loadPath;

		/**
		 * Constructs a LoadCommand and prepare to load load path. Use start() to start the loading thread.
		 *
		 * @param loadPath the path of the file to load
		 */
		LoadCommand(String loadPath) {
			this.loadPath = loadPath;
		}

		/**
		 * Do the main execution of LoadCommand.
		 */
		protected void execute() {
			// Wait for the window to appear.
			try {
				// execute only waits 500 ms for the window to appear. The actual load happens in
				// finished. An interrupt just shortens the wait, and the load still runs.
				Thread.sleep(500);
			} catch (InterruptedException ex) {
			}
		}

		protected void finished() {
			loadPlcFile(loadPath);
			setBusy(false);
		}
	}
}
