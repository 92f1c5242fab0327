/*
 * A table row for mappings whose disabled pseudo-class follows the inverse of the shown mapping's
 * enabled flag. Each time the row gets a non-empty item, it binds a new DisabledClassStateProperty
 * to that flag.
 */
package UI;

import app.mapping.DataMappingDefinition;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.scene.control.TableRow;

class DisabledStateRow
    extends TableRow<DataMappingDefinition>
{
    final MappingRowFactory factory;
    BooleanProperty disabledProperty = null;

    DisabledStateRow(MappingRowFactory factory)
    {
        this.factory = factory;
    }

    @Override
    protected void updateItem(DataMappingDefinition item, boolean empty)
    {
        super.updateItem(item, empty);
        if (!empty) {
            // Rows are reused for other items, so the previous binding is dropped first; otherwise
            // the old item's flag would keep styling this row.
            if (disabledProperty != null) {
                disabledProperty.unbind();
            }
            disabledProperty = new DisabledClassStateProperty(this, false);
            disabledProperty.bind(Bindings.not(item.enabledProperty()));
        }
        else if (disabledProperty != null) {
            disabledProperty.unbind();
            disabledProperty = null;
        }
    }
}
