package app.convert;

import java.util.List;

/**
 * Every method may throw, so even read calls such as getOptions or isAvailable need a failure path
 * in the caller.
 */
public interface ApplicationServer {
	
	/**
	 * list all available application options.
	 */
	public List<String> getOptions() throws Exception;

	/**
	 * validate availability and version of a requested option
	 */
	public boolean isValidOption(String option) throws Exception;

	/**
	 * get description of all options by server.
	 */
	public String getDescription() throws Exception;
	
	/**
	 * validate availability of source application server.
	 */
	boolean isAvailable() throws Exception;

	/**
	 * switch the server to an application option, true when the option changed.
	 */
	public boolean changeApplication(String option) throws Exception;

	/**
	 * restore the application option the server had before the first change.
	 */
	public void resetApplicationValue() throws Exception;
	
}
