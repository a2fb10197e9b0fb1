package net.zenrerix.backup2gmail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Telephony;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.filter.Base64OutputStream;
import com.fsck.k9.mail.internet.MimeBodyPart;
import com.fsck.k9.mail.internet.MimeMessage;
import com.fsck.k9.mail.internet.MimeMultipart;
import com.fsck.k9.mail.internet.TextBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import net.zenrerix.backup2gmail.mms.ContentType;
import net.zenrerix.backup2gmail.pdu.EncodedStringValue;

import org.apache.commons.io.IOUtils;

public class CursorToMmsMessage extends CursorToBackupItem {

	/**
	 * The reference UID is generated only when preferences hold none, and is stored straight away.
	 * Later instances therefore reuse the same value, which keeps the References header stable
	 * across backup runs.
	 */
	public CursorToMmsMessage(final Context ctx, final String userEmail) {
		mContext = ctx;
		mUserAddress = new Address(userEmail);
		mReferenceValue = PrefUtil.getReferenceUid(ctx);

		if (mReferenceValue == null) {
			mReferenceValue = generateReferenceValue();
			PrefUtil.setReferenceUid(ctx, mReferenceValue);
		}
		mMarkAsRead = PrefUtil.getMarkAsRead(ctx);
	}

	/**
	 * Reads rows from the cursor's current position and stops once maxEntries messages are built.
	 * maxDate covers only the rows consumed. For example, with dates 5, 9 and 7 and maxEntries 2,
	 * two messages are returned and maxDate is 9. An empty cursor gives an empty list and maxDate
	 * -1.
	 */
	public ConversionResult cursorToMessageArray(final Cursor cursor, final int maxEntries)
			throws MessagingException {
		List<Message> messageList = new ArrayList<Message>(maxEntries);
		long maxDate = -1;

		String[] columns = cursor.getColumnNames();
		final int indexDate = cursor.getColumnIndex("date");

		while (cursor.moveToNext()) {
			HashMap<String, String> msgMap = new HashMap<String, String>(columns.length);

			final long date = cursor.getLong(indexDate);
			if (date > maxDate) {
				maxDate = date;
			}

			for (int i = 0; i < columns.length; i++) {
				// Every column is stored as a string, so later numeric fields must be parsed back
				// out of the map.
				msgMap.put(columns[i], cursor.getString(i));
			}
			messageList.add(messageFromHashMap(msgMap));

			if (messageList.size() == maxEntries) {
				break;
			}
		}

		ConversionResult result = new ConversionResult();
		result.maxDate = maxDate;
		result.messageList = messageList;

		return result;
	}

	/**
	 * Builds one message from a row map: it picks the contact, sets the subject, adds the parts,
	 * sets the sender and recipient by box, sets the dates and headers, then sets the seen flag.
	 * msg_box must be a numeric string, or Integer.valueOf throws.
	 */
	private Message messageFromHashMap(final HashMap<String, String> msgMap) throws MessagingException {
		Message msg = new MimeMessage();
		PersonRecord record = null;

		final int messageType = Integer.valueOf(msgMap.get("msg_box"));

		String address = getMmsAddress(mContext, msgMap.get("_id"), messageType);
		// The literal "insert-address-token" and blank addresses are never looked up, so they fall
		// through to the unknown-contact record below.
		if (address != null && !address.equals("insert-address-token")) {
			address = address.trim();
			if (address.length() > 0) {
				record = lookupPerson(address);
			}
		}

		// Any failed or skipped lookup builds a placeholder record from the raw address, so record
		// is never null past this point.
		if (record == null) {
			record = new PersonRecord();  /* unknown entry */
			record.number = sanitize(address);
			record.email = getUnknownEmail(address);
			record.unknown = true;
		}

		// Set message subject
		int sub_charset;
		String subject = msgMap.get("sub");
		String subject_charset = msgMap.get("sub_cs");

		// When no subject charset is stored, charset 106 is used; a non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		if(subject_charset==null || subject_charset.trim().equals("")) {
			sub_charset = 106;
		} else {
			sub_charset = Integer.valueOf(subject_charset);
		}

		if(!TextUtils.isEmpty(subject)) {
			// The stored subject is turned back into ISO-8859-1 bytes, one byte per char, and then
			// decoded with the recorded charset.
			subject = new EncodedStringValue(sub_charset, getBytes(subject)).getString();  
			msg.setSubject(subject);
		} else {
			msg.setSubject("MMS with " + record.getName());
		}

