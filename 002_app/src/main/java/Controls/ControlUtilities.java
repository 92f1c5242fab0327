/*
 * Shows a tooltip by hand at the mouse position, offset by 10 and 7 pixels, when the pointer
 * enters the control, and hides it when the pointer leaves.
 */
package Controls;

import javafx.event.EventHandler;
import javafx.scene.control.Control;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;

public class ControlUtilities {
  public static void attachTooltip(final Control node, final Tooltip t) {
    // These calls replace any mouse-entered and mouse-exited handlers already set on the control.
    node.setOnMouseEntered(new EventHandler<MouseEvent>() {
      @Override
      public void handle(MouseEvent mouseEvent)
      {
        // A tooltip whose text is empty is never shown.
        if (!t.getText().isEmpty()) t.show(node, mouseEvent.getScreenX() + 10, mouseEvent.getScreenY() + 7);
      }
    });
    node.setOnMouseExited(new EventHandler<MouseEvent>() {

      @Override
      public void handle(MouseEvent mouseEvent)
      {
        t.hide();
      }
    });
  }
}
