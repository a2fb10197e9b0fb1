/*
 * Runs one category's backup or restore on a worker thread and reports progress through a static
 * Status held by each subclass, which the main screen reads. work logs into the category's IMAP
 * folder. Backup then reads provider rows newer than the stored synced date and has the converter
 * turn them into messages, appended up to fifty at a time. Restore instead keeps the folder's
 * messages whose date header is newer than the stored restored date, sorts them by that date and
 * inserts them one by one. Each finished batch or item advances its stored date, so a canceled or
 * failed run resumes after the last one that finished. setState hands every transition to the
 * registered listener.
 */
package net.zenrerix.backup2gmail;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.fsck.k9.mail.AuthenticationFailedException;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Backs one category up to its IMAP folder, or with the extra "backup-service-initial" restores it
 * from there, on a worker thread. The subclasses hold what differs by category.
 */
public abstract class BackupBaseService extends Service {

	public enum SyncState {
		IDLE, CALC, LOGIN, CANCELED, SYNC, RESTORE, CALC_RESTORE, AUTH_FAILED, GENERAL_ERROR, NOT_IMPLEMENTED
	}

	public interface StateChangeListener {
		void stateChanged(SyncState oldState, SyncState newState);
	}

	/** Messages appended to the folder in one request. */
	static final int MAX_MSG_PER_REQUEST = 50;

	/**
	 * The state of one category's service, kept statically by each subclass for the main screen.
	 */
	static class Status {
		volatile SyncState state = SyncState.IDLE;
		volatile StateChangeListener listener;
		volatile boolean working;
		volatile boolean canceled;
		volatile int currentSyncedItems;
		volatile int itemsToSyncCount;
		volatile int currentRestoredItems;
		volatile int itemsToRestoreCount;
		volatile String errorDescription = "";
	}

	abstract Status getStatus();

	/** "SMS", "MMS" or "Call log". */
	abstract String getType();

	/** The part of the converter's X-backup2gmail-*-* headers that names the category. */
	abstract String getHeaderPrefix();

	/** The category's provider. */
	abstract Uri getContentUri();

	abstract CursorToBackupItem createConverter(String userEmail);

	/** Inserts one backed-up message into the category's provider. */
	abstract void restoreItem(Message message) throws Exception;

	abstract long getMaxSyncedDate();

	abstract void setMaxSyncedDate(long date);

	abstract void setLastSync();

	abstract long getMaxRestoredDate();

	abstract void setMaxRestoredDate(long date);

