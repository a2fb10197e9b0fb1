/*
 * Stand-in for the K-9 mail library's Message: the members that the converters and the services
 * call. MimeMessage implements them.
 */
package com.fsck.k9.mail;

import java.util.Date;

public abstract class Message {

	public enum RecipientType {
		TO
	}

	public abstract void setSubject(String subject) throws MessagingException;

	public abstract String getSubject() throws MessagingException;

	public abstract void setFrom(Address from) throws MessagingException;

	public abstract void setRecipient(RecipientType type, Address address) throws MessagingException;

	public abstract void setSentDate(Date sentDate) throws MessagingException;

	public abstract void setInternalDate(Date internalDate);

	/** A null value removes the header. */
	public abstract void setHeader(String name, String value) throws MessagingException;

	/** The header's value, or null when the message has none. */
	public abstract String getHeader(String name) throws MessagingException;

	public abstract void setBody(Body body) throws MessagingException;

	public abstract Body getBody() throws MessagingException;

	public abstract void setFlag(Flag flag, boolean set) throws MessagingException;
}
