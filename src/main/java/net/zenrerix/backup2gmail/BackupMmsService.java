package net.zenrerix.backup2gmail;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.internet.MimeBodyPart;
import com.fsck.k9.mail.internet.MimeMultipart;
import com.fsck.k9.mail.internet.TextBody;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

/**
 * Backs up and restores the MMS of content://mms, whose dates are seconds: each message with its
 * address, its text parts and its attachments.
 */
public class BackupMmsService extends BackupBaseService {
	private static final Status STATUS = new Status();

	public static boolean isWorking() {
		return STATUS.working;
	}

	public static void cancel() {
		STATUS.canceled = true;
	}

	public static void setMMSStateChangeListener(StateChangeListener listener) {
		STATUS.listener = listener;
	}

	public static void unsetMMSStateChangeListener() {
		STATUS.listener = null;
	}

	public static SyncState getMMSSyncState() {
		return STATUS.state;
	}

	public static int getCurrentSyncedItems() {
		return STATUS.currentSyncedItems;
	}

	public static int getItemsToSyncCount() {
		return STATUS.itemsToSyncCount;
	}

	public static int getCurrentRestoredItems() {
		return STATUS.currentRestoredItems;
	}

	public static int getItemsToRestoreCount() {
		return STATUS.itemsToRestoreCount;
	}

	public static String getErrorDescription() {
		return STATUS.errorDescription;
	}

	@Override
	Status getStatus() {
		return STATUS;
	}

	@Override
	String getType() {
		return "MMS";
	}

	@Override
	String getHeaderPrefix() {
		return "mms";
	}

	@Override
	Uri getContentUri() {
		return Uri.parse("content://mms");
	}

	@Override
	CursorToBackupItem createConverter(String userEmail) {
		return new CursorToMmsMessage(this, userEmail);
	}

	@Override
	void restoreItem(Message message) throws Exception {
		ContentResolver resolver = getContentResolver();
		// The backed-up type header becomes msg_box and also chooses the address type below.
		String msgBox = message.getHeader(header("type"));
		ContentValues values = valuesFromHeaders(message, "date", "read");
		values.put("msg_box", msgBox);
		values.put("st", message.getHeader(header("status")));
		// the provider keeps the subject as ISO-8859-1 characters of its bytes in sub_cs
		values.put("sub", new String(message.getSubject().getBytes(StandardCharsets.UTF_8),
				StandardCharsets.ISO_8859_1));
		// 106 is the charset number that EncodedStringValue reads as UTF-8; it is used for sub_cs
		// here, and for the address and text parts below.
		values.put("sub_cs", 106);
		// The id is the last path segment of the new message's URI, so the message must be
		// inserted before its address and parts, whose URIs contain it.
		String id = resolver.insert(getContentUri(), values).getLastPathSegment();

		ContentValues address = new ContentValues();
		address.put("address", message.getHeader(header("address")));
		// A msg_box of "1" gives address type 137; any other box, or a missing type header, gives
		// 151.
		address.put("type", "1".equals(msgBox) ? 137 : 151);
		address.put("charset", 106);
		resolver.insert(Uri.parse("content://mms/" + id + "/addr"), address);

		Uri partsUri = Uri.parse("content://mms/" + id + "/part");
		// The body is taken to be a multipart; any other body throws ClassCastException and ends
		// the run as a general error.
		MimeMultipart parts = (MimeMultipart) message.getBody();
		for (int i = 0; i < parts.getCount(); i++) {
			MimeBodyPart part = parts.getBodyPart(i);
			Body body = part.getBody();
			ContentValues partValues = new ContentValues();
			partValues.put("ct", part.getMimeType());
			if (body instanceof TextBody) {
				// MIME text carries CRLF line ends, which are turned back into LF: "a\r\nb" is
				// stored as "a\nb".
				partValues.put("text", ((TextBody) body).getText().replace("\r\n", "\n"));
				partValues.put("chset", 106);
				resolver.insert(partsUri, partValues);
			} else {
				partValues.put("cl", part.getFileName());
				// The part row is inserted first so that the provider hands back the URI whose
				// stream takes the bytes; both streams are closed even if the copy fails.
				Uri partUri = resolver.insert(partsUri, partValues);
				try (InputStream in = body.getInputStream();
						OutputStream out = resolver.openOutputStream(partUri)) {
					IOUtils.copy(in, out);
				}
			}
		}
	}

	@Override
	long getMaxSyncedDate() {
		return PrefUtil.getMaxSyncedDateMMS(this);
	}

	@Override
	void setMaxSyncedDate(long date) {
		PrefUtil.setMaxSyncedDateMMS(this, date);
	}

	@Override
	void setLastSync() {
		PrefUtil.setLastMMSSync(this);
	}

	@Override
	long getMaxRestoredDate() {
		return PrefUtil.getMaxRestoredDateMMS(this);
	}

	@Override
	void setMaxRestoredDate(long date) {
		PrefUtil.setMaxRestoredDateMMS(this, date);
	}

	@Override
	void setLastRestore() {
		PrefUtil.setLastMMSRestore(this);
	}
}
