/*
 * Runs backup and restore end to end against the GreenMail IMAPS server that TestPhone starts with
 * the login already stored. Items are written into the phone's content providers. They are backed
 * up by clicking the activity's buttons and running the services it started, then read back from
 * the server's folders or restored into emptied providers and compared row by row. Each test first
 * sets preferences through PrefUtil, then builds the activity, then drains the started services.
 * tearDown stops the server so that no test sees another's mail.
 */
package net.zenrerix.backup2gmail;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.Preference;
import android.view.View;
import android.widget.TextView;

import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.icegreen.greenmail.store.StoredMessage;

import jakarta.mail.Flags;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.MimeMessage;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
	/**
	 * Built once per test instance, so each test starts its own GreenMail with the user, password
	 * and server address already in the shared preferences.
	 */
	private final TestPhone phone = new TestPhone().withGmail();

	@After
	public void tearDown() {
		// Frees the server's port and threads after each test; stop does nothing for a phone that
		// never started a server.
		phone.stop();
	}

	@Test
	public void imapStoreCreatesFolderAndAppendsConvertedSms() throws Exception {
		// Uses the store directly, with no activity or service; the test relies on this call
		// leaving an SMS folder on the server that phone.folder can read after the append.
		Folder folder = new ImapStore(phone.context).getBackupFolderByType("SMS");
		MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "address", "type", "date", "body"});
		cursor.addRow(new Object[] {7, "+15550002", 1, 1300000000000L, "Grüße"});
		// Converts up to 10 rows from the cursor and keeps the first message built; the cursor
		// holds only the one row.
		Message message = new CursorToSmsMessage(phone.context, TestPhone.USER)
				.cursorToMessageArray(cursor, 10).messageList.get(0);
		folder.appendMessages(new Message[] {message});
		folder.close();

		List<StoredMessage> stored = phone.folder("SMS");
		assertEquals(1, stored.size());
		MimeMessage mime = stored.get(0).getMimeMessage();
		assertEquals("SMS with +15550002", mime.getSubject());
		// Strips any display name so only the address is compared: a number with no matching
		// contact becomes the number at unknown.email.
		assertEquals("+15550002@unknown.email", mime.getFrom()[0].toString().replaceAll(".*<|>", ""));
		assertEquals("1300000000000", mime.getHeader("X-backup2gmail-sms-date", null));
		assertEquals("Grüße", mime.getContent());
		// The server's received date comes from the SMS date, 1300000000000 ms, not from the time
		// of the append.
		assertEquals(1300000000000L, stored.get(0).getReceivedDate().getTime());
		assertTrue("marked as read by default", stored.get(0).isSet(Flags.Flag.SEEN));
	}

	/**
	 * A wrong stored password must make the very first folder request fail with this
	 * authentication exception rather than some other error.
	 */
	@Test(expected = AuthenticationFailedException.class)
	public void wrongPasswordIsAuthFailure() throws Exception {
		PrefUtil.getSharedPreferences(phone.context).edit().putString("login_password", "wrong").commit();
		new ImapStore(phone.context).getBackupFolderByType("SMS");
	}

	/**
	 * Clicks the sync button and runs every service that the click started until each stops
	 * working, so the server holds all backed-up mail when this returns.
	 */
	private Backup2Gmail backUpNow() throws Exception {
		Backup2Gmail activity = Robolectric.buildActivity(Backup2Gmail.class).setup().get();
		activity.findViewById(R.id.sync_button).performClick();
		TestPhone.runStartedServices();
		return activity;
	}

	/**
	 * Rows are read as 0 for SMS, 1 for MMS and 2 for the call log, matching the counts of 2, 1
	 * and 3 items that addItems creates.
	 */
	private static String summary(Backup2Gmail activity, int row) {
		return String.valueOf(activity.getPreferenceScreen().getPreference(row).getSummary());
	}

	@Test
	public void backUpNowPutsEachItemIntoItsFolder() throws Exception {
		phone.enableAll();
		phone.addItems();
		Backup2Gmail activity = backUpNow();

		assertEquals(2, phone.folder("SMS").size());
		assertEquals(3, phone.folder("Call log").size());
		MimeMessage sms = phone.folder("SMS").get(0).getMimeMessage();
		assertEquals("SMS with Alice", sms.getSubject());
		// Alice's number matches a contact with an e-mail address, so the sender carries her name
		// and address instead of the unknown.email form.
		assertEquals("Alice <alice@example.com>", sms.getFrom()[0].toString());
		assertEquals("+15559999", sms.getHeader("X-backup2gmail-sms-service_center", null));
		MimeMessage call = phone.folder("Call log").get(0).getMimeMessage();
		// The 125-second call from addItems is written as 2 × 60 + 5, that is 2 min 5 sec.
		assertTrue(call.getContent().toString().contains("Duration: 2 min 5 sec"));

		MimeMessage mms = phone.folder("MMS").get(0).getMimeMessage();
		assertEquals("Grüße", mms.getSubject());
		Multipart parts = (Multipart) mms.getContent();
		assertEquals(2, parts.getCount());
		// Of the three parts inserted, the SMIL part is not in the mail, and the text part's
		// newline arrives as CRLF.
		assertEquals("See the beach\r\nLove", parts.getBodyPart(0).getContent());
		Part image = parts.getBodyPart(1);
		assertEquals("beach.png", image.getFileName());
		// The image is sent base64-encoded and must decode to exactly the IMAGE bytes.
		assertEquals("base64", image.getHeader("Content-Transfer-Encoding")[0]);
		try (InputStream in = image.getInputStream()) {
			assertArrayEquals(TestPhone.IMAGE, in.readAllBytes());
		}

		assertEquals("2 items backed up", summary(activity, 0));
		assertEquals("1 item backed up", summary(activity, 1));
		assertEquals("3 items backed up", summary(activity, 2));
		assertTrue(PrefUtil.getLastSync(phone.context, "MMS") > 0);

		// A second backup after one newer SMS must take the SMS folder from 2 to 3 and leave MMS
		// and calls alone, so items already backed up are not sent again.
		phone.insert("content://sms", "address", "+15550002", "type", 1, "date", 1300000009000L, "body", "New");
		backUpNow();
		assertEquals(3, phone.folder("SMS").size());
		assertEquals(1, phone.folder("MMS").size());
		assertEquals(3, phone.folder("Call log").size());
	}

	@Test
	public void backsUpInBatchesAndKeepsTheNewestDate() throws Exception {
		PrefUtil.setSyn(phone.context, "SMS", true);
		// Inserts 2 × MAX_MSG_PER_REQUEST + 1 sent messages dated 1000, 2000 … ms, one more than
		// two requests can carry.
		for (int i = 1; i <= 2 * BackupBaseService.MAX_MSG_PER_REQUEST + 1; i++) {
			phone.insert("content://sms", "address", "+15550002", "type", 2, "date", i * 1000L, "body", "n" + i);
		}
		backUpNow();
		assertEquals(2 * BackupBaseService.MAX_MSG_PER_REQUEST + 1, phone.folder("SMS").size());
		// The stored maximum equals the last row's date, (2 × MAX_MSG_PER_REQUEST + 1) × 1000 ms,
		// which is reached only once the final partial batch is recorded.
		assertEquals((2 * BackupBaseService.MAX_MSG_PER_REQUEST + 1) * 1000L,
				PrefUtil.getMaxSyncedDateSMS(phone.context));
	}

	@Test
	public void uncheckingRowWhileItWorksCancelsIt() throws Exception {
		PrefUtil.setSyn(phone.context, "SMS", true);
		phone.addItems();
		Backup2Gmail activity = Robolectric.buildActivity(Backup2Gmail.class).setup().get();
		CountDownLatch syncing = new CountDownLatch(1);
		CountDownLatch clicked = new CountDownLatch(1);
		// The two latches hand control back and forth: the listener signals when the state turns
		// SYNC and then blocks the reporting thread until the row is clicked, so the cancel lands
		// mid-backup, before anything is appended.
		BackupSmsService.setSMSStateChangeListener((oldState, newState) -> {
			if (newState == BackupBaseService.SyncState.SYNC) {
				syncing.countDown();
				try {
					clicked.await();
				} catch (InterruptedException e) {
					throw new IllegalStateException(e);
				}
			}
		});
		BackupSmsService service = Robolectric.buildService(BackupSmsService.class).create().get();
		// Started by hand instead of through the activity, with a null intent and start id 1.
		service.onStartCommand(null, 0, 1);
		syncing.await();
		// Clicking row 0 while SMS is syncing switches SMS sync off, which the assertions expect
		// to cancel the running backup.
		activity.getPreferenceScreen().onItemClick(null, null, 0, 0);
		clicked.countDown();
		// Idles the main looper until the service reports that it has stopped working.
		TestPhone.await(() -> !BackupSmsService.isWorking());

		assertFalse(PrefUtil.isSynSMS(phone.context));
		assertEquals(BackupBaseService.SyncState.CANCELED, BackupSmsService.getSMSSyncState());
		assertEquals(0, phone.folder("SMS").size());
	}

	@Test
	public void restoreNowBringsEveryItemBack() throws Exception {
		phone.enableAll();
		phone.addItems();
		backUpNow();
		// Snapshots the provider rows, in _id order, to compare with what the restore recreates.
		List<String> sms = rows("content://sms", "address", "type", "date", "body", "read", "status",
				"protocol", "service_center");
		List<String> calls = rows("content://call_log/calls", "number", "type", "date", "duration");
		List<String> mms = rows("content://mms", "msg_box", "date", "sub", "read", "st");
		// Emptying all three providers ensures every row checked afterwards was written by the
		// restore.
		for (String uri : new String[] {"content://sms", "content://mms", "content://call_log/calls"}) {
			phone.resolver.delete(Uri.parse(uri), null, null);
		}

		Backup2Gmail activity = restoreNow();
		assertEquals(sms, rows("content://sms", "address", "type", "date", "body", "read", "status",
				"protocol", "service_center"));
		assertEquals(calls, rows("content://call_log/calls", "number", "type", "date", "duration"));
		assertEquals(mms, rows("content://mms", "msg_box", "date", "sub", "read", "st"));
		String id = rows("content://mms", "_id").get(0);
		// The MMS address row, with its type 137, is recreated under the restored message's new
		// id.
		assertEquals("[+15550001|137]", rows("content://mms/" + id + "/addr", "address", "type").toString());
		// The SMIL part is not restored and the text loses the CRLF it had on the server; the
		// image part has null text, so its file name is put in before comparing.
		assertEquals("[text/plain|See the beach\nLove, image/png|beach.png]",
				rows("content://mms/" + id + "/part", "ct", "text").toString().replace("|null", "|beach.png"));
		// The second part in _id order is the image, whose stored bytes must equal IMAGE.
		String image = rows("content://mms/" + id + "/part", "_id").get(1);
		try (InputStream in = phone.resolver.openInputStream(Uri.parse("content://mms/part/" + image))) {
			assertArrayEquals(TestPhone.IMAGE, in.readAllBytes());
		}
		assertEquals("2 items restored", summary(activity, 0));
		assertEquals("3 items restored", summary(activity, 2));

		// Restoring again must not duplicate anything: still two SMS and one MMS.
		restoreNow();
		assertEquals(2, rows("content://sms", "_id").size());
		assertEquals(1, rows("content://mms", "_id").size());
	}

	@Test
	public void restoreBringsBackAtMostMaxItems() throws Exception {
		PrefUtil.setSyn(phone.context, "Call log", true);
		phone.addItems();
		backUpNow();
		phone.resolver.delete(Uri.parse("content://call_log/calls"), null, null);
		// With a limit of 2, only the first two calls by date come back; the missed call dated
		// 1300000005000 is left out.
		PrefUtil.getSharedPreferences(phone.context).edit().putString("max_items_to_restore", "2").commit();

		restoreNow();
		assertEquals("[1300000003000, 1300000004000]", rows("content://call_log/calls", "date").toString());
	}

	private Backup2Gmail restoreNow() throws Exception {
		Backup2Gmail activity = Robolectric.buildActivity(Backup2Gmail.class).setup().get();
		activity.findViewById(R.id.restore_button).performClick();
		TestPhone.runStartedServices();
		return activity;
	}

	/**
	 * Joins each row's columns with '|' into one string, in _id order.
	 */
	private List<String> rows(String uri, String... columns) {
		List<String> rows = new ArrayList<String>();
		try (Cursor cursor = phone.resolver.query(Uri.parse(uri), columns, null, null, "_id")) {
			while (cursor.moveToNext()) {
				// String.valueOf turns a null first column into "null"; a null String passed to
				// the StringBuilder constructor would throw.
				StringBuilder row = new StringBuilder(String.valueOf(cursor.getString(0)));
				for (int i = 1; i < columns.length; i++) {
					row.append('|').append(cursor.getString(i));
				}
				rows.add(row.toString());
			}
		}
		return rows;
	}

	@Test
	public void failuresShowInTheSharedErrorLine() throws Exception {
		PrefUtil.setSyn(phone.context, "SMS", true);
		// A wrong password makes the first attempt fail on login and reach the AUTH_FAILED state.
		PrefUtil.getSharedPreferences(phone.context).edit().putString("login_password", "wrong").commit();
		Backup2Gmail activity = backUpNow();
		TextView error = activity.findViewById(R.id.sync_settings_error_info);
		assertEquals(BackupBaseService.SyncState.AUTH_FAILED, BackupSmsService.getSMSSyncState());
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals(activity.getString(R.string.status_auth_failure_details), error.getText().toString());

		// With the server stopped, the next attempt cannot connect at all, so the same error line
		// must switch to the unknown-error text and the SMS row must show the service's error
		// description.
		phone.stop();
		activity.findViewById(R.id.sync_button).performClick();
		TestPhone.runStartedServices();
		assertEquals(BackupBaseService.SyncState.GENERAL_ERROR, BackupSmsService.getSMSSyncState());
		assertEquals(activity.getString(R.string.status_unknown_error), error.getText().toString());
		assertEquals("Error: " + BackupSmsService.getErrorDescription(), summary(activity, 0));
		// A failed backup must leave no last-sync time for SMS.
		assertNull(PrefUtil.getSharedPreferences(phone.context).getString("last_sync_sms", null));
	}
}
