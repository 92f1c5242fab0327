/*
 * Builds small status markers. Each call returns a new left-aligned HBox that holds one icon with
 * a hover tooltip. The three images are loaded once, when the class initializes, through resource
 * lookup on DialogHelper's class. Each kind has one tooltip, created on first use and then shared
 * by every icon of that kind.
 */
package app.dialog2;

import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

public class StatusIcons {

    /**
     * Image objects can be shared; each indicator wraps them in its own ImageView, because a node
     * can sit under only one parent.
     */
    private static final Image differenceImage = new Image(DialogHelper.class
            .getResourceAsStream("/resources/images/Difference.png"));
    private static final Image mandatoryImage = new Image(DialogHelper.class
            .getResourceAsStream("/resources/images/Mandatory.png"));
    private static final Image customImage = new Image(DialogHelper.class
            .getResourceAsStream("/resources/images/Custom.png"));

    /**
     * Each starts null and is set by its getter when the first indicator of that kind is built.
     */
    private static Tooltip mandatoryTooltip = null;
    private static Tooltip customTooltip = null;
    private static Tooltip differenceTooltip = null;

    private static Tooltip defaultTooltip = null;

    /**
     * Wraps the difference icon with a tooltip that invites a click.
     */
    public static Node differenceIndicator() {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);
        ImageView imgView = new ImageView(differenceImage);
        Tooltip.install(imgView, getDifferenceTooltip());
        hBox.getChildren().addAll(imgView);
        imgView.addEventFilter(MouseEvent.MOUSE_CLICKED, new EventHandler() {
            @Override
            public void handle(Event event) {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        });
        return hBox;
    }

    /**
     * Wraps the mandatory icon with its shared tooltip.
     */
    public static Node mandatoryIndicator() {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);
        ImageView imgView = new ImageView(mandatoryImage);
        Tooltip.install(imgView, getMandatoryTooltip());
        hBox.getChildren().addAll(imgView);
        return hBox;
    }

    /**
     * Wraps the custom-field icon with its shared tooltip.
     */
    public static Node customIndicator() {
        HBox hBox = new HBox();
        hBox.setAlignment(Pos.CENTER_LEFT);
        ImageView imgView = new ImageView(customImage);
        Tooltip.install(imgView, getCustomTooltip());
        hBox.getChildren().addAll(imgView);
        return hBox;
    }

    /**
     * Clearing the style classes before adding "tooltip" leaves exactly that one class, so the
     * styling comes from the "tooltip" rule alone. Later calls return the same instance.
     */
    private static Tooltip getMandatoryTooltip() {
        if (mandatoryTooltip == null) {
            mandatoryTooltip = new Tooltip("Mandatory");
            mandatoryTooltip.getStyleClass().clear();
            mandatoryTooltip.getStyleClass().add("tooltip");
        }
        return mandatoryTooltip;
    }

    private static Tooltip getCustomTooltip() {
        if (customTooltip == null) {
            customTooltip = new Tooltip("Custom Field");
            customTooltip.getStyleClass().clear();
            customTooltip.getStyleClass().add("tooltip");
        }
        return customTooltip;
    }

    private static Tooltip getDifferenceTooltip() {
        if (differenceTooltip == null) {
            differenceTooltip = new Tooltip("Difference(s) detected - click for details");
            differenceTooltip.getStyleClass().clear();
            differenceTooltip.getStyleClass().add("tooltip");
        }
        return differenceTooltip;
    }

}