	abstract void setLastRestore();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final Status status = getStatus();
		// A start that arrives while this category's worker runs is ignored, not queued, so a
		// category never has two workers at once.
		if (status.working) {
			return START_NOT_STICKY;
		}
		status.working = true;
		// A null intent counts as a backup, not a restore.
		final boolean restore = intent != null
				&& intent.getBooleanExtra(PrefUtil.BACKUP_SERVICE_INITIAL, false);
		new Thread() {
			@Override
			public void run() {
				try {
					work(restore);
				} catch (AuthenticationFailedException e) {
					Log.e("login refused", e);
					setState(SyncState.AUTH_FAILED);
				} catch (Exception e) {
					Log.e(getType() + " failed", e);
					status.errorDescription = String.valueOf(e.getMessage());
					setState(SyncState.GENERAL_ERROR);
				} finally {
					// Runs whether work finished, was canceled or threw; stopSelf(startId) leaves
					// the service running if a later start has come in since.
					status.working = false;
					stopSelf(startId);
				}
			}
		}.start();
		return START_NOT_STICKY;
	}

	/**
	 * Called on the worker thread; the same state may be reported again and again, as SYNC after
	 * each batch, so that listeners can redraw progress. The listener is read once into a local,
	 * so unsetting it during the call cannot make it null between the check and the call.
	 */
	private void setState(SyncState newState) {
		Status status = getStatus();
		SyncState oldState = status.state;
		status.state = newState;
		StateChangeListener listener = status.listener;
		if (listener != null) {
			listener.stateChanged(oldState, newState);
		}
	}

	private void work(boolean restore) throws Exception {
		Status status = getStatus();
		// Cleared first, so that a cancel left over from an earlier run does not stop this one.
		status.canceled = false;
		setState(SyncState.LOGIN);
		Folder folder = new ImapStore(this).getBackupFolderByType(getType());
		try {
			if (restore) {
				restore(folder);
			} else {
				backup(folder);
			}
		} finally {
			// The folder is closed even when backup or restore throws; the exception then reaches
			// the handlers in onStartCommand.
			folder.close();
		}
		// A canceled run keeps the dates already stored but does not record a finished sync or
		// restore time.
		if (status.canceled) {
			setState(SyncState.CANCELED);
			return;
		}
		if (restore) {
			setLastRestore();
		} else {
			setLastSync();
		}
		setState(SyncState.IDLE);
	}

	private void backup(Folder folder) throws Exception {
		Status status = getStatus();
		status.currentSyncedItems = 0;
		status.itemsToSyncCount = 0;
		setState(SyncState.CALC);
		// Rows come oldest first and only when strictly newer than the stored date: with 1000
		// stored and rows dated 900, 1000 and 1200, only the 1200 row is read.
		Cursor items = getContentResolver().query(getContentUri(), null, "date > ?",
				new String[] {String.valueOf(getMaxSyncedDate())}, "date");
		try {
			status.itemsToSyncCount = items.getCount();
			CursorToBackupItem converter = createConverter(PrefUtil.getShowUsername(this));
			setState(SyncState.SYNC);
			// Each pass converts up to fifty rows from the cursor's current position, so 120 rows
			// go as 50, 50 and 20, and the following empty list ends the loop. A cancel is seen
			// only between batches.
			while (!status.canceled) {
				CursorToBackupItem.ConversionResult result =
						converter.cursorToMessageArray(items, MAX_MSG_PER_REQUEST);
				if (result.messageList.isEmpty()) {
					break;
				}
				folder.appendMessages(result.messageList.toArray(new Message[0]));
				// The date is stored only after the append returns, so a failed append sends the
				// same batch again on the next run.
				setMaxSyncedDate(result.maxDate);
				status.currentSyncedItems += result.messageList.size();
				setState(SyncState.SYNC);
			}
		} finally {
			items.close();
		}
	}

	private void restore(Folder folder) throws Exception {
		Status status = getStatus();
		status.currentRestoredItems = 0;
		status.itemsToRestoreCount = 0;
		setState(SyncState.CALC_RESTORE);
		long maxRestoredDate = getMaxRestoredDate();
		final Map<Message, Long> dates = new HashMap<Message, Long>();
		List<Message> items = new ArrayList<Message>();
		// Messages without a date header are skipped; a date that is not a number throws and ends
		// the run as a general error.
		for (Message message : folder.getMessages()) {
			String date = message.getHeader(header("date"));
			if (date != null && Long.parseLong(date) > maxRestoredDate) {
				dates.put(message, Long.valueOf(date));
				items.add(message);
			}
		}
		// Oldest first, so the stored restored date only grows and a cancel leaves every older
		// message restored.
		Collections.sort(items, (a, b) -> dates.get(a).compareTo(dates.get(b)));
		String maxItems = PrefUtil.getMaxRestoredItems(this);
		// Any value but the default caps the count: with 500 messages and "100", only the 100
		// oldest are restored.
		if (!PrefUtil.DEFAULT_MAX_ITEMS_TO_RESTORE.equals(maxItems)) {
			items = items.subList(0, Math.min(items.size(), Integer.parseInt(maxItems)));
		}
		status.itemsToRestoreCount = items.size();
		setState(SyncState.RESTORE);
		for (Message message : items) {
			if (status.canceled) {
				break;
			}
			restoreItem(message);
			// Stored after each insert, so a failure on one message retries it next time while
			// keeping the earlier ones done.
			setMaxRestoredDate(dates.get(message));
			status.currentRestoredItems++;
			setState(SyncState.RESTORE);
		}
	}

	/** The name of the X-backup2gmail header that holds the given column. */
	String header(String column) {
		// For example, the SMS subclass turns "date" into "X-backup2gmail-sms-date".
		return "X-backup2gmail-" + getHeaderPrefix() + "-" + column;
	}

	/** The provider columns that the message's headers hold under their own names. */
	ContentValues valuesFromHeaders(Message message, String... columns) throws MessagingException {
		ContentValues values = new ContentValues();
		for (String column : columns) {
			// A header that the message lacks puts a null value under that column.
			values.put(column, message.getHeader(header(column)));
		}
		return values;
	}
}
