package UI;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/*
 * Two-list picker: moves items between an unselected and a selected list.
 */
public class ListSelectionController implements Initializable {

    private Stage stage;
    private boolean confirmed = false;

    @FXML
    private VBox root;

    @FXML
    private Label lblUnselected;

    @FXML
    private Label lblSelected;

    @FXML
    private ListView<String> lstUnselected;

    @FXML
    private ListView<String> lstSelected;

    @FXML
    private Button btnAdd;

    @FXML
    private Button btnRemove;

    @FXML
    private Button btnOk;

    @FXML
    private Button btnCancel;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        lstUnselected.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        lstSelected.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        btnAdd.disableProperty().bind(lstUnselected.getSelectionModel().selectedItemProperty().isNull());
        btnRemove.disableProperty().bind(lstSelected.getSelectionModel().selectedItemProperty().isNull());
    }

    public void setItems(List<String> all, List<String> selected) {
        lstUnselected.getItems().clear();
        lstSelected.getItems().clear();
        for (String item : all) {
            if (selected != null && selected.contains(item)) {
                lstSelected.getItems().add(item);
            } else {
                lstUnselected.getItems().add(item);
            }
        }
    }

    public void setUnselectedLabel(String text) {
        lblUnselected.setText(text);
    }

    public void setSelectedLabel(String text) {
        lblSelected.setText(text);
    }

    public void setStage(Stage stage) {
        this.stage = stage;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public List<String> getSelectedItems() {
        return new ArrayList<>(lstSelected.getItems());
    }

    @FXML
    private void handleAddAction(ActionEvent event) {
        moveItems(lstUnselected, lstSelected);
    }

    @FXML
    private void handleRemoveAction(ActionEvent event) {
        moveItems(lstSelected, lstUnselected);
    }

    @FXML
    private void handleOkAction(ActionEvent event) {
        confirmed = true;
        stage.close();
    }

    @FXML
    private void handleCancelAction(ActionEvent event) {
        confirmed = false;
        stage.close();
    }

    private void moveItems(ListView<String> from, ListView<String> to) {
        List<String> items = new ArrayList<>(from.getSelectionModel().getSelectedItems());
        from.getItems().removeAll(items);
        to.getItems().addAll(items);
    }
}
