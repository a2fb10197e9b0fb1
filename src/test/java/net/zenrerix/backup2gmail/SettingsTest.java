/*
 * Drives the Settings preference activity directly. Values are entered through its change listener
 * and clicks go through its click listener. Results are read back from preference titles and
 * summaries, PrefUtil and the latest alert dialog. The OAuth tests run a local SignInServer,
 * follow the authorization URL that the app opens in a browser intent, and hand the redirect back
 * to the same activity as a new intent. open must run before pref or enter, since both read the
 * settings field it sets.
 */
package net.zenrerix.backup2gmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;

import java.net.HttpURLConnection;
import java.net.URL;

import net.zenrerix.backup2gmail.stubs.SignInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final TestPhone phone = new TestPhone();
	/**
	 * Created per test but set up only in open, so a test can seed preferences first and later
	 * deliver new intents to the same activity.
	 */
	private final ActivityController<Settings> controller = Robolectric.buildActivity(Settings.class);
	private Settings settings;

	private Settings open() {
		return settings = controller.setup().get();
	}

	private Preference pref(String key) {
		return settings.getPreferenceManager().findPreference(key);
	}

	/** What the preference does when the user enters a value: the listener may refuse it. */
	private boolean enter(String key, String value) {
		boolean accepted = settings.onPreferenceChange(pref(key), value);
		if (accepted) {
			((EditTextPreference) pref(key)).setText(value);
		}
		return accepted;
	}

	private static String latestMessage() {
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void opensWithEveryPreferenceAndTheAboutDialog() {
		open();
		for (String key : new String[] {"login_user", "login_password", "oauth_connect", "imap_folder_sms",
				"imap_folder_mms", "imap_folder_call_log", "enable_auto_sync", "google_account_auth_method",
				"gv_about", "backup_status_reset", "mark_as_read", "max_items_to_restore"}) {
			assertNotNull(key, pref(key));
		}
		assertEquals("Login", pref("login_user").getTitle().toString());
		assertEquals("Call log", pref("imap_folder_call_log").getTitle().toString());

		// Both links in the about dialog must start activities: a mailto to the suggestion
		// address, then a view intent for the tips page.
		settings.onPreferenceClick(pref("gv_about"));
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Backup2Gmail V1.0", shadowOf(about).getTitle().toString());
		about.findViewById(R.id.about_suggestion_email).performClick();
		assertEquals("mailto:backup2gmail@zenrerix.net",
				shadowOf(phone.context).getNextStartedActivity().getDataString());
		about.findViewById(R.id.about_gv_tips_http).performClick();
		assertEquals(Intent.ACTION_VIEW, shadowOf(phone.context).getNextStartedActivity().getAction());
	}

	@Test
	public void changingTheUserClearsSyncDataAndNoticesAReplacedUser() {
		PrefUtil.setMaxSyncedDateSMS(phone.context, 5);
		open();
		// Setting the first user with no previous login clears the sync dates but shows no dialog.
		enter("login_user", "john");
		assertEquals("john", pref("login_user").getTitle().toString());
		assertFalse(PrefUtil.getSharedPreferences(phone.context).contains("max_synced_date_sms"));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		PrefUtil.setMaxSyncedDateSMS(phone.context, 5);
		// Replacing john with jane clears the dates again and this time shows the reset notice; a
		// name entered without a domain is stored with @gmail.com appended.
		enter("login_user", "jane");
		assertEquals("jane@gmail.com", PrefUtil.getLoginUsername(phone.context));
		assertFalse(PrefUtil.getSharedPreferences(phone.context).contains("max_synced_date_sms"));
		assertEquals(settings.getString(R.string.ui_dialog_sync_data_reset_msg), latestMessage());
	}

	@Test
	public void aBlankImapFolderIsRefused() {
		open();
		// Whitespace alone is refused with a dialog, and the folder keeps its default name MMS.
		assertFalse(enter("imap_folder_mms", "   "));
		assertEquals(settings.getString(R.string.ui_dialog_invalid_imap_folder_msg), latestMessage());
		assertEquals("MMS", PrefUtil.getImapFolder(phone.context, "MMS"));

		// Surrounding spaces are trimmed before the name is stored and shown as the title.
		assertTrue(enter("imap_folder_mms", " Phone/MMS "));
		assertEquals("Phone/MMS", pref("imap_folder_mms").getTitle().toString());
		assertEquals("Phone/MMS", PrefUtil.getImapFolder(phone.context, "MMS"));
	}

	@Test
	public void theAuthMethodEnablesItsFields() {
		open();
		assertTrue(pref("login_user").isEnabled());
		assertFalse(pref("oauth_connect").isEnabled());
		// Plain login is the default; switching to oauth disables the user and password rows and
		// enables the connect row.
		settings.onPreferenceChange(pref("google_account_auth_method"), "oauth");
		assertFalse(pref("login_user").isEnabled());
		assertFalse(pref("login_password").isEnabled());
		assertTrue(pref("oauth_connect").isEnabled());
	}

	/**
	 * Selects oauth and points the app at the local sign-in server, then confirms the connect
	 * dialog. It returns the Location that the authorization URL answers with, without following
	 * it.
	 */
	private String connect(SignInServer server) throws Exception {
		PrefUtil.getSharedPreferences(phone.context).edit().putString("google_account_auth_method", "oauth")
				.putString("oauth_server", server.getUrl()).commit();
		open();
		String connectMessage = settings.getString(R.string.ui_dialog_fetch_gmail_oauth_msg, "Backup2Gmail");
		settings.onPreferenceClick(pref("oauth_connect"));
		// The connect dialog may not be showing yet, so this idles the main looper until its
		// message matches.
		TestPhone.await(() -> connectMessage.equals(latestMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent browser = shadowOf(phone.context).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());

		HttpURLConnection authorize = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
		// The 302's Location is a backup2gmail: URI that the app handles itself, so redirects must
		// not be followed.
		authorize.setInstanceFollowRedirects(false);
		assertEquals(302, authorize.getResponseCode());
		return authorize.getHeaderField("Location");
	}

	@Test
	public void oauthConnectStoresTheAccountOfTheRedirect() throws Exception {
		SignInServer server = new SignInServer("jane@gmail.com");
		PrefUtil.setOauthUsername(phone.context, "john@gmail.com");
		PrefUtil.setMaxSyncedDateSMS(phone.context, 5);
		try {
			String redirect = connect(server);
			assertTrue(redirect.startsWith("backup2gmail://gmail?oauth_token="));
			// Delivers the redirect to the running activity the way a browser returning to the app
			// would.
			controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
			TestPhone.await(() -> "jane@gmail.com".equals(PrefUtil.getOauthUsername(phone.context)));
			// The redirect's account replaces john, so the reset notice shows and the SMS sync
			// date is cleared.
			assertEquals(settings.getString(R.string.ui_dialog_sync_data_reset_msg), latestMessage());
			assertFalse(PrefUtil.getSharedPreferences(phone.context).contains("max_synced_date_sms"));

			assertEquals("jane@gmail.com", PrefUtil.getShowUsername(phone.context));
			assertTrue(PrefUtil.getOauthToken(phone.context).startsWith("access-"));
			assertEquals("Connected as jane@gmail.com", pref("oauth_connect").getSummary().toString());
			// The @ of the account is percent-encoded inside the user part of the store URI.
			assertTrue(PrefUtil.getStoreUri(phone.context).startsWith("imap+ssl+://xoauth:jane%40gmail.com:"));

			// a GreenMail that takes any login stands in for Gmail's check of the XOAUTH string
			phone.withGmail().gmail.getUserManager().setAuthRequired(false);
			// Opening a folder makes the store log in; with authentication turned off, GreenMail
			// creates the user name it was sent.
			new ImapStore(phone.context).getBackupFolderByType("SMS").close();
			assertTrue(phone.gmail.getUserManager().hasUser("xoauth:jane@gmail.com"));
		} finally {
			server.stop();
			phone.stop();
		}
	}

	@Test
	public void aRefusedVerifierShowsTheErrorDialog() throws Exception {
		SignInServer server = new SignInServer("jane@gmail.com");
		try {
			// Replaces the verifier and everything after it in the redirect, so the server refuses
			// the exchange.
			String redirect = connect(server).replaceFirst("oauth_verifier=.*", "oauth_verifier=forged");
			controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(redirect)));
			String error = settings.getString(R.string.ui_dialog_fetch_gmail_oauth_err_msg, "Backup2Gmail");
			TestPhone.await(() -> error.equals(latestMessage()));

			assertEquals(error, latestMessage());
			// After a refused exchange no login is stored and the row still reads Not connected.
			assertFalse(PrefUtil.isLoginInformationSet(phone.context));
			assertEquals("Not connected", pref("oauth_connect").getSummary().toString());
		} finally {
			server.stop();
		}
	}

	@Test
	public void autoSyncTogglesTheReceiverAndTheAlarms() {
		phone.storeLogin();
		PrefUtil.setSyn(phone.context, "MMS", true);
		open();
		ComponentName receiver = new ComponentName(phone.context, SmsMmsBroadcastReceiver.class);
		PackageManager packageManager = phone.context.getPackageManager();
		// An alarm is scheduled first so that turning auto sync off has one to cancel.
		Alarms.scheduleIncomingSync(phone.context, "MMS");
		ShadowAlarmManager alarms = shadowOf(phone.context.getSystemService(android.app.AlarmManager.class));

		// Off disables the broadcast receiver component and leaves no alarm scheduled.
		settings.onPreferenceChange(pref("enable_auto_sync"), false);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
				packageManager.getComponentEnabledSetting(receiver));
		assertNull(alarms.getNextScheduledAlarm());

		// On enables the receiver again and starts the MMS backup service, MMS being the only type
		// switched on here.
		settings.onPreferenceChange(pref("enable_auto_sync"), true);
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
				packageManager.getComponentEnabledSetting(receiver));
		assertEquals(BackupMmsService.class.getName(),
				shadowOf(phone.context).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void resetBackupStatusClearsEverythingAndNotices() {
		phone.storeLogin();
		PrefUtil.setSyn(phone.context, "SMS", true);
		PrefUtil.setMaxRestoredDateSMS(phone.context, 9);
		open();
		// Reset asks for confirmation first; only the positive button clears the login, the sync
		// switches and the restore dates, and then shows a confirmation dialog.
		settings.onPreferenceClick(pref("backup_status_reset"));
		assertEquals(settings.getString(R.string.settings_backup_status_reset_dialog), latestMessage());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the reset and its confirmation run before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(PrefUtil.isLoginInformationSet(phone.context));
		assertFalse(PrefUtil.isSynSMS(phone.context));
		// With the restore date of 9 cleared, the next SMS restore counts as the first.
		assertTrue(PrefUtil.isFirstRestoreSMS(phone.context));
		assertEquals(settings.getString(R.string.settings_backup_status_reset_dialog_confirm), latestMessage());
	}
}
