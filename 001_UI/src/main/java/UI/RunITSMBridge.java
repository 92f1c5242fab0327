package UI;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import model.ConfigurationSettings;

/**
 * Application that looks for configuration settings and if not found then
 * opens the Configuration Screen. The configuration screen will save
 * settings and the ITSM Bridge Jar along with and supporting JARS.
 * 
 * Primary reason for the application is to create mostly dynamic java command
 * line in order to run the ITSM Bridge.
 * 
 */
public class RunITSMBridge extends Application {

    public final static String ERROR_LOG_FILE_NAME = "error.log";
    public final static String CONFIG_ERROR_LOG_FILE_NAME = "configError.log";
    public final static String STARTUP_LOG_FILE_NAME = "startup.log";

    public final static String APP_JAR_NAME = "ITSMBridge.jar";
    public static String IB_APP_NAME = "ITSM Bridge - Configuration Options";
    public static String PROD_ICON_32_PATH = "/resources/images/SettingsLogo32.png";
    /**
     * This is shared by all instances and loaded on first use by getLogo().
     */
    public static javafx.scene.image.Image logo = null;

    /**
     * Passed Command Line Parameters:
     *      -noConfig: No Configuration Settings, just run it.
     *      -openConfig: Open Config File Window (even if the config file looks ok)
     *      -cfgFilePath <path to configuration file to be used> - if not set default will be used.
     *      -appPath <Path to ITSM Bridge jar> - Can be used to override if app cannot be found due to not running from the "executable" jar
     *      -configOnly: Only run the configuration, do not start the ITSM Bridge
     *      -promptForRestart: Passed on to the configuration dialog
     * @param args 
     */
    public static void main(String[] args) {
        String cfgPath = null;
        String appPath = null;
        boolean configOnly = false;
        boolean promptForRestart = false;
        // The values are 0 never show, 1 show if missing or out of date, 2 always show. If several
        // flags are given, the last one wins.
        int openConfigDialogOption = 1; //default: show if config file missing or out of date
        String itsmBridgeUserHomePath = "";

        /**
         * Reported errors are not handled until Application is started
         */
        try {

            try {
                itsmBridgeUserHomePath = getUserHomeFolder();
                if (itsmBridgeUserHomePath == null || !(new File(itsmBridgeUserHomePath)).isDirectory()) {
                    itsmBridgeUserHomePath = "";
                } else {

                    String startupFilePath = String.format("%s%s%s", itsmBridgeUserHomePath, File.separator, STARTUP_LOG_FILE_NAME);
                    // From here on, both stdout and stderr go to startup.log in the ITSMBridge
                    // home folder. Anything printed earlier goes to the console.
                    System.setOut(new PrintStream(startupFilePath));
                    System.setErr(System.out);
                    //Output to startup log
                }

            } catch (FileNotFoundException ex) {
                // The redirect failed, so this message goes to the original stderr.
                System.err.printf("ERROR: Unable initialise output streams\n%s", ex.getMessage());
                ex.printStackTrace(System.err);
                itsmBridgeUserHomePath = "";
            }

            /* Command Line parameters.  If complicated then lets extracted
         * the code to a library
             */
            for (int i = 0; i < args.length; i++) {
                switch (args[i]) {
                    case "-appPath":
                        appPath = args[i + 1];
                        i++;
                        break;
                    case "-cfgFilePath":
                        cfgPath = args[i + 1];
                        i++;
                        break;
                    case "-openConfig":
                        openConfigDialogOption = 2;
                        //Always show config
                        break;
                    case "-noConfig":
                        // no configuration settings, use defaults
                        openConfigDialogOption = 0;
                        break;
                    case "-configOnly":
                        configOnly = true;
                        break;
                    case "-promptForRestart":
                        promptForRestart = true;
                        break;
                    default://Ignore other command line parameters.
                        break;
                }
            }

            if (cfgPath == null) {
                // If the home folder is unusable, this is just "config.cfg", resolved against the
                // working directory.
                cfgPath = String.format("%s%s%s", itsmBridgeUserHomePath, ((itsmBridgeUserHomePath.isEmpty()) ? "" : File.separator), "config.cfg");
            }

            if (appPath == null) {

                //Locate the folder this application was loaded from
                File locationFile = null;

                try {

                    try {
                        // The code source is this jar, or the classes folder when not run from a
                        // jar. getPath() decodes escapes such as %20.
                        locationFile = new File(RunITSMBridge.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
                    } catch (URISyntaxException ex) {
                        System.err.printf(String.format("ERROR: Unable to obtain URI using Protection Domain \n%s\n", ex.getMessage()));
                        ex.printStackTrace(System.err);
                    }

                    if (locationFile == null) {
                        try {
                            locationFile = new File(RunITSMBridge.class.getResource("").toURI().getPath());
                        } catch (URISyntaxException ex) {
                            System.err.printf("ERROR: Unable to obtain URI using getResource\n%s\n", ex.getMessage());
                            ex.printStackTrace(System.err);
                        }
                    }
                } catch (Exception ex) {
                    System.err.printf("ERROR: Unable to obtain URI using getResource\n");
                    ex.printStackTrace(System.err);
                }

                if (locationFile == null) {
                    //Need to be able to find the .jar
                    return;
                }

                // The bridge jar is expected beside this one. For example,
                // /opt/app/RunITSMBridge.jar gives /opt/app/ITSMBridge.jar.
                appPath = String.format("%s%s%s", locationFile.getParentFile().getAbsolutePath(), File.separator, APP_JAR_NAME);
            }

            System.out.println("Config File Location [" + cfgPath + "]");
            File cfgFile = new File(cfgPath);
            boolean cfgFileExists = false;
            // Only the folder must exist; a missing file inside an existing folder is left to the
            // configuration tool.
            if (!cfgFile.getAbsoluteFile().getParentFile().isDirectory()) {
                System.err.print(String.format("ERROR: Unable to locate config file folder [%s]. Default settings will be used.\n", cfgFile.getParent()));
                cfgPath = null; //set cfgfile to null so defaults will be used
                openConfigDialogOption = 0; //never show config
            } else {
                cfgFileExists = cfgFile.exists();
            }

            launchApplication(openConfigDialogOption, !configOnly, promptForRestart, cfgPath, appPath);
        } finally {
            System.out.printf("Application Start and Config closing...");
            // This exit also runs when no jar location can be found and main returns early, and
            // when launch throws. Because exit inside finally ends the JVM, an exception from the
            // block never propagates and the status is always 0.
            System.exit(0);
        }
    }

    /**
     * Launches the JavaFX application, passing the options as raw parameters
     *
     * @param openConfigDialogOption
     * @param runApplication
     * @param promptForRestart
     * @param cfgPath
     * @param appPath
     */
    private static void launchApplication(int openConfigDialogOption, boolean runApplication, boolean promptForRestart, String cfgPath, String appPath) {

        String args[] = new String[5];
        args[0] = Integer.toString(openConfigDialogOption);
        args[1] = (runApplication) ? "runApp" : "skipApp";
        args[2] = (promptForRestart) ? "restartPrompt" : "noRestartPrompt";
        // Raw parameters cannot carry null, so this word stands in for "no path". start maps it
        // back to null, which means a config path equal to this word is also treated as no path.
        args[3] = (cfgPath == null) ? "defaultConfigPath" : cfgPath;
        args[4] = appPath;
        // The five arguments are positional. start reads them by index 0 to 4, so their order must
        // match exactly.
        launch(args);

    }

    @Override
    public void start(Stage primaryStage) throws Exception {

        // 0 = never show, 1 = show if missing or out of date, 2 = always show
        int openConfigOption;
        // Any value other than "0" or "1" means always show.
        switch (getParameters().getRaw().get(0)) {
            case "0":
                openConfigOption = 0;
                break;
            case "1":
                openConfigOption = 1;
                break;
            default:
                openConfigOption = 2;
        }
        // Anything other than "runApp" means the bridge is not started.
        boolean openApplication = getParameters().getRaw().get(1).equals("runApp");
        boolean promptForRestart = getParameters().getRaw().get(2).equals("restartPrompt");
        String configPath = getParameters().getRaw().get(3);

        if (configPath.equals("defaultConfigPath")) {
            configPath = null;
        }
        String appPath = getParameters().getRaw().get(4);

        ConfigurationSettings configSettings = null;
        // The tool is only opened when a config path is known. Option 1 lets the tool return
        // without showing the dialog.
        if (openConfigOption != 0 && configPath != null) {

            try {
                // This dialog has been created to allow the user to setup all configuration setting for the ITSM Bridge
                System.out.println("Starting ITSM Bridge Configuration Tool...");
                configSettings = runConfigurationTool(promptForRestart, (openConfigOption == 1), configPath);
            } catch (Exception ex) {
                System.out.println(String.format("Error Starting ITSM Bridge Configuration Tool\n%s", ex.getMessage()));
                ex.printStackTrace(System.err);
            }

        }

        //If no config settings then just load from config file
        if (configSettings == null) {
            configSettings = new ConfigurationSettings();

            try {
                configSettings.loadConfig(new File(configPath));
            } catch (Exception ex) {
                System.err.println(String.format("Unable to load config file [%s]\n%s", configPath, ex.getMessage()));
                ex.printStackTrace(System.err);
            }
        }

        if (openApplication) {
            System.out.println("Starting ITSM Bridge Application...");
            runITSMBridgeApplication(appPath, configSettings);
        }
        System.out.printf("Application Start and Config closing...");
        // The exit ends the JVM here, so launch in main never returns normally after start
        // completes.
        System.exit(0);

    }

    /**
     * Creates a stage and sets up the dialog/configuration tool.
     *
     * @param promptForRestart
     * @param exitIfSameVersion
     * @param cfgPath
     * @return
     */
    private ConfigurationSettings runConfigurationTool(boolean promptForRestart, boolean exitIfSameVersion, String cfgPath) {

        FXMLLoader loader = new FXMLLoader(getClass().getResource("ConfigOptions.fxml"));
        Parent root;
        try {
            root = (Parent) loader.load();
        } catch (IOException ex) {
            System.err.println(String.format("Unable to open configuration dialog\n%s", ex.getMessage()));
            ex.printStackTrace(System.err);
            return null;
            //TODO Message to user?
        }

        // The controller is only available after load() has run.
        final ConfigOptionsController configController = loader.getController();
        Stage stage = new Stage();
        configController.setStage(stage);
        Scene scene = new Scene(root);
        stage.setScene(scene);
        try {
            //When this initializes it will load up existing config if any
            configController.initialiseSettings(promptForRestart, new File(cfgPath));
            // All four conditions must hold to skip the dialog. Any of them failing falls through
            // to showing it.
            if (exitIfSameVersion
                    && configController.getConfigSettings() != null
                    && configController.getConfigSettings().cfgFileExists()
                    && configController.getConfigSettings().isCurrentVersion()
            ) {
                //Config file already set up with a version that works for current release
                System.out.printf("Compatable Configuration Settings File loaded, no need to configure.\n");
                return configController.getConfigSettings();
            }
        } catch (Exception ex) {
            System.err.print(String.format("Unable to initialise configuration settings [%s]\n%s", cfgPath, ex.getMessage()));
            ex.printStackTrace(System.err);
            return null;
            //TODO message to user?
        }

        stage.setTitle(IB_APP_NAME);
        setStageIcon(stage);

        // This blocks until the user closes the dialog. Whatever settings the controller holds
        // then are returned, and null is possible.
        stage.showAndWait();
        return configController.getConfigSettings();
    }

    public void setStageIcon(Stage stage) {
        javafx.scene.image.Image img = getLogo();

        // getLogo() is called again below; with the cache it returns the same image.
        if (img != null) {

            stage.getIcons().add(getLogo());
        }
    }

    /**
     * Runs ITSM Bridge in another JVM with arguments built from the
     * configuration settings. Waits five seconds, then copies whatever output
     * of the new process is already available to standard error.
     *
     * @param appPath
     * @param cfgSettings
     */
    private void runITSMBridgeApplication(String appPath, ConfigurationSettings cfgSettings) {
        //JAVA Command line construction
        if (cfgSettings == null) {
            //Something is wrong, possibly the config file is screwed.  Will continue with default values.
            cfgSettings = new ConfigurationSettings();
        }
        List<String> command = new ArrayList<>();
        command.add(cfgSettings.getPathToJava());
        if (cfgSettings.getMaxMemory() > 0) {
            command.add(String.format("-Xmx%dm", cfgSettings.getMaxMemory()));
        }
        if (cfgSettings.getInitialMemory() > 0) {
            command.add(String.format("-Xms%dm", cfgSettings.getInitialMemory()));
        }
        if (!cfgSettings.getOtherJVMParams().isEmpty()) {
            // Each single space starts a new argument, so a value containing spaces is split, and
            // doubled spaces produce empty arguments.
            command.addAll(Arrays.asList(cfgSettings.getOtherJVMParams().split(" ")));
        }

        //ITSM Bridge runs with -noverify if just -jar then need a class path
        command.add("-noverify");

        // With -jar the JVM ignores -cp, so whenever extra libraries are needed the class path
        // route below is used instead.
        if (!cfgSettings.getARAPISupported() && !cfgSettings.getOracleSupported()) {
            command.add("-jar");
            command.add(appPath);
            //Executing jar directly, might not work if paths are fiddly
        } else {
            //appPath is added to the class path and the main class is run instead
            command.add("-cp");
            command.add(getClassPath(appPath, cfgSettings));
            command.add("UI.ITSMBridge");

        }

        String itsmBridgeHomeDir = getUserHomeFolder();
        if (itsmBridgeHomeDir != null && (new File(itsmBridgeHomeDir)).isDirectory()) {
            String logFilePath = String.format("%s%s%s", itsmBridgeHomeDir, File.separator, ERROR_LOG_FILE_NAME);
            if (logFilePath != null) {
                try {
                    File newLogFile = new File(logFilePath);
                    if (!newLogFile.exists()) {
                        // The file is created first because canWrite() is false for a file that
                        // does not exist.
                        newLogFile.createNewFile();
                    }
                    if (!newLogFile.canWrite()) {
                        System.err.print(String.format("WARNING: Unable to write error output to %s\nApplication Error Output will not be redirected.\n", newLogFile.getAbsolutePath()));
                    } else {
                        // This is added after the jar or main class, so the log path reaches ITSM
                        // Bridge as a program argument, not as a JVM option.
                        command.add(logFilePath);
                    }
                } catch (IOException ex) {
                    System.err.printf(String.format("WARNING: Error while obtaining error log file path. Application Error Output will not be redirected.\n%s\n", ex.getMessage()));
                    ex.printStackTrace(System.err);
                }
            }
        }

        try {
            System.out.printf("Executing Java....\n ");
            for (String part : command) {
                System.out.print(part + " ");
            }
            System.out.printf("\n");

            Runtime runTime = Runtime.getRuntime();
            Process newProcess = runTime.exec(command.toArray(new String[]{}));
            // After the wait, only output the child has already produced is copied. The child is
            // never waited on, and its later output is not collected here.
            Thread.sleep(5000);//Delay for 5 seconds just so the process will exist...
            try {
                try (BufferedReader err = new BufferedReader(new InputStreamReader(newProcess.getErrorStream()))) {
                    String line;
                    // ready() is checked first so that readLine never blocks on a child that is
                    // still running. Copying stops at the first moment nothing is buffered.
                    while (err.ready() && (line = err.readLine()) != null) {
                        System.err.println(line);
                    }
                    err.close();
                }
            } catch (Exception ex) {
                System.err.printf(String.format("WARNING: Unable to Collect error output.\n%s\n", ex.getMessage()));
                ex.printStackTrace(System.err);
            }
            try {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(newProcess.getInputStream()))) {
                    String line;
                    while (in.ready() && (line = in.readLine()) != null) {
                        // Standard output of the child is also sent to System.err, which is
                        // startup.log when main managed to redirect the streams.
                        System.err.println(line);
                    }
                    in.close();
                }
            } catch (Exception ex) {
                System.err.printf(String.format("WARNING: Unable to Collect system output.\n%s\n", ex.getMessage()));
                ex.printStackTrace(System.err);
            }

        } catch (IOException | InterruptedException ex) {
            //Catch and log the error.
            System.err.println(String.format("ERROR: Failed to run ITSM Bridge [%s]\n%s\n", command.toString(), ex.getMessage()));
            ex.printStackTrace(System.err);
        }
        System.out.printf("Run Application Complete\n");

    }

    /**
     * Returns path to user's home directory. Creates folder if it does not
     * exist
     *
     * @return
     */
    private static String getUserHomeFolder() {
        File itsmBridgeUserHome;

        // On Windows this gives <user.home>\AppData\Local\ITSMBridge; elsewhere it gives
        // <user.home>/ITSMBridge.
        if (System.getProperty("os.name").startsWith("Windows")) {
            itsmBridgeUserHome = new File(String.format("%s%sAppData%sLocal%sITSMBridge", System.getProperty("user.home"), File.separator, File.separator, File.separator));
        } else {
            itsmBridgeUserHome = new File(String.format("%s%sITSMBridge", System.getProperty("user.home"), File.separator));
        }

        if (!itsmBridgeUserHome.exists()) {
            // mkdir() creates only the last folder. If a parent such as AppData\Local is missing,
            // this returns "".
            if (!itsmBridgeUserHome.mkdir()) {
                // Failure is reported as "", not null. Callers treat "" as "no home folder".
                return "";
            }
        }
        return itsmBridgeUserHome.getPath();
    }

    public Image getLogo() {

        // The image is cached in the static field. A failed load leaves it null, so every later
        // call tries again.
        if (logo == null) {
            try {
                logo = new Image(getClass().getResource(PROD_ICON_32_PATH).toExternalForm());
            } catch (Exception ex) {
                System.err.println(String.format("ERROR: Failed to load image [%s]\n%s\n", PROD_ICON_32_PATH, ex.getMessage()));
                ex.printStackTrace(System.err);
            }

        }

        return logo;
    }

    /**
     * Gathers class path and returns as single string
     *
     * @param appPath
     * @param cfgSettings
     * @return
     */
    private String getClassPath(String appPath, ConfigurationSettings cfgSettings) {
        StringBuilder classPath = new StringBuilder(300);

        //ITSM Bridge will be the first in class path in case it is overriding other jars.
        classPath.append(appPath).append(File.pathSeparator);

        if (cfgSettings.getARAPISupported()) {
            classPath.append(cfgSettings.getARAPILib()).append(File.separator).append("*").append(File.pathSeparator);
        }

        if (cfgSettings.getOracleSupported()) {
            //Other drivers might need to be added here.
            classPath.append(cfgSettings.getOracleDriverPath()).append(File.pathSeparator);
        }
        // The result always ends with a path separator.
        return classPath.toString();
    }

}