		// Extract each MMS parts
		MimeMultipart mp = new MimeMultipart();
		// The parts query filters on the message id through the mid column; each returned row is
		// one part of this MMS.
		String selection = "mid='" + msgMap.get("_id") + "'";
		Cursor curPart = mContext.getContentResolver().query( 
				Uri.parse("content://mms/part"), null, selection, null, null);

		if(curPart.moveToFirst()) {
			do {
				String type = curPart.getString(curPart.getColumnIndex("ct"));  
				long partId = curPart.getLong(curPart.getColumnIndex("_id"));  
				Uri partURI = Uri.parse("content://mms/part/" + partId);  
				String part_charset = curPart.getString(curPart.getColumnIndex("chset"));  

				// SMIL parts enter this branch but add nothing, so only text parts from it reach
				// the multipart.
				if (ContentType.isTextType(type) || ContentType.isSmilType(type)) {
					if(ContentType.isTextType(type)) {
						// On ECLAIR and later the part text is read from the text column; older
						// releases read the part's raw bytes and decode them with the part
						// charset.
						if(Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
							String text = curPart.getString(curPart.getColumnIndex("text"));  
							if(!TextUtils.isEmpty(text)) {
								TextBody body = new TextBody(text);
								mp.addBodyPart(new MimeBodyPart(body, type));
							}
						} else {
							ByteArrayOutputStream baos = new ByteArrayOutputStream();  
							InputStream is = null;  

							try {
								is = mContext.getContentResolver().openInputStream(partURI);  
								// Reads in 256-byte chunks until read returns -1, collecting the
								// whole part before decoding.
								byte[] buffer = new byte[256];  
								int len = is.read(buffer);
								while (len >=0) {  
									baos.write(buffer, 0, len);  
									len = is.read(buffer);
								}
								int charset;
								if(part_charset==null || part_charset.trim().equals("")) {
									charset = 106;
								} else {
									charset = Integer.valueOf(part_charset);
								}

								EncodedStringValue v = new EncodedStringValue(charset, baos.toByteArray()); 
								TextBody body = new TextBody(v.getString());
								mp.addBodyPart(new MimeBodyPart(body, type));
							} catch (IOException e) {  
								// A read failure is logged and the part is skipped; the rest of
								// the message is still built.
								android.util.Log.e(Log.LOGTAG, "Get MMS content error" + e.getMessage());
							} finally {
								if (is != null) {
									try {
										is.close();
									} catch (IOException e) {
										android.util.Log.e(Log.LOGTAG, "Get MMS content error" + e.getMessage());
									}
								}
							} 
						}
					}
				} else {
					// The attachment name comes from cl, then fn, then _data.
					// getColumnIndexOrThrow throws if _data is absent, and a part with all three
					// empty is dropped.
					String filePath = curPart.getString(curPart.getColumnIndex("cl"));
					if(TextUtils.isEmpty(filePath)) {
						filePath = curPart.getString(curPart.getColumnIndex("fn"));
					}
					if(TextUtils.isEmpty(filePath)) {
						filePath = curPart.getString(curPart.getColumnIndexOrThrow("_data"));
					}
					if (!TextUtils.isEmpty(filePath)) {
						// Only the last path segment is kept, and spaces become underscores. The
						// split is at the first dot. For example, "images/my pic.tar.gz" becomes
						// "my_pic" plus extension "tar.gz". With no dot, the extension is looked
						// up from the MIME type, and if that fails the name ends with a bare ".".
						String filename = filePath.substring(filePath.lastIndexOf('/')+1);
						filename = filename.replace(' ', '_');
						String extension;
						int index = filename.indexOf(".");
						if (index == -1) {
							extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
						} else {
							extension = filename.substring(index + 1, filename.length());
							filename = filename.substring(0, index);
						}
						filename = filename + "." + (extension == null ? "" : extension);

						// The Content-Transfer-Encoding header must say base64 because
						// LocalAttachmentBody.writeTo always base64-encodes the data.
						MimeBodyPart bp = new MimeBodyPart(new LocalAttachmentBody(partURI, mContext));
						bp.setHeader("Content-Type",
								String.format("%s;\n name=\"%s\"", type, filename));
						bp.setHeader("Content-Transfer-Encoding", "base64");
						bp.setHeader("Content-Disposition", String.format(
								"attachment;\n filename=\"%s\"", filename));
						mp.addBodyPart(bp);
					}
				}
			} while (curPart.moveToNext());
		}
		curPart.close();

		// Inbox messages put the contact in From and the user in To; every other box reverses the
		// two.
		if (Telephony.Mms.MESSAGE_BOX_INBOX == messageType) {  // mark incoming address as from
			msg.setFrom(record.getAddress());
			msg.setRecipient(Message.RecipientType.TO, mUserAddress);
		} else {
			msg.setRecipient(Message.RecipientType.TO, record.getAddress());
			msg.setFrom(mUserAddress);
		}
		msg.setBody(mp);

