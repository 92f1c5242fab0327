/*
 * Handles mouse clicks on a row: when the click count exceeds one, it opens the row's mapping
 * through the factory's owner. Empty rows and items whose class is not exactly
 * DataMappingDefinition are ignored.
 */
package UI;

import app.mapping.DataMappingDefinition;
import javafx.event.EventHandler;
import javafx.scene.control.TableRow;
import javafx.scene.input.MouseEvent;

class RowDoubleClickHandler
    implements EventHandler<MouseEvent>
{
    final MappingRowFactory factory;

    RowDoubleClickHandler(MappingRowFactory factory) {
        this.factory = factory;
    }

    public void onRowClicked(MouseEvent event)
    {
        // Triple clicks also pass, since any count above one qualifies.
        if (event.getClickCount() > 1) {
            TableRow<DataMappingDefinition> c = (TableRow)event.getSource();
            if (c != null && c.getItem() != null && c.getItem().getClass() == DataMappingDefinition.class)
                factory.owner.openMapping(c.getItem());
        }
    }

    @Override
    public void handle(MouseEvent event)
    {
        onRowClicked(event);
    }
}
