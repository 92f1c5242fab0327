/*
 * Holds product licence details and turns a 26-character key into licence fields. setLicenceKey
 * stores a key and clears validity; activate then runs validateLicenceKey, which Base32-decodes
 * and decrypts the key through LicenceKeyUtil, checks host MAC, type, version and dates, fills the
 * fields and sets the status message, and marks the key valid only if nothing was thrown.
 * isLicenced needs both a stored key and that mark. Static tables map type codes and option bits
 * to labels and hold the canned rental terms used by getTermOption, while setStatus fills the
 * status templates from the current dates.
 */
package app.mapping;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import app.util.LicenceKeyUtil;

public class Licence {
	/**
	 * Type codes match the values held in the low three bits of byte 6 of a decrypted key;
	 * TYPE_NONE has no entry in typeNames, so getTypeName gives an empty string for it.
	 */
	public static final byte TYPE_FULL = 3;
	public static final byte TYPE_RENTAL = 2;
	public static final byte TYPE_EVALUATION = 1;
	public static final byte TYPE_NONE = 0;
	
	public static final String OPTION_LABEL_SAME_TYPE = "Restrict to Same Server Type Migrations";
	public static final String OPTION_LABEL_SAME_SERVER = "Restrict to Same Server Migrations";
	public static final String OPTION_LABEL_DB_SOURCE = "Enable DB Source Server Addon";
	/**
	 * Each option is one bit of a single byte, tested with a mask, so any combination can be
	 * stored; for example 0b101 enables the same-type restriction and the DB source addon.
	 */
	public static final byte OPTION_SAME_TYPE = 0b00000001;
	public static final byte OPTION_SAME_SERVER = 0b00000010;
	public static final byte OPTION_DB_SOURCE = 0b00000100;
	
	/**
	 * Label-to-bit table in insertion order; getOptionStates walks it to report each option.
	 */
	public static final Map<String,Byte> optionNames = createOptionNames();
	
	public static final String LABEL_FULL = "Full Production";
	public static final String LABEL_EVALUATION = "Evaluation";
	public static final String LABEL_RENTAL = "Rental";
	
	public static final String STATUS_FULLY_LICENCED = "Product is Fully Licenced";
	/**
	 * The remaining-days templates take a day count and a plural suffix, while the expired and
	 * not-active ones take a formatted date; setStatus fills all of them.
	 */
	public static final String STATUS_EVALUATION_REMAINING = "Product is Licenced - Evaluation Licence - %d day%s remaining";
	public static final String STATUS_RENTAL_REMAINING = "Product is Licenced - Rental Licence - %d day%s remaining";
	public static final String STATUS_NOT_LICENCED = "Product is not Licenced";
	public static final String STATUS_KEY_NOT_APPLIED = "Licence Key not yet applied";
	public static final String STATUS_INVALID_KEY = "Invalid Licence Key";
	public static final String STATUS_HOST_MISMATCH = "Licence Key does not match Host ID";
	public static final String STATUS_EVALUATION_EXPIRED = "Evaluation Licence expired on %s";
	public static final String STATUS_RENTAL_EXPIRED = "Rental Licence expired on %s";
	public static final String STATUS_EVALUATION_NOT_ACTIVE = "Evaluation Licence is not active until %s";
	public static final String STATUS_TYPE_UNRECOGNISED = "Licence Type not recognised";
	public static final String STATUS_VERSION_MISMATCH = "Licence is not valid for the current product version";
	
	/**
	 * Built once at class load in a HashMap, so getTypeNameList returns the names in no set order.
	 */
	private static final Map<Byte,String> typeNames = buildTypeNames();
	
	/**
	 * Read-only view of the canned rental terms that getTermOption matches by month count.
	 */
	public static ObservableList<TermOption> termOptions = 
			FXCollections.unmodifiableObservableList(createTermOptions());
	
	/**
	 * One choice of licence term: a whole number of months for canned terms or a day count for
	 * custom ones; toString returns the label so the object can be shown directly in a JavaFX
	 * list.
	 */
	public static class TermOption {
		public final String label;
		public final int months;
		public final int days;
		
