/*
 * Helpers for the license code: hex conversion, server-key parsing and comparison, Java
 * serialization round trips, and date and number formatting. resolveMultiServerKey and
 * compareServerKey both split on the comma and sort the pieces, so the decoded key list and the
 * comparison do not depend on the order in which keys are given. bytesToObject reads through
 * Version0ObjectInputStream and, like objectToBytes, logs failures instead of throwing them. No
 * state is kept besides constant tables and the logger.
 */
package dnw.srvlic.utils;

import dnw.srvlic.compatible.Version0ObjectInputStream;
import dnw.srvlic.crypto.Base64Coder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class LicUtils {
	private static final Logger LOG = Logger
			.getLogger("org.apache.hadoop.util.StringUtils");

	public static final String ENCODING = "UTF-8";
	public static final String SERNO_EXISTED_MARK = "!";
	public static final String COMMON_SEPERATE = ",";
	public static final int KEY_LEN_GAP = 5;
	public final static int KEY_LEN = 21;

	/**
	 * Indexed by a nibble value from 0 to 15.
	 */
	private static char[] upperChars = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

	private static char[] lowerChars = { '0', '1', '2', '3', '4', '5', '6',
			'7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	public static final String byteToHexUpper(byte b) {
		// b >> 4 sign-extends a negative byte, so the 0xf mask keeps only the high nibble; for
		// (byte) 0xA7 this gives 'A' then '7'.
		return "" + upperChars[0xf & b >> 4] + upperChars[b & 0xf];
	}

	public static final String byteToHexLower(byte b) {
		return "" + lowerChars[0xf & b >> 4] + lowerChars[b & 0xf];
	}

	public static final String byteArrayToHexUpperStr(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(byteToHexUpper(b));
		}

		return sb.toString();
	}

	public static final String byteArrayToHexLowerStr(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(byteToHexLower(b));
		}

		return sb.toString();
	}

	private static String hexString = "0123456789ABCDEF";

	/**
	 * Each pair of characters forms one byte, high nibble first, after upper-casing, so "0aFF"
	 * gives 0x0A, 0xFF; the input is expected to hold an even number of hex digits.
	 */
	public static byte[] hexToByteArray(String hex) {
		String hexUpper = hex.toUpperCase();
		ByteArrayOutputStream baos = new ByteArrayOutputStream(
				hexUpper.length() / 2);
		for (int i = 0; i < hexUpper.length(); i += 2) {
			baos.write((hexString.indexOf(hexUpper.charAt(i)) << 4)
					| hexString.indexOf(hexUpper.charAt(i + 1)));
		}

		return baos.toByteArray();
	}

	/**
	 * Keys count as equal when their comma-separated pieces, sorted and concatenated, give the
	 * same string: "b,a" and "a,b" both become "ab". A null on either side is false.
	 */
	public static boolean compareServerKey(String serverKey1, String serverKey2) {
		if (serverKey1 == null ||  serverKey2 == null) {
			return false;
		}
		
		if (serverKey1.equals(serverKey2)) {
			return true;
		}

		String[] serverKeyArray1 = serverKey1.split(COMMON_SEPERATE);
		String[] serverKeyArray2 = serverKey2.split(COMMON_SEPERATE);
		Arrays.sort(serverKeyArray1);
		Arrays.sort(serverKeyArray2);

		StringBuilder sb1 = new StringBuilder();
		for (String serverKeyStr1 : serverKeyArray1) {
			sb1.append(serverKeyStr1);
		}

		StringBuilder sb2 = new StringBuilder();
		for (String serverKeyStr2 : serverKeyArray2) {
			sb2.append(serverKeyStr2);
		}

		return sb1.toString().equals(sb2.toString());
	}

	/**
	 * Returns null for null or empty input. A key without commas is decoded whole; otherwise the
	 * pieces are sorted, empty ones from doubled commas are skipped, and each is Base64-decoded,
	 * so "Y,,X" yields the decodings of X then Y. Decoder errors propagate as IOException.
	 */
	public static List<byte[]> resolveMultiServerKey(String serverKey)
			throws IOException {
		List<byte[]> serverKeyMD5List = null;
		if (serverKey == null || serverKey.length() == 0) {
			return null;
		}

		serverKeyMD5List = new ArrayList<byte[]>();
		if (!serverKey.contains(COMMON_SEPERATE)) {
			serverKeyMD5List.add(Base64Coder.base64Decoder(serverKey));
			return serverKeyMD5List;
		} else {
			String[] serverKeyArray = serverKey.split(COMMON_SEPERATE);
			Arrays.sort(serverKeyArray);

			for (int i = 0; i < serverKeyArray.length; i++) {
				String serverKeyStr = serverKeyArray[i];
				if (serverKeyStr != null && serverKeyStr.length() > 0) {
					byte[] serverKeyStrByte = Base64Coder
							.base64Decoder(serverKeyStr);
					serverKeyMD5List.add(serverKeyStrByte);
				}
			}
			return serverKeyMD5List;
		}
	}

	/**
	 * Returns null if serialization fails; the exception is logged, not thrown.
	 */
	public static byte[] objectToBytes(Object obj) {
		byte[] newBytes = null;

		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			ObjectOutputStream oo = new ObjectOutputStream(bo);
			oo.writeObject(obj);
			newBytes = bo.toByteArray();

			bo.close();
			oo.close();
		} catch (Exception e) {
			LOG.warn("Exception happened when convert Object to Bytes: "
					+ e.getMessage() + ". Object: " + obj);
		}

		return newBytes;
	}

	/**
	 * On any read failure it logs and returns the plain Object created here rather than null, so a
	 * caller's cast to a specific type then fails.
	 */
	public static Object bytesToObject(byte[] bytes) {
		Object obj = new Object();
		ByteArrayInputStream bi = new ByteArrayInputStream(bytes);

		try {
			ObjectInputStream oi = new Version0ObjectInputStream(bi);
			obj = oi.readObject();

			bi.close();
			oi.close();
		} catch (Exception e) {
			LOG.warn("Exception happened when convert bytes to object: "
					+ e.getMessage() + ". Bytes Array's length: "
					+ bytes.length);
		}

		return obj;
	}

	/**
	 * Big-endian: index 0 gets the high byte, so (short) 0x1234 gives {0x12, 0x34}.
	 */
	public static byte[] shortToByteArray(short s) {
		byte[] targets = new byte[2];
		for (int i = 0; i < 2; i++) {
			int offset = (targets.length - 1 - i) * 8;
			targets[i] = (byte) ((s >>> offset) & 0xff);
		}
		return targets;
	}

	/**
	 * Returns null when the string does not parse as yyyyMMdd; the parsed Date marks midnight in
	 * the JVM's default time zone.
	 */
	public static Date stringToDate(String stringDay) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date resultDate = null;
		try {
			resultDate = sdf.parse(stringDay);
		} catch (ParseException e) {
			LOG.error("Wrong. Support Start Day ["
					+ stringDay
					+ "] can not be "
					+ "parsed as yyyyMMdd");
		}
		return resultDate;
	}

	/**
	 * An unparsable day maps to 0 rather than throwing.
	 */
	public static long stringDateToTimestamp(String stringDay) {
		Date resultDate = stringToDate(stringDay);

		return resultDate == null ? 0 : resultDate.getTime();
	}

	public static String timestampToString(long timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		return sdf.format(new Date(timestamp));
	}

	// Pad the number with leading zeros to four digits
	public static String formatIntAs4(int number) {
		int a = number / 10;
		if (a < 1) {
			return "000" + number;
		} else if (a < 10) {
			return "00" + number;
		} else if (a < 100) {
			return "0" + number;
		} else {
			return "" + number;
		}
	}

	/**
	 * Element-by-element equality; arrays of different lengths are unequal at once, and a null
	 * argument throws NullPointerException.
	 */
	public static boolean compareTwoBytesArr(byte[] byteArrA, byte[] byteArrB) {
		if (byteArrA.length != byteArrB.length) {
			return false;
		} else {
			for (int i = 0; i < byteArrA.length; i++) {
				if (byteArrA[i] != byteArrB[i])
					return false;
			}
			return true;
		}
	}

	/**
	 * Returns the full printed stack trace, causes included, as one string.
	 */
	public static String stringifyException(Throwable e) {
		StringWriter stm = new StringWriter();
		PrintWriter wrt = new PrintWriter(stm);
		e.printStackTrace(wrt);
		wrt.close();
		return stm.toString();
	}
}
