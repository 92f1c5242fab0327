package app.connection;

import java.io.BufferedReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A self-contained utility to write rows to a csv file.
 * If the named file path does not exist, the file will be created.
 * The writer can be initialized either in write or append mode.
 * If not append mode, the writer will write the header row at the top of the file 
 * when it first writes to disk.
 * @see BaseFileWriter
 */
public class CsvWriter extends BaseFileWriter {
    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
    /**
     * Acts as the enable flag: writeRow writes only while it is true, and disable clears it.
     */
    private boolean headerWritten = false;
    boolean fileOpened = false;
    private final String[] headers;
    private final boolean timeStamped;
        
    /**
     * Opens the file at once and has no headers, so no header row is written and rows of any
     * length are accepted.
     */
    public CsvWriter(String path, boolean append, boolean timeStampRows) {
        filePath = path;
        this.append = append;
        open(append);
        headers = null;
        headerWritten = true;
        timeStamped = timeStampRows;
    }
    
    /**
     * Create a CsvWriter
     * The file is opened, and created if it does not exist, when the first row is written.
     * A header row matching the provided header values is written when the file is newly created or append is false.
     * If timeStampRows is true the header row starts with the column header "Timestamp".
     * @param path The file path of the file to write to.
     * @param append If true, new rows will be added at the end of the file. If false the file will be overwritten.
     * @param timeStampRows When true the time stamp will be placed in the first column of the csv row. When false, no time stamp is written.
     * @param headers Strings to be written in the first row of the csv file as column headers.
     */
    public CsvWriter(String path, boolean append, boolean timeStampRows, String... headers) throws Exception {
        filePath = path;
        this.append = append;        
        this.headers = headers; 
        // Opening waits for the first writeRow, which writes the header row if the file is new or
        // opened in overwrite mode.
        fileOpened = false;
        headerWritten = true; 
        timeStamped = timeStampRows;             
    }
    
    /**
     * Parse a line of text as a Csv row.
     * A utility method used by connection classes to parse csv rows into field values.
     * Recognizes double-quoted strings and strips out the quotes.
     * Automatically removes spaces after quoted delimiters.
     * @param reader The BufferedReader of the input file being read.
     * @param valCount The number of values in the row
     * @return String[] The list of field values, or null when there are no more lines to read
     */
    public static String[] parseCsvLine(BufferedReader reader, int valCount) throws Exception {        
        // Index where the current value begins, or -1 between a finished value and the next
        // delimiter.
        int valStart = 0;
        boolean doubleQuoteDelim = false;
        int valFoundCount = 0;
        StringBuilder partialEntry = null;
        String line = reader.readLine();
        
        if (line == null) {
            return null;
        } 
        
        // Slots for values that are not found stay null, and more than valCount values throws.
        String[] values = new String[valCount];

        // Reading continues onto the following lines only while a quoted value is still open at
        // the end of a line.
        while (line != null && valStart >= 0) {
            int lineLen = line.length();        
            for (int pos = 0; pos < lineLen; pos++) {           
                switch (line.charAt(pos)) {
                    case '\"':
                        if (valStart < 0 && partialEntry == null) {
                            valStart = pos + 1;                                                            
                            doubleQuoteDelim = true;                            
                        } else if (doubleQuoteDelim) {
                            // A doubled quote does not close the value; both characters are
                            // stepped over.
                            if (pos + 1 == lineLen || line.charAt(pos + 1) != '\"') {
                                if (valFoundCount != valCount) {
                                    if (partialEntry == null) {
                                        values[valFoundCount++] = line.substring(valStart, pos);
                                    } else {
                                        partialEntry.append(line.substring(valStart, pos));
                                        values[valFoundCount++] = partialEntry.toString();
                                        partialEntry = null;
                                    }
                                    doubleQuoteDelim = false;
                                    valStart = -1;                                                                                                            
                                } else {
                                    throw new Exception(String.format("Too many values found in line\n%s",line));
                                }
                            } else {
                                pos++;
                            }
                        } else if (valStart == pos) { // don't allow a quote in the middle of a non-quoted val
                            valStart = pos + 1;
                            doubleQuoteDelim = true;                            
                        }
                        break;
                    case ' ':
                        // Leading spaces before a value are skipped, but trailing spaces of an
                        // unquoted value are kept, so "a ,b" yields "a " and "b".
                        if (partialEntry == null && valStart == pos) {
                            valStart++;
                        }                        
                        break;
                    case ',':
                        if (valStart >= 0) {
                            if (!doubleQuoteDelim) {
                                if (valFoundCount != valCount) {
                                    if (partialEntry == null) {
                                        values[valFoundCount++] = line.substring(valStart, pos);
                                    } else {
                                        partialEntry.append(line.substring(valStart, pos));
                                        values[valFoundCount++] = partialEntry.toString();
                                        partialEntry = null;
                                    }
                                    valStart = -1;                                                                                                            
                                } else {
                                    throw new Exception(String.format("Too many values found in line\n%s",line));
                                }
                            }
                        } else {
                            valStart = pos + 1;
                            // Two commas in a row record an empty value, so "a,,b" yields "a", ""
                            // and "b".
                            if (valStart == 1 || line.charAt(valStart - 2) == ',') { 
                                values[valFoundCount++] = "";
                            }
                        }
                        
                        if (!doubleQuoteDelim) {
                            while (pos < lineLen-1 && line.charAt(pos + 1) == ' ') {
                                if (valStart >= 0) {
                                    valStart++; 
                                }
                                pos++;
                            }
                        } else if (partialEntry == null && valStart == pos) {
                            // inside quotes a comma at the start of the value is skipped like a space
                            valStart++;
                        }
                        break;   
                    default:
                        if (valStart < 0 || pos == 0) { //new value start
                            valStart = pos;
                        }
                        break;
                }            
            }        
            if (valStart >= 0) { // either a quoted value continuing on the next line or the last value of the line
                if (doubleQuoteDelim) {
                    if (partialEntry == null) {
                        partialEntry = new StringBuilder();
                    }
                    // readLine strips line terminators, so a line break inside a quoted value is
                    // kept as a single '\n'.
                    partialEntry.append(line.substring(valStart));
                    partialEntry.append('\n');
                    
                    line = reader.readLine();
                    // The continuation line is read from column 0, and its leading spaces stay in
                    // the value because partialEntry is set.
                    valStart = 0;                
                } else {                       
                    if (valFoundCount != valCount) {
                        // The last value of a line. An empty line therefore yields one empty
                        // value, while a trailing comma adds none and leaves that slot null.
                        values[valFoundCount++] = line.substring(valStart);
                        valStart = -1;
                    } else {
                        throw new Exception(String.format("Too many values found in line\n%s",line));
                    }
                } 
            }
        }
                
        return values;
    }
    
