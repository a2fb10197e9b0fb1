/*
 * Stand-in for the K-9 mail library's TextBody: a text, written into the message in UTF-8.
 */
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class TextBody implements Body {
	private final String mText;

	public TextBody(String text) {
		mText = text;
	}

	public String getText() {
		return mText;
	}

	@Override
	public InputStream getInputStream() {
		return new ByteArrayInputStream(mText.getBytes(StandardCharsets.UTF_8));
	}
}
