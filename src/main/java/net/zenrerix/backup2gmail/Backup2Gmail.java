/*
 * Shows a preference screen with one checkbox row each for SMS, MMS and call log, and each row is
 * tied to that type's backup service through static calls. Ticking a row saves its flag and starts
 * or cancels that service. The Backup and Restore buttons start the service for every enabled type
 * that is not already working. Between onResume and onPause each row is registered as its
 * service's state listener and turns reported states into summary text, an icon, and a shared
 * error line. The header shows either the account or setup notes, and the menu opens settings, the
 * market page or a share chooser.
 */
package net.zenrerix.backup2gmail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

public class Backup2Gmail extends PreferenceActivity {

	private TextView mErrorInfoView;

	/**
	 * The update menu item opens this URL with ACTION_VIEW, and the share item puts it into the
	 * message body.
	 */
	public static final String URL_MARKET_SEARCH = "http://market.android.com/search?q=pname:net.zenrerix.backup2gmail";
	public static final boolean release = false;
	private static AlertDialog m_AlertDlg;

	private SyncStateCheckBoxPreference mSMSStatusPreference;
	private SyncStateCheckBoxPreference mMMSStatusPreference;
	private SyncStateCheckBoxPreference mCalllogStatusPreference;
	private LinearLayout mGmailAccountInfo;
	private LinearLayout mAppGmailNotSetupNotes;
	private TextView mUserId;
	private TextView mProviderId;
	private Button mBackupNow;
	private Button mRestoreNow;
	
	protected View mRemoveAccountArea;

