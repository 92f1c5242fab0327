/*
 * Gathers the helpers behind licence keys: version constants with dotted-string comparison against
 * the running version, discovery and hex formatting of the machine's network hardware address, a
 * base32 codec over a 32-character alphabet, character checks for keys and hex text, and creation
 * of an AES cipher. The cipher path runs createCipher, then encodedSecret, then deriveKey, which
 * hashes the Base64 text to a 16-byte key. Every call therefore gets the same key, so a cipher
 * made with ENCRYPT_MODE pairs with one made with DECRYPT_MODE. All members are static and nothing
 * changes after class loading.
 */
package app.util;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.util.BitSet;
import java.util.Enumeration;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class LicenceKeyUtil
{
    public static final int majorVersion = 3;
    public static final int minorVersion = 6;
    public static final int buildVersion = 6;
    public static final boolean devBuild = false;
    public static final String releaseDate = "February 2018";
    public static final int gracePeriodDays = 10;
    public static final int maxUsers = 50;
    /**
     * Length of a key in characters: base32Encode turns the 16 bytes of one AES block (128 bits)
     * into 26 five-bit groups, the last holding only 3 real bits.
     */
    public static final int licenceKeyLength = 26;
    /**
     * Byte length of an MD5 digest, which deriveKey uses directly as an AES-128 key.
     */
    public static final int aesKeyLength = 16;

    /**
     * Only the algorithm name is given, so the provider picks mode and padding; the standard JCE
     * provider resolves plain AES to ECB with PKCS5 padding.
     */
    public static final String cipherAlgorithm = "AES";
    public static final String keyAlgorithm = "AES";
    public static final String digestAlgorithm = "MD5";

    public static final String supportEmail = "licensing@vendor.example";

    /**
     * Static helpers only; the private constructor stops instances.
     */
    private LicenceKeyUtil() { }

    // 32-symbol alphabet for licence keys (no letter O, digits 2-8)
    private static final char[] base32Alphabet = "ABCDEFGHIJKLMNPQRSTUVWXYZ2345678".toCharArray();
    /**
     * Upper-case digits only, so isValidHex rejects lower-case hex such as 0a.
     */
    private static final char[] hexAlphabet    = "0123456789ABCDEF".toCharArray();

    /**
     * deriveKey hashes this Base64 text, not the raw passphrase, so changing either the passphrase
     * or this encoding changes the key and data encrypted before no longer decrypts.
     */
    private static String encodedSecret()
    {
        try {
            return java.util.Base64.getEncoder().encodeToString("LICENCE_PASSPHRASE_PLACEHOLDER".getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException ex) {
            // UTF-8 is a charset every Java platform must support, so this fallback is not reached
            // in practice.
            return "Invalid";
        }
    }

    public static String getVersion()
    {
        return String.format("%d.%d.%d", majorVersion, minorVersion, buildVersion);
    }

    /**
     * Pads on the right with zeros to 12 hex digits and reads the first 12 as six bytes, so 0A1B
     * becomes 0A1B00000000, giving bytes 0A, 1B, 0, 0, 0, 0; digits past the twelfth are ignored.
     */
    public static byte[] parseMacAddress(String mac)
    {
        while (mac.length() < 12) mac += "0";
        byte[] bytes = new byte[6];
        bytes[0] = Byte.parseByte(mac.substring(0, 2), 16);
        bytes[1] = Byte.parseByte(mac.substring(2, 4), 16);
        bytes[2] = Byte.parseByte(mac.substring(4, 6), 16);
        bytes[3] = Byte.parseByte(mac.substring(6, 8), 16);
        bytes[4] = Byte.parseByte(mac.substring(8, 10), 16);
        bytes[5] = Byte.parseByte(mac.substring(10, 12), 16);
        return bytes;
    }

    /**
     * Throws NullPointerException from formatMacAddress when getHardwareAddress finds no address.
     */
    public static String getMacAddress() throws Exception
    {
        byte[] mac = getHardwareAddress();
        return formatMacAddress(mac);
    }
    
    /**
     * Tries the interface carrying the local host's address first; an address shorter than 3 bytes
     * counts as unusable.
     */
    public static byte[] getHardwareAddress() throws Exception
    {
        InetAddress ip = InetAddress.getLocalHost();
        NetworkInterface network = NetworkInterface.getByInetAddress(ip);
        byte[] mac = network == null ? null : network.getHardwareAddress();
        // Fall back to the first non-virtual interface with a usable hardware address
        if (mac == null || mac.length < 3) {
            // If no interface qualifies, the loop ends without break and the method returns
            // whatever the last interface gave, possibly null or a virtual interface's address.
            for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                network = (NetworkInterface) en.nextElement();
                mac = network.getHardwareAddress();
                if (mac != null && mac.length >= 3 && !network.isVirtual())
                    break;
            }
        }
        return mac;
    }
    
    /**
     * Two upper-case hex digits per byte, no separators: bytes 00, 1A, FF give 001AFF. The
     * formatter maps a negative byte such as FF to its unsigned value, so each byte yields exactly
     * two characters.
     */
    public static String formatMacAddress(byte[] macBytes)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < macBytes.length; i++)
            sb.append(String.format("%02X", macBytes[i]));
        return sb.toString();
    }

    public static String getPaddedMacAddress(byte[] macBytes)
    {
        String mac = formatMacAddress(macBytes);
        return padMacAddress(mac);
    }
    
    /**
     * Right-pads with 0 up to 12 characters and leaves longer strings unchanged; 1A2B becomes
     * 1A2B00000000.
     */
    public static String padMacAddress(String mac)
    {
        while (mac.length() < 12)
            mac += "0";
        return mac;
    }

    /**
     * Returns the live address of the first non-virtual interface whose padded hex equals the
     * padded argument, or null. The comparison is case-sensitive against upper-case hex, so the
     * argument must be upper-case with no separators to match.
     */
    public static String findMatchingMac(String macAddress) throws Exception
    {
        String paddedMac = padMacAddress(macAddress);
        for (Enumeration en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();)
        {
            NetworkInterface network = (NetworkInterface) en.nextElement();
            byte[] mac = network.getHardwareAddress();
            if (mac != null && !network.isVirtual())
            {
                if (paddedMac.equals(getPaddedMacAddress(mac)))
                    return formatMacAddress(mac);
            }
        }
        return null;
    }

    public static String base32Encode(byte[] bytes)
    {
        // BitSet.valueOf numbers bits little-endian: bit i is bit i%8 of byte i/8, counting from
        // the lowest bit.
        BitSet bits = BitSet.valueOf(bytes);
        StringBuilder str = new StringBuilder();
        // One character per 5 bits, rounded up: 16 bytes give 128 bits and 26 characters (i = 0,
        // 5, ..., 125); bits past the end read as 0.
        for (int i = 0; i < (bytes.length * 8); i += 5) {
            BitSet part = bits.get(i, i + 5);
            char c = bitsToChar(part);
            str.append(c);
        }
        return str.toString();
    }

    private static char bitsToChar(BitSet fiveBits)
    {
        // An empty BitSet gives an empty byte array, so index 0 would fail; all-zero groups map to
        // A here instead.
        if (fiveBits.isEmpty())
            return base32Alphabet[0];
        // The five bits form a value 0 to 31 with bit 0 lowest; bits 0 and 2 set give 5, which is
        // F.
        return base32Alphabet[fiveBits.toByteArray()[0]];
    }

    public static byte[] base32Decode(String str)
    {
        BitSet bits = new BitSet();
        char[] chars = str.toCharArray();
        for (byte i = 0; i < chars.length; i++) {
            // A character outside the alphabet makes charToBits return null and the next line
            // throw NullPointerException; validateLicenceKey reports such characters as
            // ParseException instead.
            BitSet fiveBits = charToBits(chars[i]);
            bits.set(i * 5, fiveBits.get(0));
            bits.set(i * 5 + 1, fiveBits.get(1));
            bits.set(i * 5 + 2, fiveBits.get(2));
            bits.set(i * 5 + 3, fiveBits.get(3));
            bits.set(i * 5 + 4, fiveBits.get(4));
        }
        // toByteArray stops at the highest set bit, so length depends on content: 26 characters
        // give 17 bytes only when bit 128 or 129 is set, and fewer than 16 when trailing bytes are
        // zero.
        return bits.toByteArray();
    }

    private static BitSet charToBits(char element)
    {
        for (byte i = 0; i < base32Alphabet.length; i++) {
            if (element == base32Alphabet[i]) {
                BitSet s = new BitSet();
                s.set(0, (i & 1) > 0);
                s.set(1, (i & 2) > 0);
                s.set(2, (i & 4) > 0);
                s.set(3, (i & 8) > 0);
                s.set(4, (i & 16) > 0);
                return s;
            }
        }
        return null;
    }

    /**
     * Checks characters only, not length, so an empty key passes. The message gives a 1-based
     * position while the error offset is 0-based.
     */
    public static void validateLicenceKey(String key) throws ParseException
    {
        char[] chars = key.toCharArray();
        boolean valid;
        for (int i = 0; i < chars.length; i++) {
            valid = false;
            for (char c : base32Alphabet)
                if (c == chars[i])
                    valid = true;
            if (!valid)
                throw new ParseException(String.format("Invalid Character '%c' at position %d in the Licence Key",
                                            chars[i], (i+1)), i);
        }
    }

    private static Key deriveKey(char[] password) throws NoSuchAlgorithmException, UnsupportedEncodingException    {
        MessageDigest digester = MessageDigest.getInstance(digestAlgorithm);
            digester.update(String.valueOf(password).getBytes("UTF-8"));
        byte[] key = digester.digest();
        SecretKeySpec spec = new SecretKeySpec(key, keyAlgorithm);
        return spec;
    }


    /**
     * mode is a Cipher constant such as ENCRYPT_MODE or DECRYPT_MODE; each call builds a new
     * Cipher with the same derived key.
     */
    public static Cipher createCipher(int mode) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, UnsupportedEncodingException
    {
        Cipher cipher = Cipher.getInstance(cipherAlgorithm);
        Key key = deriveKey(encodedSecret().toCharArray());
        cipher.init(mode, key);
        return cipher;
    }

    /**
     * An empty string returns true; null throws NullPointerException.
     */
    public static boolean isValidHex(String mac)
    {
        char[] chars = mac.toCharArray();
        boolean valid;
        for (int i = 0; i < chars.length; i++) {
            valid = false;
            for (char c : hexAlphabet)
                if (c == chars[i])
                    valid = true;
            if (!valid)
                return false;
        }
        return true;
    }

    public static String getVersionText()
    {
        return String.format("%d.%d.%d", majorVersion, minorVersion, buildVersion);
    }

    /**
     * Any failure, whether an unknown part, a missing component or non-numeric text, is rethrown
     * as one Exception naming the part and the string; for 3.7 and part 3 the array has two
     * entries and the index error gets wrapped.
     */
    public static int getVersionPart(String versionString, int part) throws Exception
    {
        try {
            String[] strParts = versionString.split("\\.");
            switch (part)
            {
                case 1:     return Integer.parseInt(strParts[0]);
                case 2:     return Integer.parseInt(strParts[1]);
                case 3:     return Integer.parseInt(strParts[2]);
                default:    throw new Exception(String.format("Invalid Version part identifier [%d]", part));
            }
        }
        catch (Exception ex)
        {
            throw new Exception(String.format("Unable to identify part %d of the version string %s%n[%s]",
                                               part, versionString, ex.getMessage() == null ? ex.getClass() : ex.getMessage()));
        }
    }

    public static boolean isVersionAbove(String versionString, boolean includeBuildVersion) throws Exception
    {
        // Only this method treats UNKNOWN, in any case, as not above; isVersionBelow tries to
        // parse it and throws.
        if (versionString.equalsIgnoreCase("UNKNOWN"))
            return false;
        // Later components are read only on a tie, so 4 alone returns true without a minor part.
        // Against 3.6.6, 3.7.0 gives true, and 3.6.9 gives true only with includeBuildVersion.
        int vPart = getVersionPart(versionString, 1);
        if (vPart > majorVersion)
            return true;
        if (vPart == majorVersion)
        {
            vPart = getVersionPart(versionString, 2);
            if (vPart > minorVersion)
                return true;
            if (vPart == minorVersion && includeBuildVersion) {
                vPart = getVersionPart(versionString, 3);
                if (vPart > buildVersion)
                    return true;
            }
        }
        return false;
    }

    public static boolean isVersionBelow(String versionString, boolean includeBuildVersion) throws Exception
    {
        // Mirrors isVersionAbove with less-than: against 3.6.6, 3.5.9 gives true, 3.6.2 gives true
        // only with includeBuildVersion, and an equal version gives false.
        int vPart = getVersionPart(versionString, 1);
        if (vPart < majorVersion)
            return true;
        if (vPart == majorVersion)
        {
            vPart = getVersionPart(versionString, 2);
            if (vPart < minorVersion)
                return true;
            if (vPart == minorVersion && includeBuildVersion) {
                vPart = getVersionPart(versionString, 3);
                if (vPart < buildVersion)
                    return true;
            }
        }
        return false;
    }
}
