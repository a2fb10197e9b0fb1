/*
 * Stand-in for the K-9 mail library's MimeMessage, handed on to Jakarta Mail: a message built for
 * the IMAP folder, or one read back from it. The internal date becomes the IMAP internal date of
 * the appended message.
 */
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.Flag;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;

import jakarta.mail.Session;

import java.util.Date;

public class MimeMessage extends Message {
	private final jakarta.mail.internet.MimeMessage mMessage;
	private Date mInternalDate;

	public MimeMessage() {
		mMessage = new jakarta.mail.internet.MimeMessage((Session) null) {
			@Override
			public Date getReceivedDate() {
				return mInternalDate;
			}
		};
	}

	public MimeMessage(jakarta.mail.internet.MimeMessage message) {
		mMessage = message;
	}

	public jakarta.mail.internet.MimeMessage getMimeMessage() {
		return mMessage;
	}

	@Override
	public void setSubject(String subject) throws MessagingException {
		MessagingException.perform(() -> mMessage.setSubject(subject, "UTF-8"));
	}

	@Override
	public String getSubject() throws MessagingException {
		return MessagingException.wrap(mMessage::getSubject);
	}

	@Override
	public void setFrom(Address from) throws MessagingException {
		MessagingException.perform(() -> mMessage.setFrom(from.toInternetAddress()));
	}

	@Override
	public void setRecipient(RecipientType type, Address address) throws MessagingException {
		MessagingException.perform(() -> mMessage.setRecipient(
				jakarta.mail.Message.RecipientType.TO, address.toInternetAddress()));
	}

	@Override
	public void setSentDate(Date sentDate) throws MessagingException {
		MessagingException.perform(() -> mMessage.setSentDate(sentDate));
	}

	@Override
	public void setInternalDate(Date internalDate) {
		mInternalDate = internalDate;
	}

	@Override
	public void setHeader(String name, String value) throws MessagingException {
		MessagingException.perform(() -> {
			if (value == null) {
				mMessage.removeHeader(name);
			} else {
				mMessage.setHeader(name, value);
			}
		});
	}

	@Override
	public String getHeader(String name) throws MessagingException {
		return MessagingException.wrap(() -> mMessage.getHeader(name, null));
	}

	@Override
	public void setBody(Body body) throws MessagingException {
		MessagingException.perform(() -> MimeBodyPart.setContent(mMessage, body, "text/plain"));
	}

	@Override
	public Body getBody() throws MessagingException {
		return MimeBodyPart.bodyOf(mMessage);
	}

	@Override
	public void setFlag(Flag flag, boolean set) throws MessagingException {
		MessagingException.perform(() -> mMessage.setFlag(flag.toJakartaFlag(), set));
	}
}
