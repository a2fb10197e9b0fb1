/*
 * Stand-in for the K-9 mail library's Flag: the IMAP flags that this project sets.
 */
package com.fsck.k9.mail;

public enum Flag {
	SEEN(jakarta.mail.Flags.Flag.SEEN);

	private final jakarta.mail.Flags.Flag mFlag;

	Flag(jakarta.mail.Flags.Flag flag) {
		mFlag = flag;
	}

	public jakarta.mail.Flags.Flag toJakartaFlag() {
		return mFlag;
	}
}
