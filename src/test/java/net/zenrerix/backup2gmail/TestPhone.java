package net.zenrerix.backup2gmail;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.icegreen.greenmail.store.StoredMessage;
import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.zenrerix.backup2gmail.stubs.PhoneProviders;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the stand-in providers filled with a phone's items, GreenMail as Gmail, and
 * running the services that the app starts.
 */
final class TestPhone {
	static final String USER = "john@gmail.com";
	static final String PASSWORD = "s3cret pass+word";
	static final byte[] IMAGE = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xff};

	final Application context = RuntimeEnvironment.getApplication();
	final ContentResolver resolver = context.getContentResolver();
	GreenMail gmail;
	GreenMailUser gmailUser;

	TestPhone() {
		PhoneProviders.install();
		BackupSmsService.unsetSMSStateChangeListener();
		BackupMmsService.unsetMMSStateChangeListener();
		BackupCallLogService.unsetCallLogStateChangeListener();
	}

	/** A plain login, with no server behind it. */
	void storeLogin() {
		PrefUtil.getSharedPreferences(context).edit().putString("login_user", "john")
				.putString("login_password", "secret").commit();
	}

	/** Starts GreenMail over IMAPS on 127.0.0.1 and stores its plain login and server. */
	TestPhone withGmail() {
		System.setProperty("mail.imaps.ssl.trust", "*");
		System.setProperty("mail.imaps.ssl.checkserveridentity", "false");
		gmail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_IMAPS));
		gmail.start();
		gmailUser = gmail.setUser(USER, USER, PASSWORD);
		PrefUtil.getSharedPreferences(context).edit().putString("login_user", USER)
				.putString("login_password", PASSWORD)
				.putString("imap_server", "127.0.0.1:" + gmail.getImaps().getPort()).commit();
		return this;
	}

	void stop() {
		if (gmail != null) {
			gmail.stop();
		}
	}

	void enableAll() {
		for (String type : new String[] {"SMS", "MMS", "Call log"}) {
			PrefUtil.setSyn(context, type, true);
		}
	}

	Uri insert(String uri, Object... columnsAndValues) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
		}
		return resolver.insert(Uri.parse(uri), values);
	}

	/** Alice, a contact with an e-mail; two SMS, one MMS with text and an image, three calls, the missed one with an empty duration. */
	void addItems() throws Exception {
		insert("content://com.android.contacts/contacts", "display_name", "Alice", "number", "+15550001",
				"email", "alice@example.com");
		insert("content://sms", "address", "+15550001", "type", 1, "date", 1300000000000L, "body",
				"Hi John\nSee you", "read", 1, "status", -1, "protocol", 0, "service_center", "+15559999");
		insert("content://sms", "address", "+15550002", "type", 2, "date", 1300000001000L, "body",
				"Hello stranger", "read", 1, "status", 0, "protocol", 0, "service_center", "+15559999");
		// the provider keeps a subject as the ISO-8859-1 characters of its bytes in sub_cs
		String mms = insert("content://mms", "msg_box", 1, "date", 1300000002L, "sub", new String(
				"Grüße".getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1),
				"sub_cs", 106, "read", 0, "st", 128).getLastPathSegment();
		insert("content://mms/" + mms + "/addr", "address", "+15550001", "type", 137, "charset", 106);
		insert("content://mms/" + mms + "/part", "ct", "application/smil", "text", "<smil/>");
		insert("content://mms/" + mms + "/part", "ct", "text/plain", "chset", 106, "text", "See the beach\nLove");
		Uri image = insert("content://mms/" + mms + "/part", "ct", "image/png", "cl", "beach.png");
		try (OutputStream out = resolver.openOutputStream(image)) {
			out.write(IMAGE);
		}
		insert("content://call_log/calls", "number", "+15550001", "type", 1, "date", 1300000003000L,
				"duration", 125);
		insert("content://call_log/calls", "number", "+15550002", "type", 2, "date", 1300000004000L,
				"duration", 7);
		insert("content://call_log/calls", "number", "+15550003", "type", 3, "date", 1300000005000L,
				"duration", "");
	}

	List<StoredMessage> folder(String name) {
		return gmail.getManagers().getImapHostManager().getFolder(gmailUser, name).getMessages();
	}

	/** Runs the services that the app started, as the phone would, and waits until they end. */
	static void runStartedServices() throws Exception {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			runService(intent);
		}
	}

	static BackupBaseService runService(Intent intent) throws Exception {
		Class<? extends BackupBaseService> service =
				Class.forName(intent.getComponent().getClassName()).asSubclass(BackupBaseService.class);
		BackupBaseService started = Robolectric.buildService(service, intent).create().startCommand(0, 1).get();
		await(() -> !started.getStatus().working);
		return started;
	}

	/** Lets the main looper run until the condition holds. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
