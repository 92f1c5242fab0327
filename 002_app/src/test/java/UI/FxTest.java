package UI;

import static org.junit.jupiter.api.Assertions.assertTrue;

import app.mapping.Connection2;
import app.mapping.Project;
import app.mapping.Project2;
import app.mapping.RemedyConnection;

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
import javafx.scene.control.TextArea;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;

/**
 * Runs test steps on the JavaFX thread and finds the windows the program opens.
 */
abstract class FxTest {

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
        return f.get(30, TimeUnit.SECONDS);
    }

    /** Runs a step that opens a modal window, without waiting for it. */
    static CompletableFuture<Void> later(Runnable r) {
        CompletableFuture<Void> f = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                r.run();
                f.complete(null);
            } catch (Throwable t) {
                f.completeExceptionally(t);
            }
        });
        return f;
    }

    static Stage waitForWindow(String title) throws Exception {
        for (int i = 0; i < 200; i++) {
            Stage s = fx(() -> Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()
                    && title.equals(((Stage) w).getTitle())).map(w -> (Stage) w).findFirst().orElse(null));
            if (s != null) {
                return s;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("No window " + title + " among " + fx(() -> Window.getWindows().stream()
                .map(w -> w instanceof Stage ? ((Stage) w).getTitle() : w.toString()).collect(java.util.stream.Collectors.toList())));
    }

    static void waitFor(Callable<Boolean> condition, String what) throws Exception {
        for (int i = 0; i < 200; i++) {
            if (fx(condition)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Timed out waiting for " + what);
    }

    /** Reads the message of a Dialogs popup and closes it with its first button. */
    static String closePopup(String title) throws Exception {
        Stage popup = waitForWindow(title);
        return fx(() -> {
            String message = ((TextArea) popup.getScene().lookup("#txtMessage")).getText().trim();
            ((Button) popup.getScene().lookup("#btn1")).fire();
            return message;
        });
    }

    /** Clicks a button that opens a modal window, without waiting for it. */
    static void press(javafx.scene.Parent root, String id) {
        later(() -> ((Button) root.lookup("#" + id)).fire());
    }

    static void fire(javafx.scene.Parent root, String id) throws Exception {
        fx(() -> {
            Button b = (Button) root.lookup("#" + id);
            assertTrue(b != null && !b.isDisabled(), id);
            b.fire();
            return null;
        });
    }

    /** A new project in the folder with Remedy connections to the stand-in servers localhost (source) and target. */
    static Project2 remedyProject(Path folder, String name) throws Exception {
        Project definition = new Project(name, Files.createTempDirectory(folder, "projects").toString(), null, null);
        Project2 project = new Project2(definition);
        definition.setProjectFiles(project);
        for (Connection2.Role role : new Connection2.Role[]{Connection2.Role.SOURCE, Connection2.Role.TARGET}) {
            RemedyConnection connection = new RemedyConnection(project, role, false);
            connection.setServerName(role == Connection2.Role.SOURCE ? "localhost" : "target");
            connection.setCredentials("Demo", "demo", false);
            if (role == Connection2.Role.SOURCE) definition.setSource(connection);
            else definition.setTarget(connection);
        }
        return project;
    }

    /** The main window as ITSMBridge.start opens it; its menu items are found by fx:id in the loader's namespace. */
    static FXMLLoader mainWindow() throws Exception {
        FXMLLoader loader = new FXMLLoader(ProjectWindowController.class.getResource("Application.fxml"));
        fx(() -> {
            Parent root = loader.load();
            Stage stage = new Stage();
            ((ProjectWindowController) loader.getController()).bindStage(stage);
            stage.setScene(new Scene(root, 1200, 800));
            stage.show();
            return null;
        });
        return loader;
    }

    /** The main window with the project open and connected. */
    static FXMLLoader mainWindow(Project2 project) throws Exception {
        FXMLLoader main = mainWindow();
        fx(() -> {
            ((ProjectWindowController) main.getController()).setCurrentProject(project);
            return null;
        });
        waitFor(() -> project.isConnected() && !((ProjectWindowController) main.getController()).treeProject.isDisabled(), "the project open");
        return main;
    }
}
