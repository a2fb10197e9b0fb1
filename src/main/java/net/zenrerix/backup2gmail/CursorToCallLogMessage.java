/*
 * Turns call-log rows from a cursor into MIME mail messages, one per row, and reports the latest
 * call date it saw. The constructor fixes the state every message uses: the user's address, a
 * stored reference value and the mark-as-read setting. cursorToMessageArray copies each row's
 * columns into a string map and passes it to messageFromHashMap. That method resolves the contact,
 * picks sender and recipient by call type, writes a text body and adds the call-log headers.
 * formatDuration splits the duration into minutes and seconds for the body.
 */
package net.zenrerix.backup2gmail;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;

import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;
import com.fsck.k9.mail.internet.MimeMessage;
import com.fsck.k9.mail.internet.TextBody;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class CursorToCallLogMessage extends CursorToBackupItem {

    public CursorToCallLogMessage(Context context, String email) {
        mContext = context;
        mUserAddress = new Address(email);
        mReferenceValue = PrefUtil.getReferenceUid(context);
        // A reference value is generated only when none is stored, then saved through PrefUtil so
        // later instances can reuse it in the References header.
        if (mReferenceValue == null) {
            mReferenceValue = generateReferenceValue();
            PrefUtil.setReferenceUid(context, mReferenceValue);
        }
        mMarkAsRead = PrefUtil.getMarkAsRead(context);
    }

    @Override
    public ConversionResult cursorToMessageArray(Cursor cursor, int arraySizeHint) throws MessagingException {
        List<Message> messageList = new ArrayList<Message>(arraySizeHint);
        // Stays -1 when the cursor has no further rows, so an empty cursor yields -1 and an empty
        // list.
        long maxDate = -1;
        String columns[] = cursor.getColumnNames();
            int indexDate = cursor.getColumnIndex("date");
            // Reading starts from the cursor's current position and stops once arraySizeHint
            // messages are built, leaving the cursor on the last converted row. A hint of 0 never
            // matches a size of 1 or more, so every remaining row is read; a negative hint makes
            // the ArrayList constructor throw.
            while (cursor.moveToNext()) {
                HashMap<String, String> msgMap = new HashMap<String, String>(columns.length);
                long date = cursor.getLong(indexDate);
                if (date > maxDate) {
                    maxDate = date;
                }
                for (int i = 0; i < columns.length; i++) {
                    // Every column is read as text, so date, type and duration arrive as decimal
                    // strings that are parsed below.
                    msgMap.put(columns[i], cursor.getString(i));
                }
                messageList.add(messageFromHashMap(msgMap));
                if (messageList.size() == arraySizeHint) {
                    break;
                }
            }
        ConversionResult result = new ConversionResult();
        result.maxDate = maxDate;
        result.messageList = messageList;
        return result;
    }

    private Message messageFromHashMap(HashMap<String, String> msgMap) throws MessagingException {

        Message msg = new MimeMessage();
        PersonRecord r = null;

        String address = msgMap.get("number");
        if (address != null) {
            address = address.trim();
            if (address.length() > 0) {
                r = lookupPerson(address);
            }
        }

        // Covers a missing or blank number as well as a lookup that returns null.
        if (r == null) {
            r = new PersonRecord();
            r.number = sanitize(address);
            r.email = getUnknownEmail(address);
            r.unknown = true;
        }

        msg.setSubject("Call with " + r.getName());

        // a missing type is treated as an outgoing call
        int type;
        if (msgMap.get("type") == null || msgMap.get("type").equals("")) {
            type = CallLog.Calls.OUTGOING_TYPE;
        } else {
            // A non-numeric type throws NumberFormatException, which is not caught here and stops
            // the whole batch.
            type = Integer.valueOf(msgMap.get("type"));
        }
        // Only an outgoing call is sent from the user; incoming, missed and any other type appear as
        // sent by the contact.
        if (CallLog.Calls.OUTGOING_TYPE == type) {
            msg.setRecipient(Message.RecipientType.TO, r.getAddress());
            msg.setFrom(mUserAddress);
        } else {
            msg.setFrom(r.getAddress());
            msg.setRecipient(Message.RecipientType.TO, mUserAddress);
        }

        Date msgDate = new Date();
        try {
            // A missing date also ends up here, because Long.valueOf(null) throws
            // NumberFormatException; msgDate then keeps the current time.
            msgDate = new Date(Long.valueOf(msgMap.get("date")));
            msg.setSentDate(msgDate);
            msg.setInternalDate(msgDate);
        } catch (NumberFormatException e) {
            android.util.Log.e("Backup2Gmail", "error parsing date", e);
        }

        StringBuilder body = new StringBuilder();
        // Types other than incoming, outgoing and missed get no heading or number line in the
        // body.
        if (CallLog.Calls.INCOMING_TYPE == type) {
            body.append("Incoming call").append("\n\n");
            body.append("From: ").append(msgMap.get("number")).append("\n\n");
        } else if (CallLog.Calls.OUTGOING_TYPE == type) {
            body.append("Outgoing call").append("\n\n");
            body.append("To: ").append(msgMap.get("number")).append("\n\n");
        } else if (CallLog.Calls.MISSED_TYPE == type) {
            body.append("Missed call").append("\n\n");
            body.append("From: ").append(msgMap.get("number")).append("\n\n");
        }
        body.append("Date: ").append(msgDate.toLocaleString()).append("\n\n");
        String duration = msgMap.get("duration");
        // Empty durations and those with a sign or other non-digit characters are left out of the body.
        if (!TextUtils.isEmpty(duration) && TextUtils.isDigitsOnly(duration)) {
            body.append("Duration: ").append(formatDuration(Long.valueOf(duration))).append("\n\n");
        }

        TextBody tb = new TextBody(body.toString());
        msg.setBody(tb);
        // Repeated after the body is built, so a message whose date failed to parse still gets the
        // current time as its sent and internal date.
        msg.setSentDate(msgDate);
        msg.setInternalDate(msgDate);
        // Joins the stored reference value with the person record's id.
        msg.setHeader("References", String.format("<%s.%s@backup2gmail.example>", mReferenceValue, r.getId()));
        msg.setHeader("X-backup2gmail-callLog-id", msgMap.get("_id"));
        msg.setHeader("X-backup2gmail-callLog-address", address);
        msg.setHeader("X-backup2gmail-callLog-type", msgMap.get("type"));
        msg.setHeader("X-backup2gmail-callLog-date", msgMap.get("date"));
        msg.setHeader("X-backup2gmail-callLog-number", msgMap.get("number"));
        // A missing duration is written as "0" in this header, while the body leaves the line out.
        msg.setHeader("X-backup2gmail-callLog-duration", msgMap.get("duration") == null? "0" : msgMap.get("duration"));
        msg.setHeader("X-backup2gmail-callLog-backup_time", new Date().toGMTString());

        // Uses the preference read once in the constructor, so changing the setting needs a new
        // instance.
        msg.setFlag(Flag.SEEN, mMarkAsRead);
        return msg;
    }

    private String formatDuration(long duration) {
        long minutes = 0;
        long seconds = duration;
        // For example, 125 seconds gives 2 minutes and 5 seconds; below 60, minutes stays 0 and
        // seconds is the whole duration.
        if (duration >= 60) {
            minutes = duration / 60;
            seconds = duration - minutes * 60;
        }
        return mContext.getString(R.string.callDetailsDurationFormat, minutes, seconds);
    }
}
