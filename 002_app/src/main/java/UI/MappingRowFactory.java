/*
 * Builds rows for the mappings table. Each row is a DisabledStateRow styled with the shared
 * disabled pseudo-class and carries a click filter that opens the row's mapping through the owning
 * controller on a double-click.
 */
package UI;

import app.mapping.DataMappingDefinition;
import javafx.css.PseudoClass;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

class MappingRowFactory
    implements Callback<TableView<DataMappingDefinition>, TableRow<DataMappingDefinition>>
    {
        final PseudoClass disablePseudoClass;
        final DmdListController owner;

        MappingRowFactory(DmdListController owner, PseudoClass disablePseudoClass) {
            this.owner = owner;
            this.disablePseudoClass = disablePseudoClass;
        }

        @Override
        public TableRow<DataMappingDefinition> call(TableView<DataMappingDefinition> mappingTableView)
        {
            DisabledStateRow row = new DisabledStateRow(this);
            // row click handler
            row.addEventFilter(MouseEvent.MOUSE_CLICKED, new RowDoubleClickHandler(this));
            return row;
        }
    }
