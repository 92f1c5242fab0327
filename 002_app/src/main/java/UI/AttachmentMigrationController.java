/*
 * Binds an attachment-migration settings dialog to a DataMappingDefinition. loadSettings stores
 * the definition, fills the combo boxes from it and sets their values. From then on, one shared
 * invalidation listener copies edits to the combo boxes and the chunk size field back into that
 * same definition. The three attachment option labels serve both as display text and as keys for
 * the stored numbers 0, 1 and 2. initialize must run before loadSettings, because it registers the
 * listener and creates the option list that loadSettings fills.
 */
package UI;

import controls.IntegerTextField;

import app.convert.BaseServer;
import app.dialog.Dialogs;
import app.mapping.DataMappingDefinition;
import app.mapping.SettingsManager;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

public class AttachmentMigrationController implements Initializable {
	
	/**
	 * Each label is shown in cboAttachmentOption and is also matched in the listener's switch, so
	 * renaming one changes both the display and the mapping to the stored option number.
	 */
	private static final String allAttachmentsOption       = "All Attachments";
	private static final String noAttachmentsOption       = "No Attachments";
	private static final String selectedAttachmentsOption  = "Selected Attachments";
	
	@FXML private ComboBox<String>    cboBusinesHoursRestriction;
	@FXML private ComboBox<String>    cboUpdateActionOption;
	@FXML private ComboBox<String>    cboCreateActionOption;
	@FXML private CheckBox            chkEnabled;
	
	@FXML private IntegerTextField    txtMigrationChunkSize;
	
	@FXML private Label 			  lblMigrationMethod;
	@FXML private ComboBox<String>    cboMigrationMethod;
	
	private Stage                     dialogStage;
	@FXML private AnchorPane          paneMain;
	
	@FXML private Label               lblAttachmentMigrationOption;
	@FXML private ComboBox<String>    cboAttachmentOption;
	@FXML private Label               lblselectedAttachments;
	@FXML private TextArea            txtSelectedAttachments;
	@FXML private Button              btnSelectAttachments;
	
	/**
	 * Set by loadSettings; the listener dereferences it without a null check, so no listened
	 * control may change value before loadSettings assigns it.
	 */
	private DataMappingDefinition     migrationSettings;
	
	/**
	 * Tells the changed property apart by its bean, which is the control that owns it, and writes
	 * that control's current value into migrationSettings; as an invalidation listener it reads
	 * current values rather than old and new pairs.
	 */
	private final InvalidationListener    changeListener = new InvalidationListener() {
		@Override
		public void invalidated(Observable observable) {
			if (observable instanceof Property) {
               if (((Property<?>) observable).getBean() == AttachmentMigrationController.this.cboUpdateActionOption) {
            	   AttachmentMigrationController.this.migrationSettings.setUpdateOption(AttachmentMigrationController.this.cboUpdateActionOption.getValue());
               }
               else if (((Property<?>) observable).getBean() == AttachmentMigrationController.this.cboCreateActionOption) {
            	   AttachmentMigrationController.this.migrationSettings.setCreateOption(AttachmentMigrationController.this.cboCreateActionOption.getValue());
               }
               else if (((Property<?>) observable).getBean() == AttachmentMigrationController.this.cboMigrationMethod) {
            	   AttachmentMigrationController.this.migrationSettings.setMigrateMethod(AttachmentMigrationController.this.cboMigrationMethod.getValue());
               }
               else if (((Property<?>) observable).getBean() == AttachmentMigrationController.this.cboBusinesHoursRestriction) {
            	   // A failure while converting the business hours label is logged through the
            	   // definition's logger instead of escaping the listener.
            	   try {
					applyBusinessHours();
				} catch (Exception ex) {
					AttachmentMigrationController.this.migrationSettings.getLogger().logError(ex);
				}
               } 
               else if (((ReadOnlyProperty<?>) observable).getBean() == AttachmentMigrationController.this.txtMigrationChunkSize) {
            	   // The chunk size is passed on as the field's text as it stands, with no
            	   // conversion in this class.
            	   AttachmentMigrationController.this.migrationSettings.setMigrationChunkSize(AttachmentMigrationController.this.txtMigrationChunkSize.getText());
               }
               else if (((ReadOnlyProperty<?>) observable).getBean() == AttachmentMigrationController.this.cboAttachmentOption) {
            	   // A null value leaves the stored option untouched; a switch on a null String
            	   // would throw.
            	   if (AttachmentMigrationController.this.cboAttachmentOption.valueProperty().getValue() != null) {
            		   int attachOpt;
            		   // Labels map to stored numbers: 'No Attachments' to 0, 'Selected
            		   // Attachments' to 1, 'All Attachments' to 2; any other string also gives 0.
            		   switch (AttachmentMigrationController.this.cboAttachmentOption.valueProperty().getValue()) {
            		   case noAttachmentsOption:
            			   attachOpt = 0;
            			   break;
            		   case selectedAttachmentsOption:
            			   attachOpt = 1;
            			   break;
            		   case allAttachmentsOption:
            			   attachOpt = 2;
            			   break;
            		   default:
            			   attachOpt = 0;
            			   break;
            		   }
            		   AttachmentMigrationController.this.migrationSettings.setAttachmentsOption(attachOpt);
            	   }
               }
            }
			else {
				// Reached only for observables that are not writable Properties; in that case the
				// chunk size is stored only once its field has lost focus.
				if (observable instanceof ReadOnlyProperty) {
	               if (((ReadOnlyProperty<?>) observable).getBean() == AttachmentMigrationController.this.txtMigrationChunkSize) {
	            	   if (! AttachmentMigrationController.this.txtMigrationChunkSize.focusedProperty().getValue()) { 
	            		   AttachmentMigrationController.this.migrationSettings.setMigrationChunkSize(AttachmentMigrationController.this.txtMigrationChunkSize.getText());
	            	   }
	               }
				}
			}
		}
	};

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		
        cboBusinesHoursRestriction.setItems(DataMappingDefinition.getBusinessHoursLabels());
        cboUpdateActionOption.setItems(DataMappingDefinition.getUpdateOptionLabels());  		
        cboCreateActionOption.setItems(DataMappingDefinition.getCreateOptionLabels());  		
        
