package Controls;

import javafx.scene.control.TextField;

/**
 * A text field that lets the scene's Shortcut accelerators (e.g. CTRL+A Apply) run while it has focus
 */
public class ShortcutFriendlyTextField extends TextField {

    public ShortcutFriendlyTextField() {
        super();
        ShortcutFriendlyTextArea.passShortcuts(this);
    }
}
