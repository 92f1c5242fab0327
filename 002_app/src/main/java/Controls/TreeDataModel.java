package Controls;

import javafx.collections.ObservableList;

/**
 * An item of the project tree that holds child items
 */
public interface TreeDataModel<T> {

    ObservableList getTreeItems();
}