		protected TermOption(String label, int months, int days) {
			this.label = label;
			this.months = months;
			this.days = days;
		}

		@Override
		public String toString() {
			return label;
		}
	}
	
	private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	
	private String licenceKey;
	private String company;
	private String contactName;
	private String contactPhone;
	private LocalDate activeDate;
	private LocalDate expiryDate;
	private byte licenceType;
	private String macAddress;
	private String statusMessage;
	/**
	 * Set only by activate after a successful validation and cleared by setLicenceKey, so a
	 * changed key must be activated again.
	 */
	private boolean keyValid;
	private byte optionFlags;
	
	/**
	 * Builds a licence from entered details; no key is stored, so hasLicenceKey and isLicenced
	 * stay false until setLicenceKey and activate are called.
	 */
	public Licence(String company,
			String contactName,
			String contactPhone,
			String macAddress,
			byte type,
			LocalDate activeDate, 
			LocalDate expiryDate,
			byte optionFlags) {
		
		this.licenceType = TYPE_NONE;
		this.activeDate = activeDate;
		this.expiryDate = expiryDate;
		this.licenceType = type;
		this.macAddress = macAddress;
		this.statusMessage = STATUS_NOT_LICENCED;
		this.company = company;
		this.contactName = contactName;
		this.contactPhone = contactPhone;
		this.optionFlags = optionFlags;
		keyValid = false;
	}
	
	// Create an 'unlicenced' instance
	public Licence() {
		statusMessage = STATUS_NOT_LICENCED;
		keyValid = false;
		licenceType = TYPE_NONE;
		activeDate = LocalDate.now();
		optionFlags = 0;
		expiryDate = null;
		company = "";
		contactName = "";
		contactPhone = "";
		licenceKey = "";
		
		// If the host MAC cannot be read, the field holds a marker text instead of construction
		// failing.
		try {
			macAddress = LicenceKeyUtil.getMacAddress();
		} catch (Exception ex) {
			macAddress = "##ERROR##";
		}
	}
	
	private static String encodeConstant() {
		try {
			return Base64.getEncoder().encodeToString("SECRET_PLACEHOLDER".getBytes("UTF-8"));
		} catch (Exception ex) {
			return "Invalid";
		}
	}
	
	private static Map<Byte,String> buildTypeNames() {
		Map<Byte,String> map = new HashMap<>();
		map.put(TYPE_EVALUATION, LABEL_EVALUATION);
		map.put(TYPE_RENTAL, LABEL_RENTAL);
		map.put(TYPE_FULL, LABEL_FULL);
		
		return map;
	}
	
	protected static Map<Byte,String> getTypeNames() {
		return typeNames;
	}
	
	public static List<String> getTypeNameList() {
		return new ArrayList<>(typeNames.values());
	}
	
	/**
	 * Unknown codes, TYPE_NONE included, give an empty string rather than null.
	 */
	public static String getTypeName(byte licenceType) {
		String name = typeNames.get(licenceType);
		return name == null ? "" : name;
	}
	
	/**
	 * Reverse lookup by linear scan of the type table; a name matching no label, null included,
	 * gives TYPE_NONE.
	 */
	public static byte getTypeByName(String name) {
		for (byte type : typeNames.keySet()) {
			if (typeNames.get(type).equals(name)) return type;
		}
		
		return TYPE_NONE;
	}

	public String getLicenceKey() {
		return licenceKey;
	}

	public String getCompany() {
		return company;
	}

	public String getContactName() {
		return contactName;
	}

	public String getContactPhone() {
		return contactPhone;
	}

	public String getMacAddress() {
		return macAddress;
	}

	public byte getLicenceType() {
		return licenceType;
	}

	public LocalDate getActiveDate() {
		return activeDate;
	}

	public byte getOptionFlags() {
		return optionFlags;
	}

	/**
	 * The masks sit in the low bits, so the masked value is never negative and > 0 means the bit
	 * is set.
	 */
	public boolean isSameTypeRestricted() {
		return (optionFlags & OPTION_SAME_TYPE) > 0;
	}

	public boolean isSameServerRestricted() {
		return (optionFlags & OPTION_SAME_SERVER) > 0;
	}

