/*
 * Rewrites the IMG tags in an HTML string so that each src points at an attachment already
 * migrated to the target system, and copies the rest of the text through. evaluate takes the HTML
 * and two parallel lists, target file names and target attachment ids, and passes them to
 * replaceImageTags. replaceImageTags walks the text with a CharCursor and builds an HtmlTag for
 * each tag. Only IMG tags have their attributes parsed into TagAttribute objects and rebuilt.
 * findAttachmentId resolves each arattid value through the source record's attachment name. All
 * three inner classes share the cursor position: HtmlTag and TagAttribute advance it, and
 * parseAttributes puts it back afterwards.
 */
package app.string.function;

import app.connection.Logger;
import app.field.Form2;
import app.field.FormCache;
import app.field.FormField;
import app.model.FieldValue;
import app.model.RecordEntry;
import com.bmc.arsys.api.AttachmentValue;
import com.bmc.arsys.api.Value;
import expression.AbstractFunction;
import expression.AssignmentExpression;
import expression.Value2;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Function to obtain the source attachment id, and create a link to
 * the corresponding target instance.
 */
public class ImageTagMigrateFunction extends AbstractFunction {
    /**
     * The name is also put into the message of any exception that evaluate rethrows.
     */
    @Override
    public String getName() {
        return "SNOW_REPLACE_ARS_IMG_TAG";
    }

    @Override
    public AssignmentExpression.DataType2 getReturnType() {
        return AssignmentExpression.DataType2.STRING;
    }

    @Override
    public AssignmentExpression.DataType2[] getParameterTypes() {
        // The parameters are the HTML, the target file names, the target attachment ids and the
        // source attachment field ids, in that order. evaluate reads only the first three; the
        // fourth is read only by collectNames.
        return new AssignmentExpression.DataType2[]{AssignmentExpression.DataType2.STRING, AssignmentExpression.DataType2.STRING, AssignmentExpression.DataType2.STRING, AssignmentExpression.DataType2.STRING};
    }

