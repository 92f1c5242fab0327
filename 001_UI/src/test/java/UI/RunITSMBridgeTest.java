package UI;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import model.ConfigurationSettings;

/**
 * The launcher's jobs: the configuration dialog writes config.cfg and loads it back, refuses invalid settings, and
 * the java command line is built from the settings.
 */
public class RunITSMBridgeTest {

    @TempDir
    Path dir;

    @BeforeAll
    static void startFx() {
        try {
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
        }
        Platform.setImplicitExit(false);
    }

    static <T> T fx(Callable<T> c) throws Exception {
        CompletableFuture<T> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                f.complete(c.call());
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f.get(20, TimeUnit.SECONDS);
    }

    /** Opens the dialog as RunITSMBridge.runConfigurationTool does. */
    private Parent openDialog(File cfg) throws Exception {
        return fx(() -> {
            FXMLLoader loader = new FXMLLoader(RunITSMBridge.class.getResource("ConfigOptions.fxml"));
            Parent root = loader.load();
            ConfigOptionsController c = loader.getController();
            Stage stage = new Stage();
            c.setStage(stage);
            stage.setScene(new Scene(root));
            c.initialiseSettings(false, cfg);
            stage.show();
            return root;
        });
    }

    private static void set(Parent root, String id, String text) throws Exception {
        fx(() -> {
            ((TextField) root.lookup("#" + id)).setText(text);
            return null;
        });
    }

    private static Stage waitForWindow(String title) throws Exception {
        for (int i = 0; i < 100; i++) {
            Stage s = fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle()))
                    .map(w -> (Stage) w).findFirst().orElse(null));
            if (s != null) {
                return s;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No window " + title);
    }

    @Test
    void applyWritesConfigAndItLoadsBack() throws Exception {
        File cfg = dir.resolve("config.cfg").toFile();
        Path lib = Files.createDirectories(dir.resolve("arlib"));
        for (String jar : new String[]{"arapi91.jar", "arapiext91.jar", "ardoc91.jar", "log4j-1.2.14.jar"}) {
            Files.createFile(lib.resolve(jar));
        }
        Parent root = openDialog(cfg);
        fx(() -> {
            ((CheckBox) root.lookup("#chkSupportAR")).setSelected(true);
            return null;
        });
        set(root, "txtARAPIPath", lib.toString());
        set(root, "txtMaxMemory", "2048");
        set(root, "txtInitialMemory", "256");
        set(root, "txtAdditionalParams", "-Dx=1");
        fx(() -> {
            ((Button) root.lookup("#btnApply")).fire();
            return null;
        });
        String text = Files.readString(cfg.toPath());
        assertTrue(text.contains("Memory_Max_MB : 2048"), text);
        assertTrue(text.contains("Path_To_ARAPI_LIB : " + lib), text);

        Parent again = openDialog(cfg);
        assertEquals("2048", fx(() -> ((TextField) again.lookup("#txtMaxMemory")).getText()));
        assertEquals("-Dx=1", fx(() -> ((TextField) again.lookup("#txtAdditionalParams")).getText()));
        assertTrue(fx(() -> ((CheckBox) again.lookup("#chkSupportAR")).isSelected()));
        assertTrue(fx(() -> again.lookup("#btnApply").isDisabled()), "nothing changed since the load");
        set(again, "txtARAPIPath", dir.toString());
        assertFalse(fx(() -> again.lookup("#btnApply").isDisabled()), "the AR API folder changed");
    }

    @Test
    void applyRefusesInitialMemoryAboveMaximum() throws Exception {
        File cfg = dir.resolve("config.cfg").toFile();
        Parent root = openDialog(cfg);
        set(root, "txtMaxMemory", "256");
        set(root, "txtInitialMemory", "512");
        Platform.runLater(() -> ((Button) root.lookup("#btnApply")).fire());
        Stage popup = waitForWindow("Invalid Configuration Settings");
        String message = fx(() -> ((TextArea) popup.getScene().lookup("#txtMessage")).getText());
        assertTrue(message.contains("Max Memory should not be less than Initial Memory"), message);
        fx(() -> {
            ((Button) popup.getScene().lookup("#btn1")).fire();
            return null;
        });
        assertFalse(cfg.exists());
    }

    @Test
    void commandLineIsBuiltFromTheSettings() throws Exception {
        System.setProperty("user.home", dir.toString());
        ConfigurationSettings settings = new ConfigurationSettings();
        settings.setPathToJava("echo");
        settings.setMaxMemory(900);
        settings.setInitialMemory(300);
        settings.setOtherJVMParams("--add-modules javafx.controls");
        settings.setARAPILib("/opt/arlib");
        settings.setOracleDriverPath("/opt/ojdbc11.jar");
        Method run = RunITSMBridge.class.getDeclaredMethod("runITSMBridgeApplication", String.class, ConfigurationSettings.class);
        run.setAccessible(true);
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            run.invoke(new RunITSMBridge(), "/apps/ITSMBridge.jar", settings);
        } finally {
            System.setOut(out);
        }
        String sep = File.pathSeparator;
        assertTrue(captured.toString().contains("echo -Xmx900m -Xms300m --add-modules javafx.controls -noverify -cp /apps/ITSMBridge.jar"
                + sep + "/opt/arlib" + File.separator + "*" + sep + "/opt/ojdbc11.jar" + sep + " UI.ITSMBridge "
                + dir.resolve("ITSMBridge").resolve("error.log")), captured.toString());

        settings.setARAPILib(null);
        settings.setOracleDriverPath(null);
        settings.setOtherJVMParams("-XX:ErrorFile=/tmp/hs_err_pid%p.log");  // a placeholder, not a format
        captured.reset();
        System.setOut(new PrintStream(captured, true));
        try {
            run.invoke(new RunITSMBridge(), "/apps/ITSMBridge.jar", settings);
        } finally {
            System.setOut(out);
        }
        assertTrue(captured.toString().contains("-XX:ErrorFile=/tmp/hs_err_pid%p.log -noverify -jar /apps/ITSMBridge.jar "), captured.toString());
    }
}
