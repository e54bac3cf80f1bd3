/*
 * Wraps one shared OAuth 2.0 client for the provider's authorization-code flow and maps the
 * provider's profile to a UserAccount. getAuthorizationUrl stores a value from Secure.state() in
 * the session and sends the same value as the state of the authorize URL. getAccessToken, run on
 * the callback, exchanges the code only when the returned state matches that session value, so
 * both calls must run in one session and in that order. refreshToken and getMyInfo then work with
 * the resulting credential. A static count of holders, raised by instance() and lowered by
 * close(), decides when the underlying HTTP client is closed.
 */
package org.gardelin.social.google.utils;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.gardelin.common.utils.Preconditions;
import org.gardelin.common.utils.Secure;
import org.gardelin.oauth.client.OAuthApacheHttpClient;
import org.gardelin.oauth.client.OAuthHttpClient;
import org.gardelin.oauth.client.exceptions.InvalidOAuthCredentialException;
import org.gardelin.oauth.client.exceptions.RefreshTokenRevokedException;
import org.gardelin.oauth.core.OAuthCredential;
import org.gardelin.oauth.core.v20.GrantType;
import org.gardelin.oauth.core.v20.ParameterStyle;
import org.gardelin.oauth.core.v20.ResponseType;
import org.gardelin.social.core.BaseSocialAccount;
import org.gardelin.social.core.Gender;
import org.gardelin.social.core.UserAccount;
import org.gardelin.social.core.utils.SocialUtils;

public final class GoogleOAuth2Client implements Closeable {

	/**
	 * Paths relative to the servlet context; the servlets and filters map to or redirect to them,
	 * and the redirect URI sent to the provider is built from PATH_CALLBACK.
	 */
	public static final String PATH_CONNECT = "/social/google/connect";
	public static final String PATH_CALLBACK = "/social/google/callback";
	public static final String PATH_ACCESS_DENIED = "/social/google/access_denied";

	/**
	 * Configured from "social/google/client.json"; as an instance field of the single INSTANCE it
	 * is created once and shared by every holder.
	 */
	private final OAuthHttpClient oauthClient = OAuthApacheHttpClient
			.newInstance("social/google/client.json");

	/**
	 * Eager singleton: all servlets and filters share this object, so none may close the client
	 * directly; close() goes through the holder count.
	 */
	private static final GoogleOAuth2Client INSTANCE = new GoogleOAuth2Client();

	// The servlets and filters holding INSTANCE; close() releases the client with the last one.
	private static int holders;

	private GoogleOAuth2Client() {
	}

	/**
	 * Each call counts one holder, so every caller must pair it with exactly one close(); it locks
	 * the class, the same lock close() uses.
	 */
	public static final synchronized GoogleOAuth2Client instance() {
		holders++;
		return INSTANCE;
	}

	public final String getAuthorizationUrl(HttpServletRequest req,
			HttpServletResponse resp, boolean offlineEnabled,
			String approvalPrompt, String extraScopes) {
		// The token exchange must send the same redirect URI, so both calls build it through
		// getCallbackUrl.
		String redirectUri = getCallbackUrl(req);
		String secureState = Secure.state();
		HttpSession session = req.getSession();
		// A new connect overwrites any earlier state in the session, so only the latest authorize
		// URL of a session can pass the check in getAccessToken.
		session.setAttribute(getProviderName() + ".social.secureState",
				secureState);
		String scope = "https://www.googleapis.com/auth/plus.login "
				+ "https://www.googleapis.com/auth/plus.profile.emails.read";
		// Extra scopes are joined with a space, e.g. "a b" yields the two base scopes followed by
		// " a b".
		if (!Preconditions.isEmptyString(extraScopes)) {
			scope = scope + " " + extraScopes;
		}
		Map<String, String> props = new HashMap<>();
		props.put("include_granted_scopes", "false");
		// Only "offline" asks the provider for a refresh token, which refreshToken and
		// GooglePlusRefreshTokenFilter depend on.
		props.put("access_type", offlineEnabled ? "offline" : "online");
		props.put("approval_prompt", approvalPrompt);
		// Hint the known account of the current user, if any
		UserAccount<?> user = (UserAccount<?>) SocialUtils
				.loadSocialAccount(req, resp);
		// login_hint is added only when an account stored earlier has a non-empty socialId;
		// otherwise the provider gets no hint.
		if (user != null) {
			BaseSocialAccount socialAccount = user.getSocialAccount();
			if (socialAccount != null
					&& !Preconditions.isEmptyString(socialAccount.socialId)) {
				props.put("login_hint", socialAccount.socialId);
			}
		}
		return oauthClient.getAuthorizeURL(ResponseType.CODE, redirectUri,
				secureState, scope, props);
	}

