/*
 * Implements VALUE_MATCH_REPLACE, which replaces each occurrence of a search value in a source
 * string with the replace value at the same position. The two csv parameters are split into lists
 * and checked for equal length before the source is looked at, so mismatched lists fail even for a
 * null source. The pairs are applied one after another to the running result. Errors inside the
 * try are rethrown with all three arguments prefixed.
 */
package app.string.function;

import app.field.FormCache;
import app.model.RecordEntry;
import expression.AbstractFunction;
import expression.AssignmentExpression.DataType2;
import expression.Value2;

public class ValueMatchReplaceFunction extends AbstractFunction {

    @Override
    public String getName() {
        return "VALUE_MATCH_REPLACE";
    }

    @Override
    public Value2 evaluate(FormCache fieldCache, FormCache variableCache, String form, RecordEntry sourceEntry, RecordEntry targetEntry, DataType2 targetDataType) throws Exception {
        Value2 source = getParameter(0).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        Value2 searchCsv = getParameter(1).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        Value2 replaceCsv = getParameter(2).evaluate(fieldCache, variableCache, form, sourceEntry, targetEntry, targetDataType);
        try {
            checkNotNull(searchCsv, replaceCsv);
            String[] search = splitValues(searchCsv.asString(), 100);
        String[] replace = splitValues(replaceCsv.asString(), 100);
        
        if (search.length != replace.length) {
            throw new Exception(String.format("search and replace value lists have different lengths ([%d<>%d]",search.length,replace.length));
        }
        
        if (source.isNull()) {
            return new Value2(source.asString());
        }
        
        StringBuilder builder = new StringBuilder(source.asString());
        int i = 0;        
        int pos = 0;
        // Each pair works on the output of the earlier pairs, so a later search can match text
        // inserted before it. For example, searches "a","b" with replacements "b","c" turn "a"
        // into "c".
        while (i < search.length) {
            // Empty search values are skipped because indexOf would find an empty string at every
            // position. With an empty replacement, pos would then never advance and the loop would
            // not end.
            if (!search[i].isEmpty()) {
                pos = 0;            
                while (true) {
                    pos = builder.indexOf(search[i], pos);
                    if (pos == -1) {
                        break;                
                    } 

                    builder.replace(pos, pos + search[i].length(), replace[i]);
                    // Resuming after the inserted text stops the replacement from being matched
                    // again, so replacing "a" with "aa" in "a" yields "aa" and ends.
                    pos += replace[i].length();                          
                }
            }
            i++;
        }
        
        return new Value2(builder.toString());                   
        } catch (Exception ex) {
            throw new Exception(formatArguments(source, searchCsv,replaceCsv) + "\n" + ex.getMessage());
        }
    }

    @Override
    public DataType2[] getParameterTypes() {
        return new DataType2[] {DataType2.STRING, DataType2.STRING, DataType2.STRING};
    }

    @Override
    public DataType2 getReturnType() {
        return DataType2.STRING;
    }

    @Override
    public String[] getParameterTypeNames() {
        return new String[] {"STRING source","STRING search values csv","STRING replace values csv"};
    }
    
    @Override
    public String describe() {
        StringBuilder builder = new StringBuilder(super.describe());
        builder.append("\n");
        builder.append("Function to replace all instances of set of character sequences\n with another sequence in a source string.\n");
        builder.append("The first parameter is the source string.\n");
        builder.append("The second parameter is the csv list of one or more character sequences to be found and replaced.\n");
        builder.append("The third parameter is the csv list of one or more character sequences to be used in replacement.\n");
        builder.append("The second and third parameters must have the same number of entries or an error will occur.\n");
        builder.append("Instances of the first value in the search list will be replaced with the first value in the replace list,\n");
        builder.append("and so on for all value pairs. Empty string search values are ignored.\n\n");
        builder.append("Example:  VALUE_MATCH_REPLACE('The cat flew over the hill','\"cat\",\"hill\",\"over\"','\"dog\",\"river\",\"into\"')\n");        
        builder.append("   Result: 'The dog flew into the river'"); 
        return builder.toString();
    }
}
