/*
 * Stand-in for the K-9 mail library's Base64OutputStream, handed on to commons-codec: base64 in
 * lines of 76 characters ending in CRLF, as MIME wants it.
 */
package com.fsck.k9.mail.filter;

import java.io.OutputStream;

public class Base64OutputStream extends org.apache.commons.codec.binary.Base64OutputStream {

	public Base64OutputStream(OutputStream out) {
		super(out);
	}
}
