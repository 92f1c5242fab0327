/*
 * Hosts the query builder inside a modal-style window, loading QueryBuilder.fxml into its own pane
 * and handing the builder the stage, form, data model and starting text. setStageTitle must run
 * before open, because open passes the stage to the builder. OK builds the query and closes only
 * when building succeeds, while Cancel closes with the cancelled flag still set.
 */
package UI;

import app.dialog.Dialogs;
import app.mapping.DataMappingDefinition;
import app.mapping.Project2;
import expression.Expression;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

public class QueryBuilderDialog implements Initializable {

    @FXML
    private Pane paneBuilder;
    @FXML
    private Button btnCancel;
    @FXML
    private Button btnOK;
    @FXML
    private Label lblWarning;

    private Stage stage;
    private Project2 owner;
    private Expression.ExpressionType rootType = Expression.ExpressionType.SOURCE_FILTER;
    /**
     * Starts true, so the window counts as cancelled unless OK completes a successful build.
     */
    private boolean cancelled = true;
    private QueryBuilderController builder;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) { }

    public void setStageTitle(final Stage s, final String title) {
        this.stage = s;
        this.stage.setTitle(title);
    }

    public String getQuery() {
        return this.builder.getQuery();
    }

    public boolean isCancelled() {
        return this.cancelled;
    }

    public String getWarning() {
        return this.lblWarning.getText();
    }

    /**
     * Loads a fresh builder, replaces the pane's contents, and configures it for the given type.
     * If loading or configuring throws, an error dialog is shown and the method returns before
     * anchoring. A failed setQueryText shows the builder's current error message as the warning.
     */
    public void open(final DataMappingDefinition dmd, final String formName, final Expression.ExpressionType qt, final String initialQueryString) {
        final FXMLLoader loader = new FXMLLoader(getClass().getResource("QueryBuilder.fxml"));
        final Pane pane;
        try {
            this.owner = dmd.getProject();
            this.rootType = qt;
            pane = loader.load();
            this.paneBuilder.getChildren().clear();
            this.paneBuilder.getChildren().add(pane);
            this.builder = loader.getController();
            this.builder.setStage(this.stage);
            this.builder.configure(formName, dmd, qt);
            if (this.builder.setQueryText(initialQueryString)) {
                this.lblWarning.setText(null);
            } else {
                this.lblWarning.setText(this.builder.getErrorMessage());
            }
        } catch (Exception ex) {
            Dialogs.showExceptionError(this.owner, "Failed to Load Query Builder", ex);
            return;
        }
        // Anchors all four edges at zero so the builder fills the host pane.
        AnchorPane.setBottomAnchor(pane, 0.0);
        AnchorPane.setTopAnchor(pane, 0.0);
        AnchorPane.setLeftAnchor(pane, 0.0);
        AnchorPane.setRightAnchor(pane, 0.0);
    }

    @FXML
    private void handleCancelAction(ActionEvent event) {
        this.cancelled = true;
        this.stage.close();
    }

    @FXML
    private void handleOKAction(ActionEvent event) {
        // A failed build leaves the window open, showing the message as the warning and in an
        // error dialog.
        try {
            this.builder.buildQuery();
            this.lblWarning.setText(null);
        } catch (Exception ex) {
            this.lblWarning.setText(ex.getMessage());
            Dialogs.showExceptionError(this.owner, "Invalid Query", ex);
            return;
        }
        this.cancelled = false;
        this.stage.close();
    }

}
