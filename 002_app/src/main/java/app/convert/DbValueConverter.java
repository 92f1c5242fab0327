package app.convert;

import app.config.ExecutionTask;
import app.field.FormField;
import app.mapping.SettingsManager;
import expression.AssignmentExpression;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DbValueConverter extends ImportAwareConverter {
	
	public DbValueConverter(ExecutionTask task, BaseServer.MigrateMethod migrateMethod) {
		super(task, migrateMethod);
	}
	
	public DbValueConverter(BaseServer source, BaseServer target, SettingsManager settings) {
		super(source, target, settings);
	}

	public DbValueConverter(BaseServer source, BaseServer target, SettingsManager settings, boolean useimportSet) {
		super(source, target, settings, useimportSet);
	}

	@Override
	public Object convertToType(Object srcValue, AssignmentExpression.DataType2 assDataType) {
		return srcValue;
	}

	@Override
	public Object convertValue(String sourceEntryID, Object srcValue, FormField sourceField,
			int targetDataType) throws Exception {
		// A null value always becomes the target's null value, whatever the field types.
		if (srcValue == null) {
			return target.createNullValue();
		}
		// Without a source field, the value is converted as source type 1.
		if (sourceField == null) {
			return convertPlainText((String)srcValue, 1, targetDataType);
		}
		// Every branch except type 11 casts the value to String. Type 11 expects a list of journal
		// entries; a value of the wrong kind fails the cast.
		switch (sourceField.getDataType()) {
			case 1:
				return convertPlainText((String)srcValue, sourceField.getDataType(), targetDataType);
				
			case 9:
				return convertLongText((String)srcValue, sourceField.getDataType(), targetDataType);
			case 14:
				return convertMemoText((String)srcValue, sourceField.getDataType(), targetDataType);
			
			case 4:
				return convertDateTime((String)srcValue, sourceField.getDataType(), targetDataType);
				
			case 10:
				return convertUrlText((String)srcValue, sourceField.getDataType(), targetDataType);
				
			case 12:
				return convertCurrencyAmount((String)srcValue, sourceField.getDataType(), targetDataType);
				
			case 3:
				return convertToIntegerText((String)srcValue, sourceField.getDataType(), targetDataType);
			case 5:
			case 6:
				return convertToDecimal((String)srcValue, sourceField.getDataType(), targetDataType);
			case 2:
				return convertToDuration((String)srcValue, sourceField.getDataType(), targetDataType);
			case 13:
				return convertTimestamp((String)srcValue, sourceField.getDataType(), targetDataType);

			case 7:
				return convertDateOnly((String)srcValue, sourceField.getDataType(), targetDataType);
				
			case 11:
				return convertJournalEntries((List<ServiceNowServer.JournalEntry>)srcValue, sourceField.getDataType(), targetDataType);
			
			case 8:
				return convertDateTimeAlt((String)srcValue, sourceField.getDataType(), targetDataType);
				
			// Type 15 never carries a value across; it always becomes the target's null value.
			case 15:
				return target.createNullValue();

		}
		// throwUnsupported always throws, so the return below is never reached.
		throwUnsupported(srcValue.toString(), sourceField.getDataType(), targetDataType);
		return null;
	}
	
	/**
	 * throws Exception acknowledging unsupported conversion
	 */
	private void throwUnsupported(String sourceValue, int srcType, int targetType) throws Exception {
		// The value is cut to 20 characters by %.20s. Both servers must be ServiceNowServer
		// instances, or the casts fail before the message is built.
		throw new Exception(String.format("[%.20s] %s to %s conversion is unsupported", 
				sourceValue, ((ServiceNowServer)source).getSqlTypeName(srcType),  ((ServiceNowServer)target).getSqlTypeName(targetType)));
	}

	/**
	 * convert ServiceNow Duration to an expected format in <code>targetType</code>
	 */
	private String convertToDuration(String srcVal, int srcType, int targetType) throws Exception {
		switch (targetType) {
			case 1:
			case 2:
			case 5:
			case 6:
			case 9:
				return srcVal;
			
			case 3:
				// Only "0" and "1" pass. Any other value throws here, so control never falls into
				// the next case.
				switch (srcVal) {
					case "0":
						return "0";
					case "1":
						return "1";
				}
				throwUnsupported(srcVal, 2, targetType);
			case 13:
				// The value is taken as whole seconds. For example, "90061" gives "1 01 01 01".
				return formatDuration(Long.parseLong(srcVal));			
			case 12:
				// Integer.parseInt rejects fractions and values beyond int range with
				// NumberFormatException.
				return String.format("%s;%d", "USD", Integer.parseInt(srcVal));
		}
		throwUnsupported(srcVal, srcType, targetType);
		return null;
	}
	
	/**
	 * convert ServiceNow Float to an expected format in <code>targetType</code>
	 */
	private String convertToDecimal(String srcVal, int srcType, int targetType) throws Exception {
		switch (targetType) {
			case 1:
			case 2:
			case 5:
			case 6:
			case 9:
				return srcVal;
			case 12:
				// %f gives six decimals in the default locale. For example, "2.5" gives
				// "USD;2.500000".
				return String.format("%s;%f", "USD", Double.parseDouble(srcVal));
		}
		throwUnsupported(srcVal, srcType, targetType);
		return null;
	}
	
	/**
	 * convert ServiceNow Integer to an expected format in <code>targetType</code>
	 */
	private String convertToIntegerText(String srcVal, int srcType, int targetType) throws Exception {
		switch (targetType) {
			case 1:
			case 3:
			case 9:
				return srcVal;
			case 2:
				// Integer.decode also reads hex and octal. For example, "0x10" gives "16" and
				// "010" gives "8".
				return Integer.decode(srcVal).toString();
		}
		throwUnsupported(srcVal, srcType, targetType);
		return null;
	}
	
	/**
	 * convert ServiceNow Monetary amount to an expected format in <code>targetType</code>
	 */
	private String convertCurrencyAmount(String srcVal, int srcType, int targetType) throws Exception {
		switch (targetType) {
			case 1:
			case 9:
			case 12:
				return srcVal;
			case 2:
			case 5:
			case 6:
				// The amount is split on the semicolon. "USD;12.5" and "12.5" both give "12.5",
				// and "12" gives "12.0".
				String[] str = srcVal.split("\\;");
				if (str.length == 2) {
					return Double.valueOf(str[1]).toString();
				}
				return Double.valueOf(str[0]).toString();	
		}
		throwUnsupported(srcVal, srcType, targetType);
		return null;
	}
	
	/**
	 * convert ServiceNow date only string to an expected format in <code>targetType</code>
	 */
	private  String convertDateOnly(String srcVal, int srcDataType, int targetType) throws Exception {
		switch (targetType) {
			case 1:
			case 7:
				Date d = source.getDateOnlyFormat().parse(srcVal);
				// Import set targets get the full date-time pattern; other targets get the
				// date-only pattern. In both cases no time shift is applied.
				SimpleDateFormat format = useImportSet? target.getDateTimeFormat() : target.getDateOnlyFormat();
				return format.format(d);
			case 4:
				// This branch parses with ServiceNowServer.dateOnlyFormat rather than the source's
				// format, then shifts the time with toLocalTime.
				d = ServiceNowServer.dateOnlyFormat.parse(srcVal);
				return target.getDateTimeFormat().format(toLocalTime(d));
		}
		throwUnsupported(srcVal, srcDataType, targetType);
		return null;
	}

	/**
	 * convert ServiceNow date and time string to an expected format in <code>targetType</code>
	 */
	private  String convertDateTime(String srcVal, int srcDataType, int targetType) throws Exception {
		switch (targetType) {
			case 1:
			case 4:
			case 9:
				Date d = source.getDateTimeFormat().parse(srcVal);
				return target.getDateTimeFormat().format(toLocalTime(d));
			case 7:
				// Date-only targets are formatted without the toLocalTime shift that the other
				// branches apply.
				d = source.getDateTimeFormat().parse(srcVal);
				SimpleDateFormat format = useImportSet? target.getDateTimeFormat() : target.getDateOnlyFormat();
				return format.format(d);
			case 8:
				d = source.getDateTimeFormat().parse(srcVal);
				format = useImportSet? target.getDateTimeFormat() : target.getTimeOnlyFormat();
				return format.format(toLocalTime(d));
		}
		throwUnsupported(srcVal, srcDataType, targetType);
		return null;
	}

	/**
	 * convert local datetime string to an expected format in <code>targetType</code>
	 */
	private  String convertDateTimeAlt(String srcVal, int srcDataType, int targetType) throws Exception {
		switch (targetType) {
			case 1:
			case 8:
			case 9:
				Date d = source.getDateTimeFormat().parse(srcVal);
				SimpleDateFormat format = useImportSet? target.getDateTimeFormat() : target.getTimeOnlyFormat();
				return format.format(toLocalTime(d));
		}
		throwUnsupported(srcVal, srcDataType, targetType);
		return null;
	}

	/**
	 * convert plain single line text to an expected format in <code>targetType</code>
	 */
	private  String convertPlainText(String srcVal, int srcDataType, int targetType) throws Exception {
		switch (targetType) {
			case 1:
			case 9:
			case 10:
				return srcVal;
		}
		throwUnsupported(srcVal, srcDataType, targetType);
		return null;
	}

	/**
	 * convert plain long text to an expected format in <code>targetType</code>
	 */
	private  String convertLongText(String srcVal, int srcDataType, int targetType) throws Exception {
		switch (targetType) {
			case 1:
			case 9:
			case 14:
				return srcVal;
		}
		throwUnsupported(srcVal, srcDataType, targetType);
		return null;
	}

	/**
	 * convert formatted long text to an expected format in <code>targetType</code>
	 */
	private  String convertMemoText(String srcVal, int srcDataType, int targetType) throws Exception {
		switch (targetType) {
			case 1:
			case 14:
				return srcVal;
		}
		throwUnsupported(srcVal, srcDataType, targetType);
		return null;
	}

	/**
	 * convert URL to an expected format in <code>targetType</code>
	 */
	private  String convertUrlText(String srcVal, int srcDataType, int targetType) throws Exception {
		switch (targetType) {
			case 1:
			case 9:
			case 10:
				return srcVal;
		}
		throwUnsupported(srcVal, srcDataType, targetType);
		return null;
	}

	/**
	 * convert to a collection of Journal entries
	 */
	private  String convertJournalEntries(List<ServiceNowServer.JournalEntry> srcVal, int srcDataType, int targetType) throws Exception {
		switch (targetType) {
			case 1:
				// An empty list yields the target null value as text. Otherwise only the first
				// entry's text is kept.
				if (srcVal.isEmpty()) {
					return target.createNullValue().toString();
				}
				return srcVal.get(0).text;
			case 11:
				return toHtmlSummary(srcVal);
		}
		throwUnsupported("<Journal Entry List>", srcDataType, targetType);
		return null;
	}
	
	/**
	 * convert a date and time string to elapsed duration form
	 * @param srcVal input value to be converted
	 * @param srcDataType DataType of the field to be converted
	 * @param targetType Data Type conversion requested
	 * @return prepared value
	 * @throws Exception  Conversion is not supported by combination
	 */
	private  String convertTimestamp(String srcVal, int srcDataType, int targetType) throws Exception {
		switch (targetType) {
			case 1:
			case 13:
				// The parsed instant's time since the epoch is taken as the elapsed duration.
				return formatElapsed(source.getDateTimeFormat().parse(srcVal));
		}
		throwUnsupported(srcVal, srcDataType, targetType);
		return null;
	}
	
	private Date toLocalTime(Date utcDate) throws Exception {
		return ((ServiceNowServer) target).toUtcTime(utcDate);
	}

	/**
	 * format a duration held in seconds according to ServiceNow specifications
	 * @param totalSeconds  duration in seconds
	 * @return       value formatted for ServiceNow
	 */
	private String formatDuration(long totalSeconds) throws Exception {		
		// Days are split off first. Hours, minutes and seconds come from the remainder within one
		// day, each padded to two digits.
		int days = (int) (totalSeconds / 24 / 60 / 60);
		int hours = (int)(totalSeconds % (60 * 60 * 24)) / 60 / 60;
		int mins = (int)((totalSeconds % (60 * 60 * 24)) - (hours * 60 * 60)) / 60;
		int secs = (int)(totalSeconds % (60 * 60 * 24)) - (hours * 60 * 60) - (mins * 60);
		return String.format("%d %02d %02d %02d", days, hours, mins, secs);
	}

	/**
	 * format a time value held as java.util.Date according to ServiceNow specifications
	 * @param utcDate  time value UTC
	 * @return       value formatted for ServiceNow
	 */
	private String formatElapsed(Date utcDate) throws Exception {		
		// Integer division drops any milliseconds.
		long totalSeconds = utcDate.getTime() / 1000;
		return formatDuration(totalSeconds);
	}

	/**
	 * produce HTML-based summary of all journal entries for the import
	 * 
	 * @return value formatted as html
	 */
	public static String toHtmlSummary(List<ServiceNowServer.JournalEntry> journalEntryList) {
		// The header is always written, so an empty list yields the header alone. Each entry adds
		// a bold title with its status, then its text and a blank line.
		StringBuilder strBuilder = new StringBuilder(1000);
		strBuilder.append("[code]<font color=\"blue\">").append("#Imported Entries#").append("</font>[/code]\n");
		for (ServiceNowServer.JournalEntry item : journalEntryList) {
			strBuilder.append("[code]<B>").append(item.title).append("  [").append(item.status).append("]</B>[/code]\n");
			strBuilder.append(item.text).append("\n\n");			
		}
		return strBuilder.toString();
	}
}