	public final OAuthCredential getAccessToken(HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		// Code and state must both be present; each missing value throws IOException, which the
		// callback servlet turns into a redirect to the connect path.
		String code = req.getParameter("code");
		if (Preconditions.isEmptyString(code)) {
			throw new IOException("Missing authorization code");
		}
		String secureState = req.getParameter("state");
		if (Preconditions.isEmptyString(secureState)) {
			throw new IOException("Missing secure state");
		}
		HttpSession session = req.getSession();
		Object secureStateObj = session.getAttribute(getProviderName()
				+ ".social.secureState");
		// A null session value, as when this session never ran the connect step, counts as a
		// mismatch.
		if (secureStateObj != null && secureStateObj.equals(secureState)) {
			OAuthCredential credential = null;
			try {
				// An IOException repeats the exchange once with the same code; a second failure
				// propagates to the caller.
				credential = oauthClient.retrieveAccessToken(
						ParameterStyle.BODY, code,
						GrantType.AUTHORIZATION_CODE, getCallbackUrl(req));
			} catch (IOException e) {
				// Simply retry once
				credential = oauthClient.retrieveAccessToken(
						ParameterStyle.BODY, code,
						GrantType.AUTHORIZATION_CODE, getCallbackUrl(req));
			}
			return credential;
		} else {
			throw new IOException("Secure state mismatch");
		}
	}

	public final OAuthCredential refreshToken(String refreshToken,
			HttpServletRequest req, HttpServletResponse resp)
			throws IOException, RefreshTokenRevokedException {
		OAuthCredential credential = null;
		try {
			// Same single retry as the code exchange: a second IOException goes to the caller.
			credential = oauthClient.refreshToken(ParameterStyle.BODY,
					refreshToken, GrantType.REFRESH_TOKEN);
		} catch (IOException e) {
			// Simply retry once
			credential = oauthClient.refreshToken(ParameterStyle.BODY,
					refreshToken, GrantType.REFRESH_TOKEN);
		}
		return credential;
	}

	private final String getCallbackUrl(HttpServletRequest req) {
		// Built by SocialUtils from the current request and PATH_CALLBACK, so connect and callback
		// requests must reach the server under the same host and context.
		return SocialUtils.getServletFullUrl(req, PATH_CALLBACK);
	}

	public final UserAccount<?> getMyInfo(OAuthCredential credential)
			throws InvalidOAuthCredentialException, IOException {
		// Only gender, displayName, emails and image are requested, so personToSocialAccount may
		// rely only on these fields.
		JsonNode person = oauthClient.getRawResource(credential,
				"https://www.googleapis.com/plus/v1/people/me", new String[] {
						"fields", "gender,displayName,emails,image" });
		BaseSocialAccount socialAccount = personToSocialAccount(person);
		// Null when the profile lacks an email or a display name; callers treat this as a failure.
		if (socialAccount == null) {
			return null;
		} else {
			return new UserAccount<BaseSocialAccount>(socialAccount,
					credential);
		}
	}

	private static final BaseSocialAccount personToSocialAccount(JsonNode person) {
		if (person == null) {
			return null;
		} else {
			// Requires a non-empty emails array and a displayName; only the first email is used.
			if (person.hasNonNull("emails")
					&& person.get("emails").isArray()
					&& person.get("emails").elements().hasNext()
					&& person.hasNonNull("displayName")) {
				JsonNode emailNode = person.get("emails").elements().next();
				String email = emailNode.get("value").asText();
				String displayName = person.get("displayName").asText();
				Gender gender = Gender.UNKNOWN;
				if (person.hasNonNull("gender")) {
					try {
						// Upper-cases the text and looks up a constant by that name, e.g. "male"
						// looks for MALE; a name with no constant throws and gender stays UNKNOWN.
						gender = Gender.valueOf(person.get("gender").asText()
								.toUpperCase());
					} catch (Exception e) {
						// Unrecognised gender value
						gender = Gender.UNKNOWN;
					}
				}
				String imageURL = null;
				if (person.hasNonNull("image")
						&& person.get("image").hasNonNull("url")) {
					imageURL = person.get("image").get("url").asText();
				}
				// The first email fills the first constructor argument; the provider is always
				// "google".
				return new BaseSocialAccount(email, getProviderName(),
						displayName, gender, imageURL);
			} else {
				return null;
			}
		}
	}

	/**
	 * Also prefixes the session state key and names the credential saved through SocialUtils.
	 */
	public static final String getProviderName() {
		return "google";
	}

	@Override
	public void close() throws IOException {
		synchronized (GoogleOAuth2Client.class) {
			// The count is lowered under the class lock; only the caller that takes it to zero or
			// below closes the client, outside the lock. Once closed, the client is not reopened
			// by later instance() calls.
			if (--holders > 0) {
				return;
			}
		}
		oauthClient.close();
	}
}
