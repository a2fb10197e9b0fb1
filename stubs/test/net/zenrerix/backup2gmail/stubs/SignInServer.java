/*
 * Stand-in for Google's OAuth 1.0 sign-in, which is not rebuilt: a small HTTP server on 127.0.0.1.
 * It hands out request tokens, lets one be authorized (redirecting to the app's callback with a
 * verifier, as the browser would), exchanges a request token and its verifier for an access token,
 * and answers the contacts feed with the account e-mail that the run gave it. It refuses any token
 * or verifier that it did not hand out. Signatures are not checked.
 */
package net.zenrerix.backup2gmail.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SignInServer {
	private static final Pattern PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");

	private final HttpServer mServer;
	private final String mAccountEmail;
	private final AtomicInteger mCounter = new AtomicInteger();
	/** Request token to its callback, and authorized request token to its verifier. */
	private final Map<String, String> mCallbacks = new ConcurrentHashMap<String, String>();
	private final Map<String, String> mVerifiers = new ConcurrentHashMap<String, String>();
	private final Map<String, Boolean> mAccessTokens = new ConcurrentHashMap<String, Boolean>();

	public SignInServer(String accountEmail) throws IOException {
		mAccountEmail = accountEmail;
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/accounts/OAuthGetRequestToken", exchange -> {
			String token = "request-" + mCounter.incrementAndGet();
			mCallbacks.put(token, oauthParameters(exchange).get("oauth_callback"));
			answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=secret-" + token
					+ "&oauth_callback_confirmed=true");
		});
		mServer.createContext("/accounts/OAuthAuthorizeToken", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			String token = query == null ? null : decode(query.replaceFirst(".*oauth_token=([^&]*).*", "$1"));
			if (token == null || !mCallbacks.containsKey(token)) {
				answer(exchange, 401, "unknown request token");
				return;
			}
			String verifier = "verifier-" + mCounter.incrementAndGet();
			mVerifiers.put(token, verifier);
			exchange.getResponseHeaders().set("Location",
					mCallbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
			answer(exchange, 302, "");
		});
		mServer.createContext("/accounts/OAuthGetAccessToken", exchange -> {
			Map<String, String> oauth = oauthParameters(exchange);
			String verifier = mVerifiers.remove(String.valueOf(oauth.get("oauth_token")));
			if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))) {
				answer(exchange, 401, "unknown request token or verifier");
				return;
			}
			String token = "access-" + mCounter.incrementAndGet();
			mAccessTokens.put(token, true);
			answer(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=secret-" + token);
		});
		mServer.createContext("/m8/feeds/contacts/default/thin", exchange -> {
			if (!mAccessTokens.containsKey(String.valueOf(oauthParameters(exchange).get("oauth_token")))) {
				answer(exchange, 401, "unknown access token");
				return;
			}
			answer(exchange, 200, "<feed xmlns=\"http://www.w3.org/2005/Atom\"><id>" + mAccountEmail
					+ "</id><author><email>" + mAccountEmail + "</email></author></feed>");
		});
		mServer.start();
	}

	/** The scheme and host to give the app's "oauth_server" setting. */
	public String getUrl() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	private static Map<String, String> oauthParameters(HttpExchange exchange) {
		Map<String, String> parameters = new HashMap<String, String>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null) {
			Matcher matcher = PARAMETER.matcher(header);
			while (matcher.find()) {
				parameters.put(matcher.group(1), decode(matcher.group(2)));
			}
		}
		return parameters;
	}

	private static String decode(String value) {
		return URLDecoder.decode(value, StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
