package net.zenrerix.backup2gmail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthException;

public class Settings extends PreferenceActivity implements
		OnPreferenceChangeListener, OnPreferenceClickListener {

	/**
	 * Dialog ids passed to showDialog and handled in onCreateDialog. The activity caches one
	 * dialog per id, so every id must be distinct.
	 */
	private static final int DIALOG_MISSING_CREDENTIALS = 1;
	private static final int DIALOG_FIRST_SYNC =2;
	private static final int DIALOG_SYNC_DATA_RESET = 3;
	
	private static final int DIALOG_INVALID_IMAP_FOLDER = 4;
	private static final int DIALOG_NEED_FIRST_MANUAL_SYNC = 5;
	private static final int DIALOG_BACKUP_DATA_RESET = 6;
	
	private static final int FETCH_GMAIL_OAUTH_TOKEN = 7;
	private static final int FETCH_GMAIL_OAUTH_TOKEN_ERROR = 8;
	
	private static final int REQUEST_GMAIL_OAUTH_TOKEN = 9;
	private static final int CONNECT = 10; 
	private static final int CONNECT_TOKEN_ERROR = 11;

	/**
	 * Set by RequestTokenTask.onPostExecute and read by the CONNECT dialog's OK button; it is null
	 * after a failed request-token call.
	 */
	private Uri authorizeUri = null;
	/**
	 * Set in onCreate and enabled or disabled as a group by initGmailAccountSetup and by a change
	 * of the auth method.
	 */
	private Preference username;
	private Preference password;
	private Preference oauth_connect;
	private TextView about_email;
	private TextView about_web;
	private PreferenceScreen google_voice_account_pref;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PreferenceManager prefMgr = getPreferenceManager();
		addPreferencesFromResource(R.xml.preference_screen);
		
	   // These lookups only work after addPreferencesFromResource has inflated the screen, and
	   // initGmailAccountSetup below depends on all three.
	   username = prefMgr.findPreference("login_user");
      password = prefMgr.findPreference("login_password");
      oauth_connect = prefMgr.findPreference("oauth_connect");
      
		final Preference pref_username = prefMgr.findPreference("login_user");
		pref_username.setOnPreferenceChangeListener(this);
		prefMgr.findPreference("imap_folder_sms").setOnPreferenceChangeListener(this);
		prefMgr.findPreference("imap_folder_mms").setOnPreferenceChangeListener(this);
		prefMgr.findPreference("imap_folder_call_log").setOnPreferenceChangeListener(this);
		prefMgr.findPreference("enable_auto_sync").setOnPreferenceChangeListener(this);		
		prefMgr.findPreference("login_password").setOnPreferenceChangeListener(this);
		prefMgr.findPreference("google_account_auth_method").setOnPreferenceChangeListener(this);
	
		// Add a preference listener for about section
		Preference pref_about = prefMgr.findPreference("gv_about");
		pref_about.setOnPreferenceClickListener(this);
		Preference pref_backup_status_reset = prefMgr.findPreference("backup_status_reset");
		pref_backup_status_reset.setOnPreferenceClickListener(this);
		Preference pref_oauth_connect = prefMgr.findPreference("oauth_connect");
		pref_oauth_connect.setOnPreferenceClickListener(this);
		
		initGmailAccountSetup();
	}
	
	/* 
	 * initialize the preferences page based on what account type (password or oauth)
	 * is being used. This is a helper method for onResume and onCreate
	 * 
	 */
	private void initGmailAccountSetup() {
		// initialize the choice between username/password and oauth
    	String auth_type = PrefUtil.getAuthenticationMethod(this);
    	// Any value other than "oauth", null included, enables username and password and disables
    	// the OAuth connect entry.
    	if ((auth_type != null) && auth_type.equals("oauth")) {
    		username.setEnabled(false);
    		password.setEnabled(false);
    		oauth_connect.setEnabled(true);
    	} else {
    		username.setEnabled(true);
    		password.setEnabled(true);
    		oauth_connect.setEnabled(false);
    	}
    	
    	// Set the summary so we know whether we are connected or not
    	if (PrefUtil.isLoginInformationSet(this)) {
			oauth_connect.setSummary(getString(R.string.ui_oauth_connected, PrefUtil.getOauthUsername(this)));
		} else {
			oauth_connect.setSummary(getString(R.string.ui_oauth_connect_desc));
		}
	}
	
	

	@Override
	protected void onResume() {
		super.onResume();
		// Update credentials and IMAP folders
		updateUsernameLabelFromPref();
		updateImapFolderLabelFromPref();
		// update the preferences for the account tab
		initGmailAccountSetup();
	}

	private void updateUsernameLabelFromPref() {
		SharedPreferences prefs = getPreferenceManager().getSharedPreferences();
		// When no user is stored yet, the title falls back to the generic login label.
		String username = prefs.getString("login_user",
				getString(R.string.ui_login_label));
		Preference pref = getPreferenceManager().findPreference(
				"login_user");
		pref.setTitle(username);
	}

	private void updateImapFolderLabelFromPref() {
		String imapFolder = PrefUtil.getSMSImapFolder(this);
		Preference pref = getPreferenceManager().findPreference(
				"imap_folder_sms");
		pref.setTitle(imapFolder);
		String imapFolderMMS = PrefUtil.getMMSImapFolder(this);
		Preference prefMMS = getPreferenceManager().findPreference(
				"imap_folder_mms");
		prefMMS.setTitle(imapFolderMMS);
		String imapFolderCallLog = PrefUtil.getCallLogImapFolder(this);
		Preference prefCallLog = getPreferenceManager().findPreference(
				"imap_folder_call_log");
		prefCallLog.setTitle(imapFolderCallLog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Cases that need only a title and a message set both and break to the shared builder
		// below; progress and custom dialogs return directly.
		String title = null;
		String msg = null;
		switch (id) {
		case DIALOG_MISSING_CREDENTIALS:
			title = getString(R.string.ui_dialog_missing_credentials_title);
			msg = getString(R.string.ui_dialog_missing_credentials_msg);
			break;
		case DIALOG_SYNC_DATA_RESET:
			title = getString(R.string.ui_dialog_sync_data_reset_title);
			msg = getString(R.string.ui_dialog_sync_data_reset_msg);
			break;
		case DIALOG_INVALID_IMAP_FOLDER:
			title = getString(R.string.ui_dialog_invalid_imap_folder_title);
			msg = getString(R.string.ui_dialog_invalid_imap_folder_msg);
			break;
		case DIALOG_BACKUP_DATA_RESET:
			title = getString(R.string.ui_dialog_sync_data_reset_title);
			msg = getString(R.string.settings_backup_status_reset_dialog_confirm);
			break;

		case FETCH_GMAIL_OAUTH_TOKEN:
			// Progress dialogs cannot be cancelled, so they stay up until the matching task's
			// onPostExecute dismisses them.
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setTitle(null);
			dialog.setMessage(getString(R.string.ui_dialog_access_token_msg));
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			return dialog;
			
		case FETCH_GMAIL_OAUTH_TOKEN_ERROR:
			title = getString(R.string.ui_dialog_fetch_gmail_oauth_title);
			msg = getString(R.string.ui_dialog_fetch_gmail_oauth_err_msg, getString(R.string.app_name));
			break;
			
		case REQUEST_GMAIL_OAUTH_TOKEN:
			ProgressDialog req_dialog = new ProgressDialog(this);
			req_dialog.setTitle(null);
			req_dialog.setMessage(getString(R.string.ui_dialog_request_token_msg));
			req_dialog.setIndeterminate(true);
			req_dialog.setCancelable(false);
			return req_dialog;
			
		case CONNECT:
			return new AlertDialog.Builder(this)
            .setCustomTitle(null)
            .setMessage(getString(R.string.ui_dialog_fetch_gmail_oauth_msg, getString(R.string.app_name)))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // With no authorize URI, OK just closes the dialog. NO_HISTORY keeps the
                    // browser page off the back stack after the callback returns.
                    if (authorizeUri != null) {
                        startActivity(new Intent(Intent.ACTION_VIEW, authorizeUri).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
                    }
                    dismissDialog(id);
                }
            })
            .create();
			
		case CONNECT_TOKEN_ERROR:
         return new AlertDialog.Builder(this)
             .setCustomTitle(null)
             .setMessage(getString(R.string.ui_dialog_fetch_gmail_oauth_err_msg, getString(R.string.app_name)))
             .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                 public void onClick(DialogInterface dialog, int which) {
                 }
             })
             .create();
			
		}

		// Any id not listed above reaches this point with a null title and produces no dialog.
		if (title != null && msg != null) {
			return createMessageDialog(id, title, msg);
		}
		return null;
	}

	/**
	 * The id is captured so that OK dismisses the cached dialog stored under that same id.
	 */
	private Dialog createMessageDialog(final int id, String title, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismissDialog(id);
					}
				});
		return builder.create();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// Only an invalid IMAP folder returns this false, which rejects the change. Every other
		// path returns true, so the new value is saved.
		boolean result = false;

		if ("login_user".equals(preference.getKey())) {

			// Update title with new label
			preference.setTitle(newValue.toString());

			
			// The change listener runs before the new value is saved, so this still reads the
			// previous username.
			final String oldValue = preference.getSharedPreferences().getString("login_user", null);

			// Example: changing a stored user a to b clears sync data and shows the reset notice.
			// Setting a user for the first time (old value null) clears sync data without a
			// dialog.
			if (!newValue.equals(oldValue)) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						PrefUtil.clearSyncData(Settings.this);
						if (oldValue != null) {
							Settings.this
									.showDialog(DIALOG_SYNC_DATA_RESET);
						}
					}
				});
			}

		} else if ("imap_folder_sms".equals(preference.getKey()) || "imap_folder_mms".equals(preference.getKey()) || "imap_folder_call_log".equals(preference.getKey())) {
			// Surrounding spaces are trimmed before validation, and the title shows the trimmed
			// name.
			String imapFolder = newValue.toString().trim();

			// Returning false here keeps the previously stored folder name.
			if (!PrefUtil.isValidImapFolder(imapFolder)) {

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Settings.this.showDialog(DIALOG_INVALID_IMAP_FOLDER);
					}
				});

				return result;
			}
			preference.setTitle(imapFolder);
			
		} else if ("enable_auto_sync".equals(preference.getKey())) {
			// Enabling the receiver component lets incoming SMS, MMS and boot broadcasts reach it.
			// DONT_KILL_APP keeps this process running while the setting changes.
			boolean isEnabled = (Boolean) newValue;
			ComponentName componentName = new ComponentName(this,
					SmsMmsBroadcastReceiver.class);

			PackageManager pkgMgr = getPackageManager();

			if (isEnabled) {
				pkgMgr.setComponentEnabledSetting(componentName,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
				// Start sync!
				initiateSync();
			} else {
				pkgMgr.setComponentEnabledSetting(componentName,
						PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
						PackageManager.DONT_KILL_APP);
				// With auto sync off, any pending sync alarms are cancelled as well.
				Alarms.cancel(this);
			}
		} else if ("google_account_auth_method".equals(preference.getKey())) {
	    	// This uses the incoming value because the stored preference has not been updated yet.
	    	String auth_type = (String) newValue;
	    	if ((auth_type != null) && auth_type.equals("oauth")) {
	    		username.setEnabled(false);
	    		password.setEnabled(false);
	    		oauth_connect.setEnabled(true);
	    	} else {
	    		username.setEnabled(true);
	    		password.setEnabled(true);
	    		oauth_connect.setEnabled(false);
	    	}			
		}

		return true;
	}
	

	/**
	 * Returns false without starting anything when no login is set. Otherwise it starts the
	 * service for the first enabled type, checked in the order SMS, MMS, call log. It returns true
	 * even when no type is enabled.
	 */
	private boolean initiateSync() {
		boolean result = false;
		if (PrefUtil.isLoginInformationSet(this)) {

			if (PrefUtil.isSynSMS(this)) {
				startSync("SMS", false);
			} else {
				if (PrefUtil.isSynMMS(this)) {
					startSync("MMS", false);
				} else {
					if (PrefUtil.isSynCALLOG(this)) {
						startSync("Call log", false);
					}
				}
			}
			result = true;
		}
		return result;
	}

	/**
	 * Maps the type label to its backup service class. The labels must match the strings passed by
	 * initiateSync exactly.
	 */
	private void startSync(String backupType, boolean skip) {
		Intent intent = new Intent();

		if (backupType.equals("SMS")) {
			intent.setClass(this, BackupSmsService.class);
		} else {
			if (backupType.equals("MMS")) {
				intent.setClass(this, BackupMmsService.class);
			} else {
				if (backupType.equals("Call log")) {
					intent.setClass(this, BackupCallLogService.class);
				}
			}
		}

		startService(intent);
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		// The preferences are looked up again on each click and compared by identity to pick the
		// branch.
		Preference pref_about = getPreferenceManager().findPreference("gv_about");
		Preference pref_backup_status_reset = getPreferenceManager().findPreference("backup_status_reset");
		Preference pref_oauth_connect = getPreferenceManager().findPreference("oauth_connect");
		if (preference == pref_about) {
			LayoutInflater inflater = (LayoutInflater) getApplicationContext()
					.getSystemService(LAYOUT_INFLATER_SERVICE);
			
			// The inflated view holds the clickable email and web links shown in the about dialog.
			View aboutLayout = inflater.inflate(R.layout.about_view, 
					(ViewGroup) findViewById(R.id.about_layout));
			about_email = (TextView) aboutLayout.findViewById(R.id.about_suggestion_email);
			
			// Make the email address clickable (and start a new email app)
			about_email.setClickable(true);
			about_email.setOnClickListener(new OnClickListener (){
				Intent intent = null;

				@Override
				public void onClick(View v) {
					// NEW_TASK is set because the intent is started from a listener on a view
					// inside a dialog.
					intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + 
							getString(R.string.about_email)));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});

			// Make the HTTPS address clickable (and start a web browser)
			about_web = (TextView) aboutLayout.findViewById(R.id.about_gv_tips_http);
			about_web.setClickable(true);
			about_web.setOnClickListener(new OnClickListener (){
				Intent intent = null;

				@Override
				public void onClick(View v) {
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
							getString(R.string.about_web)));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
				}
			});

			
			// The about dialog is shown straight away and is not cached by showDialog id.
			AlertDialog aboutDialog = new AlertDialog.Builder(this)
					.setView(aboutLayout).setInverseBackgroundForced(true)
					.setIcon(R.drawable.ic_launcher_48)
					.setTitle(getString(R.string.app_name) + " V" + getString(R.string.app_version))
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialogInterface, int i) {
								}
							}).create();
			aboutDialog.show();

		} else if (preference == pref_backup_status_reset) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.ui_dialog_sync_data_reset_title);
			builder.setMessage(R.string.settings_backup_status_reset_dialog);

			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					});

			builder.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// The reset runs only after OK, then a second dialog confirms it.
							runOnUiThread(new Runnable() {

								@Override
								public void run() {
									PrefUtil.resetBackup(Settings.this);
									Settings.this
											.showDialog(DIALOG_BACKUP_DATA_RESET);
								}
							});
						}
					});

			builder.show();
			
		} else if (preference == pref_oauth_connect) {
			// The progress dialog stays up until RequestTokenTask.onPostExecute dismisses it. The
			// callback URI given here is the one onNewIntent later matches.
			showDialog(REQUEST_GMAIL_OAUTH_TOKEN);
			RequestTokenTask task = new RequestTokenTask();
			task.execute(new String[] {"backup2gmail://gmail"});
		}

		// We do not need to capture the preference callick so
		// returning false indicate that we have not handled the
		// onPreferenceClick event.
		return false;
	}
	
	/**
	 * Receives the browser redirect after the user authorizes access.
	 */
	@Override
	public void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		final Uri uri = intent.getData();
		// Intents relaunched from recents are skipped so a stale callback is not processed again.
		if (uri != null && uri.toString().startsWith("backup2gmail://gmail") && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
			try {
				// Simulates a click on list position 1 of the root screen. A failure is only
				// logged, and the callback is still processed.
				getPreferenceScreen().onItemClick(null, null, 1, 0);
			} catch (Exception e) {
				Log.e(e.getMessage());
			}
			new OAuthCallbackTask().execute(new Intent[] {intent});
		}
	}

	/**
	 * Runs the second half of the OAuth flow off the UI thread, with a progress dialog shown
	 * before it starts and dismissed when it ends.
	 */
	class OAuthCallbackTask extends AsyncTask<Intent, Void, OAuthConsumer> {
		@Override
		protected void onPreExecute() {
			showDialog(FETCH_GMAIL_OAUTH_TOKEN);
		}

		@Override
		protected OAuthConsumer doInBackground(Intent... params) {
			Uri uri = params[0].getData();
			// the callback carries the request token and verifier, so they are not logged
			Log.v("oauth callback received");
			// retrieveAccessToken needs this consumer to hold the request token and secret that
			// belong to this callback.
			OAuthConsumer consumer = PrefUtil.getOAuthConsumer(Settings.this);
			CommonsHttpOAuthProvider provider = consumer.getProvider(Settings.this);
			String oauth_verifier;
			oauth_verifier = uri.getQueryParameter("oauth_verifier");
			try {
				// get tokens via OAuth
				provider.retrieveAccessToken(consumer, oauth_verifier);
				String username;
				// An access token alone does not count as success; a username must also be found,
				// or the result is treated as a failure.
				username = consumer.loadUsernameFromContacts();
				if (username != null) {
					Log.v("Valid access token for " + username);
					// clear the callback intent
					params[0].setData(null);
				}else {
					Log.v("No valid user name");
					consumer = null;
				}
			} catch (OAuthException e) {
				Log.e("error", e);
				// A null result tells onPostExecute to show the error dialog.
				consumer = null;
			}
			return consumer;
		}

		@Override
		protected void onPostExecute(OAuthConsumer result) {
			dismissDialog(FETCH_GMAIL_OAUTH_TOKEN);
			if (result != null) {
				// compare the old account id to the new one.
				String newValue = result.getUsername();
				String oldValue = PrefUtil.getOauthUsername(Settings.this);
				
				// Sync data is cleared and the reset notice shown only when an earlier OAuth account
				// exists and differs from the new one.
				if (!newValue.equals(oldValue)) {
					if (oldValue != null) {
						PrefUtil.clearSyncData(Settings.this);
						Settings.this.showDialog(DIALOG_SYNC_DATA_RESET);
					}
				}
				
				// store the new account id
				PrefUtil.setOauthUsername(Settings.this, result
						.getUsername());
				// The access token and secret replace the request token saved by RequestTokenTask.
				PrefUtil.setOauthTokens(Settings.this, result
						.getToken(), result
						.getTokenSecret());
				oauth_connect.setSummary(getString(R.string.ui_oauth_connected, PrefUtil.getOauthUsername(Settings.this)));
			} else {
				oauth_connect.setSummary(getString(R.string.ui_oauth_connect_desc));
				showDialog(FETCH_GMAIL_OAUTH_TOKEN_ERROR);
			}
		}
	}
	
	/**
	 * Runs the first half of the OAuth flow: it fetches a request token and an authorize URL in
	 * the background.
	 */
	class RequestTokenTask extends AsyncTask<String, Void, String> {
		public String doInBackground(String... params) {
			// Locking on the class object keeps this fetch from overlapping with other code that
			// locks the same object while it uses the consumer.
			synchronized(OAuthConsumer.class) {
				OAuthConsumer consumer = PrefUtil.getOAuthConsumer(Settings.this);
				CommonsHttpOAuthProvider provider = consumer.getProvider(Settings.this);				
				String url = null;
				try {
					//request the token
					url = provider.retrieveRequestToken(consumer, params[0]);
					PrefUtil.setOauthTokens(Settings.this, consumer.getToken(), consumer.getTokenSecret());
				} catch (OAuthCommunicationException e) {
					Log.e("error requesting token: " + e.getResponseBody(), e);
				} catch (OAuthException e) {
					Log.e("error requesting token", e);
				}
				// The URL is still null if either exception was caught, and that null leads to the
				// error dialog.
				return url;				
			}
		}

		@Override
		protected void onPostExecute(String url) {
			dismissDialog(REQUEST_GMAIL_OAUTH_TOKEN);
			if (url != null) {
				// Stored for the CONNECT dialog's OK button, which opens it in a browser.
				authorizeUri = Uri.parse(url);
				showDialog(CONNECT);
			} else {
				authorizeUri = null;
				showDialog(CONNECT_TOKEN_ERROR);
			}
			
		}
	};
}
