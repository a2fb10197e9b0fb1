package net.zenrerix.backup2gmail;

import android.content.Context;
import android.util.Base64;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.w3c.dom.NodeList;

/**
 * The OAuth 1.0 consumer of an installed app at Google's sign-in, holding the Gmail user and the
 * token and secret that sign requests for that user.
 */
public class OAuthConsumer extends CommonsHttpOAuthConsumer {
	/** Google's consumer key and secret for installed apps. */
	private static final String CONSUMER_KEY = "anonymous";
	private static final String CONSUMER_SECRET = "anonymous";

	private String mUsername;
	private String mServer = PrefUtil.DEFAULT_OAUTH_SERVER;

	public OAuthConsumer(String username, String token, String secret) {
		super(CONSUMER_KEY, CONSUMER_SECRET);
		mUsername = username;
		setTokenWithSecret(token, secret);
	}

	public String getUsername() {
		return mUsername;
	}

	/**
	 * Google's OAuth 1.0a request token, authorize and access token endpoints on the "oauth_server"
	 * setting; the request token asks for the Gmail and contacts scopes.
	 */
	public CommonsHttpOAuthProvider getProvider(Context ctx) {
		mServer = PrefUtil.getOAuthServer(ctx);
		String scope = URLEncoder.encode(PrefUtil.OAUTH_GMAIL_SCOPE + " " + PrefUtil.OAUTH_CONTACTS_SCOPE,
				StandardCharsets.UTF_8);
		CommonsHttpOAuthProvider provider = new CommonsHttpOAuthProvider(
				mServer + "/accounts/OAuthGetRequestToken?scope=" + scope,
				mServer + "/accounts/OAuthGetAccessToken", mServer + "/accounts/OAuthAuthorizeToken");
		// OAuth 1.0a: a new provider, as the callback task makes, still sends the verifier
		provider.setOAuth10a(true);
		return provider;
	}

	/**
	 * The base64 XOAUTH string that lets the user into Gmail's IMAP: a GET of the user's IMAP URL,
	 * signed with the access token.
	 */
	public String generateXOAuthString() {
		String url = "https://mail.google.com/mail/b/" + mUsername + "/imap/";
		HttpGet request = new HttpGet(url);
		try {
			sign(request);
		} catch (OAuthException e) {
			throw new IllegalStateException(e);
		}
		String parameters = request.getFirstHeader("Authorization").getValue()
				.substring("OAuth ".length()).replace(", ", ",");
		return Base64.encodeToString(("GET " + url + " " + parameters).getBytes(StandardCharsets.UTF_8),
				Base64.NO_WRAP);
	}

	/**
	 * Reads the account's e-mail from the contacts feed with a signed GET; it becomes the username
	 * and is returned, null when the feed names none.
	 */
	public String loadUsernameFromContacts() throws OAuthException {
		HttpGet request = new HttpGet(PrefUtil.OAUTH_CONTACTS_SCOPE.replace(PrefUtil.DEFAULT_OAUTH_SERVER, mServer)
				+ "contacts/default/thin?max-results=1");
		sign(request);
		try {
			HttpResponse response = new DefaultHttpClient().execute(request);
			NodeList emails = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(response.getEntity().getContent()).getElementsByTagName("email");
			mUsername = emails.getLength() > 0 ? emails.item(0).getTextContent() : null;
		} catch (IOException | javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException e) {
			throw new OAuthCommunicationException(e);
		}
		return mUsername;
	}
}
