/*
 * Wraps the mail library's IMAP store, reading its server URI from preferences and opening the
 * labelled folder for a backup type. getBackupFolderByType maps the type to a label, and
 * getBackupFolder creates that folder if it is missing before opening it for writing.
 */
package net.zenrerix.backup2gmail;

import android.content.Context;

import com.fsck.k9.Account;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.MessagingException;

public class ImapStore extends com.fsck.k9.mail.store.ImapStore {
	private Context context;

	public ImapStore(Context context) throws MessagingException {
		// getStoreUri reads preferences on every call instead of caching, so the store follows the
		// currently saved URI.
		super(new Account(context) {

			@Override
			public String getStoreUri() {
				return PrefUtil.getStoreUri(context);
			}

		});
		this.context = context;
	}

	public Folder getBackupFolderByType(String backupType) throws MessagingException {
		String label = PrefUtil.getImapFolder(context, backupType);
		return getBackupFolder(label);
	}

	/**
	 * A null label throws IllegalStateException. A NumberFormatException raised while opening or
	 * creating the folder is rethrown as a MessagingException.
	 */
	private Folder getBackupFolder(final String label) throws MessagingException {
		if (label == null) {
			throw new IllegalStateException("label is null");
		}

		try {
			Folder folder = getFolder(label);
			if (!folder.exists()) {
				folder.create(Folder.FolderType.HOLDS_MESSAGES);
				android.util.Log.i(Log.LOGTAG, "Label '" + label + "' does not exist yet. Creating.");
			}
			folder.open(Folder.OpenMode.READ_WRITE);
			return folder;
		} catch (NumberFormatException e) {
			android.util.Log.e(Log.LOGTAG, "K9 error", e);
			throw new MessagingException(e.getMessage());
		}

	}
}