    /**
     * Cancel all further pending write actions on this file.
     */
    @Override
    public void disable() {
        // Only stops output; the file stays open.
        headerWritten = false;
    }
    
    @Override
    public void open(boolean append) {
        super.open(append);
        // Set whether or not the open succeeded, so writeRow tries to open the file only once.
        fileOpened = true;    
    }
    
    /**
     * Writes a csv row representing the given values.
     * Each value that is not null is wrapped in double-quotes.
     * @param values The strings representing the field values to be written to the row.
     * @throws Exception Value count does not match header count.
     */
    public void writeRow(String... values) throws Exception {
        if (headerWritten) {
            String csvRow;
            
            // The first row opens the file lazily, and needsHeader is known only after open.
            if (!fileOpened) {
                open(append);
                if (needsHeader) {
                    writeHeaders();
                }
            }
            if (headers != null) {
                // Checked only when headers were given; the timestamp column is not counted.
                if (values.length != headers.length) {
                    throw new Exception("Number of values in call to write CSV row does not match column header count.");
                }
            }
            if (timeStamped) {
                csvRow = toTimestampedCsvLine(null,values);
            } else {
                csvRow = toCsvLine(values);
            }
            writer.println(csvRow);   
            // Flushed after each row so the row is written out at once instead of waiting in the
            // buffer.
            writer.flush();
        }        
    }

    private void writeHeaders() throws Exception {
        String csvHeaders;
        if (headers != null) {
            try {
                if (timeStamped) {
                    csvHeaders = toTimestampedCsvLine("Timestamp",headers);                
                } else {
                    csvHeaders = toCsvLine(headers);                             
                }
                writer.println(csvHeaders);   
                writer.flush();
            } catch (Exception ex) {         
                // A header failure disables further rows, and the exception does not leave this
                // method.
                try {
                    disable();
                    throw ex;           
                } catch (Exception e) {}
            }
        }       
    }

    /**
     * Converts a list of values to a Csv row
     * Wraps any values containing double-quote characters in double-quotes,
     * Doubling any double-quote characters in the values.
     * Separates values by comma.
     * Values containing commas will be wrapped in double-quotes.
     * Values that are not null will be wrapped in double-quotes.
     * @param values The values to be converted
     * @return A csv string
     */
    public static String toCsvLine(String... values) {
        // A null value writes nothing between its commas, so ("a", null, "") gives "a",,"".
        StringBuilder builder = new StringBuilder();

        int appendCount = 0;
        for (String v : values) {
            appendCount++;
            appendQuoted(builder, v);
            // No trailing comma is written; zero values give an empty string.
            if (appendCount < values.length) {
                builder.append(',');
            }
        }        

        return builder.toString();
    }

    /**
     * Converts a list of values to a Csv row and adds a timestamp in the first column.
     * Values are quoted and commas delimited the same as when calling toCsvLine.
     * If timestamp is null, generates the current local date time came and adds it in the first column.
     * If timestamp is not null, adds the given string to the beginning of the values. This allows other column headers to be inserted.
     * @param timestamp The string value to add to the beginning of the values or null.
     * @param values One or more values
     * @return A csv string
     */
    public static String toTimestampedCsvLine(String timestamp, String... values) {
        StringBuilder builder = new StringBuilder();

        // A null timestamp means the current local time as yyyy/MM/dd HH:mm:ss. writeHeaders
        // passes "Timestamp" instead.
        if (timestamp == null) {
            appendQuoted(builder, timestampFormat.format(new Date()));
        } else {
            appendQuoted(builder, timestamp);
        }
        
        // Always written, so with no values the line ends in a comma.
        builder.append(',');
        
        int appendCount = 0;
        for (String v : values) {
            appendCount++;
            appendQuoted(builder, v);
            if (appendCount < values.length) {
                builder.append(',');
            }
        }        
        return builder.toString();
    }
    
    private static void appendQuoted(StringBuilder strBuilder, String value) {
        if (value != null) {
            // Embedded quotes are doubled, so a"b becomes "a""b".
            strBuilder.append('\"').append(value.replace("\"", "\"\"")).append('\"');
        }
    }
}
