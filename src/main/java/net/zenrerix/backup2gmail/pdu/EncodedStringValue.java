package net.zenrerix.backup2gmail.pdu;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * A string of an MMS, as bytes in the charset that MMS names by its MIBenum number.
 */
public class EncodedStringValue {
	private final int mCharset;
	private final byte[] mData;

	public EncodedStringValue(int charset, byte[] data) {
		mCharset = charset;
		mData = data;
	}

	/**
	 * Decodes the bytes by their charset. An unknown number (0 is "any charset") reads them as
	 * ISO-8859-1.
	 */
	public String getString() {
		return new String(mData, charsetOf(mCharset));
	}

	private static Charset charsetOf(int mibEnum) {
		switch (mibEnum) {
		case 3:
			return StandardCharsets.US_ASCII;
		case 106:
			return StandardCharsets.UTF_8;
		case 1000:
			return Charset.forName("UTF-16BE");
		case 1015:
			return StandardCharsets.UTF_16;
		case 17:
			return Charset.forName("Shift_JIS");
		case 2026:
			return Charset.forName("Big5");
		default:
			// 5 to 12 are ISO-8859-2 to ISO-8859-9
			if (mibEnum >= 5 && mibEnum <= 12) {
				return Charset.forName("ISO-8859-" + (mibEnum - 3));
			}
			return StandardCharsets.ISO_8859_1;
		}
	}
}
