/*
 * Keeps the app's settings and backup progress in the default SharedPreferences, and builds the
 * IMAP store URI from them. Each getter reads one key with a fixed fallback, and each setter opens
 * an editor, writes or removes keys, and commits. A backup type is passed as one of the strings
 * "SMS", "MMS" or "Call log", which picks the per-type keys for sync flags, IMAP folders, last-run
 * times and high-water dates. The stored auth method chooses between two sets of credentials: a
 * plain login user and password, or an OAuth username, token and secret. getStoreUri turns
 * whichever set is active into the connection string.
 */
package net.zenrerix.backup2gmail;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.net.URLEncoder;

/**
 * We store many minor data items in app-shared preferences. This class
 * centralizes all accessor and mutator methods for that data.
 */
public class PrefUtil {
	/**
	 * The %s slots take the URL-encoded user and password, then the HOST:PORT of getImapServer.
	 */
	static final String IMAP_URI = "imap+ssl+://%s:%s@%s";
	/**
	 * The stored value must stay in HOST:PORT form, because getStoreUri puts it straight into the
	 * last slot of IMAP_URI.
	 */
	static final String PREF_IMAP_SERVER = "imap_server";
	/**
	 * The fallback is used only while the key is absent, so a stored empty string is returned as
	 * it is.
	 */
	static final String DEFAULT_IMAP_SERVER = "imap.gmail.com:993";
	/** Scheme and host of the OAuth endpoints and of the contacts feed. */
	static final String PREF_OAUTH_SERVER = "oauth_server";
	static final String DEFAULT_OAUTH_SERVER = "https://www.google.com";
	
	// XOAuth strings
	static final String OAUTH_CALLBACK_URL = "backup2gmail://gmail";
	/**
	 * The two scope strings are the feed roots for contacts and for mail. They are only declared
	 * here and not read by any method shown.
	 */
	static final String OAUTH_CONTACTS_SCOPE = "https://www.google.com/m8/feeds/";
	static final String OAUTH_GMAIL_SCOPE = "https://mail.google.com/";
	static final String AUTH_TYPE_OAUTH = "oauth";
	static final String AUTH_TYPE_PLAIN = "plain";
	public static final String TAG = "Backup2Gmail";
	static final int NUM_AUTO_RETRIES = 2;

