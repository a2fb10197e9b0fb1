/*
 * Schedules incoming-sync alarms when new messages arrive or the device boots, but only when login
 * information is set. An SMS or boot broadcast schedules both SMS and MMS sync; an MMS push
 * schedules MMS only if its type is MMS. Settings enables or disables this receiver with the
 * auto-sync option.
 */
package net.zenrerix.backup2gmail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SmsMmsBroadcastReceiver extends BroadcastReceiver {	
	private static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
	private static final String ACTION_BOOT_COMPLETED = "android.intent.action.BOOT_COMPLETED";
	private static final String ACTION_MMS_RECEIVED = "android.provider.Telephony.WAP_PUSH_RECEIVED";
	
	private static final String MMS_DATA_TYPE = "application/vnd.wap.mms-message";

	@Override
	public void onReceive(Context ctx, Intent intent) {		
		if (PrefUtil.isLoginInformationSet(ctx)) {
			String action = intent.getAction();
			String dataType = intent.getType();
			if (ACTION_SMS_RECEIVED.equals(action) || ACTION_BOOT_COMPLETED.equals(action)) {
				Alarms.scheduleIncomingSync(ctx, "SMS");
				Alarms.scheduleIncomingSync(ctx, "MMS");
			} else {
				if (ACTION_MMS_RECEIVED.equals(action) && MMS_DATA_TYPE.equals(dataType)) {
					Alarms.scheduleIncomingSync(ctx, "MMS");
				}
			}
		} else {
			android.util.Log.i("Backup2Gmail", "Received SMS but not ready to sync.");
		}
	}

}
