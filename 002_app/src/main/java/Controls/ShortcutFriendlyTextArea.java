package Controls;

import java.util.Map;

import javafx.event.EventHandler;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;

/**
 * A text area that lets the scene's Shortcut accelerators (e.g. CTRL+A Apply) run while it has focus
 */
public class ShortcutFriendlyTextArea extends TextArea {

    public ShortcutFriendlyTextArea() {
        super();
        passShortcuts(this);
    }

    static void passShortcuts(final TextInputControl control) {
        control.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                if (!event.isShortcutDown() || control.getScene() == null) return;
                for (Map.Entry<KeyCombination, Runnable> accelerator : control.getScene().getAccelerators().entrySet()) {
                    if (accelerator.getKey().match(event)) {
                        accelerator.getValue().run();
                        event.consume();
                        return;
                    }
                }
            }
        });
    }
}
