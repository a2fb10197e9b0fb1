/*
 * Stand-in for the K-9 mail library's Body: the content of a message or of one of its parts.
 * writeTo writes the content as it goes into the message, in the part's transfer encoding.
 */
package com.fsck.k9.mail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface Body {

	InputStream getInputStream() throws MessagingException;

	default void writeTo(OutputStream out) throws IOException, MessagingException {
		try (InputStream in = getInputStream()) {
			in.transferTo(out);
		}
	}
}
