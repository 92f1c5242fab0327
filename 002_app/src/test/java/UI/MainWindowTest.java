package UI;

import static org.junit.jupiter.api.Assertions.*;

import app.mapping.Licence;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * ITSM Bridge starts through its own start path: without a valid key the Licensing dialog opens, refuses a bad key,
 * and the File and Project menus stay disabled. Help still shows About and the user guide (absent here).
 */
public class MainWindowTest extends FxTest {

    @Test
    void windowOpensBehindTheLicenceGate() throws Exception {
        Path home = Files.createTempDirectory("home");
        System.setProperty("user.home", home.toString());
        Stage main = fx(Stage::new);
        CompletableFuture<Void> started = later(() -> {
            try {
                new ITSMBridge().start(main);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });

        Stage licensing = waitForWindow("ITSM Bridge - Licence Properties");
        Parent dialog = licensing.getScene().getRoot();
        fx(() -> {
            ((TextField) dialog.lookup("#txtCompany")).setText("Acme Ltd");
            ((TextField) dialog.lookup("#txtLicenceKey")).setText("ABCDEFGHJK");
            return null;
        });
        fire(dialog, "btnActivate");
        String status = fx(() -> ((Label) dialog.lookup("#lblStatus")).getText());
        assertTrue(status.startsWith(Licence.STATUS_INVALID_KEY) && status.contains("26 characters"), status);
        fire(dialog, "btnClose");
        started.get(30, TimeUnit.SECONDS);

        MenuBar bar = fx(() -> (MenuBar) main.getScene().lookup("#menuBar"));
        for (Menu menu : bar.getMenus()) {
            boolean gated = menu.getText().equals("File") || menu.getText().equals("Project");
            assertEquals(gated, menu.isDisable(), menu.getText());
        }
        assertTrue(main.isShowing());

        Menu help = bar.getMenus().get(bar.getMenus().size() - 1);
        later(() -> help.getItems().stream().filter(i -> "btnHelpAbout".equals(i.getId())).findFirst().get().fire());
        Parent about = waitForWindow("About ITSM Bridge").getScene().getRoot();
        assertEquals("Version 3.6.6", fx(() -> ((Label) about.lookup("#lblVersion")).getText()));
        assertEquals(status.split("\\R")[0], fx(() -> ((Label) about.lookup("#lblLicence")).getText()));
        fire(about, "btnOK");
        later(() -> help.getItems().stream().filter(i -> "mi_userguide".equals(i.getId())).findFirst().get().fire());
        Stage guide = waitForWindow("Cannot Open User Guide");
        assertTrue(fx(() -> ((TextArea) guide.getScene().lookup("#txtMessage")).getText()).contains("User Guide does not exist"));
        fx(() -> {  // Enter answers OK
            guide.getScene().getAccelerators().get(new KeyCodeCombination(KeyCode.ENTER)).run();
            return null;
        });
        assertFalse(fx(guide::isShowing));
        String settings = Files.readString(home.resolve("ITSMBridge").resolve("Settings.dat"));
        assertTrue(settings.contains("Acme Ltd") && settings.contains("ABCDEFGHJK"), settings);
    }
}