		try {
			// The MMS date is multiplied by 1000, so it is read as seconds; 1300000000 becomes
			// 1300000000000 ms. A malformed date is logged and leaves both dates unset.
			Date then = new Date(1000L * Long.valueOf(msgMap.get("date")).longValue());
			msg.setSentDate(then);
			msg.setInternalDate(then);
		} catch (NumberFormatException n) {
			android.util.Log.e(Log.LOGTAG, "error parsing date", n);
		}

		// Built from the shared reference value and the contact id, so all messages for one
		// contact carry the same References value.
		msg.setHeader("References", String.format("<%s.%s@backup2gmail.zenrerix.net>",
				mReferenceValue, record.getId()));

		msg.setHeader("X-backup2gmail-mms-id", msgMap.get("_id"));
		msg.setHeader("X-backup2gmail-mms-address", address);
		msg.setHeader("X-backup2gmail-mms-type", msgMap.get("msg_box"));
		msg.setHeader("X-backup2gmail-mms-date", msgMap.get("date"));
		msg.setHeader("X-backup2gmail-mms-thread", msgMap.get("thread_id"));
		msg.setHeader("X-backup2gmail-mms-read", msgMap.get("read"));
		msg.setHeader("X-backup2gmail-mms-status", msgMap.get("st"));
		msg.setHeader("X-backup2gmail-mms-backup_time", new Date().toGMTString());

		// Every message gets the same seen flag, taken from preferences.
		msg.setFlag(Flag.SEEN, mMarkAsRead);
		return msg;
	}

	/**
	 * Get the ISO-8859-1 bytes of the String
	 */
	public static byte[] getBytes(String data) {  
		byte[] bytes = null;
		try {
			// An encoding error yields an empty array rather than null, so callers can always pass
			// the result on.
			bytes = data.getBytes("iso-8859-1");  
		} catch (UnsupportedEncodingException e) {
			bytes = new byte[0];
		}
		return bytes;  
	}

	/**
	 * Get the first address of the given type for the specified mms message id.
	 */
	public static String getMmsAddress(Context context, String message_id, int messageType) {
		Uri.Builder builder = Uri.parse("content://mms").buildUpon();

		builder.appendPath(message_id).appendPath("addr");

		String condition;
		// Inbox messages are matched on address type 137, all others on 151; the first matching
		// row wins.
		if (Telephony.Mms.MESSAGE_BOX_INBOX == messageType) {
			condition = "type=137";
		} else {
			condition = "type=151";
		}

		Cursor cursor = context.getContentResolver().query(
				builder.build(),
				new String[] {"address", "contact_id", "charset", "type"},
				condition,
				null, null);

		if (cursor != null) {
			try {
				if (cursor.moveToFirst()) {
					return cursor.getString(0);
				}
			} finally {
				cursor.close();
			}
		}

		// When the cursor is null or has no rows, the platform's localized "unknown" name is
		// returned instead of null.
		return context.getString(android.R.string.unknownName);
	}

	/**
	 * Holds only a content URI and context; the stream is opened on each getInputStream call, so
	 * nothing is read until the message is written.
	 */
	public static class LocalAttachmentBody implements Body {
		private Context mContext;
		private Uri mUri;

		public LocalAttachmentBody(Uri uri, Context context) {
			mContext = context;
			mUri = uri;
		}

		@Override
		public InputStream getInputStream() throws MessagingException {
			InputStream inputStream;
			try {
				inputStream = mContext.getContentResolver().openInputStream(mUri);
			} catch (FileNotFoundException fnfe) {
				/* A missing attachment yields an empty stream. */
				inputStream = new ByteArrayInputStream(new byte[0]);
			} catch (IOException ioe) {
				// Any IO error other than a missing file is wrapped as a MessagingException.
				throw new MessagingException("Invalid attachment.", ioe);
			}
			return inputStream;
		}

		@Override
		public void writeTo(OutputStream out) throws IOException, MessagingException {
			// Copies the raw stream through a base64 encoder. The input is closed even if the copy
			// fails, and the encoder is closed only after a successful copy.
			InputStream in = getInputStream();
			Base64OutputStream base64Out = new Base64OutputStream(out);
			try {
				IOUtils.copy(in, base64Out);
			} finally {
				in.close();
			}
			base64Out.close();
		}

		public Uri getContentUri() {
			return mUri;
		}
	}
}
