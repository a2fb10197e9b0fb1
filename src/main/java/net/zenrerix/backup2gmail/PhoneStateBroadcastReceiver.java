/*
 * Schedules a call-log sync when the phone state changes, provided login details are stored.
 */
package net.zenrerix.backup2gmail;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

public class PhoneStateBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

        // Only the IDLE and OFFHOOK states trigger scheduling; a RINGING broadcast is ignored.
        if (state.equals(TelephonyManager.EXTRA_STATE_IDLE) || state.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
            if (PrefUtil.isLoginInformationSet(context)) {
                Alarms.scheduleIncomingSync(context, "Call log");
            } else {
                android.util.Log.i(Log.LOGTAG, "Received Call status change but not ready to sync.");
            }
        }
    }
}
