package com.alnolix.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class IngenicoUtility {

	public static void main(String[] parameter) {
		byte[] m = hexStringToByteArray("");
		printBytes(m, m.length);



	}

	public static String removeChar(String s, char c) {

		if (s == null
				|| s.length() == 0) {

			return s;
		}

		StringBuffer r = new StringBuffer(s.length());
		r.setLength(s.length());
		int current = 0;

		for (int i = 0; i < s.length(); i ++) {

			char cur = s.charAt(i);

			if (cur != c) {

				r.setCharAt(current ++, cur);
			}
		}

		return r.toString().substring(0, current);
	}



    // Major ID for UIA cmds is 0x05

    // similar to makeUIAMessage below except instead of args as hex string
    // byte args are passed
    public static byte[] makeUIAMessage(byte command, byte[] data, int length) {

        if (length < 0) {
            throw new IllegalArgumentException("Length " + length + " should be greater or equal to zero. " +
                    "It cannot be greater than the data length if available");
        }

        if (data != null
                && length > data.length) {
            throw new IllegalArgumentException("Length " + length + " should be lesser or equal to " + data.length);
        }

        byte[] m = null;
        int index = 0;

        // Long messages use a two byte length after a zero length byte
        if (length < 250) {

            // We are without data 4 = 5+hex+cmd...CRC
            m = new byte[4+length];

            // Length byte
            // UIA <length> <cmd> ...
            m[index ++] = (byte)0x05;

            // We have the length of the checksum + the minimum 2 bytes
            m[index ++] = (byte)(4 + length);
        } else {

            // We are without data 4 = 5+hex00+cmd000..CRC
            m = new byte[6+length];

            // Length byte
            // UIA <length> <cmd> ...
            m[index ++] = (byte)0x05;

            // Zero length byte followed by the little-endian total length
            m[index ++] = (byte)0;
            m[index ++] = (byte)((length + 6) & 0xFF);
            m[index ++] = (byte)((length + 6) >> 8);
        }

        // Next is the actual data command
        m[index ++] = command;

        try {

            // Copy the rest of the string if we have data
            if (data != null) {

                System.arraycopy(data, 0, m, index, length);
            }
        } catch (Exception e) {

            // Invalid arguments
            return null;
        }

        // Calculate and store checksum
        m[m.length - 1] = IngenicoUtility.calcCRC(m, m.length - 1);

        return m;
    }

    // Given a hexadecimal data string and UIA command generates the ingenico
    // compliant command
    public static byte[] makeUIAMessage(String sData, byte command) {

        // If a null message
        if (sData == null) {

            // Generate simple UIA check request
            return makeUIAMessage(command, null, 0);
        }

        // Convert the string to byte array removing any application inserted spaces
        byte[] data = IngenicoUtility.hexStringToByteArray(removeSpaces(sData));

        return makeUIAMessage(command, data, data.length);
    }

    // Given a string consisting of possibly space separated commands returns
    // the string with all the spaces removed.
    public static String removeSpaces(String sData) {

        if (sData == null) {

            return null;
        }

        StringTokenizer st;
        st = new StringTokenizer(sData, " ", false);
        String s = "";

        while (st.hasMoreElements()) {

            s = s + (String)st.nextElement();
        }

        return s;
    }

    // Used to convert a string of hex digits into an array of bytes where each two
    // characters are considered as one value
    public static byte[] hexStringToByteArray(String s) {

        if (s == null) {

            return null;
        }

        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {

            data[i / 2] = (byte)((Character.digit(s.charAt(i), 16) << 4)
                                 + Character.digit(s.charAt(i+1), 16));
        }

        return data;
    }

    // Given the array of bytes calculates the CRC over the first length bytes.
    // CRC=<byte1>xor ... xor <byte n>
    public static byte calcCRC(byte[] data, int length) {

        if (data == null
                || length == 0) {

            return 0;
        }

        if (length < 0) {
            throw new IllegalArgumentException("Length " + length + " should be greater or equal to zero");
        }

        byte crc = 0;

        while (length > 0) {

            length --;
            crc = (byte)(crc ^ data[length]);
        }

        return crc;
    }

    // Given the array of bytes calculates the LRC up to the length.
    // LRC=<byte1>xor ... xor <byte n>
    public static byte calcLRC(byte[] data, int length) {

        if (data == null
                || length == 0) {

            return 0;
        }

        if (length < 0) {
            throw new IllegalArgumentException("Length " + length + " should be greater or equal to zero");
        }

        byte lrc = 0;

        while (length > 0) {

            length --;
            lrc = (byte)(lrc ^ data[length]);
        }

        return lrc;
    }

    // Incrementally calculates the LRC by XORing the next byte into the previous value.
    public static byte nextLRCByte(byte currentByte, byte prevByte) {
        return (byte)(currentByte ^ prevByte);

    }

    // Used to print an array of bytes.
    public static void printBytes(byte[] data, int length) {

        if (data == null
                || length == 0) {

            return;
        }

        if (length < 0) {
            throw new IllegalArgumentException("Length " + length + " should be greater or equal to zero");
        }

        for (int i = 0; i < length; i ++) {

            StringBuffer hex = new StringBuffer(Integer.toHexString(data[i]));

            while (hex.length() < 3) { // Must contain at least three characters

                hex.insert(0, '0');
            }

            hex = new StringBuffer(new String(hex).substring(hex.length() - 2, hex.length()));

            System.out.print(new String(hex) + " ");
        }

        System.out.println("");
    }

    public static String getMsgBytes_(byte[] data) {

        return getMsgBytes_(data, data == null ? 0 : data.length);
    }

    public static String getMsgBytes_(byte[] data, int length) {

        if (data == null) {

            return null;
        }

        if (length == 0) {

            return "";
        }

        if (length < 0) {
            throw new IllegalArgumentException("Length " + length + " should be greater or equal to zero");
        }

        StringBuffer result = new StringBuffer();

        for (int i = 0; i < length; i ++) {

            StringBuffer hex = new StringBuffer(Integer.toHexString(data[i]));

            while (hex.length() < 3) { // Must contain at least three characters

                hex.insert(0, '0');
            }

            hex = new StringBuffer(new String(hex).substring(hex.length() - 2, hex.length()));
            result.append(new String(hex) + " ");
        }

        return result.toString().trim();
    }

    public static String getMsgBytes_(int[] data, int length) {

        if (data == null) {

            return null;
        }

        if (length == 0) {

            return "";
        }

        if (length < 0) {
            throw new IllegalArgumentException("Length " + length + " should be greater or equal to zero");
        }

        StringBuffer result = new StringBuffer();

        for (int i = 0; i < length; i ++) {

            StringBuffer hex = new StringBuffer(Integer.toHexString(data[i]));

            while (hex.length() < 3) { // Must contain at least three characters

                hex.insert(0, '0');
            }

            hex = new StringBuffer(new String(hex).substring(hex.length() - 2, hex.length()));
            result.append(new String(hex) + " ");
        }

        return result.toString().trim();
    }

    // This generates a string of hexadecimal data representing the message
    // bytes passed as input.
    public static String getMsgBytes(byte[] data) {

        if (data == null) {

            return null;
        }

        int length = data[1] & 0xFF;

        if (length == 0
                && data.length > 3) {

            length = ((data[3] & 0xFF) << 8) | (data[2] & 0xFF);
        }

        StringBuffer result = new StringBuffer();

        for (int i = 0; i < length; i ++) {

            StringBuffer hex = new StringBuffer(Integer.toHexString(data[i]));

            while (hex.length() < 3) { // Must contain at least three characters

                hex.insert(0, '0');
            }

            hex = new StringBuffer(new String(hex).substring(hex.length() - 2, hex.length()));
            result.append(new String(hex) + " ");
        }

        return result.toString().trim();
    }

    public static String getMsgBytes(byte[] data, int length) {

        return getMsgBytes_(data, length);
    }

    // This generates a string of hexadecimal data representing the message
    // bytes passed as input.
    public static String getMsgBytes(int[] data) {

        if (data == null) {

            return null;
        }

        int length = data[1] & 0xFF;

        if (length == 0
                && data.length > 3) {

            length = ((data[3] & 0xFF) << 8) | (data[2] & 0xFF);
        }

        StringBuffer result = new StringBuffer();

        for (int i = 0; i < length; i ++) {

            StringBuffer hex = new StringBuffer(Integer.toHexString(data[i]));

            while (hex.length() < 3) { // Must contain at least three characters

                hex.insert(0, '0');
            }

            hex = new StringBuffer(new String(hex).substring(hex.length() - 2, hex.length()));
            result.append(new String(hex) + " ");
        }

        return result.toString().trim();
    }

    public static String getMsgBytes(int[] data, int length) {

        return getMsgBytes_(data, length);
    }

    // Accepts a single byte as unsigned and returns the associated int value
    public static int iByteToInt(byte data) throws Exception {

        // Attempt conversion using existing functionality
        try {

            byte[] bArray = new byte[1];
            bArray[0] = data;

            return iByteToInt(bArray);
        } catch (Exception e) {

            throw e;
        }
    }

    // Accepts an array of bytes and returns the first byte as unsigned int value
    public static int iByteToInt(byte[] data) throws Exception {

        int iBytes;
        DataInputStream dis;

        // Attempt to read bytes as unsigned value
        try {

            dis = new DataInputStream(new ByteArrayInputStream(data));
            iBytes = dis.readUnsignedByte();
        } catch (Exception e) {

            // Problem encountered - just throw it on
            throw e;
        }

        return iBytes;
    }

    // Convenience: returns the 12 rightmost digits of the account number,
    // excluding the last digit
    public static byte[] getAccntNumBytes(String accntNum) {

        byte[] responseVal = null;

        if (accntNum == null) {

            return responseVal;
        }

        byte[] accNumVal;

        // Check for length - if less than 13, pad less significant bits
        // with zeroes (i.e. left pad.)
        if ((accntNum.length()) < 13) {

            // Left pad string with zeroes
            String leftPadAccntNum = leftPadString(accntNum, 13, '0');
            accNumVal = leftPadAccntNum.getBytes();
        } else {

            // Acct number in proper format
            accNumVal = accntNum.getBytes();
        }

        // Prepare return value byte buffer
        responseVal = new byte[12];

        // Copy over 12 bytes ending before the last digit of the acct number
        System.arraycopy(accNumVal, accNumVal.length - 13, responseVal, 0, 12);

        return responseVal;
    }

    // Verify whether every character of the string is a digit.
    public static boolean isNumeric(String strVal) {

        if (strVal == null) {

            return false;
        }

        // Go through characters, verify numeric
        int len = strVal.length();

        for (int i = 0; i < len; i ++) {

            if (Character.isDigit(strVal.charAt(i)) == false) {

                return false;
            }
        }

        return true;
    }

    // Returns -1 if hex digit is invalid, the digit otherwise.
    public static int isHex(char val) {

        switch (val) {

            case '0':
              return 0;
            case '1':
              return 1;
            case '2':
              return 2;
            case '3':
              return 3;
            case '4':
              return 4;
            case '5':
              return 5;
            case '6':
              return 6;
            case '7':
              return 7;
            case '8':
              return 8;
            case '9':
              return 9;
            case 'a':
            case 'A':
              return 10;
            case 'b':
            case 'B':
              return 11;
            case 'c':
            case 'C':
              return 12;
            case 'd':
            case 'D':
              return 13;
            case 'e':
            case 'E':
              return 14;
            case 'f':
            case 'F':
              return 15;
            default:
              return -1;
        }
    }

    // Given a date, generates a Calendar object containing it.
    public static Calendar getDateCalendar(Date dValue) {

        if (dValue == null) {

            return null;
        }

        // Convert to gregorian calendar
        Calendar cal = Calendar.getInstance();
        cal.setTime(dValue);

        // Set times to zero
        Calendar responseVal = Calendar.getInstance();
        responseVal.clear();

        // Copy over only relevant fields (year, month, DOM) to return value
        responseVal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        return responseVal;
    }

    // Convert Gregorian calendar date to java string date representation
    public static String formatDate(Calendar cal) {

        if (cal == null) {

            return null;
        }

        StringBuffer dYYYYMMDD = new StringBuffer();

        // Store: YYYY, MM (+1), DD
        dYYYYMMDD.append(String.valueOf(cal.get(Calendar.YEAR)));
        dYYYYMMDD.append(leftPadString(String.valueOf(cal.get(Calendar.MONTH) + 1), 2, '0'));
        dYYYYMMDD.append(leftPadString(String.valueOf(cal.get(Calendar.DATE)), 2, '0'));

        return dYYYYMMDD.toString();
    }

    // Returns string containing time of invocation
    public static String getCurrentTimeStamp() {

        String responseVal = "";

        java.util.Date today = new java.util.Date();
        long longValue = today.getTime();

        java.sql.Timestamp ts = new java.sql.Timestamp(longValue);

        responseVal = ts.toString();

        return responseVal;
    }

    // Accepts boolean value and generates the response string.
    public static String getBooleanString(boolean val) {

        String responseVal = "";

        if (val == true) {

            responseVal = "";
        }

        return responseVal;
    }

    // Given a string, returns a RIGHT pad string to specified length.
    // Returns the string unchanged if length is zero.
    public static String rightPadString(String val, int lenVal, char ch) {

        if (val == null) {

            return null;
        }

        // Nothing to pad if length is zero
        if (lenVal == 0) {

            return val;
        }

        // Check length - if more than length specified - error
        if (val.length() > lenVal) {
            throw new IllegalArgumentException("Source string length (" + val.length() + ") must be less than or equal to pad length (" + lenVal + ")");
        }

      String retVal = val;

      // Check whether we need to pad out etc.
      if (val.length() != lenVal) {

        int padLen = lenVal - val.length();
        char[] charArray = new char[padLen];

        // Build the padding sequence from the requested character
        for (int i = 0; i < padLen; i ++) {

          charArray[i] = ch;
        }

        retVal += new String(charArray);
      }

      return retVal;
    }

  // Leftpad string passed in with the specified character.
  public static String leftPadString(String val, int lenVal, char ch) {

    if (val == null) {

      return null;
    }

    // Nothing to pad if length is zero
    if (lenVal == 0) {

      return val;
    }

    // Check length - if more than length specified - error
    if (val.length() > lenVal) {

      throw new IllegalArgumentException("Source string length (" + val.length() + ") must be less than or equal to pad length (" + lenVal + ")");
    }

    String retVal = val;

    // Check whether we need to pad out etc.
    if (val.length() != lenVal) {

      int padLen = lenVal - val.length();
      char[] charArray = new char[padLen];

      // Build the padding sequence from the requested character
      for (int i = 0; i < padLen; i ++) {

        charArray[i] = ch;
      }

      retVal = new String(charArray) + retVal;
    }

    return retVal;
  }

    // Return ISO-8859-1 character set string corresponding to byte array
    public static byte[] getISO_8859_1Bytes(String name) {

        byte[] retVal = null;

        if (name == null) {

            return null;
        } else if (name.length() == 0) {

            return new byte[0];
        }

        try {

            retVal = name.getBytes("ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException UEEe) {

            retVal = name.getBytes();
        }

        return retVal;
    }

    // Generate java string containing characters as found in byte array (ISO-8859-1 set)
    public static String ISO_8859_1Byte2String(byte[] data) {

        String retVal = "";

        if (data == null) {

            return "";
        } else if (data.length == 0) {

            return "";
        }

        try {

            retVal = new String(data, "ISO-8859-1");
        } catch (java.io.UnsupportedEncodingException UEEe) {

            retVal = new String(data);
        }

        return retVal;
    }


    // Converts Java 16-bit indexing to CP850 range (8-bit)
    public static byte[] getCp850Bytes(String name) {

        if (name == null) {

            return null;
        }

        byte[] retVal = new byte[name.length()];
        int curIndex = 0;

        // Check each character, map to representative
        for (int curLook = 0; curLook < name.length(); curLook ++) {

            int curChar = name.charAt(curLook);
            int cp850Val = 0x0;

            // Convert to character in cp850 range - if in lower ASCII-7 bit, no need to adjust
            if (curChar < 0x80) {

                cp850Val = curChar;
            } else {

                // Convert to representative character in CP850
                switch (curChar) {

                case '\u00a0':
                    cp850Val = 0xff;
                    break;
                case '\u00a1':
                    cp850Val = 0xad;
                    break;
                case '\u00a2':
                    cp850Val = 0xbd;
                    break;
                case '\u00a3':
                    cp850Val = 0x9c;
                    break;
                case '\u00a4':
                    cp850Val = 0xcf;
                    break;
                case '\u00a5':
                    cp850Val = 0xbe;
                    break;
                case '\u00a6':
                    cp850Val = 0xdd;
                    break;
                case '\u00a7':
                    cp850Val = 0xf5;
                    break;
                case '\u00a8':
                    cp850Val = 0xf9;
                    break;
                case '\u00a9':
                    cp850Val = 0xb8;
                    break;
                case '\u00aa':
                    cp850Val = 0xa6;
                    break;
                case '\u00ab':
                    cp850Val = 0xae;
                    break;
                case '\u00ac':
                    cp850Val = 0xaa;
                    break;
                case '\u00ad':
                    cp850Val = 0xf0;
                    break;
                case '\u00ae':
                    cp850Val = 0xa9;
                    break;
                case '\u00af':
                    cp850Val = 0xee;
                    break;
                case '\u00b0':
                    cp850Val = 0xf8;
                    break;
                case '\u00b1':
                    cp850Val = 0xf1;
                    break;
                case '\u00b2':
                    cp850Val = 0xff;
                    break;
                case '\u00b3':
                    cp850Val = 0xff;
                    break;
                case '\u00b4':
                    cp850Val = 0xef;
                    break;
                case '\u00b5':
                    cp850Val = 0xe6;
                    break;
                case '\u00b6':
                    cp850Val = 0xf4;
                    break;
                case '\u00b7':
                    cp850Val = 0xff;
                    break;
                case '\u00b8':
                    cp850Val = 0xf7;
                    break;
                case '\u00b9':
                    cp850Val = 0xff;
                    break;
                case '\u00ba':
                    cp850Val = 0xa7;
                    break;
                case '\u00bb':
                    cp850Val = 0xaf;
                    break;
                case '\u00bc':
                    cp850Val = 0xac;
                    break;
                case '\u00bd':
                    cp850Val = 0xab;
                    break;
                case '\u00be':
                    cp850Val = 0xf3;
                    break;
                case '\u00bf':
                    cp850Val = 0xa8;
                    break;
                case '\u00c0':
                    cp850Val = 0xb7;
                    break;
                case '\u00c1':
                    cp850Val = 0xb5;
                    break;
                case '\u00c2':
                    cp850Val = 0xb6;
                    break;
                case '\u00c3':
                    cp850Val = 0xc7;
                    break;
                case '\u00c4':
                    cp850Val = 0x8e;
                    break;
                case '\u00c5':
                    cp850Val = 0x8f;
                    break;
                case '\u00c6':
                    cp850Val = 0x92;
                    break;
                case '\u00c7':
                    cp850Val = 0x80;
                    break;
                case '\u00c8':
                    cp850Val = 0xd4;
                    break;
                case '\u00c9':
                    cp850Val = 0x90;
                    break;
                case '\u00ca':
                    cp850Val = 0xd2;
                    break;
                case '\u00cb':
                    cp850Val = 0xd3;
                    break;
                case '\u00cc':
                    cp850Val = 0xde;
                    break;
                case '\u00cd':
                    cp850Val = 0xd6;
                    break;
                case '\u00ce':
                    cp850Val = 0xd7;
                    break;
                case '\u00cf':
                    cp850Val = 0xd8;
                    break;
                case '\u00d0':
                    cp850Val = 0xd1;
                    break;
                case '\u00d1':
                    cp850Val = 0xa5;
                    break;
                case '\u00d2':
                    cp850Val = 0xe3;
                    break;
                case '\u00d3':
                    cp850Val = 0xe0;
                    break;
                case '\u00d4':
                    cp850Val = 0xe2;
                    break;
                case '\u00d5':
                    cp850Val = 0xe5;
                    break;
                case '\u00d7':
                    cp850Val = 0x9e;
                    break;
                case '\u00d8':
                    cp850Val = 0x9d;
                    break;
                case '\u00d9':
                    cp850Val = 0xee;
                    break;
                case '\u00da':
                    cp850Val = 0xe9;
                    break;
                case '\u00db':
                    cp850Val = 0xee;
                    break;
                case '\u00dc':
                    cp850Val = 0x9a;
                    break;
                case '\u00dd':
                    cp850Val = 0xee;
                    break;
                case '\u00de':
                    cp850Val = 0xe8;
                    break;
                case '\u00df':
                    cp850Val = 0xe1;
                    break;
                case '\u00e0':
                    cp850Val = 0x85;
                    break;
                case '\u00e1':
                    cp850Val = 0xa0;
                    break;
                case '\u00e2':
                    cp850Val = 0x83;
                    break;
                case '\u00e3':
                    cp850Val = 0xc6;
                    break;
                case '\u00e4':
                    cp850Val = 0x84;
                    break;
                case '\u00e5':
                    cp850Val = 0x86;
                    break;
                case '\u00e6':
                    cp850Val = 0x91;
                    break;
                case '\u00e7':
                    cp850Val = 0x87;
                    break;
                case '\u00e8':
                    cp850Val = 0x8a;
                    break;
                case '\u00e9':
                    cp850Val = 0x82;
                    break;
                case '\u00ea':
                    cp850Val = 0x88;
                    break;
                case '\u00eb':
                    cp850Val = 0x89;
                    break;
                case '\u00ec':
                    cp850Val = 0x8d;
                    break;
                case '\u00ed':
                    cp850Val = 0xa1;
                    break;
                case '\u00ee':
                    cp850Val = 0x8c;
                    break;
                case '\u00ef':
                    cp850Val = 0x8b;
                    break;
                case '\u00f0':
                    cp850Val = 0xd0;
                    break;
                case '\u00f1':
                    cp850Val = 0xa4;
                    break;
                case '\u00f2':
                    cp850Val = 0x95;
                    break;
                case '\u00f3':
                    cp850Val = 0xa2;
                    break;
                case '\u00f4':
                    cp850Val = 0x93;
                    break;
                case '\u00f5':
                    cp850Val = 0xe4;
                    break;
                case '\u00f6':
                    cp850Val = 0x94;
                    break;
                case '\u00f7':
                    cp850Val = 0xf6;
                    break;
                case '\u00f8':
                    cp850Val = 0x9b;
                    break;
                case '\u00f9':
                    cp850Val = 0x97;
                    break;
                case '\u00fa':
                    cp850Val = 0xa3;
                    break;
                case '\u00fb':
                    cp850Val = 0x96;
                    break;
                case '\u00fc':
                    cp850Val = 0x81;
                    break;
                case '\u00fd':
                    cp850Val = 0xee;
                    break;
                case '\u00fe':
                    cp850Val = 0xe7;
                    break;
                case '\u00ff':
                    cp850Val = 0x98;
                    break;
                case '\u0131':
                    cp850Val = 0xd5;
                    break;
                case '\u0192':
                    cp850Val = 0x9f;
                    break;
                case '\u2017':
                    cp850Val = 0xf2;
                    break;
                case '\u20ac':
                    cp850Val = 0xdf;
                    break;
                case '\u2190':
                    cp850Val = 0x1A;
                    break;
                case '\u2191':
                    cp850Val = 0x18;
                    break;
                case '\u2193':
                    cp850Val = 0x19;
                    break;
                case '\u2194':
                    cp850Val = 0x1D;
                    break;
                case '\u21a8':
                    cp850Val = 0x17;
                    break;
                case '\u2500':
                    cp850Val = 0xc4;
                    break;
                case '\u2502':
                    cp850Val = 0xb3;
                    break;
                case '\u250c':
                    cp850Val = 0xdd;
                    break;
                case '\u2510':
                    cp850Val = 0xbf;
                    break;
                case '\u2514':
                    cp850Val = 0xc0;
                    break;
                case '\u2518':
                    cp850Val = 0xd9;
                    break;
                case '\u251c':
                    cp850Val = 0xc3;
                    break;
                case '\u2524':
                    cp850Val = 0xb4;
                    break;
                case '\u252c':
                    cp850Val = 0xc2;
                    break;
                case '\u2534':
                    cp850Val = 0xc1;
                    break;
                case '\u253c':
                    cp850Val = 0xc5;
                    break;
                case '\u2550':
                    cp850Val = 0xcd;
                    break;
                case '\u2551':
                    cp850Val = 0xbb;
                    break;
                case '\u2554':
                    cp850Val = 0xc9;
                    break;
                case '\u2557':
                    cp850Val = 0xbb;
                    break;
                case '\u255a':
                    cp850Val = 0xc8;
                    break;
                case '\u255d':
                    cp850Val = 0xbc;
                    break;
                case '\u2560':
                    cp850Val = 0xcc;
                    break;
                case '\u2563':
                    cp850Val = 0xb9;
                    break;
                case '\u2566':
                    cp850Val = 0xcc;
                    break;
                case '\u2569':
                    cp850Val = 0xcc;
                    break;
                case '\u256c':
                    cp850Val = 0xce;
                    break;
                case '\u2580':
                    cp850Val = 0xdf;
                    break;
                case '\u2584':
                    cp850Val = 0xdd;
                    break;
                case '\u2588':
                	cp850Val = 0xDD;
                	break;
                case '\u2591':
                    cp850Val = 0xb0;
                    break;
                case '\u2592':
                    cp850Val = 0xb1;
                    break;
                case '\u2593':
                    cp850Val = 0xb2;
                    break;
                case '\u25a0':
                    cp850Val = 0xff;
                    break;
                case '\u25b2':
                    cp850Val = 0x1E;
                    break;
                case '\u25bc':
                    cp850Val = 0x1F;
                    break;

                default:
                    cp850Val = 0x20; // Space
                    break;
                }
            }

            // Set value in return array
            retVal[curIndex ++] = (byte)cp850Val;
            // Increment for use in next iteration
        }

        return retVal;
    }

    // Converts Java 16-bit indexing to French CDC UniCapt 32/CP 2038.
    public static byte[] getUniCapt32Bytes(String name) {

        if (name == null) {

            return null;
        }

        byte[] retVal = new byte[name.length()];
        int curIndex = 0;

        // Check each character, map to representative
        for (int curLook = 0; curLook < name.length(); curLook ++) {

            int curChar = name.charAt(curLook);
            int mappedVal = 0x0;

            // Convert to character in mapped range - if in lower ASCII-7 bit, no need to adjust
            if (curChar < 0x80) {

                mappedVal = curChar;
            } else {

                // Convert to representative character in French CDC UniCapt 32/CP 2038
                switch (curChar) {

                case '\u00a0':
                    mappedVal = 0xff;
                    break;
                case '\u00a1':
                    mappedVal = 0xaa;
                    break;
                case '\u00a2':
                    mappedVal = 0xbd;
                    break;
                case '\u00a3':
                    mappedVal = 0xa4;
                    break;
                case '\u00a4':
                    mappedVal = 0xcf;
                    break;
                case '\u00a5':
                    mappedVal = 0xaf;
                    break;
                case '\u00a6':
                    mappedVal = 0xdd;
                    break;
                case '\u00a7':
                    mappedVal = 0xf5;
                    break;
                case '\u00a8':
                    mappedVal = 0xf9;
                    break;
                case '\u00a9':
                    mappedVal = 0xb8;
                    break;
                case '\u00aa':
                    mappedVal = 0xa6;
                    break;
                case '\u00ab':
                    mappedVal = 0xae;
                    break;
                case '\u00ac':
                    mappedVal = 0xaa;
                    break;
                case '\u00ad':
                    mappedVal = 0xf0;
                    break;
                case '\u00ae':
                    mappedVal = 0xa9;
                    break;
                case '\u00af':
                    mappedVal = 0xee;
                    break;
                case '\u00b0':
                    mappedVal = 0xf8;
                    break;
                case '\u00b1':
                    mappedVal = 0xf1;
                    break;
                case '\u00b2':
                    mappedVal = 0xff;
                    break;
                case '\u00b3':
                    mappedVal = 0xff;
                    break;
                case '\u00b4':
                    mappedVal = 0xef;
                    break;
                case '\u00b5':
                    mappedVal = 0xe6;
                    break;
                case '\u00b6':
                    mappedVal = 0xf4;
                    break;
                case '\u00b7':
                    mappedVal = 0xff;
                    break;
                case '\u00b8':
                    mappedVal = 0xf7;
                    break;
                case '\u00b9':
                    mappedVal = 0xff;
                    break;
                case '\u00ba':
                    mappedVal = 0xa7;
                    break;
                case '\u00bb':
                    mappedVal = 0xaf;
                    break;
                case '\u00bc':
                    mappedVal = 0xac;
                    break;
                case '\u00bd':
                    mappedVal = 0xab;
                    break;
                case '\u00be':
                    mappedVal = 0xf3;
                    break;
                case '\u00bf':
                    mappedVal = 0xa9;
                    break;
                case '\u00c0':
                    mappedVal = 0xad;
                    break;
                case '\u00c1':
                    mappedVal = 0xb5;
                    break;
                case '\u00c2':
                    mappedVal = 0xb6;
                    break;
                case '\u00c3':
                    mappedVal = 0xc7;
                    break;
                case '\u00c4':
                    mappedVal = 0x99;
                    break;
                case '\u00c5':
                    mappedVal = 0x9a;
                    break;
                case '\u00c6':
                    mappedVal = 0x82;
                    break;
                case '\u00c7':
                    mappedVal = 0x80;
                    break;
                case '\u00c8':
                    mappedVal = 0xb4;
                    break;
                case '\u00c9':
                    mappedVal = 0x9b;
                    break;
                case '\u00ca':
                    mappedVal = 0xb2;
                    break;
                case '\u00cb':
                    mappedVal = 0xb3;
                    break;
                case '\u00cc':
                    mappedVal = 0xde;
                    break;
                case '\u00cd':
                    mappedVal = 0xb6;
                    break;
                case '\u00ce':
                    mappedVal = 0xb7;
                    break;
                case '\u00cf':
                    mappedVal = 0xb8;
                    break;
                case '\u00d0':
                    mappedVal = 0xd1;
                    break;
                case '\u00d1':
                    mappedVal = 0xa5;
                    break;
                case '\u00d2':
                    mappedVal = 0xe3;
                    break;
                case '\u00d3':
                    mappedVal = 0xba;
                    break;
                case '\u00d4':
                    mappedVal = 0xe2;
                    break;
                case '\u00d5':
                    mappedVal = 0xe5;
                    break;
                case '\u00d7':
                	mappedVal = 0x9e;
                	break;
                case '\u00d8':
                	mappedVal = 0x9d;
                	break;
                case '\u00d9':
                    mappedVal = 0xc1;
                    break;
                case '\u00da':
                    mappedVal = 0xbf;
                    break;
                case '\u00db':
                    mappedVal = 0xc0;
                    break;
                case '\u00dc':
                    mappedVal = 0xa2;
                    break;
                case '\u00dd':
                    mappedVal = 0xc3;
                    break;
                case '\u00de':
                    mappedVal = 0xe8;
                    break;
                case '\u00df':
                    mappedVal = 0xbb;
                    break;
                case '\u00e0':
                    mappedVal = 0x90;
                    break;
                case '\u00e1':
                    mappedVal = 0xa5;
                    break;
                case '\u00e2':
                    mappedVal = 0x8e;
                    break;
                case '\u00e3':
                    mappedVal = 0xc6;
                    break;
                case '\u00e4':
                    mappedVal = 0x8f;
                    break;
                case '\u00e5':
                    mappedVal = 0x91;
                    break;
                case '\u00e6':
                    mappedVal = 0x91;
                    break;
                case '\u00e7':
                    mappedVal = 0x92;
                    break;
                case '\u00e8':
                    mappedVal = 0x95;
                    break;
                case '\u00e9':
                    mappedVal = 0x8d;
                    break;
                case '\u00ea':
                    mappedVal = 0x93;
                    break;
                case '\u00eb':
                    mappedVal = 0x94;
                    break;
                case '\u00ec':
                    mappedVal = 0x98;
                    break;
                case '\u00ed':
                    mappedVal = 0xa6;
                    break;
                case '\u00ee':
                    mappedVal = 0x97;
                    break;
                case '\u00ef':
                    mappedVal = 0x96;
                    break;
                case '\u00f0':
                    mappedVal = 0xd0;
                    break;
                case '\u00f1':
                    mappedVal = 0x8b;
                    break;
                case '\u00f2':
                    mappedVal = 0x9e;
                    break;
                case '\u00f3':
                    mappedVal = 0xa7;
                    break;
                case '\u00f4':
                    mappedVal = 0x9c;
                    break;
                case '\u00f5':
                    mappedVal = 0xe4;
                    break;
                case '\u00f6':
                    mappedVal = 0x9d;
                    break;
                case '\u00f7':
                    mappedVal = 0xf6;
                    break;
                case '\u00f8':
                    mappedVal = 0xa3;
                    break;
                case '\u00f9':
                    mappedVal = 0xa0;
                    break;
                case '\u00fa':
                    mappedVal = 0xa8;
                    break;
                case '\u00fb':
                    mappedVal = 0x9f;
                    break;
                case '\u00fc':
                    mappedVal = 0x81;
                    break;
                case '\u00fd':
                    mappedVal = 0xc2;
                    break;
                case '\u00fe':
                    mappedVal = 0xe7;
                    break;
                case '\u00ff':
                    mappedVal = 0xa1;
                    break;
                case '\u0131':
                    mappedVal = 0xb5;
                    break;
                case '\u0192':
                    mappedVal = 0x9f;
                    break;
                case '\u2017':
                    mappedVal = 0xf2;
                    break;
                case '\u20ac':
                    mappedVal = 0xdf;
                    break;
                case '\u2190':
                    mappedVal = 0x1A;
                    break;
                case '\u2191':
                    mappedVal = 0x18;
                    break;
                case '\u2193':
                    mappedVal = 0x19;
                    break;
                case '\u2194':
                    mappedVal = 0x1D;
                    break;
                case '\u21a8':
                    mappedVal = 0x17;
                    break;
                case '\u2500':
                    mappedVal = 0xc4;
                    break;
                case '\u2502':
                    mappedVal = 0xb3;
                    break;
                case '\u250c':
                    mappedVal = 0xdd;
                    break;
                case '\u2510':
                    mappedVal = 0xbf;
                    break;
                case '\u2514':
                    mappedVal = 0xc0;
                    break;
                case '\u2518':
                    mappedVal = 0xd9;
                    break;
                case '\u251c':
                    mappedVal = 0xc3;
                    break;
                case '\u2524':
                    mappedVal = 0xb4;
                    break;
                case '\u252c':
                    mappedVal = 0xc2;
                    break;
                case '\u2534':
                    mappedVal = 0xc1;
                    break;
                case '\u253c':
                    mappedVal = 0xc5;
                    break;
                case '\u2550':
                    mappedVal = 0xcd;
                    break;
                case '\u2551':
                    mappedVal = 0xbb;
                    break;
                case '\u2554':
                    mappedVal = 0xc9;
                    break;
                case '\u2557':
                    mappedVal = 0xbb;
                    break;
                case '\u255a':
                    mappedVal = 0xc8;
                    break;
                case '\u255d':
                    mappedVal = 0xbc;
                    break;
                case '\u2560':
                    mappedVal = 0xcc;
                    break;
                case '\u2563':
                    mappedVal = 0xb9;
                    break;
                case '\u2566':
                    mappedVal = 0xcc;
                    break;
                case '\u2569':
                    mappedVal = 0xcc;
                    break;
                case '\u256c':
                    mappedVal = 0xce;
                    break;
                case '\u2580':
                    mappedVal = 0xdf;
                    break;
                case '\u2584':
                    mappedVal = 0xdd;
                    break;
                case '\u2588':
                    mappedVal = 0xdd;
                    break;  // Full block
                case '\u2591':
                    mappedVal = 0xb0;
                    break;
                case '\u2592':
                    mappedVal = 0xb1;
                    break;  // Medium shade
                case '\u2593':
                    mappedVal = 0xb2;
                    break; // Dark shade
                case '\u25a0':
                    mappedVal = 0xff;
                    break;
                case '\u25b2':
                    mappedVal = 0x1E;
                    break;
                case '\u25bc':
                    mappedVal = 0x1F;
                    break;
                default:
                    mappedVal = 0x20; // Space
                    break;
                }
            }

            // Set value in return array
            retVal[curIndex ++] = (byte)mappedVal;
            // Increment for use in next iteration
        }

        return retVal;
    }

    // Converts Java 16-bit characters to Telium non-Unicode bytes, mapping the
    // Windows-1252 specials to representative ASCII characters.
    public static byte[] getTeliumNonUnicodeBytes(String name) {

        if (name == null) {

            return null;
        }

        byte[] retVal = new byte[name.length()];
        int curIndex = 0;

        // Check each character, map to representative
        for (int curLook = 0; curLook < name.length(); curLook ++) {

        	int curChar = name.charAt(curLook);
        	int mappedVal = 0;

            // Lower ASCII-7 bit and Latin-1 characters are kept as they are
            if (curChar < 0x80
                    || (curChar >= 0xA0
                            && curChar <= 0xFF)) {

                retVal[curIndex ++] = (byte)curChar;
                continue;
            }

            // Convert to representative ASCII character
            switch (curChar) {

            	case 0x80: // '\u20ac': // Euro
            	case 0x20ac: // '\u20ac': // Euro
            		mappedVal = 0x20; // No, in cp850
            		break;
            	case 0x81: // No, in cp850
            		mappedVal = 0x20;
            		break;
            	case 0x82: // '\u201a': // low-9 single quote
            	case 0x201a: // '\u201a': // low-9 single quote
            		mappedVal = 0x27;
            		break;
            	case 0x83: // '\u0192': // Function symbol
            	case 0x0192: // '\u0192': // Function symbol
            		mappedVal = 0x66;
            		break;
            	case 0x84: // '\u201e': // low-9 double quote
            	case 0x201e: // '\u201e': // low-9 double quote
            		mappedVal = 0x22;
            		break;
            	case 0x85: // '\u2026': // Ellipsis
            	case 0x2026: // '\u2026': // Ellipsis
            		mappedVal = 0x20;  // No, in 5992
            		break;
            	case 0x86: // '\u2020': // Dagger
            	case 0x2020: // '\u2020': // Dagger
            		mappedVal = 0x20; // No, in 5992
            		break;
            	case 0x87: // '\u2021': // Double dagger / two dagger
            	case 0x2021: // '\u2021': // Double dagger / two dagger
            		mappedVal = 0x20;  // No, in 5992
            		break;
            	case 0x88: // '\u02c6': // Circumflex (like hat, as applied to top of circumflex accents a few chars later)
            	case 0x02c6: // '\u02c6': // Circumflex (like hat, as applied to top of circumflex accents a few chars later)
            		mappedVal = 0x5E;
            		break;
            	case 0x89: // '\u2030': // Per mille
            	case 0x2030: // '\u2030': // Per mille
            		mappedVal = 0x20;  // No, in 5992
            		break;
            	case 0x8A: // '\u0160': // Latin S with caron
            	case 0x0160: // '\u0160': // Latin S with caron
            		mappedVal = 0x53;
            		break;
            	case 0x8B: // '\u2039': // Left-pointing single guillemet / left pointing single quote
            	case 0x2039: // '\u2039': // Left-pointing single guillemet / left pointing single quote
            		mappedVal = 0x3C;
            		break;
            	case 0x8C: // '\u0152': // Latin OE ligature (upper case)
            	case 0x0152: // '\u0152': // Latin OE ligature (upper case)
            		mappedVal = 0x20;
            		break;
            	case 0x8D: // No, in cp850
            		mappedVal = 0x20;
            		break;
            	case 0x8E: // '\u017d': // Latin Z with caron
            	case 0x017d: // '\u017d': // Latin Z with caron
            		mappedVal = 0x5A;
            		break;
            	case 0x8F: // No, in cp850
            		mappedVal = 0x20;
            		break;
            	case 0x90: // No, in cp850
            		mappedVal = 0x20;
            		break;
            	case 0x91: // '\u2018': // Left single quote
            	case 0x2018: // '\u2018': // Left single quote
            		mappedVal = 0x27;
            		break;
            	case 0x92: // '\u2019': // Right single quote
            	case 0x2019: // '\u2019': // Right single quote
            		mappedVal = 0x27;
            		break;
            	case 0x93: // '\u201c': // Left double quote
            	case 0x201c: // '\u201c': // Left double quote
            		mappedVal = 0x22;
            		break;
            	case 0x94: // '\u201d': // Right double quote
            	case 0x201d: // '\u201d': // Right double quote
            		mappedVal = 0x22;
            		break;
            	case 0x95: // '\u2022': // Round bullet
            	case 0x2022: // '\u2022': // Round bullet
            		mappedVal = 0x2A;  // Close enough
            		break;
            	case 0x96: // '\u2013': // Endash
            	case 0x2013: // '\u2013': // Endash
            		mappedVal = 0x2D;
            		break;
            	case 0x97: // '\u2014': // Emdash
            	case 0x2014: // '\u2014': // Emdash
            		mappedVal = 0x2D;
            		break;
            	case 0x98: // '\u02dc': // Small tilde
            	case 0x02dc: // '\u02dc': // Small tilde
            		mappedVal = 0x7E;
            		break;
            	case 0x99: // '\u2122': // Trademark sign
            	case 0x2122: // '\u2122': // Trademark sign
            		mappedVal = 0x20;
            		break;
            	case 0x9a: // '\u0161': // s with caron
            	case 0x0161: // '\u0161': // s with caron
            		mappedVal = 0x73;
            		break;
            	case 0x9b: // '\u203a': // Right pointing single guillemet / right-pointing single quote
            	case 0x203a: // '\u203a': // Right pointing single guillemet / right-pointing single quote
            		mappedVal = 0x3E;
            		break;
            	case 0x9c: // '\u0153': // Latin oe ligature
            	case 0x0153: // '\u0153': // Latin oe ligature
            		mappedVal = 0x20;
            		break;
            	case 0x9d: // No, in cp850
            		mappedVal = 0x20;
            		break;
            	case 0x9e: // '\u017e': // z with caron
            	case 0x017e: // '\u017e': // z with caron
            		mappedVal = 0x7A;
            		break;
            	case 0x9f: // '\u0178': // Y umlaut (upper case)
            	case 0x0178: // '\u0178': // Y umlaut (upper case)
            		mappedVal = 0x59;
            		break;
            	default:
            		mappedVal = 0x20; // Space
            		break;
            }

            // Set value in return array
            retVal[curIndex ++] = (byte)mappedVal;
            // Increment for use in next iteration
        }

        return retVal;
    }

    // Replace the specified exception cases with a new exception at runtime
    public static synchronized void throwIfCondition(boolean evaluate, int errorno, String errMsg) throws jpos.JposException {

        if (evaluate) {

            throw new jpos.JposException(errorno, errMsg);
        }
    }

    // Replace the specified exception cases with a new exception at runtime
    public static synchronized void throwIfCondition(boolean evaluate, int errorno, String errMsg, java.lang.Exception exp) throws jpos.JposException {

        if (evaluate) {

            throw new jpos.JposException(errorno, errMsg, exp);
        }
    }

    public static synchronized void throwIfCondition(boolean evaluate, String status, int errorno, String errMsg) throws jpos.JposException {

        if (evaluate) {

            if (status != null) {

                System.out.println(status);
            }

            throw new jpos.JposException(errorno, errMsg);
        }
    }

    public static synchronized void throwIfCondition(boolean evaluate, String status, int errorno, String errMsg, java.lang.Exception exp) throws jpos.JposException {

        if (evaluate) {

            if (status != null) {

                System.out.println(status);
            }

            throw new jpos.JposException(errorno, errMsg, exp);
        }
    }

    // Replace the specified exception cases with a new exception at runtime
    public static synchronized void throwIfCondition(boolean evaluate, int errorno, int extendedErrNo, String errMsg, java.lang.Exception exp) throws jpos.JposException {

        if (evaluate) {

            throw new jpos.JposException(errorno, extendedErrNo, errMsg, exp);
        }
    }

    // Replace the specified exception cases with a new exception at runtime
    public static synchronized void throwIfCondition(boolean evaluate, String status, int errorno, int extendedErrNo, String errMsg, java.lang.Exception exp) throws jpos.JposException {

        if (evaluate) {

            if (status != null) {

                System.out.println(status);
            }

            throw new jpos.JposException(errorno, extendedErrNo, errMsg, exp);
        }
    }

    // This accepts a string and scans through replacing the matching
    // bytes with replacement bytes. (ex. ‘ or ’ with ')
    public static String cleanString(String inp, int matchVal, int replaceVal) throws jpos.JposException {

        if (matchVal < 0x00
                || matchVal > 0xff) {

            throw new jpos.JposException(111, String.format("Invalid byte to match value %02X. Valid values are between 0x00 and 0xFF", matchVal));
        }

        if (replaceVal < 0x00
                || replaceVal > 0xff) {

            throw new jpos.JposException(111, String.format("Invalid byte to replace value %02X. Valid values are between 0x00 and 0xFF", replaceVal));
        }

        return com.alnolix.util.IngenicoUtility.cleanString(inp, (byte)matchVal, (byte)replaceVal);
    }

    // This accepts a string and scans through replacing the matching
    // bytes with replacement bytes. (ex. ‘ or ’ with ')
    public static String cleanString(String inp, byte matchVal, byte replaceVal) {

        if (inp == null) {

            return inp;
        }

        // Convert string to bytes
        byte[] data = inp.getBytes();

        // Replaces matching bytes in data
        for (int i = 0; i < data.length; i ++) {

            if (data[i] == matchVal) {

                data[i] = replaceVal;
            }
        }

        return new String(data);
    }

    // Given the length of the array to check compares to the specified length and
    // if lesser than throws the exception with the specified message else
    // doesn't do anything
    public static synchronized void validateLength(byte[] data, int cmdLen, int excpCode, String excpMsg, org.apache.log4j.Logger log) throws jpos.JposException {

         if (data == null
                 || data.length < cmdLen) {

             if (excpMsg != null) {

                 if (log != null) {

                     log.debug(excpMsg);
                 }

                 throw new jpos.JposException(excpCode, String.format("%s from device.", excpMsg));
             } else {

                 if (log != null) {

                     log.debug(String.format("Invalid response length < %d", cmdLen));
                 }

                 throw new jpos.JposException(excpCode, String.format("Invalid response length < %d from device.", cmdLen));
             }
         }
    }

    // Given two byte sequences returns a new sequence containing both.
    public static synchronized byte[] append(byte[] d1, byte[] d2) {

        byte[] d = null;

        if (d1 == null
                || d2 == null) {

            if (d1 != null) {

                d = d1;
            } else
            if (d2 != null) {

                d = d2;
            }

            return d;
        }

        d = new byte[d1.length + d2.length];

        for (int i = 0; i < d1.length; i ++) {

            d[i] = d1[i];
        }

        for (int i = d1.length; i < d1.length + d2.length; i ++) {

            d[i] = d2[i - d1.length];
        }

        return d;
    }

    // Given two string sequences returns a new sequence containing both.
    public static synchronized String[] append(String[] d1, String[] d2) {

        String[] d = null;

        if (d1 == null
                || d2 == null) {

            if (d1 != null) {

                d = d1;
            } else
            if (d2 != null) {

                d = d2;
            }

            return d;
        }

        d = new String[d1.length + d2.length];

        for (int i = 0; i < d1.length; i ++) {

            d[i] = d1[i];
        }

        for (int i = d1.length; i < d1.length + d2.length; i ++) {

            d[i] = d2[i - d1.length];
        }

        return d;
    }

    // Given array returns element exhibiting the max size
    public static synchronized String maxSizeElement(String[] s) {

        String m = null;

        if (s == null) {

            return null;
        }

        for (int i = 0; i < s.length; i ++) {

            if (m == null) {

                m = s[i];
            } else
            if (s[i] != null
                    && m.length() < s[i].length()) {

                m = s[i];
            }
        }

        return m;
    }

    // Given array returns whether it contains the specified element
    public static synchronized boolean containElement(String[] s, String e, boolean isCaseSensitive) {

        boolean c = false;

        if (s == null) {

            return false;
        }

        for (int i = 0; i < s.length; i ++) {

            if (s[i] == null
                    && e == null) {

                c = true;
                break;
            } else
            if (s[i] == null
                    || e == null) {

                continue;
            }

            if (isCaseSensitive) {

                if (s[i].equals(e)) {

                    c = true;
                    break;
                }
            } else {

                if (s[i].equalsIgnoreCase(e)) {

                    c = true;
                    break;
                }
            }
        }

        return c;
    }

    // Given array returns element exhibiting the min size
    public static synchronized String minSizeElement(String[] s) {

        String m = null;

        if (s == null) {

            return null;
        }

        for (int i = 0; i < s.length; i ++) {

            if (m == null) {

                m = s[i];
            } else
            if (s[i] != null
                    && m.length() > s[i].length()) {

                m = s[i];
            }
        }

        return m;
    }

    // Given a string returns string padded with the specified number of
    // spaces, and padded to right
    public static String padRight(String data, int len) {

        if (data == null) {

            return null;
        }

        if (len == 0) {

            return data;
        }

        if (len < 0) {
            throw new IllegalArgumentException("Length " + len + " should be greater or equal to zero");
        }

        return String.format("%1$-" + len + "s", data);
    }

    // Given a string returns string padded with the specified number of
    // spaces, and padded to left
    public static String padLeft(String data, int len) {

        if (data == null) {

            return null;
        }

        if (len == 0) {

            return data;
        }

        if (len < 0) {
            throw new IllegalArgumentException("Length " + len + " should be greater or equal to zero");
        }

        return String.format("%1$" + len + "s", data);
    }

    // Given a character and length returns string consisting of the character
    // as per the specified length.
    public static String fill(char s, int len) {

        String data = "";

        if (len > 0) {

            char cArray[] = new char[len];
            Arrays.fill(cArray, s);
            data = new String(cArray);
        }

        return data;
    }

    public static final boolean isHexStringChar(char num) {

        return Character.isDigit(num)
               || Character.isWhitespace(num)
               || "0123456789abcdefABCDEF".indexOf(num) >= 0;
            }

    // Converts hexadecimal string to integer, dropping the two character
    // prefix when present.
    public static int hexStringToInteger(String hexVal) {

        if (hexVal == null) {

            return -1;
        }

        if (hexVal.length() == 0) {

            return -1;
        }

        String num = 0 + "";

        // If value carries the prefix, need to get rid of it in front of string
        if (hexVal.toUpperCase().startsWith("")) {

            hexVal = hexVal.substring(2, hexVal.length());
        }

        return Integer.valueOf(hexVal, 16);
    }

    // Concatenates the byte sequences.
    public static synchronized byte[] concateString(byte[] str1, byte[] str2) {

        if (str1 == null) {

            return str2;
        }

        if (str2 == null) {

            return str1;
        }

        if (str1.length == 0
                || str2.length == 0) {

            if (str1.length == 0
                    && str2.length == 0) {

                return str1;
            } else
            if (str1.length == 0) {

                return str2;
            } else {

                return str1;
            }
        }

        byte[] d = new byte[str1.length + str2.length];

        for (int i = 0; i < d.length; i ++) {

            if (i < str1.length) {

                d[i] = str1[i];
            } else {

                d[i] = str2[i - str1.length];
            }
        }

        return d;
    }

    // Concatenates the byte sequences.
    public static synchronized byte[] concateString(byte[] str1, byte[] str2, byte[] str3) {

        return concateString(concateString(str1, str2), str3);
    }

    public static char translateWinCharTo5992(char val) {

        char[] o = new char[] {};

        if ((val & 0x80) != 0) {

            return o[val - 128];
        }

        return val;
    }

    // Given a string and a character returns number of occurrences of character
    // in the string
    public static int countChar(String s, char c) {

        if (s == null) {

            return 0;
        }

        int n = 0;

        for (int i = 0; i < s.length(); i ++) {

            if (s.charAt(i) == c) {

                n ++;
            }
        }

        return n;
    }

    // Given a byte sequence and a byte returns number of occurrences of the byte
    // in the sequence
    public static int countChar(byte[] s, byte c) {

        if (s == null) {

            return 0;
        }

        int n = 0;

        for (int i = 0; i < s.length; i ++) {

            if (s[i] == c) {

                n ++;
            }
        }

        return n;
    }

    // Given a byte sequence returns the index of first occurrence of the
    // specified byte value
    public static synchronized int indexOf(byte[] s, int from, byte val) {

        int idx = -1;

        if (s == null) {

            return idx;
        }

        for (int i = 0; i < s.length; i ++) {

            if (i < from) {

                continue;
            }

            if (s[i] == val) {

                idx = i;
                break;
            }
        }

        return idx;
    }

    // Given a byte sequence returns the index of last occurrence of the
    // specified byte value
    public static synchronized int lastIndexOf(byte[] s, int from, byte val) {

        int idx = -1;

        if (s == null) {

            return idx;
        }

        for (int i = s.length - 1; i >= 0; i --) {

            if (i < from) {

                continue;
            }

            if (s[i] == val) {

                idx = i;
                break;
            }
        }

        return idx;
    }

    // Splits the string into array of strings based on the specified delimiter.
    // Empty fields between delimiters are replaced by what is passed in the
    // replace variable.
    public static synchronized String[] split(String data, String delim, String replace) {

        String[] d = null;

        if (data == null
                || delim == null) {

            return d;
        }

        if (data.length() < 1) {

            return d;
        }

        if (delim.length() < 1) {

            d = new String[1];
            d[0] = data;

            return d;
        }

        Vector l = new Vector();
        int prev = 0;

        for (int i = 0; i < data.length();) {

            int curr = data.indexOf(delim, prev);

            if (curr == 0) {

                l.add(replace);

                i = curr + delim.length();
                prev = i;
                continue;
            } else
            if (curr == data.length() - 1) {

                l.add(prev == curr ? replace : data.substring(prev, curr));
                l.add(replace);

                i = curr + 1;
                break;
            } else
            if (curr > 0) {

                l.add(prev == curr ? replace : data.substring(prev, curr));

                i = curr + delim.length();
                prev = i;
                continue;
            } else
            if (curr == -1) {

                l.add(data.substring(prev));

                break;
            }
        }

        d = new String[l.size()];

        for (int i = 0; i < l.size(); i ++) {

            d[i] = (String)l.elementAt(i);
        }

        return d;
    }

    // Given the data left pads it to exhibit length in multiple of
    // requested block size filling with zeros
    public static byte[] padLeft(byte[] data, int blockSize) {

        byte[] m = null;

        if (data == null) {

            return m;
        }

        if (data.length > 0
                && blockSize > 0) {

            if (data.length % blockSize == 0) {

                m = new byte[data.length];

                for (int i = 0; i < data.length; i ++) {

                    m[i] = data[i];
                }
            } else {

                int blockPad = blockSize;

                while (blockPad < data.length) {

                    blockPad += blockSize;
                }

                m = new byte[blockPad];

                for (int i = 0; i < m.length; i ++) {

                    if (i < m.length - data.length) {

                        m[i] = 0x0;
                    } else {

                        m[i] = data[i - (m.length - data.length)];
                    }
                }
            }
        }

        return m;
    }

    /**
    * Method to add PKCS5 padding for block ciphers
    * @param inputMessage - Byte array of the input
    * @return Resulting byte array with padding added
    */
    public static byte[] PCKS5padding(byte[] inputMessage){
      //byte array to return
      byte[] retVal = null;

      // Block length in bytes
     int blockLen = 16;

      //Number of padding bytes to add
     int paddingNeeded = blockLen - (inputMessage.length % blockLen);

      //Set array length to the length of input + number of padding bytes
      retVal = new byte[inputMessage.length+paddingNeeded];

      //Copy over input array into the start of the result array
     System.arraycopy(inputMessage, 0, retVal, 0, inputMessage.length);


      //Padding value to set = number of padding bytes needed
    int paddingValue = paddingNeeded & 0xFF;

      //Set the value of each padding byte
    for (int i=(retVal.length - 1); i >= inputMessage.length; i--){
        retVal[i] = (byte)paddingValue;
      }

     return retVal;
    }

    // Given the data right pads it to exhibit length in multiple of
    // requested block size filling with the specified byte
    public static byte[] padRight(byte[] data, int blockSize, byte padFill) {

        byte[] m = null;

        if (data == null) {

            return m;
        }

        if (data.length > 0
                && blockSize > 0) {

            if (data.length % blockSize == 0) {

                m = new byte[data.length];

                for (int i = 0; i < data.length; i ++) {

                    m[i] = data[i];
                }
            } else {

                int blockPad = blockSize;

                while (blockPad < data.length) {

                    blockPad += blockSize;
                }

                m = new byte[blockPad];

                for (int i = 0; i < m.length; i ++) {

                    if (i < data.length) {

                        m[i] = data[i];
                    } else {

                        m[i] = padFill;
                    }
                }
            }
        }

        return m;
    }

    // Given the data right pads it to exhibit length in multiple of
    // requested block size filling with zeros
    public static byte[] padRight(byte[] data, int blockSize) {

        byte[] m = null;

        if (data == null) {

            return m;
        }

        if (data.length > 0
                && blockSize > 0) {

            if (data.length % blockSize == 0) {

                m = new byte[data.length];

                for (int i = 0; i < data.length; i ++) {

                    m[i] = data[i];
                }
            } else {

                int blockPad = blockSize;

                while (blockPad < data.length) {

                    blockPad += blockSize;
                }

                m = new byte[blockPad];

                for (int i = 0; i < m.length; i ++) {

                    if (i < data.length) {

                        m[i] = data[i];
                    } else {

                        m[i] = 0x0;
                    }
                }
            }
        }

        return m;
    }

    // Given a block of bytes returns its hexadecimal encoded string.
    public static String hexEncode(byte[] data) {

        String send = "";

        if (data == null
                || data.length == 0) {

            return send;
        }

        int n = data.length;
        StringBuilder sb = new StringBuilder(2 * n);

        for (int i = 0; i < n; i ++) {

            int b = data[i] & 0xff;

            if (b < 0x10) {

                sb.append('0');
            }

            sb.append(Integer.toHexString(b));
        }

        send = sb.toString();

        return send;
    }

    // Given bytes array returns the sub array extracted as per positions
    public static byte[] subArray(byte[] data, int startPos, int endPos) {

        byte[] d = null;

        if (data == null) {

            return d;
        }

        if (data == null
                || startPos < 0
                || endPos >= data.length
                || startPos > endPos) {

            return d;
        }

        d = new byte[endPos - startPos + 1];

        for (int i = startPos; i <= endPos; i ++) {

            d[i - startPos] = data[i];
        }

        return d;
    }

    /**
      * Given a byte array and a length returns an array of that length,
      * keeping the rightmost bytes if the data is longer and left padding
      * with zeros if it is shorter.
      * @returns the resized array.
      */
    public static byte[] makeArray(byte[] data, int len) {

        byte[] m = null;

        if (data == null) {

            return m;
        }

        if (len == 0) {

            return m;
        }

        if (len < 0) {
            throw new IllegalArgumentException("Length " + len + " should be greater or equal to zero");
        }

        m = new byte[len];

        if (data.length > m.length) {

            for (int i = 0; i < m.length; i ++) {

                m[i] = data[i + (data.length - m.length)];
            }
        } else
        if (data.length < m.length) {

            for (int i = 0; i < m.length; i ++) {

                if (i < m.length - data.length) {

                    m[i] = 0x00;
                } else {

                    m[i] = data[i + (data.length - m.length)];
                }
            }
        } else {

            m = data;

            for (int i = 0; i < m.length; i ++) {

                m[i] = data[i];
            }
        }

        return m;
    }

    // Given the array this fills the specified byte values
    public static byte[] fillBytes(byte[] d, byte n, int startPos, int endPos) {

        byte[] r = null;

        if (d == null) {

            return r;
        }

        r = new byte[d.length];

        for (int i = 0; i < d.length; i ++) {

            if (i >= startPos
                    && i <= endPos) {

                r[i] = n;
            } else {

                r[i] = d[i];
            }
        }

        return r;
    }

    // Given the device entry returns true if it has the specified
    // property based on the match requested.
    public static boolean hasPropertyWithName(jpos.config.JposEntry entry, String name, boolean isCaseSensitiveMatch) {

        boolean retVal = false;

        if (entry == null
                || name == null) {

            return retVal;
        }

        if (isCaseSensitiveMatch) {

            retVal = entry.hasPropertyWithName(name);
        } else {

            java.util.Enumeration e = entry.getPropertyNames();

            while (e.hasMoreElements()) {

                String curr = (String)e.nextElement();

                if (curr.equalsIgnoreCase(name)) {

                    retVal = true;
                    break;
                }
            }
        }

        return retVal;
    }

    // Given the device entry returns the object value object based on Look up
    // for requested property.
    public static Object getPropertyValue(jpos.config.JposEntry entry, String name, boolean isCaseSensitiveMatch) {

        Object retVal = null;

        if (entry == null
                || name == null) {

            return retVal;
        }

        if (isCaseSensitiveMatch) {

            retVal = entry.getPropertyValue(name);
        } else {

            java.util.Enumeration e = entry.getPropertyNames();

            while (e.hasMoreElements()) {

                String curr = (String)e.nextElement();

                if (curr.equalsIgnoreCase(name)) {

                    retVal = entry.getPropertyValue(curr);
                    break;
                }
            }
        }

        return retVal;
    }

    // Given a string of ',' separated language ID returns the primary language ID
    // string
    public static String getPrimaryLangID(String langID) {

        String ret = "";

        String[] s = langID.split(",");
        return s[0];
    }

    // Given a string of ',' separated language ID returns the secondary language ID
    // string
    public static String getSecondaryLangID(String langID) {

        String ret = "";

        String[] s = langID.split(",");

        if (s.length > 1) {

            ret = s[1];
        }

        return ret;
    }

    // Given a byte array returns its string format for debugging in hexadecimal form.
    public static String formatBytesString(byte[] data, int len) {

        String s = "";
        int start = 0;

        String sample = new String(data);
        sample = sample.replaceAll("", ".");
        sample = sample.replaceAll("[^\\p{Print}]", ".");

        if (data == null
                || len == 0) {

            return "null\n";
        }

        int i = 0;

        for (; i < len; i ++) {

            StringBuffer hex = new StringBuffer(Integer.toHexString(data[i]));

            while (hex.length() < 3) { // Must contain at least three characters

                hex.insert(0, '0');
            }

            hex = new StringBuffer(new String(hex).substring(hex.length() - 2, hex.length()));
            s += (new String(hex) + " ");

            if (i > 0
                    && (i + 1) % 16 == 0) {

                s += " ";
                s += " ";
                s += " ";

                int subEnd = i + 1 - start > 16 ? start + 16 - start : i + 1 - start;
                s += sample.substring(start, start + subEnd);
                s += "\n";

                start += (i + 1 - start);

                start = i + 1;
            }
        }

        for (int k = 0; k < 16 - (i - start); k ++) {

            s += " ";
            s += " ";
            s += " ";
        }
        s += " ";
        s += " ";
        s += " ";

        int subEnd = i - start > 16 ? start + 16 - start : i - start;
        s += sample.substring(start, start + subEnd);
        s += "\n";

        start += (i + 1 - start);

        start = i + 1;

        return s;
    }

    // Determine if this is a Windows platform
    public static boolean isWindowsPlatform() {

        String os = System.getProperty("os.name");

        if (os.toLowerCase().indexOf("win") < 0) {

            return false;
        }

        return true;
    }

    // Get the architecture of the running JVM
    public static String getJVMarch() {

        return System.getProperty("os.arch");
    }

    // Get the OS platform name and bitness
    public static String getOSName() {

        String OS = System.getProperty("os.name").toLowerCase();
        String filename = "";
        String stringValue = "";
        String bits = "";

        if (OS.indexOf("win") >= 0) {

            filename = "win";
            bits = (System.getenv("ProgramFiles(x86)") != null) ? "64" : "32";
        } else
        if (OS.indexOf("") >= 0
                || OS.indexOf("") >= 0
                || OS.indexOf("") >= 0) {

            filename = "";
            bits = (System.getProperty("os.arch").indexOf("64") != -1) ? "64" : "32";
        } else
        if (OS.indexOf("mac") >= 0) {

            filename = "mac";
            bits = (System.getProperty("os.arch").indexOf("64") != -1) ? "64" : "32";
        } else {

            filename = "unknown";
        }

        stringValue += filename;
        stringValue += bits;

        return stringValue;
    }
}