	private DateFormat mDateFormat;
	private DateFormat mTimeFormat;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.backup_sync_screen);

		addPreferencesFromResource(R.xml.backup_sync_settings);

		// Error Info
		mErrorInfoView = (TextView) findViewById(R.id.sync_settings_error_info);
		// Hidden until stateChanged produces a non-blank error text; the left-hand drawable is the
		// sync-error icon.
		mErrorInfoView.setVisibility(View.GONE);
		mErrorInfoView.setCompoundDrawablesWithIntrinsicBounds(getResources()
				.getDrawable(R.drawable.ic_list_syncerror), null, null, null);

		mGmailAccountInfo = (LinearLayout) findViewById(R.id.gmail_account_info);
		mAppGmailNotSetupNotes = (LinearLayout) findViewById(R.id.app_gmail_not_setup_notes);
		mUserId = (TextView) findViewById(R.id.user_id);
		mProviderId = (TextView) findViewById(R.id.provider_id);
		
		mRemoveAccountArea = findViewById(R.id.remove_account_area);

		// These formats follow the device locale and 12/24-hour setting; getDateTimeStr joins
		// their output with a single space.
		mDateFormat = android.text.format.DateFormat.getDateFormat(this);
		mTimeFormat = android.text.format.DateFormat.getTimeFormat(this);

		// All three rows are built the same way. The category name must match exactly the strings
		// that startSync, update and the row lookups compare ("SMS", "MMS", "Call log"), or those
		// lookups fall through to their defaults.
		mSMSStatusPreference = new SyncStateCheckBoxPreference(this,
					new BackupCategory("SMS"));
		String title = getString(R.string.sync_item_title, "SMS");
		mSMSStatusPreference.setTitle(title);
		mSMSStatusPreference.setKey("sync_sms");
		getPreferenceScreen().addPreference(mSMSStatusPreference);
		if (PrefUtil.isSynSMS(Backup2Gmail.this)) {
			mSMSStatusPreference.setChecked(true);
		}
		// A stored last-sync value of -1 gives an empty summary, because getDateTimeStr maps -1 to
		// "".
		mSMSStatusPreference.setSummary(getDateTimeStr(PrefUtil.getLastSync(
				Backup2Gmail.this, "SMS")));

		mMMSStatusPreference = new SyncStateCheckBoxPreference(this,
				new BackupCategory("MMS"));
		String title_mms = getString(R.string.sync_item_title, "MMS");
		mMMSStatusPreference.setTitle(title_mms);
		mMMSStatusPreference.setKey("sync_mms");
		getPreferenceScreen().addPreference(mMMSStatusPreference);
		if (PrefUtil.isSynMMS(Backup2Gmail.this)) {
			mMMSStatusPreference.setChecked(true);
		}
		mMMSStatusPreference.setSummary(getDateTimeStr(PrefUtil.getLastSync(
				Backup2Gmail.this, "MMS")));

		mCalllogStatusPreference = new SyncStateCheckBoxPreference(this,
				new BackupCategory("Call log"));
		String title_call_log = getString(R.string.sync_item_title,
				"Call log");
		mCalllogStatusPreference.setTitle(title_call_log);
		mCalllogStatusPreference.setKey("sync_cal_log");
		getPreferenceScreen().addPreference(mCalllogStatusPreference);
		if (PrefUtil.isSynCALLOG(Backup2Gmail.this)) {
			mCalllogStatusPreference.setChecked(true);
		}
		mCalllogStatusPreference
				.setSummary(getDateTimeStr(PrefUtil.getLastSync(
						Backup2Gmail.this, "Call log")));

		// Backup NOW!
		mBackupNow = (Button) findViewById(R.id.sync_button);
		mRestoreNow = (Button) findViewById(R.id.restore_button);

		// Each type is checked on its own: its stored flag must be on and its service idle. One
		// click can therefore start up to three services, and a type that is already working is
		// skipped without notice.
		mBackupNow.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (PrefUtil.isSynSMS(Backup2Gmail.this)) {
					final BackupCategory category = new BackupCategory("SMS");
					if (!BackupSmsService.isWorking()) {
						initiateSync(category);
						// update passes the service's current state as both old and new, so an
						// IDLE state here shows the last sync time rather than a "done" summary.
						mSMSStatusPreference.update(category);
					}
				}
				
				if (PrefUtil.isSynMMS(Backup2Gmail.this)) {
					final BackupCategory category = new BackupCategory("MMS");
					if (!BackupMmsService.isWorking()) {
						initiateSync(category);
						mMMSStatusPreference.update(category);
					}
				}
				
				if (PrefUtil.isSynCALLOG(Backup2Gmail.this)) {
					final BackupCategory category = new BackupCategory("Call log");
					if (!BackupCallLogService.isWorking()) {
						initiateSync(category);
						mCalllogStatusPreference.update(category);
					}
				}
			}
		});
		// Restore NOW!
		mRestoreNow.setOnClickListener(new View.OnClickListener() {
					// Mirrors the backup click but calls initiateRestore, and it is gated by the
					// same per-type sync flags, so a type must be enabled before it can be
					// restored.
					public void onClick(View view) {
						if (PrefUtil.isSynSMS(Backup2Gmail.this)) {
							final BackupCategory category = new BackupCategory("SMS");
							if (!BackupSmsService.isWorking()) {
								initiateRestore(category);
								mSMSStatusPreference.update(category);
							}
						}

						if (PrefUtil.isSynMMS(Backup2Gmail.this)) {
							final BackupCategory category = new BackupCategory("MMS");
							if (!BackupMmsService.isWorking()) {
							    initiateRestore(category);
								mMMSStatusPreference.update(category);
							}
						}
						
						if (PrefUtil.isSynCALLOG(Backup2Gmail.this)) {
							final BackupCategory category = new BackupCategory("Call log");
							if (!BackupCallLogService.isWorking()) {
							    initiateRestore(category);
								mCalllogStatusPreference.update(category);
							}
						}
					}
				});

	}

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the set...Listener calls at the end of onResume, so rows are attached to
		// their services only while this activity is resumed.
		BackupSmsService.unsetSMSStateChangeListener();
		BackupMmsService.unsetMMSStateChangeListener();
		BackupCallLogService.unsetCallLogStateChangeListener();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// The login check runs on every resume, so coming back from Settings refreshes the header.
		// Both branches open Settings when tapped.
		if (PrefUtil.isLoginInformationSet(this)) {
			mGmailAccountInfo.setVisibility(View.VISIBLE);
			mAppGmailNotSetupNotes.setVisibility(View.GONE);

			mUserId.setText(PrefUtil.getShowUsername(this));
			mProviderId.setText(R.string.account_type_google);
			
			mGmailAccountInfo.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(Backup2Gmail.this, Settings.class);
					startActivity(intent);
				}
			});
		} else {
			mGmailAccountInfo.setVisibility(View.GONE);
			mAppGmailNotSetupNotes.setVisibility(View.VISIBLE);
			
			mAppGmailNotSetupNotes.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Intent intent = new Intent(Backup2Gmail.this, Settings.class);
					startActivity(intent);
				}
			});
		}

		// Each row listens only to its own service, which is why stateChanged needs no category
		// check.
		BackupSmsService.setSMSStateChangeListener(mSMSStatusPreference);
		BackupMmsService.setMMSStateChangeListener(mMMSStatusPreference);
		BackupCallLogService.setCallLogStateChangeListener(mCalllogStatusPreference);
	}

	/**
	 * onOptionsItemSelected dispatches on these ids, so they must stay distinct offsets from
	 * Menu.FIRST.
	 */
	public static final int FIRST_MENU_ID = Menu.FIRST;
	public static final int HELP_MENU_ITEM = Menu.FIRST + 1;
	public static final int CONFIGURE_MENU_ITEM = Menu.FIRST + 2;
	public static final int ABOUT_MENU_ITEM = Menu.FIRST + 4;
	public static final int UPDATE_MENU_ITEM = Menu.FIRST + 5;
	public static final int SHARE_MENU_ITEM = Menu.FIRST + 3;


	/**
	 * All items use order Menu.NONE, so they appear in the order added: settings, share, upgrade.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = super.onCreateOptionsMenu(menu);
		MenuItem cfg_menu_item = menu.add(Menu.NONE, CONFIGURE_MENU_ITEM,
				Menu.NONE, R.string.menu_settings);
		cfg_menu_item.setIcon(R.drawable.menu_settings);
		MenuItem share_menu_item = menu.add(Menu.NONE, SHARE_MENU_ITEM,
				Menu.NONE, R.string.menu_share);
		share_menu_item.setIcon(R.drawable.menu_share);
		MenuItem upgrade_menu_item = menu.add(Menu.NONE, UPDATE_MENU_ITEM,
				Menu.NONE, R.string.menu_app_upgrade);
		upgrade_menu_item.setIcon(R.drawable.menu_app_upgrade);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = super.onOptionsItemSelected(item);
		// Ids not matched below reach default and do nothing beyond the superclass call already
		// made.
		switch (item.getItemId()) {
		case CONFIGURE_MENU_ITEM: {

			Intent intent = new Intent(this, Settings.class);

			startActivity(intent);
			break;
		}
		case UPDATE_MENU_ITEM: {
			Intent i = new Intent(Intent.ACTION_VIEW, Uri
					.parse(URL_MARKET_SEARCH));
			startActivity(i);
			break;
		}

		case SHARE_MENU_ITEM: {

			// Builds a plain-text send intent with the subject and a body formatted around the
			// market URL, then shows a chooser titled with this activity's title.
			final Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_subject));
			send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
			send.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_body, URL_MARKET_SEARCH));
			startActivity(Intent.createChooser(send, getTitle()));

			break;
		}

		default:

			break;
		}
		return result;
	}


	/**
	 * Turns epoch milliseconds into "date time" text in the locale formats; -1 means no sync yet
	 * and returns "".
	 */
	private String getDateTimeStr(long lastsync) {
		String dateTimeStr = "";
		if (lastsync != -1) {
			Date date = new Date();
			date.setTime(lastsync);
			dateTimeStr = mDateFormat.format(date) + " "
					+ mTimeFormat.format(date);
		}
		return dateTimeStr;
	}

	/**
	 * Returns true only when credentials are set and the type's stored sync flag is on. Without
	 * credentials it shows the missing-credentials dialog and starts nothing.
	 */
	private boolean initiateSync(final BackupCategory backuptype) {
		boolean isSuccessfull = false;
		if (!PrefUtil.isLoginInformationSet(this)) {
			showDialog(DIALOG_MISSING_CREDENTIALS);
		} else {
			if (PrefUtil.isSyn(Backup2Gmail.this, backuptype.typeName)) {
				startSync(backuptype, false, false);
				isSuccessfull = true;
			}
		}
		return isSuccessfull;
	}
	
	/**
	 * Same checks as initiateSync, but asks startSync for a restore.
	 */
	private boolean initiateRestore(final BackupCategory backuptype) {
		boolean isSuccessfull = false;
		if (!PrefUtil.isLoginInformationSet(this)) {
			showDialog(DIALOG_MISSING_CREDENTIALS);
		} else {
			if (PrefUtil.isSyn(Backup2Gmail.this, backuptype.typeName)) {
				startSync(backuptype, false, true);
				isSuccessfull = true;
			}
		}
		return isSuccessfull;
	}

	/**
	 * The service class is chosen by exact category name; an unknown name leaves the intent
	 * without a target class.
	 */
	private void startSync(BackupCategory backuptype, boolean skipSettingsCheck,
			boolean restore) {
		Intent intent = new Intent();
		if(backuptype.typeName.equals("SMS")){
			intent.setClass(this, BackupSmsService.class);
		}else if(backuptype.typeName.equals("MMS")){
			intent.setClass(this, BackupMmsService.class);
		}else if(backuptype.typeName.equals("Call log")){
			intent.setClass(this, BackupCallLogService.class);
		}
		// A restore is signalled only by this boolean extra; a plain backup sends an intent with
		// no extras.
		if (restore)
			intent.putExtra("backup-service-initial", true);
		startService(intent);
	}

	/**
	 * Ids used with showDialog and dismissDialog; onCreateDialog builds the ones it recognises and
	 * returns null for the others.
	 */
	private static final int DIALOG_FIRST_SYNC = 2;
	private static final int DIALOG_MISSING_CREDENTIALS = 1;
	private static final int DIALOG_SYNC_DATA_RESET = 3;
	private static final int DIALOG_INVALID_IMAP_FOLDER = 4;
	private static final int DIALOG_NEED_FIRST_MANUAL_SYNC = 5;

	
	@Override
	protected Dialog onCreateDialog(int id) {

		String title;
		String message;
		switch (id) {
		// Not cancelable, so the user must answer. "Yes" opens Settings and calls finish(), so
		// this screen is not on the back stack afterwards.
		case DIALOG_MISSING_CREDENTIALS:{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setTitle(R.string.ui_dialog_missing_credentials_title);
			builder.setMessage(R.string.ui_dialog_missing_credentials_msg);
			builder.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							Intent serverSettings = new Intent(Backup2Gmail.this,
									Settings.class);
							startActivity(serverSettings);
							finish();
						}
					});
			builder.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// nothing - the dialog just closes
						}
					});
			builder.setCancelable(false);
	
			return builder.create();
		}
		// These two cases only set title and message for createMessageDialog; every other id
		// returns earlier, so both are always assigned before use.
		case DIALOG_SYNC_DATA_RESET:{
			title = getString(R.string.ui_dialog_sync_data_reset_title);
			message = getString(R.string.ui_dialog_sync_data_reset_msg);
			break;
		}
		case DIALOG_INVALID_IMAP_FOLDER:{
			
			title = getString(R.string.ui_dialog_invalid_imap_folder_title);
			message = getString(R.string.ui_dialog_invalid_imap_folder_msg);
			break;
		}
	
		default:{
			return null;
		}
		}

		return createMessageDialog(id, title, message);
	}
	
	/**
	 * The OK button dismisses by id rather than through the dialog handle, so the activity keeps
	 * managing the dialog for later showDialog calls.
	 */
	private Dialog createMessageDialog(final int id, String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle(title);
		builder.setMessage(message);

		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog(id);
					}
				});

		return builder.create();
	}

	/**
	 * A checkbox row whose widget shows an active animation, a pending icon or a failed icon, and
	 * which also acts as its service's state listener. This screen uses only the category
	 * constructor; the attribute constructor leaves backupType null, and the per-type lookups
	 * depend on it.
	 */
	private class SyncStateCheckBoxPreference extends CheckBoxPreference
			implements BackupBaseService.StateChangeListener {
		public SyncStateCheckBoxPreference(Context context, AttributeSet attrs) {
			super(context, attrs);
			setWidgetLayoutResource(R.layout.preference_widget_sync_toggle);
			backupType = null;
			mAuthority = null;
		}

		public SyncStateCheckBoxPreference(Context context,
				BackupCategory category) {
			super(context, null);
			backupType = category;
			setWidgetLayoutResource(R.layout.preference_widget_sync_toggle);
		}

		/**
		 * These three flags drive onBindView; each setter calls notifyChanged so the row is bound
		 * again.
		 */
		private boolean mIsActive = false;
		private boolean mIsPending = false;
		private boolean mFailed = false;
		private String mAuthority;
		private BackupCategory backupType;
		private boolean mViewRendered = false; // set to true once the view is
												// rendered

		public void update(final BackupCategory category) {
			// Reads the state of the matching service and reports it as both old and new state;
			// unknown names change nothing.
			if(category.typeName.equals("SMS")){
				BackupBaseService.SyncState newState = BackupSmsService
				.getSMSSyncState();
				stateChanged(newState, newState);
			}else if(category.typeName.equals("MMS")){
				BackupBaseService.SyncState newState = BackupMmsService
				.getMMSSyncState();
				stateChanged(newState, newState);
			}else if(category.typeName.equals("Call log")){
				BackupBaseService.SyncState newState = BackupCallLogService
				.getCallLogSyncState();
				stateChanged(newState, newState);
			}
		}

		/**
		 * This and the getters below dispatch on the category name and fall back to 0, or "" for
		 * the error text, when the name is not one of the three.
		 */
		private int getCurrentSyncedItems() {
			if(backupType.typeName.equals("SMS")){
				return BackupSmsService.getCurrentSyncedItems();
			}else if(backupType.typeName.equals("MMS")){
				return BackupMmsService.getCurrentSyncedItems();
			}else if(backupType.typeName.equals("Call log")){
				return BackupCallLogService.getCurrentSyncedItems();
			}
			return 0;
		}

		private int getItemsToSyncCount() {
			if(backupType.typeName.equals("SMS")){
				return BackupSmsService.getItemsToSyncCount();
			}else if(backupType.typeName.equals("MMS")){
				return BackupMmsService.getItemsToSyncCount();
			}else if(backupType.typeName.equals("Call log")){
				return BackupCallLogService.getItemsToSyncCount();
			}
			return 0;
		}
		
		private int getCurrentRestoredItems() {
			if(backupType.typeName.equals("SMS")){
				return BackupSmsService.getCurrentRestoredItems();
			}else if(backupType.typeName.equals("MMS")){
				return BackupMmsService.getCurrentRestoredItems();
			}else if(backupType.typeName.equals("Call log")){
				return BackupCallLogService.getCurrentRestoredItems();
			}
			return 0;
		}

		private int getItemsToRestoreCount() {
			if(backupType.typeName.equals("SMS")){
				return BackupSmsService.getItemsToRestoreCount();
			}else if(backupType.typeName.equals("MMS")){
				return BackupMmsService.getItemsToRestoreCount();
			}else if(backupType.typeName.equals("Call log")){
				return BackupCallLogService.getItemsToRestoreCount();
			}
			return 0;
		}
		private String getErrorDescription() {
			if(backupType.typeName.equals("SMS")){
				return BackupSmsService.getErrorDescription();
			}else if(backupType.typeName.equals("MMS")){
				return BackupMmsService.getErrorDescription();
			}else if(backupType.typeName.equals("Call log")){
				return BackupCallLogService.getErrorDescription();
			}
			return "";
		}
		
		public void stateChanged(final BackupBaseService.SyncState oldState,
				final BackupBaseService.SyncState newState) {
			// Events that arrive before the first onBindView are dropped; the row shows whatever
			// its summary already holds.
			if (!mViewRendered)
				return;
			// Runs on the UI thread through runOnUiThread, whichever thread calls stateChanged,
			// because it changes views and preferences.
			runOnUiThread(new Runnable() {
				public void run() {
					String summary = null;
					String error_info = null;
					// Stays -1 only if newState matches no case below; then a warning is logged
					// and nothing on screen changes.
					int status = -1;
					final int STATUS_IDLE = 0;
					final int STATUS_WORKING = 1;
					final int STATUS_DONE = 2;
					final int STATUS_ERROR = 3;

					switch (newState) {
					case IDLE: {
						// The "done" text depends on the previous state. Leaving SYNC or CALC
						// reports the synced count, and leaving RESTORE or CALC_RESTORE reports
						// the restored count. For example, 3 synced items give the
						// status_done_details plural formatted with 3, while 0 gives the no-items
						// string.
						if (oldState == BackupBaseService.SyncState.SYNC
								|| oldState == BackupBaseService.SyncState.CALC) {
							int numItems = getCurrentSyncedItems();
							if (numItems > 0) {
								summary = getContext().getResources()
										.getQuantityString(
												R.plurals.status_done_details,
												numItems, numItems);
							} else {
								summary = getContext().getString(
										R.string.status_done_details_noitems);
							}
							status = STATUS_DONE;
						} else if (oldState == BackupBaseService.SyncState.RESTORE
							|| oldState == BackupBaseService.SyncState.CALC_RESTORE) {
							int numItems = getCurrentRestoredItems();
							if (numItems > 0) {
								summary = getContext().getResources()
										.getQuantityString(
												R.plurals.status_done_details_restore,
												numItems, numItems);
							} else {
								summary = getContext().getString(
										R.string.status_done_details_noitems_restore);
							}
							status = STATUS_DONE;
						} else {
							// idle - display last sync time
							long lastSync = PrefUtil.getLastSync(getContext(),
									backupType.typeName);
							// Reached for plain IDLE, including calls from update.
							if (lastSync == -1) {
								summary = "";
							} else {
								summary = getDateTimeStr(lastSync);
							}
							status = STATUS_IDLE;
						}
						break;
					}
					case CALC:
					case CALC_RESTORE: {
						status = STATUS_WORKING;
						summary = getContext()
								.getString(R.string.status_calc_details);
						break;
					}
					case LOGIN: {
						status = STATUS_WORKING;
						summary = getContext().getString(
								R.string.status_login_details);
						break;
					}
					case CANCELED: {
						// Shows progress at the moment of cancelling. For example, 4 synced out of
						// 10 fills status_canceled_details with 4 and 10.
						status = STATUS_IDLE;
						summary = getContext().getString(
								R.string.status_canceled_details,
								getCurrentSyncedItems(), getItemsToSyncCount());
						break;
					}
					case SYNC: {
						status = STATUS_WORKING;
						summary = getContext().getString(
								R.string.status_sync_details,
								getCurrentSyncedItems(), getItemsToSyncCount());
						break;
					}
					case RESTORE: {
						status = STATUS_WORKING;
						summary = getContext().getString(
								R.string.restore_sync_details,
								getCurrentRestoredItems(), getItemsToRestoreCount());
						break;
					}
					case AUTH_FAILED: {
						// Only error_info is set, so the summary becomes null and the row's
						// summary text is cleared while the shared error line shows.
						status = STATUS_ERROR;
						error_info = getContext().getString(
								R.string.status_auth_failure_details);
						break;
					}
					case GENERAL_ERROR: {
						status = STATUS_ERROR;
						error_info = getContext().getString(
								R.string.status_unknown_error);
						summary = getContext().getString(
								R.string.status_unknown_error_details,
								getErrorDescription());
						break;
					}
					case NOT_IMPLEMENTED: {
						// Shown as finished, with done icon flags, rather than as an error.
						status = STATUS_DONE;
						summary = getContext()
								.getString(
										R.string.status_not_implemented_details);
						break;
					}
					}
					// set the state of the sync toggle icon
					if (status == STATUS_IDLE) {
						setActive(false);
						setPending(true);
					} else if (status == STATUS_WORKING) {
						setActive(true);
					} else if (status == STATUS_DONE) {
						setActive(false);
						setPending(false);
						setFailed(false);
					} else if (status == STATUS_ERROR) {
						setActive(false);
						setPending(false);
						setFailed(true);
					} else {
						Log.w("Backup2Gmail", "Illegal state: Unknown status.");
						return;
					}

					// Unchecked rows never show the active or pending indicator, though a failed
					// flag set above is kept.
					if (!isChecked()) {
						// no sync indicator for disabled accounts
						setActive(false);
						setPending(false);
					}

					// set the status text
					setSummary(summary);
					// All three rows share one error view, so whichever row reported last decides
					// what it shows. A non-error state from any row hides it.
					if (null != error_info && !error_info.trim().equals("")) {
						mErrorInfoView.setText(error_info);
						mErrorInfoView.setVisibility(View.VISIBLE);
					} else {
						mErrorInfoView.setVisibility(View.GONE);
					}
				}
			});
		}

		@Override
		public void onBindView(View view) {
			super.onBindView(view);
			// The active image's drawable must be an AnimationDrawable, or the cast fails.
			ImageView syncActiveView = (ImageView) view
					.findViewById(R.id.sync_active);
			final View syncPendingView = view.findViewById(R.id.sync_pending);
			View syncFailedView = view.findViewById(R.id.sync_failed);

			syncActiveView.setVisibility(mIsActive ? View.VISIBLE : View.GONE);
			final AnimationDrawable anim = (AnimationDrawable) syncActiveView
					.getDrawable();
			boolean ispending;
			boolean isfailed;
			if (mIsActive) {
				// Started through post so the animation begins after the view is attached, not
				// during binding.
				syncActiveView.post(new Runnable() {
					public void run() {
						anim.start();
					}
				});
				ispending = false;
				isfailed = false;
			} else {
				anim.stop();
				// The failed icon shows only when the row is neither active nor pending.
				ispending = mIsPending;
				// a pending state hides the error indicator
				isfailed = !mIsPending && mFailed;
			}
			syncFailedView.setVisibility(isfailed ? View.VISIBLE : View.GONE);
			syncPendingView
					.setVisibility(ispending && !mIsActive ? View.VISIBLE
							: View.GONE);

			View checkbox = view.findViewById(android.R.id.checkbox);
			// The checkbox is set visible on every bind.
			checkbox.setVisibility(View.VISIBLE);

			// Enables stateChanged, which ignores events until this first bind.
			mViewRendered = true;
		}

		public void setActive(boolean isActive) {
			mIsActive = isActive;
			notifyChanged();
		}

		public void setPending(boolean isPending) {
			mIsPending = isPending;
			notifyChanged();
		}

		public void setFailed(boolean failed) {
			mFailed = failed;
			notifyChanged();
		}

		@Override
		protected void onClick() {
			// super.onClick toggles the checked state first, so isChecked already holds the new
			// value below.
			super.onClick();

			if (isChecked()) {
				// The flag is saved before initiateSync runs, because initiateSync reads the same
				// flag through isSyn and would otherwise refuse to start.
				PrefUtil.setSyn(getContext(), backupType.typeName, true);
			} else {
				PrefUtil.setSyn(getContext(), backupType.typeName, false);
			}
			// Checking an idle type starts a sync, and unchecking a working type cancels it.
			// Checking a type that is already working, or unchecking an idle one, only saves the
			// flag.
			if(backupType.typeName.equals("SMS")){
				if (!BackupSmsService.isWorking() && isChecked()) {
					initiateSync(backupType);
				} else if (BackupSmsService.isWorking() && !isChecked()) {
					BackupSmsService.cancel();
				}
			}else if(backupType.typeName.equals("MMS")){
				if (!BackupMmsService.isWorking() && isChecked()) {
					initiateSync(backupType);
				} else if (BackupMmsService.isWorking() && !isChecked()) {
					BackupMmsService.cancel();
				}
			}else if(backupType.typeName.equals("Call log")){
				if (!BackupCallLogService.isWorking() && isChecked()) {
					initiateSync(backupType);
				} else if (BackupCallLogService.isWorking() && !isChecked()) {
					BackupCallLogService.cancel();
				}
			}
			// Refreshes the row from its service's current state after any start or cancel.
			update(backupType);
		}

		public BackupCategory getCategory() {
			return backupType;
		}

		public String getAuthority() {
			return mAuthority;
		}
	}
}
