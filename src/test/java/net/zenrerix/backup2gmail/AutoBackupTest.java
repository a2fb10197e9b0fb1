/*
 * Robolectric tests that broadcasts for incoming SMS, MMS push, boot and phone-state changes
 * schedule backup alarms for the matching services. Alarms are expected only when a login is
 * stored, auto backup is on and the category is ticked, and running an alarm's saved intent must
 * back the category up. Each test delivers broadcasts straight to the manifest's receiver and
 * reads the scheduled alarms from the shadow AlarmManager. Alarms.cancel clears them between
 * steps.
 */
package net.zenrerix.backup2gmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class AutoBackupTest {
	private final TestPhone phone = new TestPhone();
	/**
	 * The shadow of the test phone's AlarmManager, whose scheduled alarms the tests read.
	 */
	private final ShadowAlarmManager alarms = shadowOf(phone.context.getSystemService(AlarmManager.class));

	@After
	public void tearDown() {
		// Runs after each test, whether it passed or failed.
		phone.stop();
	}

	/**
	 * Hands the broadcast to the receiver that the manifest names for it. (Robolectric's own
	 * delivery drops the MIME type of a manifest filter.)
	 */
	private void broadcast(Intent intent) throws Exception {
		List<ResolveInfo> receivers = phone.context.getPackageManager().queryBroadcastReceivers(intent, 0);
		// Each broadcast must match exactly one receiver in the manifest.
		assertEquals(1, receivers.size());
		Class.forName(receivers.get(0).activityInfo.name).asSubclass(BroadcastReceiver.class)
				.getDeclaredConstructor().newInstance().onReceive(phone.context, intent);
	}

	/** The services that the scheduled alarms start. */
	private List<String> alarmedServices() {
		List<String> services = new ArrayList<String>();
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			// The short class name is relative to the package, as ".BackupSmsService".
			services.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getShortClassName());
		}
		return services;
	}

	@Test
	public void messagesAndBootScheduleSmsAndMmsBackups() throws Exception {
		phone.storeLogin();
		phone.enableAll();
		broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		// The second SMS adds no alarms: each category's pending intent matches its earlier one,
		// so AlarmManager.set replaces the earlier alarm.
		broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		assertEquals("[.BackupSmsService, .BackupMmsService]", alarmedServices().toString());
		long due = SystemClock.elapsedRealtime() + PrefUtil.DEFAULT_INCOMING_TIMEOUT_SECONDS * 1000L;
		// The clock has not moved since the broadcasts, so the alarm is due exactly one default
		// timeout after now.
		assertEquals(due, alarms.getNextScheduledAlarm().getTriggerAtMs());

		Alarms.cancel(phone.context);
		// An MMS push with the MMS MIME type schedules the MMS backup only.
		broadcast(new Intent("android.provider.Telephony.WAP_PUSH_RECEIVED")
				.setType("application/vnd.wap.mms-message"));
		assertEquals("[.BackupMmsService]", alarmedServices().toString());

		Alarms.cancel(phone.context);
		broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Boot schedules two alarms; this step checks only their count.
		assertEquals(2, alarmedServices().size());

		Alarms.cancel(phone.context);
		PrefUtil.setSyn(phone.context, "SMS", false);
		broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		// With SMS unticked, an SMS still schedules the MMS backup.
		assertEquals("[.BackupMmsService]", alarmedServices().toString());
	}

	@Test
	public void aCallEndingOrStartingSchedulesACallLogBackup() throws Exception {
		phone.storeLogin();
		PrefUtil.setSyn(phone.context, "Call log", true);
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		// A ringing state alone schedules nothing; the call-log alarm appears after the off-hook
		// and idle states.
		assertNull(alarms.getNextScheduledAlarm());
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		assertEquals("[.BackupCallLogService]", alarmedServices().toString());

		Alarms.cancel(phone.context);
		// With auto backup off, nothing is scheduled even though Call log stays ticked.
		PrefUtil.setEnableAutoSync(phone.context, false);
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void withoutLoginNothingIsScheduled() throws Exception {
		phone.enableAll();
		broadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		// Every category is ticked, yet without a stored login neither broadcast schedules
		// anything.
		assertNull(alarms.getNextScheduledAlarm());
	}

	@Test
	public void theAlarmBacksTheCategoryUp() throws Exception {
		phone.withGmail();
		phone.addItems();
		PrefUtil.setSyn(phone.context, "Call log", true);
		broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		Intent alarmed = shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent();

		// Runs the service with the intent that the alarm would fire; the three stored calls end
		// up in the Call log folder and a sync time is recorded.
		TestPhone.runService(alarmed);
		assertEquals(3, phone.folder("Call log").size());
		assertTrue(PrefUtil.getLastSync(phone.context, "Call log") > 0);
	}
}
