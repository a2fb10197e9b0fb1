/*
 * Robolectric tests of the main screen activity. They cover the launcher entry, the not-set-up
 * note, the account header, and one check row per category. They also check that the back up and
 * restore buttons start the ticked services, and that tapping a row toggles its flag. The
 * remaining tests cover the missing-credentials dialog and the options menu. Each test builds the
 * activity, clicks its views and reads the started activities, services and dialogs from
 * Robolectric's shadows.
 */
package net.zenrerix.backup2gmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceScreen;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class Backup2GmailTest {
	private final TestPhone phone = new TestPhone();

	private Backup2Gmail open() {
		// setup() takes the activity through create, start and resume, so its views and rows exist
		// before the test uses them.
		return Robolectric.buildActivity(Backup2Gmail.class).setup().get();
	}

	private Intent nextStarted() {
		return shadowOf(phone.context).getNextStartedActivity();
	}

	@Test
	public void opensFromLauncherWithTheNotSetUpNote() {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(phone.context.getPackageName());
		// The first launcher activity of the package must be this screen.
		ResolveInfo info = phone.context.getPackageManager().queryIntentActivities(launcher, 0).get(0);
		assertEquals(Backup2Gmail.class.getName(), info.activityInfo.name);
		Backup2Gmail activity = Robolectric.buildActivity(Backup2Gmail.class, launcher).setup().get();

		// With no stored login, the note shows and the account box is hidden; tapping the note
		// opens Settings.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.app_gmail_not_setup_notes).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.gmail_account_info).getVisibility());
		activity.findViewById(R.id.app_gmail_not_setup_notes).performClick();
		assertEquals(Settings.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void showsTheAccountAndOneRowPerCategory() {
		phone.storeLogin();
		PrefUtil.setSyn(phone.context, "MMS", true);
		PrefUtil.setLastMMSSync(phone.context);
		Backup2Gmail activity = open();

		assertEquals("john@gmail.com", ((TextView) activity.findViewById(R.id.user_id)).getText().toString());
		assertEquals("Google", ((TextView) activity.findViewById(R.id.provider_id)).getText().toString());
		PreferenceScreen rows = activity.getPreferenceScreen();
		// Rows 0 to 2 hold SMS, MMS and Call log. Only the ticked MMS row is checked, and only it
		// has a summary, from the sync time stored above.
		assertEquals(3, rows.getPreferenceCount());
		assertEquals("Back up Call log", rows.getPreference(2).getTitle().toString());
		assertFalse(((CheckBoxPreference) rows.getPreference(0)).isChecked());
		assertTrue(((CheckBoxPreference) rows.getPreference(1)).isChecked());
		assertEquals("", rows.getPreference(0).getSummary().toString());
		assertFalse(rows.getPreference(1).getSummary().toString().isEmpty());
		activity.findViewById(R.id.gmail_account_info).performClick();
		assertEquals(Settings.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void backUpNowStartsEachEnabledIdleService() {
		phone.storeLogin();
		PrefUtil.setSyn(phone.context, "SMS", true);
		PrefUtil.setSyn(phone.context, "Call log", true);
		open().findViewById(R.id.sync_button).performClick();

		ShadowApplication app = shadowOf(phone.context);
		// Started in row order and only for ticked categories; a backup start carries no restore
		// extra.
		Intent sms = app.getNextStartedService();
		assertEquals(BackupSmsService.class.getName(), sms.getComponent().getClassName());
		assertFalse(sms.hasExtra(PrefUtil.BACKUP_SERVICE_INITIAL));
		assertEquals(BackupCallLogService.class.getName(), app.getNextStartedService().getComponent().getClassName());
		// MMS is unticked, so no third service is started.
		assertNull(app.getNextStartedService());
	}

	@Test
	public void restoreNowStartsEachEnabledServiceForRestore() {
		phone.storeLogin();
		PrefUtil.setSyn(phone.context, "MMS", true);
		open().findViewById(R.id.restore_button).performClick();

		Intent mms = shadowOf(phone.context).getNextStartedService();
		assertEquals(BackupMmsService.class.getName(), mms.getComponent().getClassName());
		// The extra is true, which makes BackupBaseService restore instead of back up.
		assertTrue(mms.getBooleanExtra(PrefUtil.BACKUP_SERVICE_INITIAL, false));
		assertNull(shadowOf(phone.context).getNextStartedService());
	}

	@Test
	public void tappingARowStoresItsFlagAndStartsItsBackup() {
		phone.storeLogin();
		Backup2Gmail activity = open();
		// Position 2 is the Call log row. The first tap ticks it and starts its backup; the second
		// unticks it and starts nothing.
		activity.getPreferenceScreen().onItemClick(null, null, 2, 0);

		assertTrue(PrefUtil.isSynCALLOG(phone.context));
		assertEquals(BackupCallLogService.class.getName(),
				shadowOf(phone.context).getNextStartedService().getComponent().getClassName());
		activity.getPreferenceScreen().onItemClick(null, null, 2, 0);
		assertFalse(PrefUtil.isSynCALLOG(phone.context));
		assertNull(shadowOf(phone.context).getNextStartedService());
	}

	@Test
	public void withoutLoginBackUpAsksForCredentialsAndYesOpensSettings() {
		PrefUtil.setSyn(phone.context, "SMS", true);
		Backup2Gmail activity = open();
		activity.findViewById(R.id.sync_button).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.ui_dialog_missing_credentials_msg),
				shadowOf(dialog).getMessage().toString());
		// Without a login, the button shows the dialog instead of starting any service.
		assertNull(shadowOf(phone.context).getNextStartedService());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the work that the click posted to the main looper before checking that Settings
		// opened and this screen is finishing.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void optionsMenuOpensSettingsSharesAndUpgrades() {
		Backup2Gmail activity = open();
		// The menu has three items: configure, share and update.
		assertEquals(3, shadowOf(activity).getOptionsMenu().size());

		activity.onOptionsItemSelected(new RoboMenuItem(Backup2Gmail.CONFIGURE_MENU_ITEM));
		assertEquals(Settings.class.getName(), nextStarted().getComponent().getClassName());
		activity.onOptionsItemSelected(new RoboMenuItem(Backup2Gmail.SHARE_MENU_ITEM));
		Intent chooser = nextStarted();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The shared text ends with the market search URL, and the update item opens that same
		// URL.
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith(Backup2Gmail.URL_MARKET_SEARCH));
		activity.onOptionsItemSelected(new RoboMenuItem(Backup2Gmail.UPDATE_MENU_ITEM));
		assertEquals(Backup2Gmail.URL_MARKET_SEARCH, nextStarted().getDataString());
	}
}