        // Every listened property reports to the same changeListener, which dispatches on the
        // owning control.
        cboBusinesHoursRestriction.valueProperty().addListener(changeListener);
        cboUpdateActionOption.valueProperty().addListener(changeListener);
        cboCreateActionOption.valueProperty().addListener(changeListener);
        cboMigrationMethod.valueProperty().addListener(changeListener);
        cboAttachmentOption.valueProperty().addListener(changeListener);
        txtSelectedAttachments.textProperty().addListener(changeListener);
        txtMigrationChunkSize.textProperty().addListener(changeListener);
		
		// The label follows the method combo's disabled state, which loadSettings decides.
		lblMigrationMethod.disableProperty().bind(cboMigrationMethod.disableProperty());
		
		// Starts empty; loadSettings adds the options allowed for the project's schema difference.
		cboAttachmentOption.setItems(FXCollections.<String>observableArrayList());
	}
	
	@SuppressWarnings("unchecked")
	public void loadSettings (DataMappingDefinition settings) throws Exception {
		// Stored first because each setValue below fires changeListener, which writes into this
		// definition; loading a value therefore also passes it straight back through the matching
		// setter.
		this.migrationSettings = settings;
		cboMigrationMethod.setItems(FXCollections.observableArrayList(BaseServer.getMethodLabels(migrationSettings.getProject().getTargetServer().getServerName(), true)));
		// With two or fewer method labels the combo is locked; for example, a server offering
		// exactly two methods shows them but the user cannot change the choice.
		cboMigrationMethod.disableProperty().set(cboMigrationMethod.getItems().size() <= 2);
		cboMigrationMethod.setValue(BaseServer.getLabel(migrationSettings.getMigrateMethod()));
		cboBusinesHoursRestriction.setValue(DataMappingDefinition.getBusinessHoursLabel(this.migrationSettings.getBusinessHours()));
		// Bidirectional, so the checkbox and the definition's enabled flag stay equal without
		// going through changeListener.
		chkEnabled.selectedProperty().bindBidirectional((Property<Boolean>) this.migrationSettings.enabledProperty());
		// The attachment choice is disabled for schema differences 0 and 3 and enabled for every
		// other value.
		cboAttachmentOption.setDisable (migrationSettings.getProject().getSchemaDifference() == 0 || migrationSettings.getProject().getSchemaDifference() == 3);
		lblAttachmentMigrationOption.disableProperty().bind(cboAttachmentOption.disableProperty());
		// 'Selected Attachments' is offered only for schema difference 2; for any other value the
		// list text area is disabled and emptied.
		cboAttachmentOption.getItems().addAll(noAttachmentsOption,allAttachmentsOption);
		if (migrationSettings.getProject().getSchemaDifference() != 2) {
			txtSelectedAttachments.setDisable(true);
			txtSelectedAttachments.setText(null);
		} else {
			cboAttachmentOption.getItems().add(selectedAttachmentsOption);
			// Here the text area is enabled only while the combo shows 'Selected Attachments', and
			// it displays the description of the stored field selection.
			txtSelectedAttachments.disableProperty().bind(cboAttachmentOption.valueProperty().isNotEqualTo(selectedAttachmentsOption));
			txtSelectedAttachments.setText(migrationSettings.getAttachments().describe());
		}
		// Reverses the listener's mapping: 1 selects 'Selected Attachments', 2 selects 'All
		// Attachments', and anything else selects 'No Attachments'; setting the value fires the
		// listener, which stores the same number back.
		switch (migrationSettings.getAttachmentsOption()) {
		case 1 :
			cboAttachmentOption.setValue(selectedAttachmentsOption);
			break;
		case 2 :
			cboAttachmentOption.setValue(allAttachmentsOption);
			break;
		default:
			cboAttachmentOption.setValue(noAttachmentsOption);
		}
		// The select button and its label follow the text area's disabled state, so all three
		// enable and disable together.
		btnSelectAttachments.disableProperty().bind(txtSelectedAttachments.disableProperty());
		lblselectedAttachments.disableProperty().bind(txtSelectedAttachments.disableProperty());

		// Labels are looked up with true as the second argument; the listener later stores the
		// combo's label string through setUpdateOption and setCreateOption.
		cboUpdateActionOption.setValue(SettingsManager.labelForUpdateOption(migrationSettings.getUpdateOption(),true));
		cboCreateActionOption.setValue(SettingsManager.labelForCreateOption(migrationSettings.getCreateOption(),true));
		// The chunk size goes through toOptionalString before display; the resulting setText fires
		// the listener and stores the text back.
		txtMigrationChunkSize.setText(SettingsManager.toOptionalString(migrationSettings.getMigrationChunkSize()));

	}
	public void setDialogStage(Stage stage) {
		dialogStage = stage;
	}
	
	/**
	 * Converts the business hours label back into the definition's value; called from
	 * changeListener, which logs any exception.
	 */
	private void applyBusinessHours () {
		this.migrationSettings.setBusinessHours(DataMappingDefinition.businessHoursFromLabel(this.cboBusinesHoursRestriction.getValue()));
	}

	private void applyEnabled () {
		this.migrationSettings.setEnabled(chkEnabled.isSelected());
	}

	@FXML
	private void handleSelectAttachments(ActionEvent event) {
		Stage    newStage;
		try {
			FXMLLoader loader = new FXMLLoader(getClass().getResource("/UI/ListSelectionDialog.fxml"));
            	newStage  = new Stage();
            	// The controller exists only after load, so getController must follow this call.
            	Parent root = (Parent) loader.load();
            	ListSelectionController controller = loader.getController();
            	newStage.initStyle(StageStyle.UTILITY);
            	controller.setItems(migrationSettings.getProject().getSourceCache().findFieldNameList(migrationSettings.getSourceForm(), null, "Attachment", false, null, null), migrationSettings.getAttachments().getFields());
            	Scene scene = new Scene(root);
            	newStage.setScene(scene);
            	newStage.setTitle("Select Source Attachments to Migrate");
            	controller.setUnselectedLabel("Do not migrate these Attachment Fields");
            	controller.setSelectedLabel("Migrate these Attachment Fields");
            	controller.setStage(newStage);
            	newStage.initModality(Modality.APPLICATION_MODAL);
            	newStage.showAndWait();
		
            	if (controller.isConfirmed()) {
            		migrationSettings.getAttachments().setFields(controller.getSelectedItems());
            		txtSelectedAttachments.setText(migrationSettings.getAttachments().describe());
            	}
		} catch (Exception ex) {
			System.err.printf("Class: %s", Dialogs.getInstance().getClass().getName());
			System.err.printf(ex.getMessage());
		}
	}
}
