package app.convert;

import app.mapping.Connection2;
import app.mapping.Project2;
import app.util.AppConstants;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Writer;

/**
 * Store authentication credentials for saved projects
 */
public class AuthStore {
	
	private String user = "";
	private String password = "";
	private Project2 app = null;
	private Connection2 side = null;

	public AuthStore(Project2 project, Connection2 connection, boolean loadAuthentication) {
		this.app = project;
		this.side = connection;
		if (loadAuthentication) {
			loadFromFile();
		}
	}
	
	/**
	 * load user and password combination from file
	 * no exceptions should occur as it indicates the files are missing or corrupt
	 */
	public final void loadFromFile() {
		if (this.app != null) {
			try (BufferedReader inputFile = new BufferedReader(new FileReader(getFilePath()))) {
				user = inputFile.readLine();
				password = inputFile.readLine();
			}
			catch (Exception e) {
				//leave blank, saved password is simply missing
			}
		}
	}
	
	/**
	 * store requested authentication details for current <code>server</code>
	 * by this instance of <code>AuthStore</code>
	 */
	public void setCredentials(String usr, String pwd) {
		if (!AppConstants.equalsOrEmpty(usr, user) || !AppConstants.equalsOrEmpty(pwd, password)) {
			user = usr;
			password = pwd;
		}
	}
	  
	public final boolean fileExists() {
		if (this.app != null) {
			File file = new File(getFilePath());
			return file.exists();
		}
		return false;
	}

	public String getUser() {
		return this.user;		
	}
	
	public String getPassword() {
		return this.password;		
	}
	
	/**
	 * Locate saved credentials for current server in assigned Project2 application
	 * Source : src.dat , Target : tgt.dat
	 */
	public String getFilePath() {
		if (this.side.getRole() == Connection2.Role.SOURCE) {
			return String.format("%s%ssrc.dat", this.app.getProjectRoot(), File.separator);
		}
		else if (this.side.getRole() == Connection2.Role.TARGET) {
			return String.format("%s%stgt.dat", this.app.getProjectRoot(), File.separator);
		}
		return "";
	}

	/**
	 * Save or remove credentials for currently assigned BaseServer data source
	 * when project is associated with this instance.
	 * 
	 * @param saveAuthentication if saveAuthentication is set to false, 
	 *                  credentials are deleted or file not altered if it does not exist,
	 *                  otherwise authentication details are recorded.
	 */
	public void saveOrDelete(boolean saveAuthentication) throws Exception {
		if (this.app != null) {
			File file = new File(getFilePath());
			if (saveAuthentication) {
				file.getParentFile().mkdirs();
				try (Writer output = new BufferedWriter(new FileWriter(file))) {
					file.setReadable(false, false);	// readable by its owner alone
					file.setReadable(true, true);
					output.write(String.format("%s%n", this.user));
					output.write(String.format("%s%n", this.password));
				}
				catch (Exception ex) {
					throw new Exception(String.format("Unable to record authentication details [%s]%n%s", file.getName(), ex.getMessage()));
				}
			}
			else if (file.exists()) {
				try {
					file.delete();
				}
				catch (Exception ex) {
					throw new Exception(String.format("Unable to remove authentication details [%s]%n%s", file.getName(), ex.getMessage()));
				}				
			}
		}
	}
	
}
