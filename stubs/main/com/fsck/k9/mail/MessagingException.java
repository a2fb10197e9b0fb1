/*
 * Stand-in for the K-9 mail library's MessagingException. wrap() and perform() run one Jakarta
 * Mail call and rethrow its failure as this exception, or as AuthenticationFailedException for a refused login.
 */
package com.fsck.k9.mail;

public class MessagingException extends Exception {

	public MessagingException(String message) {
		super(message);
	}

	public MessagingException(String message, Throwable cause) {
		super(message, cause);
	}

	public interface Call<T> {
		T run() throws Exception;
	}

	public interface Action {
		void run() throws Exception;
	}

	public static void perform(Action action) throws MessagingException {
		wrap(() -> {
			action.run();
			return null;
		});
	}

	public static <T> T wrap(Call<T> call) throws MessagingException {
		try {
			return call.run();
		} catch (MessagingException e) {
			throw e;
		} catch (jakarta.mail.AuthenticationFailedException e) {
			throw new AuthenticationFailedException(e.getMessage(), e);
		} catch (Exception e) {
			throw new MessagingException(e.getMessage(), e);
		}
	}
}
