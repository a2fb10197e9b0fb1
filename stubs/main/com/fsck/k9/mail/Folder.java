/*
 * Stand-in for the K-9 mail library's Folder: one IMAP folder, handed on to Jakarta Mail.
 * close() also closes the connection that the folder was opened on.
 */
package com.fsck.k9.mail;

import com.fsck.k9.mail.internet.MimeMessage;

import jakarta.mail.FetchProfile;

import org.eclipse.angus.mail.imap.IMAPFolder;

public class Folder {

	public enum FolderType {
		HOLDS_MESSAGES
	}

	public enum OpenMode {
		READ_WRITE
	}

	private final jakarta.mail.Folder mFolder;

	public Folder(jakarta.mail.Folder folder) {
		mFolder = folder;
	}

	public boolean exists() throws MessagingException {
		return MessagingException.wrap(mFolder::exists);
	}

	public boolean create(FolderType type) throws MessagingException {
		return MessagingException.wrap(() -> mFolder.create(jakarta.mail.Folder.HOLDS_MESSAGES));
	}

	public void open(OpenMode mode) throws MessagingException {
		MessagingException.perform(() -> mFolder.open(jakarta.mail.Folder.READ_WRITE));
	}

	public void appendMessages(Message[] messages) throws MessagingException {
		jakarta.mail.Message[] mimeMessages = new jakarta.mail.Message[messages.length];
		for (int i = 0; i < messages.length; i++) {
			mimeMessages[i] = ((MimeMessage) messages[i]).getMimeMessage();
		}
		MessagingException.perform(() -> mFolder.appendMessages(mimeMessages));
	}

	/** Every message in the folder, with its headers fetched in one request. */
	public Message[] getMessages() throws MessagingException {
		return MessagingException.wrap(() -> {
			jakarta.mail.Message[] found = mFolder.getMessages();
			FetchProfile profile = new FetchProfile();
			profile.add(IMAPFolder.FetchProfileItem.HEADERS);
			mFolder.fetch(found, profile);
			Message[] messages = new Message[found.length];
			for (int i = 0; i < found.length; i++) {
				messages[i] = new MimeMessage((jakarta.mail.internet.MimeMessage) found[i]);
			}
			return messages;
		});
	}

	public void close() throws MessagingException {
		MessagingException.perform(() -> {
			mFolder.close(false);
			mFolder.getStore().close();
		});
	}
}
