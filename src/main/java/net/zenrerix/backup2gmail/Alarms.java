package net.zenrerix.backup2gmail;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Alarms that start a category's backup service a short while after a message or a call.
 */
public class Alarms {
	private static final String[] TYPES = {"SMS", "MMS", "Call log"};

	/**
	 * Starts the category's backup after the incoming timeout, when auto backup is on and the
	 * category is ticked; a later call for the same category replaces its alarm.
	 */
	static void scheduleIncomingSync(Context ctx, String type) {
		if (PrefUtil.isEnableAutoSync(ctx) && PrefUtil.isSyn(ctx, type)) {
			getAlarmManager(ctx).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + PrefUtil.getIncomingTimeoutSecs(ctx) * 1000L,
					createPendingIntent(ctx, type));
		}
	}

	static void cancel(Context ctx) {
		for (String type : TYPES) {
			getAlarmManager(ctx).cancel(createPendingIntent(ctx, type));
		}
	}

	private static AlarmManager getAlarmManager(Context ctx) {
		return (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
	}

	private static PendingIntent createPendingIntent(Context ctx, String type) {
		Class<?> service = BackupCallLogService.class;
		if (type.equals("SMS")) {
			service = BackupSmsService.class;
		} else if (type.equals("MMS")) {
			service = BackupMmsService.class;
		}
		return PendingIntent.getService(ctx, 0, new Intent(ctx, service),
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
	}
}