	public boolean isDbSourceEnabled() {
		return (optionFlags & OPTION_DB_SOURCE) > 0;
	}

	// The option flags also load from the settings file: only a validated key grants the addon
	public boolean isDatabaseSourceAddonLicensed() {
		return isLicenced() && isDbSourceEnabled();
	}

	public LocalDate getExpiryDate() {
		return expiryDate;
	}

	/**
	 * Formatted as day, short month name and year; a null date gives an empty string.
	 */
	public String getActiveDateText() {
		return activeDate != null ? 
				String.format(activeDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy"))) : 
				"";
	}

	/**
	 * Null for full licences, so those show an empty string.
	 */
	public String getExpiryDateText() {
		return expiryDate != null ? 
				String.format(expiryDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy"))) :
				"";
	}

	public void setMacAddress(String mac) {
		this.macAddress = mac;
	}

	public void setCompany(String companyName) {
		this.company = companyName;
	}

	public void setContactName(String contactName) {
		this.contactName = contactName;
	}

	public void setContactPhone(String contactPhone) {
		this.contactPhone = contactPhone;
	}

	public void setLicenceType(byte type) {
		licenceType = type;
	}

	public void setActiveDate(LocalDate activeDate) {
		this.activeDate = activeDate;
	}

	public void setExpiryDate(LocalDate expiryDate) {
		this.expiryDate = expiryDate;
	}
	
	public void setOptionFlags(byte options) {
		optionFlags = options;
	}
	
	/**
	 * Maps each option label to whether its bit is set; the result is a HashMap, so the label
	 * order of optionNames is not kept.
	 */
	public Map<String, Boolean> getOptionStates() {
		Map<String, Boolean> states = new HashMap<>();
		for (Map.Entry<String,Byte> entry : optionNames.entrySet()) {
			states.put(entry.getKey(), (optionFlags & entry.getValue()) > 0);
		}
		return states;
	}
	
	/**
	 * Finds the term choice matching the given dates for the current licence type; the dates come
	 * from the arguments rather than the fields, and null is returned for full or unset types.
	 */
	public TermOption getTermOption(LocalDate activeDate, LocalDate expiryDate) {
		switch (licenceType) {
		case TYPE_EVALUATION:
			return new TermOption(String.format("%d days", 10), 
					0,
					1);
			
		case  TYPE_RENTAL:
			// Whole-month distance ignoring days: active in month 11 and expiring in month 2 of
			// the next year gives 12 + (2 - 11) = 3.
			int months = (expiryDate.getYear() - activeDate.getYear()) * 12;
			months += expiryDate.getMonthValue() - activeDate.getMonthValue();
			
			// Get 'canned' option if days match
			if (expiryDate.getDayOfMonth() == activeDate.getDayOfMonth()) {
				// A canned term is returned only when both dates share a day of the month, so 3
				// months on matching days gives the "3 months" entry, while 36 months finds no
				// entry and falls through to the custom term.
				for (TermOption option : termOptions) {
					if (option.months == months) return option;
				}
			}
			
			// Exact day distance, e.g. 45 days apart gives "Custom: 45 days"; a count of 1 drops
			// the plural.
			long days = expiryDate.toEpochDay() - activeDate.toEpochDay();
			return new TermOption(String.format("Custom: %d day%s", days, days > 1 ? "s" : ""), 
					0,
					(int) days);
			
		default:
			return null;
		}
	}
	
	/**
	 * Marks the key valid only when validation returns; on any exception keyValid keeps its
	 * earlier value and the exception reaches the caller.
	 */
	public void activate() throws Exception {
		this.validateLicenceKey();
		this.keyValid = true;
	}
	
	/**
	 * Stores the key without checking it: status becomes not-licenced for null or empty, otherwise
	 * key-not-applied.
	 */
	public void setLicenceKey(String key) {
		if (key == null || key.isEmpty()) {
			statusMessage = STATUS_NOT_LICENCED;
		} else {
			statusMessage = STATUS_KEY_NOT_APPLIED;
		}
		
		keyValid = false;
		licenceKey = key;
	}
	
	public boolean isLicenced() {
		return hasLicenceKey() && keyValid;
	}
	
	public boolean hasLicenceKey() {
		return licenceKey != null && !licenceKey.isEmpty();
	}
	
	/**
	 * Takes one of the STATUS constants; the switch compares strings by equality, so passing a
	 * constant fills its placeholders from the current dates, while any other text is stored
	 * unchanged.
	 */
	private void setStatus(String statusMsg) {
		//format status message if necessary
		switch (statusMsg) {
		case STATUS_EVALUATION_REMAINING:
			// Days from today to the active day plus the ten-day window: activated three days ago
			// gives -3 + 10 = 7, shown as "7 days remaining".
			long daysLeft = LocalDate.now().until(activeDate, ChronoUnit.DAYS) + 
						10;
			statusMessage = String.format(statusMsg,
					daysLeft,
					daysLeft == 1 ? "" : "s");
			break;
			
		case STATUS_RENTAL_REMAINING:
			// Days from today to the expiry day; exactly one gives the singular "day".
			daysLeft = LocalDate.now().until(expiryDate, ChronoUnit.DAYS);
			statusMessage = String.format(statusMsg,
					daysLeft,
					daysLeft == 1 ? "" : "s");
			break;
			
		case STATUS_EVALUATION_EXPIRED:
		case STATUS_RENTAL_EXPIRED:
			// Both expired templates read expiryDate, which validateLicenceKey sets before it can
			// reach these statuses.
			statusMessage = 
			String.format(statusMsg, 
					expiryDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy")));
							
			break;
			
		case Licence.STATUS_EVALUATION_NOT_ACTIVE:
			statusMessage = 
			String.format(statusMsg, 
					activeDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy")));
			break;
			
		default:
			statusMessage = statusMsg;
		}
	}
	
	public boolean isEvaluation() {
		return licenceType == TYPE_EVALUATION;
	}
	
	/**
	 * Decodes the stored key and overwrites this object's licence fields from it; it either
	 * returns true or throws, and the checks set statusMessage to their failure status before
	 * throwing. Fields are written as each part is decoded, so after a later check fails the
	 * earlier ones already hold the key's values. keyValid is left to activate.
	 */
	public boolean validateLicenceKey() throws Exception {
		try {
			String licKey = null;
			// A null key throws without changing the status.
			if (licenceKey == null) {
				throw new Exception("No Licence Key was provided");
			} else if (licenceKey.length() != 26) {
				setStatus(STATUS_INVALID_KEY);
				throw new ParseException(
						String.format("Licence Key must be %s characters long", 26),
						licenceKey.length());
			} else {
				licKey = licenceKey;
			}

			LicenceKeyUtil.validateLicenceKey(licKey);
			
			// Decode using Base32 encoding
			byte[] keyBytes = LicenceKeyUtil.base32Decode(licKey);

			// Decrypt value
			Cipher cipher = LicenceKeyUtil.createCipher(Cipher.DECRYPT_MODE);
			
			byte[] decrypted = null;	
			try {
				// Decryption failures from a mistyped or corrupted key all give one invalid-key
				// status and message.
				decrypted = cipher.doFinal(keyBytes);
			} catch (IllegalBlockSizeException | BadPaddingException ex) {
				setStatus(STATUS_INVALID_KEY);
				throw new Exception("Licence Key Error. Please check and try again");
			}
			
			// Encoded key data should be 16 bytes
			if (keyBytes.length != 16) {
				setStatus(STATUS_INVALID_KEY);
				throw new Exception("Licence Key Format Error [1]");
			}
	
			// Bytes 0-5 are the MAC address
			byte[] keyMac = new byte[6];
			keyMac[0] = decrypted[0];
			keyMac[1] = decrypted[1];
			keyMac[2] = decrypted[2];
			keyMac[3] = decrypted[3];
			keyMac[4] = decrypted[4];
			keyMac[5] = decrypted[5];
			// The MAC inside the key must be one of this host's addresses; the field takes the
			// matching host value, and null means no match.
			macAddress = LicenceKeyUtil.findMatchingMac(LicenceKeyUtil.formatMacAddress(keyMac));
			
			// Check that host mac is listed
			if (macAddress == null) {
				setStatus(STATUS_HOST_MISMATCH);
				throw new Exception(
						String.format(
								"Host ID Check failed.\nThe Licenced Host ID was not found on " +
								"this machine [%s].",
								LicenceKeyUtil.formatMacAddress(keyMac)));
			}
				
			// Byte 6 holds the Licence Type in the low 3 bits, Version in the bits above
			// Should be between Evaluation and Full
			int lType = decrypted[6] & 0b00000111;
			switch (lType) {
			case 1:
				licenceType = Licence.TYPE_EVALUATION;
				break;
				
			case 2:
				licenceType = Licence.TYPE_RENTAL;
				break;
				
			case 3:
				licenceType = Licence.TYPE_FULL;
				break;
				
			default:
				setStatus(STATUS_TYPE_UNRECOGNISED);
				// Codes 0 and 4 to 7 are rejected; the message shows the whole byte, version bits
				// included.
				throw new Exception(String.format("Licence type not recognised [%d]", decrypted[6]));
			}
			
			// Version portion of byte
			int ver = decrypted[6] >> 3;
			
			// The only valid version is 3.x.x
			if (ver != 3) {
				setStatus(STATUS_VERSION_MISMATCH);
				throw new Exception(
						String.format(
								"Current version is %d.%d.%d. Licence is only valid for version %d.x.x",
								3,
								6,
								6,
								ver));
			}
			
			// Bytes 7 & 8 are the Activation Date stored as days since Jan 1 2015
			// For evaluation licences Expiry Date will be 10 days after this
			long daysPassed = (decrypted[7] & 0xFF) + (decrypted[8] & 0x3F)*256;
			activeDate = LocalDate.of(2015, Month.JANUARY, 1).plus(daysPassed, ChronoUnit.DAYS);
			
			// Byte 9 contains the option flags
			optionFlags = decrypted[9];
			
			switch (licenceType) {
		
			case TYPE_EVALUATION:
				expiryDate = activeDate.plusDays(10);
				break;
				
			case TYPE_RENTAL:
				// Bytes 10 & 11 contain the Expiry Date
				daysPassed = (decrypted[10] & 0xFF) + (decrypted[11] & 0xFF)*256;
				expiryDate = LocalDate.of(2015, Month.JANUARY, 1).plus(daysPassed, ChronoUnit.DAYS);
				break;
				
			default:
				// Full licences have no end, so expiryDate is cleared.
				expiryDate = null;
			}
			
			if (licenceType == Licence.TYPE_EVALUATION) {
				// Get todays date for comparison
				LocalDate now = null;
				try {
					// Today's date in the default time zone, built by formatting the current time
					// as yyyy-MM-dd and parsing it back.
					now = LocalDate.parse(dateFormat.format(new Date()), DateTimeFormatter.ISO_LOCAL_DATE);
				} catch (Exception ex) {
					setStatus(STATUS_INVALID_KEY);
					throw new Exception("Licence Key Format Error [2]");
				}
				
				// The evaluation is usable from its active day through the tenth day after it; it
				// fails only once activeDate + 10 is strictly before today.
				if (activeDate.isAfter(now)) {
					setStatus(STATUS_EVALUATION_NOT_ACTIVE);
					throw new Exception(String.format("Licence is not active until %s", 
							activeDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy"))));
				}
				
				if (activeDate.plusDays(10).isBefore(now)) {
					setStatus(STATUS_EVALUATION_EXPIRED);
					throw new Exception(String.format("Licence activated on %s, " + "" +
							"and has expired", 
							activeDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy"))));
				}
			}
			
			// Check if rental Licence is expired
			if (licenceType == Licence.TYPE_RENTAL) {
				// Get todays date for comparison
				LocalDate now = null;
				try {
					// Same date derivation as for evaluations.
					now = LocalDate.parse(dateFormat.format(new Date()), DateTimeFormatter.ISO_LOCAL_DATE);
				} catch (Exception ex) {
					setStatus(STATUS_INVALID_KEY);
					throw new Exception("Licence Key Format Error [3]");
				}
				
				// A rental is still valid on its expiry day and fails from the following day.
				if (expiryDate.isBefore(now)) {
					setStatus(STATUS_RENTAL_EXPIRED);
					throw new Exception(String.format("Rental Licence expired on %s", 
							expiryDate.format(DateTimeFormatter.ofPattern("dd MMM yyyy"))));
				}
			}
			
			// Reached only after every check passed; the remaining-days templates are filled by
			// setStatus.
			switch (licenceType) {
			case TYPE_EVALUATION:
				setStatus(STATUS_EVALUATION_REMAINING);
				break;
			case TYPE_RENTAL:
				setStatus(STATUS_RENTAL_REMAINING);
				break;
			case TYPE_FULL:
				setStatus(STATUS_FULLY_LICENCED);
				break;
			}
			
			// All good. Apply the decoded values
			setActiveDate(activeDate);
			setMacAddress(macAddress);
			setLicenceType(licenceType);
			return true;

		} catch (NoSuchAlgorithmException | NoSuchPaddingException 
				| InvalidKeyException | IllegalBlockSizeException 
				| BadPaddingException ex) {
			throw ex;
		}
	}
	
	public String getStatusMessage() {
		return statusMessage;
	}
	
	/**
	 * Counts days from today to the end of the term, activeDate + 10 for evaluations or expiryDate
	 * for rentals, and compares it with the limit; a term that already ended gives a negative
	 * count and so returns true. Full or unset types and missing dates return false.
	 */
	public boolean isExpiringWithin(int days) {
		switch (licenceType) {
		case TYPE_EVALUATION:
			return this.activeDate != null ? 
					this.activeDate.plusDays(10).toEpochDay() - 
					LocalDate.now().toEpochDay() <= days :
					false;
			
		case TYPE_RENTAL:
			return this.activeDate != null && this.expiryDate != null ? 
					this.expiryDate.toEpochDay() - LocalDate.now().toEpochDay() <= days :
					false;
					
		default: return false;
		}
	}
	
	/**
	 * Same day count as isExpiringWithin, e.g. an evaluation activated four days ago gives 10 - 4
	 * = 6; -1 is returned for full or unset types or missing dates, and ended terms also give
	 * negative values.
	 */
	public int getDaysRemaining() {
		switch (licenceType) {
		case TYPE_EVALUATION:
			return this.activeDate != null ? 
					(int) (this.activeDate.plusDays(10).toEpochDay() - 
					LocalDate.now().toEpochDay()) :
					-1;
			
		case TYPE_RENTAL:
			return this.activeDate != null && this.expiryDate != null ? 
					(int) (this.expiryDate.toEpochDay() - LocalDate.now().toEpochDay()) :
					-1;
					
		default: return -1;
		}
	}
	
	/**
	 * Canned rental terms of one to eleven months plus one and two years, all with zero days;
	 * getTermOption matches them only by month count.
	 */
	private static ObservableList<TermOption> createTermOptions() {
		ObservableList<TermOption> options = FXCollections.observableArrayList();
		options.add(new TermOption("1 month", 1, 0));
		options.add(new TermOption("2 months", 2, 0));
		options.add(new TermOption("3 months", 3, 0));
		options.add(new TermOption("4 months", 4, 0));
		options.add(new TermOption("5 months", 5, 0));
		options.add(new TermOption("6 months", 6, 0));
		options.add(new TermOption("7 months", 7, 0));
		options.add(new TermOption("8 months", 8, 0));
		options.add(new TermOption("9 months", 9, 0));
		options.add(new TermOption("10 months", 10, 0));
		options.add(new TermOption("11 months", 11, 0));
		options.add(new TermOption("1 year", 12, 0));
		options.add(new TermOption("2 years", 24, 0));
		
		return options;
	}
	
	/**
	 * Insertion order here fixes the label order when optionNames is iterated.
	 */
	private static Map<String,Byte> createOptionNames() {
		Map<String,Byte> map = new LinkedHashMap<>();
		map.put(OPTION_LABEL_SAME_TYPE, OPTION_SAME_TYPE);
		map.put(OPTION_LABEL_SAME_SERVER, OPTION_SAME_SERVER);
		map.put(OPTION_LABEL_DB_SOURCE, OPTION_DB_SOURCE);
		
		return map;
	}
}
