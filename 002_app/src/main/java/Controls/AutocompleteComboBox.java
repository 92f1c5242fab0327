/*
 * Editable combo box that narrows its item list, as the user types, to entries whose text starts
 * with the editor text, ignoring case. The full list is kept in sourceItems. Each key release runs
 * handleKeyPress, which builds a filtered list and installs it through setItemsSilently so the
 * items listener does not replace sourceItems with the filtered copy. Opening the popup with empty
 * text, or with text equal to the selection, restores the full list. Losing focus resets the
 * editor to the selected value's text, and lastSelected remembers the last non-null value.
 */
package Controls;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.control.ComboBox;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class AutocompleteComboBox<T> extends ComboBox<T> {

    protected StringBuilder typedText;
    protected ObservableList<T> sourceItems;
    /**
     * Set when Backspace is released so that moveCaret puts the caret back where it was rather
     * than at the end; moveCaret clears it again.
     */
    protected boolean backspaced = false;
    /**
     * -1 means the caret goes to the end of the text; any other value is the caret position
     * recorded when Backspace was released.
     */
    protected int caretPos;
    /**
     * True only while setItemsSilently runs, so the items listener can tell filtering apart from a
     * new list set from outside.
     */
    boolean updatingItems = false;
    T lastSelected = null;

    public AutocompleteComboBox(ObservableList<T> items) {
        this();
        setItems(items);
    }

    public AutocompleteComboBox() {
        super();
        typedText = new StringBuilder();
        // Starts as the control's own list; a later setItems call from outside replaces it through
        // the items listener.
        this.sourceItems = getItems();
        setEditable(true);
        setOnKeyReleased(new EventHandler<KeyEvent>() {
            public void handle(KeyEvent ke) {
                // Shortcut combinations and the Ctrl key on its own return before any filtering.
                if (ke.isShortcutDown()) return;
                if (ke.getCode().equals(KeyCode.CONTROL)) return;
                // handleKeyPress returns true when the popup was closed, so the popup opens only
                // if there are matches and some text has been typed.
                if (handleKeyPress(ke.getCode(), ke.isControlDown()))
                    if (!getItems().isEmpty() && getEditor().getText().length() > 0 && !isShowing()) show();
            }
        });

        itemsProperty().addListener(new ChangeListener<ObservableList>() {
            @Override
            public void changed(ObservableValue<? extends ObservableList> ov, ObservableList t, ObservableList t1) {
                // Only lists set from outside become the new full list; filtered lists installed
                // by setItemsSilently are skipped.
                if (!updatingItems) sourceItems = getItems();
            }
        });
        valueProperty().addListener(new ChangeListener<T>() {

            @Override
            public void changed(ObservableValue<? extends T> ov, T t, T t1) {
                // Null values, such as the one set when Backspace reaches the start of the text,
                // leave lastSelected unchanged.
                if (t1 != null) lastSelected = t1;
            }
        });
        showingProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {
                // When the popup opens, the full list comes back if the editor is empty or shows
                // exactly the selected value's text, so that opening after a selection lists every
                // item rather than only prefix matches.
                if (!t && t1 && ((valueProperty().get() != null && valueProperty().get().toString().equals(getEditor().getText())) ||
                        getEditor().getText() == null || getEditor().getText().isEmpty()))
                    restoreItems();
                if (t && !t1 && valueProperty().get() == null) {
                }
            }
        });
        focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean t, Boolean t1) {

                if (!t && t1) {
                }
                // On focus loss, typed text that was never chosen is dropped: the editor shows the
                // selected value's text, or nothing if no value is selected.
                if (t && !t1) {
                    if (valueProperty().get() == null) {
                        getEditor().setText(null);
                    } else
                        getEditor().setText(valueProperty().get().toString());
                }
            }
        });
    }

    /**
     * UP and DOWN only move the caret to the end. Escape and Enter close the popup and return
     * false. The navigation keys, or any key with Ctrl held, return without filtering. Backspace
     * and all other keys go on to refilter the list. Wherever it returns a value, that value is
     * true when the popup is not showing.
     */
    private boolean handleKeyPress(KeyCode keyCode, boolean isCtrlPressed) {
        if (keyCode == KeyCode.UP) {
            caretPos = -1;
            moveCaret(getEditor().getText().length());
            return !isShowing();

        } else if (keyCode == KeyCode.DOWN) {
            caretPos = -1;
            moveCaret(getEditor().getText().length());
            return !isShowing();

        } else if (keyCode == KeyCode.BACK_SPACE) {
            backspaced = true;
            caretPos = getEditor().getCaretPosition();
            // Backspace released with the caret at the start clears the selection.
            if (caretPos <= 0) {
                setValue(null);
            }
        } else if (keyCode == KeyCode.ESCAPE) {
            hide();
            return false;
        } else if (keyCode == KeyCode.ENTER) {
            hide();
            return false;
        }
        if (keyCode == KeyCode.RIGHT || keyCode == KeyCode.LEFT
                || isCtrlPressed || keyCode == KeyCode.HOME
                || keyCode == KeyCode.END || keyCode == KeyCode.TAB) {
            return !isShowing();
        }

        // first remove all the items and add the items matching the text by 'startsWith' comparison
        ObservableList<T> list = FXCollections.observableArrayList();

        // The current value is placed first and kept whatever the text is; the loop below skips it
        // so it does not appear twice.
        if (getValue() != null)
            list.add(getValue());

        for (T item : sourceItems) {
            // Null items are kept for any text.
            if (item == null) list.add(item);
            else if (item.toString().toLowerCase().startsWith(getEditor().getText().toLowerCase())) {
                if (!item.equals(getValue())) list.add(item);
            }
        }
        // The editor text is saved before the items are replaced and written back afterwards, so
        // the typed text stays as it was after the list is swapped.
        String text = getEditor().getText();

        setItemsSilently(list);
        getEditor().setText(text);


        // After a Backspace the caret returns to the recorded position; otherwise it goes to the
        // end of the text.
        if (!backspaced) {
            caretPos = -1;
        }
        moveCaret(text.length());
        return !isShowing();
    }

    /**
     * Places the caret at caretPos, or at textLength when caretPos is -1, and then clears the
     * Backspace flag.
     */
    private void moveCaret(int textLength) {
        if (caretPos == -1) {
            getEditor().positionCaret(textLength);
        } else {
            getEditor().positionCaret(caretPos);


        }
        backspaced = false;

    }

    public void restoreItems() {
        // Reinstalls the full list without firing the sourceItems update.
        if (sourceItems != null) setItemsSilently(sourceItems);
    }


    /**
     * Returns the first item in the current, possibly filtered, list whose toString equals s
     * exactly, or null if none does.
     */
    protected T findItem(String s) {

        for (T item : getItems()) {
            if (item.toString().equals(s)) {
                return item;
            }
        }
        return null;
    }


    /**
     * Wraps setItems so the items listener sees updatingItems as true and keeps sourceItems.
     */
    void setItemsSilently(ObservableList list) {

        updatingItems = true;
        setItems(list);
        updatingItems = false;
    }

    @Override
    public void show() {
        // A disabled control is enabled again before its popup opens.
        if (isDisabled()) disableProperty().set(false);
        super.show();
    }

    public T getLastSelected() {
        return lastSelected;
    }
}
