/*
 * Stand-in for the K-9 mail library's ImapStore, handed on to Jakarta Mail. It reads the server and
 * the login from the account's store URI, imap+ssl+://USER:PASSWORD@HOST:PORT (user and password
 * URL-encoded, so the last ':' splits them), and connects over IMAPS when a folder is first asked
 * for. The session is built on the System properties, so a run can set mail.imaps.* there. An
 * "xoauth:" user is passed on as given; its XOAUTH string is the password.
 */
package com.fsck.k9.mail.store;

import com.fsck.k9.Account;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.MessagingException;

import jakarta.mail.Session;
import jakarta.mail.Store;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class ImapStore {
	private final Store mStore;
	private final String mHost;
	private final int mPort;
	private final String mUser;
	private final String mPassword;

	public ImapStore(Account account) throws MessagingException {
		URI uri = MessagingException.wrap(() -> new URI(account.getStoreUri()));
		String login = uri.getRawUserInfo();
		int split = login.lastIndexOf(':');
		mUser = URLDecoder.decode(login.substring(0, split), StandardCharsets.UTF_8);
		mPassword = URLDecoder.decode(login.substring(split + 1), StandardCharsets.UTF_8);
		mHost = uri.getHost();
		mPort = uri.getPort();
		mStore = MessagingException.wrap(() -> Session.getInstance(System.getProperties()).getStore("imaps"));
	}

	public Folder getFolder(String name) throws MessagingException {
		return MessagingException.wrap(() -> {
			if (!mStore.isConnected()) {
				mStore.connect(mHost, mPort, mUser, mPassword);
			}
			return new Folder(mStore.getFolder(name));
		});
	}
}