	/**
	 * Reads with the Gmail default, so an unset preference still yields a usable host and port.
	 */
	static String getImapServer(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_IMAP_SERVER, DEFAULT_IMAP_SERVER);
	}

	static String getOAuthServer(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_OAUTH_SERVER, DEFAULT_OAUTH_SERVER);
	}

	/**
	 * Any value other than AUTH_TYPE_OAUTH, including the "plain" default, is treated as plain
	 * login by isLoginInformationSet and getStoreUri.
	 */
	static String getAuthenticationMethod(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_GOOGLE_ACCOUNT_AUTH_METHOD, AUTH_TYPE_PLAIN);
	}
	
	/**
	 * Each of the three parts can be null if the OAuth flow has not stored it yet. No check is
	 * made here, so callers should test hasOauthTokens and the username first.
	 */
	static OAuthConsumer getOAuthConsumer(Context ctx) {
		return 	new OAuthConsumer(PrefUtil.getOauthUsername(ctx), PrefUtil.getOauthToken(ctx), 
			PrefUtil.getOauthTokenSecret(ctx));
	}
	
	static String getOauthUsername(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_OAUTH_USER, null);
	}
	
	static String getOauthToken(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_OAUTH_TOKEN, null);
	}
	
	static String getOauthTokenSecret(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_OAUTH_TOKEN_SECRET, null);
	}
	
	static void setOauthUsername(Context ctx, String username) {
		getSharedPreferences(ctx).edit().putString(PREF_OAUTH_USER, username).commit();
	}
	
	/**
	 * Token and secret are written in one editor and one commit, so a reader sees either both new
	 * values or neither.
	 */
	static void setOauthTokens(Context ctx, String token, String secret) {
		getSharedPreferences(ctx).edit()
			.putString(PREF_OAUTH_TOKEN, token)
			.putString(PREF_OAUTH_TOKEN_SECRET, secret).commit();
	}
	
	/**
	 * Only token and secret are checked here; isLoginInformationSet also needs the OAuth username.
	 */
	static boolean hasOauthTokens(Context ctx) {
		return getOauthToken(ctx) != null && getOauthTokenSecret(ctx) != null;
	}
	
	/**
	 * Every accessor in this class fetches the preferences through this method, so all keys live
	 * in the app's default preference file.
	 */
	static SharedPreferences getSharedPreferences(Context ctx) {
		return PreferenceManager.getDefaultSharedPreferences(ctx);
	}

	
	/**
	 * The match is exact and case-sensitive. "sms" or "Call Log" fall through and return false,
	 * the same as a disabled type.
	 */
	static boolean isSyn(Context ctx, String synType) {
		if(synType.equals("SMS")){
			return isSynSMS(ctx);
		}else if(synType.equals("MMS")){
			return isSynMMS(ctx);
		}else if(synType.equals("Call log")){
			return isSynCALLOG(ctx);
		}else return false;
	}
	
	/**
	 * All three per-type flags default to false, so no type is backed up until the user enables
	 * it.
	 */
	static boolean isSynSMS(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(PREF_SYNC_SMS, DEFAULT_SYNC);
	}
	static boolean isSynMMS(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(PREF_SYNC_MMS, DEFAULT_SYNC);
	}
	static boolean isSynCALLOG(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(PREF_SYNC_CALL_LOG, DEFAULT_SYNC);
	}
	/**
	 * An unrecognised type adds nothing to the editor, so the commit changes nothing.
	 */
	static void setSyn(Context ctx, String synType, boolean isSyn) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		if(synType.equals("SMS")){
			editor.putBoolean(PREF_SYNC_SMS, isSyn);
		}else if(synType.equals("MMS")){
			editor.putBoolean(PREF_SYNC_MMS, isSyn);
		}else if(synType.equals("Call log")){
			editor.putBoolean(PREF_SYNC_CALL_LOG, isSyn);
		}
		editor.commit();
	}

	static void setSynMMS(Context ctx, boolean synMMS) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_SYNC_MMS, synMMS);
		editor.commit();
	}
	
	static void setSynCallLog(Context ctx, boolean synCallLog) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_SYNC_CALL_LOG, synCallLog);
		editor.commit();
	}

	/**
	 * Until a date is stored, these getters return DEFAULT_MAX_SYNCED_DATE (-1). The restore-date
	 * getters share that same default.
	 */
	static long getMaxSyncedDateSMS(Context ctx) {
		return getSharedPreferences(ctx).getLong(PREF_MAX_SYNCED_DATE_SMS,
				DEFAULT_MAX_SYNCED_DATE);
	}	
	static long getMaxSyncedDateMMS(Context ctx) {
		return getSharedPreferences(ctx).getLong(PREF_MAX_SYNCED_DATE_MMS,
				DEFAULT_MAX_SYNCED_DATE);
	}
	static long getMaxSyncedDateCallLog(Context ctx) {
		return getSharedPreferences(ctx).getLong(PREF_MAX_SYNCED_DATE_CALL_LOG,
				DEFAULT_MAX_SYNCED_DATE);
	}
	static long getMaxRestoredDateSMS(Context ctx) {
		return getSharedPreferences(ctx).getLong(PREF_MAX_RESTORED_DATE_SMS,
				DEFAULT_MAX_SYNCED_DATE);
	}
	
	static long getMaxRestoredDateMMS(Context ctx) {
		return getSharedPreferences(ctx).getLong(PREF_MAX_RESTORED_DATE_MMS,
				DEFAULT_MAX_SYNCED_DATE);
	}
	static long getMaxRestoredDateCallLog(Context ctx) {
		return getSharedPreferences(ctx).getLong(PREF_MAX_RESTORED_DATE_CALL_LOG,
				DEFAULT_MAX_SYNCED_DATE);
	}

	/**
	 * The value is a string whose default is "All", so callers must handle a non-numeric value
	 * before reading it as a count.
	 */
	static String getMaxRestoredItems(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_MAX_ITEMS_TO_RESTORE,
				DEFAULT_MAX_ITEMS_TO_RESTORE);
	}	
	
	/**
	 * Only the SMS key is consulted, so this returns true after setMaxSyncedDateSMS even when the
	 * MMS and call-log dates are unset.
	 */
	static boolean isMaxSyncedDateSet(Context ctx) {
		return getSharedPreferences(ctx).contains(PREF_MAX_SYNCED_DATE_SMS);
	}
	
	/**
	 * Each commit writes synchronously and its boolean result is ignored.
	 */
	static void setMaxSyncedDateSMS(Context ctx, long maxSyncedDate) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putLong(PREF_MAX_SYNCED_DATE_SMS, maxSyncedDate);
		editor.commit();
	}
	static void setMaxSyncedDateMMS(Context ctx, long maxSyncedDate) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putLong(PREF_MAX_SYNCED_DATE_MMS, maxSyncedDate);
		editor.commit();
	}
	static void setMaxSyncedDateCallLog(Context ctx, long maxSyncedDate) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putLong(PREF_MAX_SYNCED_DATE_CALL_LOG, maxSyncedDate);
		editor.commit();
	}
	static void setMaxRestoredDateSMS(Context ctx, long maxSyncedDate) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putLong(PREF_MAX_RESTORED_DATE_SMS, maxSyncedDate);
		editor.commit();
	}
	
	static void setMaxRestoredDateMMS(Context ctx, long maxSyncedDate) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putLong(PREF_MAX_RESTORED_DATE_MMS, maxSyncedDate);
		editor.commit();
	}
	static void setMaxRestoredDateCallLog(Context ctx, long maxSyncedDate) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putLong(PREF_MAX_RESTORED_DATE_CALL_LOG, maxSyncedDate);
		editor.commit();
	}


	/**
	 * The plain login name wins when present; the OAuth name is returned only when no login user
	 * is stored. Both can be null.
	 */
	static String getShowUsername(Context ctx) {
		String plain_username = getLoginUsername(ctx);
		if (plain_username == null) {
			plain_username = getOauthUsername(ctx);
		}
		return plain_username;
	}
	
	static String getLoginUsername(Context ctx) {
		String username = getSharedPreferences(ctx)
				.getString(PREF_LOGIN_USER, null);
		// The null test comes first, because indexOf on a null string would throw.
		if(username!=null && !TextUtils.isEmpty(username)
				&&  username.indexOf("@")==-1){
			username = username.trim()+"@gmail.com";
		}
		return username;
	}

	static String getLoginPassword(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_LOGIN_PASSWORD, null);
	}
	
	/**
	 * An empty stored string counts as set here, because only null is rejected.
	 */
	public static boolean isLoginUsernameSet(Context ctx) {
		return getLoginUsername(ctx) != null;
	}

	/**
	 * OAuth needs token, secret and OAuth username. Plain needs a login username and password,
	 * where empty strings still pass.
	 */
	static boolean isLoginInformationSet(Context ctx) {
		boolean result = false;
		if(getAuthenticationMethod(ctx).equals(AUTH_TYPE_OAUTH)) {
			result = hasOauthTokens(ctx) && getOauthUsername(ctx) != null;
		} else {
			result = (isLoginUsernameSet(ctx) && getLoginPassword(ctx) != null);
		}
		return result;
	}

    /**
     * Retrieves the stored reference uid, or null if none is set.
     */
    static String getReferenceUid(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_REFERENCE_UID, null);
    }
    
    /**
     * Passing null goes through putString, which SharedPreferences treats as removing the key, so
     * getReferenceUid then returns null again.
     */
    static void setReferenceUid(Context ctx, String referenceUid) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(PREF_REFERENCE_UID, referenceUid);
		editor.commit();
    }

	/**
	 * The key names below are the on-disk identifiers. Renaming one orphans any value already
	 * saved under the old name.
	 */
	static final String PREF_GOOGLE_ACCOUNT_AUTH_METHOD = "google_account_auth_method";
	static final String PREF_OAUTH_CONNECT = "oauth_connect";
	static final String PREF_OAUTH_USER = "oauth_user";
	static final String PREF_OAUTH_TOKEN = "oauth_token";
	static final String PREF_OAUTH_TOKEN_SECRET = "oauth_token_secret";
	
	static final String PREF_LOGIN_USER = "login_user";
	static final String PREF_LOGIN_PASSWORD = "login_password";
	static final String PREF_REFERENCE_UID = "reference_uid";
	static final String PREF_MAX_SYNCED_DATE_SMS = "max_synced_date_sms";
	static final String PREF_MAX_SYNCED_DATE_MMS = "max_synced_date_mms";
	static final String PREF_MAX_SYNCED_DATE_CALL_LOG = "max_synced_date_call_log";
	static final String PREF_LAST_SYNC_SMS = "last_sync_sms";
	static final String PREF_LAST_SYNC_MMS = "last_sync_mms";
	static final String PREF_LAST_SYNC_CALL_LOG = "last_sync_call_log";
	static final String PREF_LAST_RESTORE_SMS = "last_restore_sms";
	static final String PREF_LAST_RESTORE_MMS = "last_restore_mms";
	static final String PREF_LAST_RESTORE_CALL_LOG = "last_restore_call_log";
	static final String PREF_MAX_RESTORED_DATE_SMS = "max_restored_date_sms";
	static final String PREF_MAX_RESTORED_DATE_MMS = "max_restored_date_mms";
	static final String PREF_MAX_RESTORED_DATE_CALL_LOG = "max_restored_date_call_log";
	static final String PREF_SYNC_SMS = "sync_sms";
	static final String PREF_SYNC_MMS = "sync_mms";
	/**
	 * This string is the key that isSynCALLOG and setSynCallLog read and write, so it must not
	 * change without migrating stored values.
	 */
	static final String PREF_SYNC_CALL_LOG = "sync_cal_log";
	static final String PREF_MAX_ITEMS_TO_RESTORE = "max_items_to_restore";
	static final String PREF_ENABLE_AUTO_SYNC = "enable_auto_sync";
	static final String PREF_MARK_AS_READ = "mark_as_read";
	static final String PREF_SYNC_TYPE = "sync_type";
	static final String PREF_REGULAR_TIMEOUT_SECONDS = "regular_timeout_seconds";
	
	static final String PREF_INCOMING_TIMEOUT_SECONDS = "incoming_timeout_seconds";
	/**
	 * Incoming timeout is 10 seconds. The regular one is 30 * 60 = 1800 seconds, or 30 minutes.
	 */
	static final int DEFAULT_INCOMING_TIMEOUT_SECONDS = 10;
	static final int DEFAULT_REGULAR_TIMEOUT_SECONDS = 30 * 60;
	
	static final String KEY_NUM_RETRIES = "num_retries";
	/**
	 * Both -1 defaults are what getLastSync, getLastRestore and the max-date getters return when
	 * nothing is stored.
	 */
	static final long DEFAULT_LAST_SYNC = -1;
	static final long DEFAULT_MAX_SYNCED_DATE = -1;
	static final String DEFAULT_MAX_ITEMS_TO_RESTORE = "All";
	static final boolean DEFAULT_SYNC = false;
	static final boolean DEFAULT_MARK_AS_READ = true;
	
	static final String PREF_IMAP_FOLDER_SMS = "imap_folder_sms";
	static final String PREF_IMAP_FOLDER_MMS = "imap_folder_mms";
	static final String PREF_IMAP_FOLDER_CALL_LOG = "imap_folder_call_log";
	
	/**
	 * The default folder names are the same strings as the backup-type selectors used by isSyn,
	 * getImapFolder and getLastSync.
	 */
	static final String DEFAULT_IMAP_FOLDER_SMS = "SMS";
	static final String DEFAULT_IMAP_FOLDER_MMS = "MMS";
	static final String DEFAULT_IMAP_FOLDER_CALL_LOG = "Call log";
	
	static final boolean DEFAULT_ENABLE_AUTO_SYNC = true;
	
	public final static String BACKUP_SERVICE_INITIAL = "backup-service-initial";
	
	public final static String FROM_INSERT_ADDRESS_TOKEN_STR="insert-address-token";

	/**
	 * The value is trimmed, so " SMS " names the folder "SMS". An unknown type returns null, and
	 * callers that trim or open it will then fail.
	 */
	public static String getImapFolder(Context ctx, String backupType){
		if(backupType.equals("SMS")){
			return getSMSImapFolder(ctx).trim();
		}else if(backupType.equals("MMS")){
			return getMMSImapFolder(ctx).trim();
		}else if(backupType.equals("Call log")){
			return getCallLogImapFolder(ctx).trim();
		}else return null;
	}
	
	static String getSMSImapFolder(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_IMAP_FOLDER_SMS, 
				DEFAULT_IMAP_FOLDER_SMS);
	}
	
	static String getMMSImapFolder(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_IMAP_FOLDER_MMS, 
				DEFAULT_IMAP_FOLDER_MMS);
	}
	
	static String getCallLogImapFolder(Context ctx) {
		return getSharedPreferences(ctx).getString(PREF_IMAP_FOLDER_CALL_LOG, 
				DEFAULT_IMAP_FOLDER_CALL_LOG);
	}
	/**
	 * These check whether the key exists, not its value. A folder saved equal to the default still
	 * counts as set.
	 */
	static boolean isSMSImapFolderSet(Context ctx) {
		return getSharedPreferences(ctx).contains(PREF_IMAP_FOLDER_SMS);
	}
	static boolean isMMSImapFolderSet(Context ctx) {
		return getSharedPreferences(ctx).contains(PREF_IMAP_FOLDER_MMS);
	}
	
	static boolean isCallLogImapFolderSet(Context ctx) {
		return getSharedPreferences(ctx).contains(PREF_IMAP_FOLDER_CALL_LOG);
	}
	
	/**
	 * A null, empty or whitespace-only name such as "   " is rejected; anything with one visible
	 * character passes.
	 */
	static boolean isValidImapFolder(String imapFolder) {
		return !TextUtils.isEmpty(imapFolder) && !imapFolder.trim().equals("");
	}
	
	/**
	 * Only the SMS folder key is written, so the MMS and call-log folders keep their own stored
	 * values or defaults.
	 */
	static void setImapFolder(Context ctx, String imapFolder) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putString(PREF_IMAP_FOLDER_SMS, imapFolder);
		editor.commit();
	}
	
	/**
	 * Auto sync is on by default, unlike the per-type sync flags.
	 */
	static boolean isEnableAutoSync(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(PREF_ENABLE_AUTO_SYNC,
				DEFAULT_ENABLE_AUTO_SYNC);
	}
	
	static boolean isEnableAutoSyncSet(Context ctx) {
		return getSharedPreferences(ctx).contains(PREF_ENABLE_AUTO_SYNC);
	}
	static void setEnableAutoSync(Context ctx, boolean enableAutoSync) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_ENABLE_AUTO_SYNC, enableAutoSync);
		editor.commit();
	}
	
	/**
	 * getInt throws ClassCastException if the key holds a value of another type, for example a
	 * string written by a text preference.
	 */
	static int getIncomingTimeoutSecs(Context ctx) {
		return getSharedPreferences(ctx).getInt(
				PREF_INCOMING_TIMEOUT_SECONDS, DEFAULT_INCOMING_TIMEOUT_SECONDS);
	}

	static int getRegularTimeoutSecs(Context ctx) {
		return getSharedPreferences(ctx).getInt(
				PREF_REGULAR_TIMEOUT_SECONDS, DEFAULT_REGULAR_TIMEOUT_SECONDS);
	}
	
	/**
	 * The second test begins a separate if rather than an else-if, but the type strings are
	 * exclusive, so at most one branch assigns. Any other type returns -1.
	 */
	static long getLastSync(Context ctx, String backupType) {
		long lastSync = DEFAULT_LAST_SYNC;
		if(backupType.equals("SMS")){
			lastSync = getSharedPreferences(ctx).getLong(
					PREF_LAST_SYNC_SMS, DEFAULT_LAST_SYNC);
		}else if(backupType.equals("MMS")){
			lastSync = getSharedPreferences(ctx).getLong(
					PREF_LAST_SYNC_MMS, DEFAULT_LAST_SYNC);
		}if(backupType.equals("Call log")){
			lastSync = getSharedPreferences(ctx).getLong(
					PREF_LAST_SYNC_CALL_LOG, DEFAULT_LAST_SYNC);
		}
		return lastSync;
	}
	
	/**
	 * Stores the wall-clock time in milliseconds at the moment of the call, not the date of the
	 * newest item backed up.
	 */
	static void setLastSMSSync(Context ctx) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putLong(PREF_LAST_SYNC_SMS, System.currentTimeMillis());
		editor.commit();
	}
	static void setLastMMSSync(Context ctx) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putLong(PREF_LAST_SYNC_MMS, System.currentTimeMillis());
		editor.commit();
	}
	
	static void setLastCallLogSync(Context ctx) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putLong(PREF_LAST_SYNC_CALL_LOG, System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * Follows the same rule as getLastSync: -1 when the type is unknown or its key was never
	 * written.
	 */
	static long getLastRestore(Context ctx, String backupType) {
		long lastRestore = DEFAULT_LAST_SYNC;
		if(backupType.equals("SMS")){
			lastRestore = getSharedPreferences(ctx).getLong(
					PREF_LAST_RESTORE_SMS, DEFAULT_LAST_SYNC);
		}else if(backupType.equals("MMS")){
			lastRestore = getSharedPreferences(ctx).getLong(
					PREF_LAST_RESTORE_MMS, DEFAULT_LAST_SYNC);
		}if(backupType.equals("Call log")){
			lastRestore = getSharedPreferences(ctx).getLong(
					PREF_LAST_RESTORE_CALL_LOG, DEFAULT_LAST_SYNC);
		}
		return lastRestore;
	}

	
	static void setLastSMSRestore(Context ctx) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putLong(PREF_LAST_RESTORE_SMS, System.currentTimeMillis());
		editor.commit();
	}
	static void setLastMMSRestore(Context ctx) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putLong(PREF_LAST_RESTORE_MMS, System.currentTimeMillis());
		editor.commit();
	}
	static void setLastCallLogRestore(Context ctx) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putLong(PREF_LAST_RESTORE_CALL_LOG, System.currentTimeMillis());
		editor.commit();
	}
	static boolean getMarkAsRead(Context ctx) {
		return getSharedPreferences(ctx).getBoolean(PREF_MARK_AS_READ,
				DEFAULT_MARK_AS_READ);
	}

	static void setMarkAsRead(Context ctx, boolean markAsRead) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.putBoolean(PREF_MARK_AS_READ, markAsRead);
		editor.commit();
	}
	
	/**
	 * First-sync status comes from the key being absent. After setMaxSyncedDateSMS(ctx, -1) this
	 * reports false, even though the getter returns the same -1 as before.
	 */
	static boolean isFirstSyncSMS(Context ctx){
		return !getSharedPreferences(ctx).contains(PREF_MAX_SYNCED_DATE_SMS);
	}
	
	static boolean isFirstSyncMMS(Context ctx){
		return !getSharedPreferences(ctx).contains(PREF_MAX_SYNCED_DATE_MMS);
	}
	static boolean isFirstSyncCallLog(Context ctx){
		return !getSharedPreferences(ctx).contains(PREF_MAX_SYNCED_DATE_CALL_LOG);
	}
	
	static boolean isFirstRestoreSMS(Context ctx){
		return !getSharedPreferences(ctx).contains(PREF_MAX_RESTORED_DATE_SMS);
	}
	
	static boolean isFirstRestoreMMS(Context ctx){
		return !getSharedPreferences(ctx).contains(PREF_MAX_RESTORED_DATE_MMS);
	}
	static boolean isFirstRestoreCallLog(Context ctx){
		return !getSharedPreferences(ctx).contains(PREF_MAX_RESTORED_DATE_CALL_LOG);
	}
	
	/**
	 * Drops the password and all per-type progress, so the next run counts as a first sync and
	 * restore. Login user, OAuth tokens, sync flags, folders and options are kept.
	 */
	static void clearSyncData(Context ctx){
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.remove(PREF_LOGIN_PASSWORD);
		editor.remove(PREF_MAX_SYNCED_DATE_SMS);
		editor.remove(PREF_MAX_SYNCED_DATE_MMS);
		editor.remove(PREF_MAX_SYNCED_DATE_CALL_LOG);
		editor.remove(PREF_LAST_SYNC_SMS);
		editor.remove(PREF_LAST_SYNC_MMS);
		editor.remove(PREF_LAST_SYNC_CALL_LOG);
		editor.remove(PREF_MAX_RESTORED_DATE_SMS);
		editor.remove(PREF_MAX_RESTORED_DATE_MMS);
		editor.remove(PREF_MAX_RESTORED_DATE_CALL_LOG);
		editor.remove(PREF_LAST_RESTORE_SMS);
		editor.remove(PREF_LAST_RESTORE_MMS);
		editor.remove(PREF_LAST_RESTORE_CALL_LOG);
		editor.commit();
	}
	
	/**
	 * Removes credentials, progress, per-type flags, folders and the auto-sync, mark-as-read and
	 * restore-count options in one commit. The server addresses, timeouts, sync type, retry count
	 * and reference uid are not touched.
	 */
	static void resetBackup(Context ctx) {
		final SharedPreferences.Editor editor = getSharedPreferences(ctx).edit();
		editor.remove(PREF_GOOGLE_ACCOUNT_AUTH_METHOD);
		editor.remove(PREF_OAUTH_CONNECT);
		editor.remove(PREF_OAUTH_USER);
		editor.remove(PREF_OAUTH_TOKEN);
		editor.remove(PREF_OAUTH_TOKEN_SECRET);
		
		editor.remove(PREF_LOGIN_USER);
		editor.remove(PREF_LOGIN_PASSWORD);
		editor.remove(PREF_MAX_SYNCED_DATE_SMS);
		editor.remove(PREF_MAX_SYNCED_DATE_MMS);
		editor.remove(PREF_MAX_SYNCED_DATE_CALL_LOG);
		editor.remove(PREF_LAST_SYNC_SMS);
		editor.remove(PREF_LAST_SYNC_MMS);
		editor.remove(PREF_LAST_SYNC_CALL_LOG);
		editor.remove(PREF_MAX_RESTORED_DATE_SMS);
		editor.remove(PREF_MAX_RESTORED_DATE_MMS);
		editor.remove(PREF_MAX_RESTORED_DATE_CALL_LOG);
		editor.remove(PREF_LAST_RESTORE_SMS);
		editor.remove(PREF_LAST_RESTORE_MMS);
		editor.remove(PREF_LAST_RESTORE_CALL_LOG);
		editor.remove(PREF_SYNC_SMS);
		editor.remove(PREF_SYNC_MMS);
		editor.remove(PREF_SYNC_CALL_LOG);
		editor.remove(PREF_IMAP_FOLDER_SMS);
		editor.remove(PREF_IMAP_FOLDER_MMS);
		editor.remove(PREF_IMAP_FOLDER_CALL_LOG);
		
		editor.remove(PREF_ENABLE_AUTO_SYNC);
		editor.remove(PREF_MARK_AS_READ);
		editor.remove(PREF_MAX_ITEMS_TO_RESTORE);
		
		editor.commit();
	}
	
	public static String getStoreUri(Context ctx) {
		String result = null;

		// Callers need isLoginInformationSet to be true first. In the plain branch, the username
		// is trimmed and both values are encoded, so a null value throws instead of producing a
		// URI.
		if(getAuthenticationMethod(ctx).equals(AUTH_TYPE_OAUTH)) {
			OAuthConsumer consumer = PrefUtil.getOAuthConsumer(ctx);
			result = String.format(IMAP_URI, 
					"xoauth:" + URLEncoder.encode(consumer.getUsername()),
					URLEncoder.encode(consumer.generateXOAuthString()), getImapServer(ctx));
		} else {
			result = String.format(IMAP_URI, 
							URLEncoder.encode(PrefUtil.getLoginUsername(ctx).trim()), 
							URLEncoder.encode(PrefUtil.getLoginPassword(ctx)).replace("+", "%20"),
							getImapServer(ctx));
		}
		
		return result;
	}

}
