/*
 * Stand-in for the phone's SMS, MMS, call-log and contacts providers, which Robolectric lacks: one
 * ContentProvider that keeps their rows in SQLite and answers the URIs that the app uses. Tests and
 * runs register it with install(). Contacts are added through content://com.android.contacts/contacts
 * with display_name, number and email; phone lookup and the e-mail data read them.
 */
package net.zenrerix.backup2gmail.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

public class PhoneProviders extends ContentProvider {
	private static final int SMS = 0, MMS = 1, MMS_PARTS = 2, MMS_PARTS_OF = 3, MMS_PART = 4,
			MMS_ADDR = 5, CALLS = 6, CONTACTS = 7, PHONE_LOOKUP = 8, EMAILS = 9;
	/** The table of each URI above, and the column that the URI's own value selects. */
	private static final String[] TABLES = {"sms", "pdu", "part", "part", "part", "addr", "calls",
			"contacts", "contacts", "emails"};
	private static final String[] KEYS = {null, null, null, "mid", "_id", "msg_id", null, null,
			"number", null};
	private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		URIS.addURI("sms", null, SMS);
		URIS.addURI("mms", null, MMS);
		URIS.addURI("mms", "part", MMS_PARTS);
		URIS.addURI("mms", "#/part", MMS_PARTS_OF);
		URIS.addURI("mms", "part/#", MMS_PART);
		URIS.addURI("mms", "#/addr", MMS_ADDR);
		URIS.addURI("call_log", "calls", CALLS);
		URIS.addURI("com.android.contacts", "contacts", CONTACTS);
		URIS.addURI("com.android.contacts", "phone_lookup/*", PHONE_LOOKUP);
		URIS.addURI("com.android.contacts", "data/emails", EMAILS);
	}

	private SQLiteOpenHelper mHelper;

	public static PhoneProviders install() {
		return Robolectric.setupContentProvider(PhoneProviders.class, "sms;mms;call_log;com.android.contacts");
	}

	@Override
	public boolean onCreate() {
		mHelper = new SQLiteOpenHelper(getContext(), "phone.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
						+ " person INTEGER, date INTEGER, type INTEGER, body TEXT, read INTEGER,"
						+ " status INTEGER, protocol INTEGER, service_center TEXT)");
				db.execSQL("CREATE TABLE pdu (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER,"
						+ " msg_box INTEGER, sub TEXT, sub_cs INTEGER, read INTEGER, st INTEGER)");
				db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, ct TEXT, chset INTEGER,"
						+ " cl TEXT, fn TEXT, name TEXT, text TEXT, _data TEXT)");
				db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT,"
						+ " type INTEGER, charset INTEGER, contact_id INTEGER)");
				db.execSQL("CREATE TABLE calls (_id INTEGER PRIMARY KEY, number TEXT, date INTEGER,"
						+ " duration INTEGER, type INTEGER, new INTEGER, name TEXT)");
				db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT,"
						+ " number TEXT, email TEXT)");
				db.execSQL("CREATE VIEW emails AS SELECT _id AS contact_id, email AS data1 FROM contacts"
						+ " WHERE email IS NOT NULL");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	private int match(Uri uri) {
		int match = URIS.match(uri);
		if (match == UriMatcher.NO_MATCH) {
			throw new IllegalArgumentException("unknown URI " + uri);
		}
		return match;
	}

	/** The value in the URI that KEYS names: a message id, a part id or a phone number. */
	private static String keyValue(Uri uri, int match) {
		return match == MMS_PARTS_OF || match == MMS_ADDR ? uri.getPathSegments().get(0)
				: uri.getLastPathSegment();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		int match = match(uri);
		if (KEYS[match] != null) {
			selection = DatabaseUtils.concatenateWhere(selection, KEYS[match] + " = ?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] {keyValue(uri, match)});
		}
		return mHelper.getReadableDatabase().query(TABLES[match], projection, selection,
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int match = match(uri);
		values = new ContentValues(values);
		if (KEYS[match] != null) {
			values.put(KEYS[match], keyValue(uri, match));
		}
		long id = mHelper.getWritableDatabase().insert(TABLES[match], null, values);
		return Uri.withAppendedPath(match == MMS_PARTS_OF ? Uri.parse("content://mms/part") : uri,
				String.valueOf(id));
	}

	/** Deleting MMS also deletes the parts and addresses that belong to no message any more. */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int match = match(uri);
		SQLiteDatabase db = mHelper.getWritableDatabase();
		int count = db.delete(TABLES[match], selection, selectionArgs);
		if (match == MMS) {
			db.execSQL("DELETE FROM part WHERE mid NOT IN (SELECT _id FROM pdu)");
			db.execSQL("DELETE FROM addr WHERE msg_id NOT IN (SELECT _id FROM pdu)");
		}
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("the app updates no rows");
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** The data of an MMS part, content://mms/part/ID, kept in a file of its own. */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		if (match(uri) != MMS_PART) {
			throw new FileNotFoundException(uri.toString());
		}
		File file = new File(getContext().getFilesDir(), "part-" + uri.getLastPathSegment());
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}
}
