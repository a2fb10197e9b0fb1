/*
 * Stand-in for the K-9 mail library's MimeMultipart, handed on to Jakarta Mail: a multipart/mixed
 * body, or one read back from the server.
 */
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.MessagingException;

import jakarta.mail.Multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MimeMultipart implements Body {
	final Multipart mMultipart;

	public MimeMultipart() {
		this(new jakarta.mail.internet.MimeMultipart());
	}

	MimeMultipart(Multipart multipart) {
		mMultipart = multipart;
	}

	public void addBodyPart(MimeBodyPart part) throws MessagingException {
		MessagingException.perform(() -> mMultipart.addBodyPart(part.mPart));
	}

	public int getCount() throws MessagingException {
		return MessagingException.wrap(mMultipart::getCount);
	}

	public MimeBodyPart getBodyPart(int index) throws MessagingException {
		return new MimeBodyPart(MessagingException.wrap(() -> mMultipart.getBodyPart(index)));
	}

	@Override
	public InputStream getInputStream() throws MessagingException {
		return MessagingException.wrap(() -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			mMultipart.writeTo(out);
			return new ByteArrayInputStream(out.toByteArray());
		});
	}
}
