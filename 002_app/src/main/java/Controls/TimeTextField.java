package Controls;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * A text field that holds either nothing or a time of day (HH:mm). A digit typed first, or at the start, sets the
 * hour (3 to 9 as 03 to 09); later digits overwrite the digit at the caret. The text is never other than a time.
 */
public class TimeTextField extends TextField {

    private static final String TIME_PATTERN = "([01]\\d|2[0-3]):[0-5]\\d";

    public TimeTextField() {
        super();
        setPromptText("HH:mm");
        setTextFormatter(new TextFormatter<String>(change -> {
            if (change.getControlNewText().isEmpty() || change.getControlNewText().matches(TIME_PATTERN)) return change;
            String digit = change.getText();
            if (!digit.matches("\\d")) return null;
            boolean empty = change.getControlText().isEmpty();
            int pos = change.getRangeStart() == 2 ? 3 : change.getRangeStart();
            if (empty || pos == 0) {
                boolean singleDigitHour = digit.compareTo("2") > 0;
                change.setRange(0, empty ? 0 : 2);
                change.setText((singleDigitHour ? "0" + digit : digit + "0") + (empty ? ":00" : ""));
                change.setCaretPosition(singleDigitHour ? 3 : 1);
            } else if (pos < 5) {
                change.setRange(pos, pos + 1);
                change.setCaretPosition(pos == 1 ? 3 : pos + 1);
            } else {
                return null;
            }
            change.setAnchor(change.getCaretPosition());
            return change.getControlNewText().matches(TIME_PATTERN) ? change : null;
        }));
    }
}
