package Controls;

import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;

/**
 * A tooltip that stays shown while the mouse is over its node
 */
public class UnlimitedDurationTooltip extends Tooltip {

    public UnlimitedDurationTooltip(String text) {
        super(text);
        setShowDuration(Duration.INDEFINITE);
    }

    public static void installTooltip(Node node, Tooltip t) {
        Tooltip.install(node, t);
    }
}