    @Override
    public Value2 evaluate(FormCache fieldCache, FormCache variableCache, String form, RecordEntry sourceEntry, RecordEntry targetEntry, AssignmentExpression.DataType2 targetDataType) throws Exception {
        try {
            Logger log = fieldCache.getLogger();
            // The check avoids formatting the message when detail logging is off.
            if (log.isDetailEnabled()) {
                log.logFormat(Logger.Level.DETAIL, "Updating Image Tags: source ID=%s", sourceEntry.getEntryId());
            }
            // The fourth parameter is not evaluated here.
            Value2 param1 = getParameter(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
            Value2 param2 = getParameter(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
            Value2 param3 = getParameter(2).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
            // The HTML parameter is left out of this check. If its text is null, replaceImageTags
            // returns null and the result becomes an empty Value2.
            checkNotNull(param2, param3); // Check nulls as required
            // findAttachmentId returns attachIDs at the index where fileNames matches, so the two
            // lists are read as parallel and must line up position by position.
            String[] fileNames = splitValues(param2.asString(), 100);
            String[] attachIDs = splitValues(param3.asString(), 100);
            // The form from fieldCache is the one against whose field ids the arattid values are
            // looked up.
            String rst = replaceImageTags(param1.asString(),
                    fieldCache.getForm(form),
                    sourceEntry,
                    fileNames,
                    attachIDs);
            if (rst != null) return new Value2(rst);
            else return new Value2();
        } catch (Exception ex) {
            // Every failure in this block is rethrown as a plain Exception holding the function
            // name and the original message, including failures from parameter evaluation. The
            // original exception is not attached as the cause.
            throw new Exception(String.format("Failure in %s Function call\n%s", getName(), ex.getMessage()));
        }
    }

    @Override
    public void collectNames(Set<String> set) {
        // The first three parameters report their own names. The fourth parameter's text is split
        // as a list and each piece is added, so the source attachment fields are collected even
        // though evaluate never reads them.
        getParameter(0).collectNames(set);
        getParameter(1).collectNames(set);
        getParameter(2).collectNames(set);
        AssignmentExpression sourceFieldsParam = getParameter(3);
        // If splitting throws, the exception is swallowed and the set keeps only the names from
        // the first three parameters.
        try {
            String[] sourceFieldNames = splitValues(sourceFieldsParam.toString(), 100);
            for (String id : sourceFieldNames) {
                set.add(id);
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public String[] getParameterTypeNames() {
        // The labels are in the same order as getParameterTypes.
        return new String[]{"source HTML", "tgt file names csv", "tgt attachment ids csv", "src attach field ids csv"};
    }

    @Override
    public String describe() {
        StringBuilder sb = new StringBuilder(super.describe());
        sb.append("\n");
        sb.append("Function to change the image tabs in html originating from BMC Remedy so that they reference the migrated Service Now attachments\n");
        sb.append("This advanced function is intended when migrating BMC Remedy Source HTML strings to Service Now ONLY\n");
        sb.append("Relies on the arattid attributes for the image tag containing the name of the image file attachment on the source server.\n");
        sb.append("The attachments referenced in the HTML must already have been migrated in an earlier form mapping.");
        sb.append("The first parameter is the BMC Remedy HTML string to be migrated\n");
        sb.append("The second parameter is a comma seperated list of previously migrated target attachment file names\n");
        sb.append("The third parameter is a comma seperated list of previously migrated target attachment sys_id's\n");
        sb.append("The fourth parameter is a comma seperated list of source attachment field names, and should include \n");
        sb.append("    the names of any attachment fields that could be referenced in the source HTML string\n");
        sb.append("The values in the lists may be delimited using a double quote (\") character.\n");
        sb.append("The lists of target file names should have the same length as the list of target  attachment sys id's\n");
        sb.append("The function will search the HTML looking for image <IMG> tags. For each one found:\n");
        sb.append("  - Record the 'src and 'arattid' attribute values\n");
        sb.append("  - Use the arattid value to obtain the source file name of the attachment it references\n");
        sb.append("  - Identify the position of the source file name value in the file names csv\n");
        sb.append("  - Look up the attachment sys_id in the attachments ids csv, using the position found in the previous step\n");
        sb.append("    Build the new src attribute (src=\"sys_attachment.do>sys_id=<attachment_sys_id>\"\n");
        sb.append("    Replace the existing src attribute\n");
        sb.append("    Remove the ARS specific attributes (arattid, arschema, arentryid) as well as any attributes that are not well formed xml\n");
        sb.append("All other tags remain unchanged. The updated HTML string is returned.");
        return sb.toString();
    }

    /**
     * Resolves one arattid value. sourceFieldID is looked up as a field id on the form, and that
     * field's value is read from the source record by field name. If the value holds an
     * attachment, its file name is searched for in fileNames and the id at the same index is
     * returned. Example: the field holds a.png, fileNames is [b.png, a.png] and attachIDs is [x1,
     * x2], so the result is x2.
     */
    private String findAttachmentId(String sourceFieldID, Form2 form, RecordEntry fieldValues, String[] fileNames, String[] attachIDs) throws Exception {
        FormField formField = form.getFieldById(sourceFieldID);
        if (formField != null) {
            FieldValue val = fieldValues.getValue(formField.getName());
            if (val != null && val.value instanceof Value) {
                Value svrVal = (Value) val.value;
                if (svrVal.getValue() instanceof AttachmentValue) {
                    String sourceFileName = ((AttachmentValue) svrVal.getValue()).getName();
                    // The comparison is exact and case-sensitive. With duplicate names the first
                    // position wins.
                    for (int i = 0; i < fileNames.length; i++) {
                        if (fileNames[i].equals(sourceFileName)) {
                            return attachIDs[i];
                        }
                    }
                }
            }
        }
        // Any miss returns this placeholder instead of throwing, and it is written into the src
        // value: an unknown field id, no value, a value that is not an attachment, or a name
        // absent from fileNames.
        return String.format("{UNMATCHED ATTACHMENT: Src Form=%s Src Field ID =%s Src Entry ID=%s}", form.getName(), sourceFieldID, fieldValues.getEntryId());
    }

    /**
     * Makes one pass over the text. Plain characters are copied as they are, and '<!--' comments
     * and '<![CDATA[' sections are copied whole. Every other '<' starts an HtmlTag, and only IMG
     * tags, in any letter case, are rebuilt; all other tags are copied from their raw text.
     */
    public String replaceImageTags(String strInput, Form2 form, RecordEntry sourceData, String[] fileNames, String[] attachIDs) throws Exception {
        // The quick exit tests only the all-lowercase and all-uppercase spellings. Text whose
        // image tags are written like <Img is therefore returned without being parsed.
        if (strInput == null || (!strInput.contains("<img") && !strInput.contains("<IMG"))) return strInput;
        // Allocate the return string builder based on the input text
        StringBuilder output = new StringBuilder(strInput.length() + 50);
        // Create a char cursor to read the characters
        CharCursor input = new CharCursor(strInput);
        // Loop through the cursor
        while (input.hasNext()) {
            // Read next character
            char ch = (char) input.read();
            // Switch on character
            switch (ch) {
                // Found a tag
                case '<': {
                    // '<!' may open a comment or CDATA section, which is copied unchanged
                    if (input.peek() == '!') {
                        String closePattern = null;
                        String openPattern = null;
                        // The cursor is already past '<', so the patterns leave it out.
                        if (input.startsWith("!--")) {
                            openPattern = "!--";
                            closePattern = "--";
                        } else if (input.startsWith("![CDATA[")) {
                            openPattern = "![CDATA[";
                            closePattern = "]]";
                        }
                        // Any other '<!' form, such as a doctype, has no close pattern and falls
                        // through to copying just the '<'.
                        if (closePattern != null) {
                            // After the open pattern is skipped, mark records where the body
                            // starts. findPattern then stops on the first close pattern, so
                            // markedText is the body alone. Example: '<!-- note -->' gives the
                            // body ' note ', which is written back between '<!--' and '-->'.
                            input.skip(openPattern.length());
                            // Mark the start of the section content
                            input.mark();
                            // Search for the closing delimiter
                            if (!input.findPattern(closePattern)) {
                                throw new Exception(String.format("Failed to find closing pattern %s", closePattern));
                            }
                            // Copy the comment or CDATA section to the output
                            output.append('<').append(openPattern).append(input.markedText()).append(closePattern).append('>');
                            // Skip past the close pattern
                            input.skip(closePattern.length());
                            // Check for >
                            input.skipWhitespace();
                            // Whitespace between the close pattern and '>' is accepted and dropped
                            // from the output. Any other character aborts the whole call.
                            if (input.read() != '>') {
                                throw new Exception("< expected when parsing tag");
                            }
                            break;
                        } // else output the < char only, the rest is copied as text
                        // Only the '<' is written here; the main loop then copies the rest of the
                        // '<!' text one character at a time.
                        output.append(ch);
                        break;
                    }
                    // Create a new tag and extract its value
                    HtmlTag tag = new HtmlTag(input);
                    // attachID and src stay null unless the IMG tag carries an arattid or a src
                    // attribute.
                    String attachID = null;
                    TagAttribute src = null;
                    // If tag name is img, then look for the source
                    if (tag.tagName.equalsIgnoreCase("IMG")) {
                        // parseAttributes rereads the tag from just after its name up to the
                        // closing '>', then restores the cursor to just after the tag, so the main
                        // loop resumes in the same place.
                        tag.parseAttributes(input);
                        Iterator<TagAttribute> attrIterator = tag.attributes.iterator();
                        while (attrIterator.hasNext()) {
                            TagAttribute attr = attrIterator.next();
                            // A name beginning with a quote comes from a quoted token found where
                            // a name was expected; such attributes are dropped.
                            if (attr.name.startsWith("\"")) {
                                // This is bad so we remove it
                                attrIterator.remove(); // Do not copy this one to the output.
                                continue;
                            }
                            // Names are matched in lowercase, so ARATTID and arattid are treated
                            // the same. A kept attribute is written with its original spelling.
                            switch (attr.name.toLowerCase()) { //TODO - May need case sensitive option here
                                case "arschema":
                                case "arentryid":
                                    attrIterator.remove(); // Do not copy this one to the output.
                                    break;
                                case "arattid":
                                    // The set's iteration order is not the source order. If
                                    // arattid appears more than once, which value ends up here is
                                    // not fixed.
                                    attachID = attr.value;
                                    attrIterator.remove(); // Do not copy this one to the output.
                                    break;
                                case "src":
                                    // src still refers to the object held in the set, so assigning
                                    // src.value below changes what appendTo writes.
                                    src = attr;// Value is replaced below
                            }// Any other attribute is output unchanged
                        }
                        // If link is ok, then alter it to point to the new SN attachment
                        if (src != null) {
                            if (attachID != null) {
                                // Example: arattid="7" resolves to x2, giving the value
                                // sys_attachment.do?sys_id=x2.
                                src.value = String.format("sys_attachment.do?sys_id=%s", findAttachmentId(attachID, form, sourceData, fileNames, attachIDs));
                            } else {
                                // Without arattid there is no field id to report, so the
                                // placeholder shows ??? in its place.
                                src.value = String.format("sys_attachment.do?sys_id={UNMATCHED ATTACHMENT: Src Form=%s Src Field ID =??? Src Entry ID=%s}", form.getName(), sourceData.getEntryId());
                            }
                        }
                    }
                    // Append the tag to the ouput, tags whose attributes were not parsed are copied unchanged
                    if (tag.attributes != null) {
                        tag.appendTo(output);
                    } else {
                        // textFrom(startPos) runs from just after '<' to the cursor. HtmlTag left
                        // the cursor past the '>' and any following whitespace, so the tag and
                        // that whitespace are copied exactly.
                        output.append('<').append(input.textFrom(tag.startPos));
                    }
                    break;
                }
                // Not start of a tag so append the char
                default: {
                    output.append(ch);
                }
            }
        }
        // Return the output as a string
        return output.toString();
    }

    /**
     * Class to create a character cursor with search functionakity
     */
    private class CharCursor {
        /**
         * The array is read and never changed. pos is the next index to read, and mark is a saved
         * position used by markedText.
         */
        private char[] chars;
        private int pos;
        private int mark;

        public CharCursor(String text) {
            this.chars = text.toCharArray();
            this.pos = 0;
            this.mark = 0;
        }

        public int read() {
            // Returns the next character as an int and advances. At the end it returns -1 and
            // leaves pos as it is.
            return chars.length > pos ? chars[pos++] : -1;
        }

        public void skip(int count) {
            // Moving past the end sets pos to -1, which toString reports as EOF.
            pos += count;
            if (pos > chars.length) {
                pos = -1;
            }
        }

        public int peek() {
            return chars.length > pos ? chars[pos] : -1;
        }

        public void mark() {
            mark = pos;
        }

        public void reset() {
            if (mark > 0) {
                pos = mark;
            } else {
                pos = 0;
            }
        }

        public boolean hasNext() {
            return pos < chars.length;
        }

        /**
         * Returns the text from the mark up to but not including pos. Used after findPattern, it
         * gives a section body without its delimiters.
         */
        public String markedText() {
            if (mark < 0) {
                return null;
            }
            return String.copyValueOf(chars, mark, pos - mark);
        }

        public void seek(int pos) {
            this.pos = pos;
        }

        /**
         * Compares without moving the cursor, and is false when the pattern would run past the
         * end.
         */
        public boolean startsWith(String pattern) {
            char[] pChars = pattern.toCharArray();
            if (pos + pChars.length > chars.length) {
                return false;
            }
            for (int i = 0; i < pChars.length; i++) {
                if (chars[pos + i] != pChars[i]) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Advances pos one step at a time until the pattern starts at pos, then returns true with
         * pos on the pattern's first character. On false, pos is left where the scan stopped.
         */
        public boolean searchPattern(String pattern, int limit) {
            char[] pChars = pattern.toCharArray();
            while (limit > pos + pChars.length) {
                for (int i = 0; i < pChars.length; i++) {
                    if (chars[pos + i] != pChars[i]) {
                        break;
                    }
                    if (i == pChars.length - 1) {
                        return true;
                    }
                }
                pos++;
            }
            return false;
        }

        public boolean findPattern(String pattern) {
            return searchPattern(pattern, chars.length);
        }

        /**
         * Gives the text from startPos up to pos; startPos must not be after pos.
         */
        public String textFrom(int startPos) {
            return String.copyValueOf(chars, startPos, pos - startPos);
        }

        public int position() {
            return pos;
        }

        /**
         * Read a text token from the input stream and skip the whitespace after it
         *
         * @param searchChar Char at end of token
         * @param limit      Position limit for reading
         * @return Resulting text token
         */
        public String readToken(char searchChar, int limit) {
            // Stops at searchChar or at whitespace, whichever comes first, and leaves searchChar
            // unread. Example: at 'src = "a"' with '=', it returns src and leaves pos on '='.
            int start = pos;
            while (limit > pos) {
                char ch = chars[pos];
                if ((ch == searchChar) || Character.isWhitespace(ch)) {
                    break;
                }
                pos++;
            }
            String val = String.copyValueOf(chars, start, pos - start);
            skipWhitespace();
            return val;
        }

        public String readTokenToEnd(char searchChar) {
            return readToken(searchChar, chars.length);
        }

        public String readWordUntil(char tChar, int limit) {
            // Uses the same stop rule as readToken but does not skip the whitespace after the
            // word. HtmlTag relies on this so that valueStartPos sits right after the tag name.
            int start = pos;
            while (limit > pos) {
                char ch = chars[pos];
                if (ch == tChar) {
                    break;
                }
                if (Character.isWhitespace(ch)) {
                    break;
                }
                pos++;
            }
            return String.copyValueOf(chars, start, pos - start);
        }

        public String readUntilChar(char tChar) {
            return readWordUntil(tChar, chars.length);
        }

        /**
         * Read from the current position up to the delimiter, stepping over doubled delimiters
         *
         * @param delim Delimiter character
         * @param limit Upper range to search
         * @return Text read, doubled delimiters included
         */
        public String readEscapedUntil(char delim, int limit) {
            int start = pos;
            while (limit > pos) {
                char ch = chars[pos];
                if (ch == delim) {
                    if (chars.length <= pos || chars[ch + 1] != delim) {
                        break;
                    }
                    pos++; // Step over the double delimiter
                }
                pos++;
            }
            return String.copyValueOf(chars, start, pos - start);
        }

        public String readDelimited(boolean includeDelimChars, int limit) {
            // The character at pos is taken as the delimiter. Reading stops at the next single
            // delimiter, and a doubled delimiter is stepped over and kept in the text. pos ends on
            // the closing delimiter, which the caller must step over. Example: at '"a""b" x' with
            // false, the result is a""b.
            char delimChar = chars[pos++];
            int start = pos;
            if (includeDelimChars) {
                start--;
            }
            while (limit > pos) {
                char ch = chars[pos];
                if (ch == delimChar) {
                    if (chars.length <= pos || chars[pos + 1] != delimChar) {
                        break;
                    }
                    pos++; // Step over the double delimiter
                }
                pos++;
            }
            int end = pos;
            // With includeDelimChars, the result starts at the opening delimiter and takes in the
            // closing one when pos stopped on it.
            if (includeDelimChars) {
                if (chars[pos] == delimChar) {
                    end++;
                }
            }
            return String.copyValueOf(chars, start, end - start);
        }

        public String readDelimitedToEnd(boolean includeDelimChars) {
            return readDelimited(includeDelimChars, chars.length);
        }

        public int skipUnquoted(char searchChar, char delimChar, int limit) {
            // Moves pos to the first searchChar that lies outside a delimiter pair and returns it,
            // or stops at limit. Each delimiter flips the quoted state, so a doubled delimiter
            // flips it twice. Example: in 'alt="a>b">' the quoted '>' is passed and pos stops on
            // the last '>'.
            boolean isDelim = false;
            while (limit > pos) {
                char ch = chars[pos];
                if (ch == delimChar) {
                    if (isDelim && chars.length < pos + 1 && chars[pos + 1] == delimChar) {
                        pos++;
                    } else {
                        isDelim = !isDelim;
                    }
                } else if (ch == searchChar) {
                    break;
                }
                pos++;
            }
            return pos;
        }

        public int skipUnquotedToEnd(char searchChar, char delimChar) {
            return skipUnquoted(searchChar, delimChar, chars.length);
        }

        public int indexOfChar(char searchChar, int limit) {
            // Moves the cursor onto searchChar, or to limit if it is absent, and returns that
            // position.
            while (limit > pos) {
                char ch = chars[pos];
                if (ch == searchChar) {
                    break;
                }
                pos++;
            }
            return pos;
        }

        public String readTrimmedUntil(char searchChar, int limit) {
            skipWhitespace();
            int start = pos;
            while (limit > pos) {
                char ch = chars[pos];
                if (ch == searchChar) {
                    break;
                }
                pos++;
            }
            int end = pos;
            while (Character.isWhitespace(chars[end])) {
                end--;
            }
            return String.copyValueOf(chars, start, end - start);
        }

        @Override
        public String toString() {
            // Shows at most the next 50 characters from pos, or EOF when pos is -1 or past the
            // end.
            if (pos == -1 || pos > chars.length) {
                return "EOF";
            } else {
                return String.copyValueOf(chars, pos, chars.length - pos > 50 ? 50 : chars.length - pos);
            }
        }

        public int skipWhitespace() {
            // Returns the position of the first non-whitespace character, or the text length.
            while (pos < chars.length && Character.isWhitespace(chars[pos])) {
                pos++;
            }
            return pos;
        }
    }

    /**
     * Class to hold key value pair attributes in HTML tag
     */
    private class TagAttribute {
        /**
         * A name written with quotes keeps them. value holds the text without quotes and can be
         * replaced after parsing, as replaceImageTags does for src.
         */
        public final String name;
        public String value;

        /**
         * Reads one attribute at the cursor, bounded by the parent tag's endPos, and leaves the
         * cursor after it. Example: 'width=100' gives name width and value 100; 'alt="x y"' gives
         * value x y; a name with no '=' gets an empty value.
         */
        private TagAttribute(CharCursor input, HtmlTag parent) throws Exception {
            input.skipWhitespace();
            String ignored = null;
            boolean delim = false;
            char first = (char) input.peek();
            switch (first) {
                // Found a delimited attribute value
                case '\"':
                    // The quotes stay in the name, which is how replaceImageTags recognises such
                    // attributes and drops them. The read() steps over the closing quote, where
                    // readDelimited left the cursor.
                    name = input.readDelimited(true, parent.endPos);
                    input.read(); // Step over delimiter
                    break;
                default:
                    // An unquoted name ends at '=' or whitespace, and the following whitespace is
                    // skipped.
                    name = input.readToken('=', parent.endPos);
                    break;
            }
            // Skip trailing whiite space but do not terminate name value
            input.skipWhitespace();
            // Check for = sign
            if (input.peek() == '=') {
                // Step over equals
                input.read();
                // Skip trailing whiite space but do not terminate name value
                input.skipWhitespace();
                String valueText = null;
                if (input.peek() == '\"') {
                    value = input.readDelimited(false, parent.endPos);
                    // If the endPos limit is hit before a closing quote, the cursor is not on '"'
                    // and the whole tag fails.
                    if (input.peek() != '\"') {
                        throw new Exception(String.format("\" delimiter expected to close attribute %s", name));
                    }
                    input.read();// Step over closing "
                } else {
                    // An unquoted value ends at whitespace or '>', and a trailing backslash is
                    // removed.
                    valueText = input.readToken('>', parent.endPos);
                    if (valueText.endsWith("\\")) {
                        value = valueText.substring(0, valueText.length() - 1).trim();
                    } else {
                        value = valueText;
                    }
                }
            } else {
                value = "";
            }
        }

        @Override
        public String toString() {
            return String.format("%s=\"%s\"", name, value);
        }

        public void appendTo(StringBuilder output) {
            // The value is always written in double quotes, so width=100 comes out as width="100".
            // Its text is written without escaping.
            output.append(name).append("=").append('"').append(value).append('"');
        }
    }

    /**
     * Class to hold html tag name, and params
     */
    private class HtmlTag {
        /**
         * startPos is just after '<', valueStartPos is just after the tag name, and endPos is on
         * the closing '>' found outside quotes.
         */
        final int startPos;
        final int endPos;
        final int valueStartPos;
        final boolean selfClosing;
        final String tagName;
        /**
         * Stays null unless parseAttributes succeeds. replaceImageTags uses null to choose raw
         * copying.
         */
        Set<TagAttribute> attributes = null;

        /**
         * Reads the name, then scans to the closing '>' without parsing attributes. A trailing
         * backslash on the name is removed and marks the tag self-closing. Afterwards the cursor
         * is past '>' and any following whitespace.
         */
        public HtmlTag(CharCursor input) throws Exception {
            startPos = input.position();
            input.skipWhitespace();
            input.mark();
            String rawName = input.readUntilChar('>');
            if (rawName.endsWith("\\")) {
                tagName = rawName.substring(0, rawName.length() - 1).trim();
                selfClosing = true;
            } else {
                tagName = rawName;
                selfClosing = false;
            }
            valueStartPos = input.position();
            // Quotes are honoured, so a '>' inside an attribute value does not end the tag.
            input.skipUnquotedToEnd('>', '\"');
            endPos = input.position();
            input.read(); // Step over >
            input.skipWhitespace();
        }

        public void parseAttributes(CharCursor input) throws Exception {
            // Depends on valueStartPos and endPos set by the constructor. The cursor position is
            // saved here and restored in finally, whether parsing succeeds or fails.
            int currentPos = input.position();
            try {
                attributes = new HashSet<>();
                input.seek(valueStartPos);
                // Each TagAttribute consumes one attribute; the loop ends at '>' or at the end of
                // the text.
                while (input.hasNext() && input.peek() != '>') {
                    TagAttribute attribute = new TagAttribute(input, this);
                    attributes.add(attribute);
                }
            } catch (Exception ex) {
                // attributes is set back to null before the exception is rethrown with the tag
                // name added.
                attributes = null;
                throw new Exception(String.format("Error Reading Atributes in tag %s\n[%s]", tagName, ex.getMessage()));
            } finally {
                input.seek(currentPos);
            }
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            appendTo(sb);
            return sb.toString();
        }

        public void appendTo(StringBuilder output) {
            // Rebuilds the tag from its name and parsed attributes, not from the source text. A
            // self-closing tag gets '/' before '>'.
            output.append("<").append(this.tagName);
            if (attributes != null) {
                for (TagAttribute attribute : attributes) {
                    output.append(' ');
                    attribute.appendTo(output);
                }
            }
            if (selfClosing) {
                output.append('/');
            }
            output.append('>');
        }
    }
}
