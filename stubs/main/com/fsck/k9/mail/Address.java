/*
 * Stand-in for the K-9 mail library's Address: an e-mail address with an optional name, handed on
 * to Jakarta Mail when a message is written.
 */
package com.fsck.k9.mail;

import jakarta.mail.internet.InternetAddress;

public class Address {
	private final String mAddress;
	private final String mPersonal;

	public Address(String address) {
		this(address, null);
	}

	public Address(String address, String personal) {
		mAddress = address;
		mPersonal = personal;
	}

	public InternetAddress toInternetAddress() throws MessagingException {
		return MessagingException.wrap(() -> new InternetAddress(mAddress, mPersonal, "UTF-8"));
	}
}
