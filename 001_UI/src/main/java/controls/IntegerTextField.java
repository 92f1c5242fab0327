/*
 * A text field whose TextFormatter filter vetoes any edit that would leave non-integer text; the
 * constructor installs the filter before setting the starting value, so that value goes through it
 * too.
 */
package controls;

import java.text.DecimalFormat;
import java.text.ParsePosition;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

public class IntegerTextField extends TextField {

    public IntegerTextField() {
        this(0);
    }

    public IntegerTextField(int integer) {
        super();
        final DecimalFormat format = new DecimalFormat("#");
        // Integer-only parsing makes the parser stop at a decimal point, so "1.5" ends at index 1
        // and is refused below.
        format.setParseIntegerOnly(true);

        // Ensure text actually is an integer.
        setTextFormatter(new TextFormatter<>((TextFormatter.Change c) -> {
            if(getText() != null && !getText().isEmpty()) {
                // Deleting everything is allowed so the user can clear the field and retype.
                if (c.getControlNewText().isEmpty()) {
                    return c ;
                }
                ParsePosition parsePosition = new ParsePosition(0);
                Object object = format.parse(c.getControlNewText(), parsePosition);

                // A partial parse is refused: "12a" yields 12 but stops at index 2 of 3.
                if (object == null || parsePosition.getIndex() < c.getControlNewText().length()) {
                    return null ;
                } else {
                    return c ;
                }
            } else {
                // While the field is empty, only accept a change whose text
                // is itself an integer.
                try {
                    Integer n = new Integer(c.getText());
                    return c;
                } catch(NumberFormatException exeption) {
                    return null;
                }
            }
        }));
        setText(Integer.toString(integer));

    }

}
