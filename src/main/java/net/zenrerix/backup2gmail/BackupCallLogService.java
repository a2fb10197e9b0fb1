/*
 * Call log category of the backup service. It hands the base class the CallLog.Calls provider, the
 * "callLog" header prefix, the call converter and the call-log preference keys for the synced and
 * restored dates. Its own static Status is exposed through the static accessors for the screen.
 * Restoring a message inserts one call row built from its number, type, date and duration headers.
 */
package net.zenrerix.backup2gmail;

import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;

import com.fsck.k9.mail.Message;

/**
 * Backs up and restores the call log of CallLog.Calls, whose dates are milliseconds.
 */
public class BackupCallLogService extends BackupBaseService {
	/**
	 * One Status for the class, shared by every instance of the service and by the static
	 * accessors, so the screen can read it while no service is running.
	 */
	private static final Status STATUS = new Status();

	public static boolean isWorking() {
		return STATUS.working;
	}

	public static void cancel() {
		// Only sets the flag; the worker stops after its current batch or item and then reports
		// CANCELED.
		STATUS.canceled = true;
	}

	public static void setCallLogStateChangeListener(StateChangeListener listener) {
		// Called on the worker thread at each change.
		STATUS.listener = listener;
	}

	public static void unsetCallLogStateChangeListener() {
		STATUS.listener = null;
	}

	public static SyncState getCallLogSyncState() {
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
		return "Call log";
	}

	@Override
	String getHeaderPrefix() {
		return "callLog";
	}

	@Override
	Uri getContentUri() {
		return CallLog.Calls.CONTENT_URI;
	}

	@Override
	CursorToBackupItem createConverter(String userEmail) {
		return new CursorToCallLogMessage(this, userEmail);
	}

	@Override
	void restoreItem(Message message) throws Exception {
		// Any of these four headers that is missing gives a null column.
		ContentValues values = valuesFromHeaders(message, "number", "type", "date", "duration");
		getContentResolver().insert(getContentUri(), values);
	}

	@Override
	long getMaxSyncedDate() {
		return PrefUtil.getMaxSyncedDateCallLog(this);
	}

	@Override
	void setMaxSyncedDate(long date) {
		PrefUtil.setMaxSyncedDateCallLog(this, date);
	}

	@Override
	void setLastSync() {
		PrefUtil.setLastCallLogSync(this);
	}

	@Override
	long getMaxRestoredDate() {
		return PrefUtil.getMaxRestoredDateCallLog(this);
	}

	@Override
	void setMaxRestoredDate(long date) {
		PrefUtil.setMaxRestoredDateCallLog(this, date);
	}

	@Override
	void setLastRestore() {
		PrefUtil.setLastCallLogRestore(this);
	}
}
