/*
 * Stand-in for the K-9 mail library's MimeBodyPart, handed on to Jakarta Mail. A TextBody is
 * written in UTF-8; any other body writes itself already base64-encoded, as the attachment bodies
 * of CursorToMmsMessage do, and is read only when the message is written. A part read back from
 * the server gives its content decoded.
 */
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.MessagingException;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.mail.BodyPart;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.internet.ContentType;
import jakarta.mail.internet.MimePart;
import jakarta.mail.internet.MimeUtility;
import jakarta.mail.internet.PreencodedMimeBodyPart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class MimeBodyPart {
	final BodyPart mPart;

	public MimeBodyPart(Body body) throws MessagingException {
		this(body, "application/octet-stream");
	}

	public MimeBodyPart(Body body, String mimeType) throws MessagingException {
		mPart = body instanceof TextBody || body instanceof MimeMultipart
				? new jakarta.mail.internet.MimeBodyPart() : new PreencodedMimeBodyPart("base64");
		MessagingException.perform(() -> setContent((MimePart) mPart, body, mimeType));
	}

	MimeBodyPart(BodyPart part) {
		mPart = part;
	}

	/** A folded value is unfolded to one line. */
	public void setHeader(String name, String value) throws MessagingException {
		MessagingException.perform(() -> mPart.setHeader(name, MimeUtility.unfold(value)));
	}

	public String getMimeType() throws MessagingException {
		return MessagingException.wrap(() ->
				new ContentType(mPart.getContentType()).getBaseType().toLowerCase(Locale.ROOT));
	}

	public String getFileName() throws MessagingException {
		return MessagingException.wrap(mPart::getFileName);
	}

	public Body getBody() throws MessagingException {
		return bodyOf(mPart);
	}

	static void setContent(MimePart part, Body body, String mimeType) throws jakarta.mail.MessagingException {
		if (body instanceof MimeMultipart) {
			part.setContent(((MimeMultipart) body).mMultipart);
		} else if (body instanceof TextBody) {
			part.setText(((TextBody) body).getText(), "UTF-8", new ContentType(mimeType).getSubType());
		} else {
			part.setDataHandler(new DataHandler(new DataSource() {
				@Override
				public InputStream getInputStream() throws IOException {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					try {
						body.writeTo(out);
					} catch (MessagingException e) {
						throw new IOException(e);
					}
					return new ByteArrayInputStream(out.toByteArray());
				}

				@Override
				public OutputStream getOutputStream() throws IOException {
					throw new IOException("read-only body");
				}

				@Override
				public String getContentType() {
					return mimeType;
				}

				@Override
				public String getName() {
					return null;
				}
			}));
		}
	}

	/** The decoded content: a TextBody for text, a MimeMultipart, or the bytes of anything else. */
	static Body bodyOf(Part part) throws MessagingException {
		return MessagingException.wrap(() -> {
			Object content = part.getContent();
			if (content instanceof Multipart) {
				return new MimeMultipart((Multipart) content);
			} else if (content instanceof String) {
				return new TextBody((String) content);
			}
			return (Body) () -> MessagingException.wrap(part::getInputStream);
		});
	}
}
