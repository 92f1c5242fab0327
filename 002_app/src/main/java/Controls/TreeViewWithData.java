package Controls;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;

/**
 * A tree view whose root holds one child item per entry of a data list, kept in step with the list
 */
public class TreeViewWithData extends TreeView {

    private ObservableList data;
    private final ListChangeListener dataListener = new ListChangeListener() {
        @Override
        public void onChanged(Change c) {
            refreshItems();
        }
    };

    public TreeViewWithData() {
        super();
    }

    public void setData(ObservableList items) {
        if (data != null) data.removeListener(dataListener);
        data = items;
        if (data != null) data.addListener(dataListener);
        refreshItems();
    }

    private void refreshItems() {
        TreeItem root = getRoot();
        if (root == null) return;
        List<TreeItem> items = new ArrayList<>();
        if (data != null) {
            for (Object value : data) {
                TreeItem item = null;
                for (Object child : root.getChildren()) {
                    if (((TreeItem) child).getValue() == value) {
                        item = (TreeItem) child;
                        break;
                    }
                }
                items.add(item != null ? item : new TreeItem(value));
            }
        }
        root.getChildren().setAll(items);
        root.setExpanded(true);
    }
}
