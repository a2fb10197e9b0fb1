/*
 * Checks two conversion helpers with no mail server: EncodedStringValue decoding MMS bytes by a
 * numeric charset, and the contact lookup that CursorToBackupItem uses to name and address a phone
 * number.
 */
package net.zenrerix.backup2gmail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.charset.StandardCharsets;

import net.zenrerix.backup2gmail.pdu.EncodedStringValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConversionTest {

	@Test
	public void mmsStringsDecodeByTheirCharsetNumber() {
		byte[] utf8 = "Grüße".getBytes(StandardCharsets.UTF_8);
		assertEquals("Grüße", new EncodedStringValue(106, utf8).getString());
		assertEquals("Ł", new EncodedStringValue(5, new byte[] {(byte) 0xA3}).getString());
		assertEquals("Ё", new EncodedStringValue(8, new byte[] {(byte) 0xA1}).getString());
		// Charset 0 falls back to reading each byte as one ISO-8859-1 character, so UTF-8 input
		// comes out garbled instead of failing.
		assertEquals(new String(utf8, StandardCharsets.ISO_8859_1), new EncodedStringValue(0, utf8).getString());
	}

	@Test
	public void numbersAreLookedUpAmongTheContacts() {
		TestPhone phone = new TestPhone();
		phone.insert("content://com.android.contacts/contacts", "display_name", "Bob", "number", "+15550005");
		CursorToBackupItem converter = new CursorToSmsMessage(phone.context, TestPhone.USER);

		CursorToBackupItem.PersonRecord bob = converter.lookupPerson("+15550005");
		assertEquals("Bob", bob.getName());
		assertEquals("+15550005@unknown.email", bob.email);
		assertEquals(String.valueOf(bob.id), bob.getId());
		assertNull(converter.lookupPerson("+15550006"));
		// A null number gets the fixed unknown.number address.
		assertEquals("unknown.number@unknown.email", converter.getUnknownEmail(null));
	}
}
