/*
 * Turns rows from an SMS cursor into single-part text email messages for backup.
 * cursorToMessageArray copies each row into a column-name map and hands it to messageFromHashMap.
 * That method resolves the contact, sets the direction and dates, and adds tracking headers. The
 * reference value and the mark-as-read setting are loaded once in the constructor.
 */
package net.zenrerix.backup2gmail;

import android.content.Context;
import android.database.Cursor;
import android.provider.Telephony;

import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.internet.MimeMessage;
import com.fsck.k9.mail.internet.TextBody;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CursorToSmsMessage extends CursorToBackupItem {

	public CursorToSmsMessage(final Context ctx, final String userEmail) {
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
	 * Reads from the cursor's current position up to maxEntries rows. maxDate is the largest date
	 * among the rows consumed, or -1 if none were.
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

	private Message messageFromHashMap(final HashMap<String, String> msgMap) throws MessagingException {
		Message msg = new MimeMessage();
		PersonRecord record = null;

		// The address column is trimmed and looked up only when non-blank; otherwise an
		// unknown-contact record is made from the raw value.
		String address = msgMap.get("address");
		if (address != null) {
			address = address.trim();
			if (address.length() > 0) {
				record = lookupPerson(address);
			}
		}
		if (record == null) {
			record = new PersonRecord();  /* unknown entry */
			record.number = sanitize(address);
			record.email = getUnknownEmail(address);
			record.unknown = true;
		}

		msg.setSubject("SMS with " + record.getName());

		TextBody body = new TextBody(msgMap.get("body"));

		// type must be numeric. Only the inbox type puts the contact in From; sent, draft and
		// other types put the contact in To.
		final int messageType = Integer.valueOf(msgMap.get("type"));

		if (Telephony.Sms.MESSAGE_TYPE_INBOX == messageType) {  // mark incoming address as from
			msg.setFrom(record.getAddress());
			msg.setRecipient(Message.RecipientType.TO, mUserAddress);
		} else {
			msg.setRecipient(Message.RecipientType.TO, record.getAddress());
			msg.setFrom(mUserAddress);
		}
		msg.setBody(body);

		try {
			// Unlike MMS, the SMS date is used as milliseconds directly; a non-numeric value is
			// logged and leaves the dates unset.
			Date then = new Date(Long.valueOf(msgMap.get("date")).longValue());
			msg.setSentDate(then);
			msg.setInternalDate(then);
		} catch (NumberFormatException n) {
			android.util.Log.e(Log.LOGTAG, "error parsing date", n);
		}

		// Shares the reference value and contact id with MMS messages, so SMS and MMS for one
		// contact get the same References value.
		msg.setHeader("References", String.format("<%s.%s@backup2gmail.zenrerix.net>",
				mReferenceValue, record.getId()));

		msg.setHeader("X-backup2gmail-sms-id", msgMap.get("_id"));
		msg.setHeader("X-backup2gmail-sms-address", address);
		msg.setHeader("X-backup2gmail-sms-type", msgMap.get("type"));
		msg.setHeader("X-backup2gmail-sms-date", msgMap.get("date"));
		msg.setHeader("X-backup2gmail-sms-thread", msgMap.get("thread_id"));
		msg.setHeader("X-backup2gmail-sms-read", msgMap.get("read"));
		msg.setHeader("X-backup2gmail-sms-status", msgMap.get("status"));
		msg.setHeader("X-backup2gmail-sms-protocol", msgMap.get("protocol"));
		msg.setHeader("X-backup2gmail-sms-service_center", msgMap.get("service_center"));
		msg.setHeader("X-backup2gmail-sms-backup_time", new Date().toGMTString());

		msg.setFlag(Flag.SEEN, mMarkAsRead);

		return msg;
	}
}
