package net.zenrerix.backup2gmail;

import android.content.ContentValues;
import android.net.Uri;

import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.internet.TextBody;

/**
 * Backs up and restores the SMS of content://sms, whose dates are milliseconds.
 */
public class BackupSmsService extends BackupBaseService {
	/**
	 * Shared by every instance and by the static accessors, so it outlives each run of the
	 * service.
	 */
	private static final Status STATUS = new Status();

	public static boolean isWorking() {
		return STATUS.working;
	}

	public static void cancel() {
		// Only a flag; the worker stops between batches or items.
		STATUS.canceled = true;
	}

	public static void setSMSStateChangeListener(StateChangeListener listener) {
		STATUS.listener = listener;
	}

	public static void unsetSMSStateChangeListener() {
		STATUS.listener = null;
	}

	public static SyncState getSMSSyncState() {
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
		return "SMS";
	}

	@Override
	String getHeaderPrefix() {
		return "sms";
	}

	@Override
	Uri getContentUri() {
		return Uri.parse("content://sms");
	}

	@Override
	CursorToBackupItem createConverter(String userEmail) {
		return new CursorToSmsMessage(this, userEmail);
	}

	@Override
	void restoreItem(Message message) throws Exception {
		// Each column is read from the header of the same name under the "sms" prefix; a missing
		// header gives null.
		ContentValues values = valuesFromHeaders(message, "address", "type", "date",
				"read", "status", "protocol", "service_center");
		// The body must be a TextBody; its CRLF line ends go back to LF, so "hi\r\nyou" is stored
		// as "hi\nyou".
		values.put("body", ((TextBody) message.getBody()).getText().replace("\r\n", "\n"));
		getContentResolver().insert(getContentUri(), values);
	}

	@Override
	long getMaxSyncedDate() {
		return PrefUtil.getMaxSyncedDateSMS(this);
	}

	@Override
	void setMaxSyncedDate(long date) {
		PrefUtil.setMaxSyncedDateSMS(this, date);
	}

	@Override
	void setLastSync() {
		PrefUtil.setLastSMSSync(this);
	}

	@Override
	long getMaxRestoredDate() {
		return PrefUtil.getMaxRestoredDateSMS(this);
	}

	@Override
	void setMaxRestoredDate(long date) {
		PrefUtil.setMaxRestoredDateSMS(this, date);
	}

	@Override
	void setLastRestore() {
		PrefUtil.setLastSMSRestore(this);
	}
}
