package net.zenrerix.backup2gmail.mms;

/**
 * The content types of MMS parts that the backup tells apart.
 */
public class ContentType {
	public static final String APP_SMIL = "application/smil";

	public static boolean isTextType(String contentType) {
		return contentType != null && contentType.startsWith("text/");
	}

	public static boolean isSmilType(String contentType) {
		return APP_SMIL.equals(contentType);
	}
}
