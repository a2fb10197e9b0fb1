package net.zenrerix.backup2gmail;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;

import java.util.List;
import java.util.UUID;

/**
 * Base of the converters that turn provider rows into messages for the IMAP folder.
 */
public abstract class CursorToBackupItem {
	protected Context mContext;
	protected Address mUserAddress;
	/** Generated once per install; the References headers thread each contact's messages. */
	protected String mReferenceValue;
	protected boolean mMarkAsRead;

	/**
	 * Converts at most maxEntries rows from the cursor's position on.
	 */
	public abstract ConversionResult cursorToMessageArray(Cursor cursor, int maxEntries)
			throws MessagingException;

	public static class ConversionResult {
		/** The newest date among the rows converted, or -1 when there was none. */
		public long maxDate;
		public List<Message> messageList;
	}

	/**
	 * The other party of a message: a contact, or an unknown number with a made-up e-mail.
	 */
	public static class PersonRecord {
		public long id;
		public String name;
		public String number;
		public String email;
		public boolean unknown = false;

		public String getName() {
			return name != null ? name : number;
		}

		public Address getAddress() {
			return new Address(email, getName());
		}

		public String getId() {
			return unknown ? number : String.valueOf(id);
		}
	}

	/**
	 * The contact whose phone number this is, with the contact's e-mail where it has one; null when
	 * the number belongs to no contact.
	 */
	protected PersonRecord lookupPerson(final String address) {
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(address));
		Cursor cursor = mContext.getContentResolver().query(uri,
				new String[] {PhoneLookup._ID, PhoneLookup.DISPLAY_NAME}, null, null, null);
		if (cursor == null) {
			return null;
		}
		PersonRecord record = null;
		try {
			if (cursor.moveToFirst()) {
				record = new PersonRecord();
				record.id = cursor.getLong(0);
				record.name = cursor.getString(1);
				record.number = sanitize(address);
				record.email = getContactEmail(record.id);
				if (record.email == null) {
					record.email = getUnknownEmail(address);
				}
			}
		} finally {
			cursor.close();
		}
		return record;
	}

	private String getContactEmail(long contactId) {
		Cursor cursor = mContext.getContentResolver().query(Email.CONTENT_URI,
				new String[] {Email.ADDRESS}, Email.CONTACT_ID + " = ?",
				new String[] {String.valueOf(contactId)}, null);
		if (cursor == null) {
			return null;
		}
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Keeps the letters, digits and "+", "." and "-" of a number, so that it fits an e-mail address
	 * and a message id. null stays null.
	 */
	protected String sanitize(String text) {
		return text == null ? null : text.replaceAll("[^\\w+.-]", "");
	}

	/**
	 * An e-mail address made up from the number, for a party that is no contact.
	 */
	protected String getUnknownEmail(String number) {
		String local = sanitize(number);
		return (TextUtils.isEmpty(local) ? "unknown.number" : local) + "@unknown.email";
	}

	protected String generateReferenceValue() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
