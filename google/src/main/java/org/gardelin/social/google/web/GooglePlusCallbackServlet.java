/*
 * Takes a holder on the shared client in init and releases it in destroy. Each GET runs its checks
 * in a fixed order: provider error, code exchange, credential validity, profile fetch, account
 * fields. Each failure ends the request with a redirect under the context path.
 */
package org.gardelin.social.google.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.gardelin.common.utils.Preconditions;
import org.gardelin.oauth.client.exceptions.InvalidOAuthCredentialException;
import org.gardelin.oauth.core.OAuthCredential;
import org.gardelin.social.core.BaseSocialAccount;
import org.gardelin.social.core.UserAccount;
import org.gardelin.social.core.utils.SocialUtils;
import org.gardelin.social.google.utils.GoogleOAuth2Client;

/**
 * Handles the provider's redirect back. It exchanges the code, stores the credential, loads the
 * profile and stores the user, then sends the browser to /social/verify. A refused consent goes to
 * the access-denied path; every other failure logs and restarts at the connect path.
 */
@WebServlet(urlPatterns = { GoogleOAuth2Client.PATH_CALLBACK })
public class GooglePlusCallbackServlet extends HttpServlet {

	private static final long serialVersionUID = -6572277840823073716L;
	private static final Logger LOG = SocialUtils.getLogger();

	// Set in init; destroy only releases this servlet's hold on the shared client.
	private GoogleOAuth2Client googleOAuthClient;
	
	@Override
	public void init() throws ServletException {
		super.init();
		googleOAuthClient = GoogleOAuth2Client.instance();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		OAuthCredential credential = null;
		// The provider answers a refused consent with an error and no code.
		if (req.getParameter("error") != null) {
			LOG.warn(String.format("Access denied because of %s.",
					req.getParameter("error")));
			redirectTo(GoogleOAuth2Client.PATH_ACCESS_DENIED, req, resp);
			return;
		}
		try {
			// Missing code or state, a state mismatch, or an exchange failing twice all arrive
			// here as IOException and restart at connect, which issues a new state.
			credential = googleOAuthClient.getAccessToken(req, resp);
		} catch (IOException e) {
			LOG.warn(String.format(
					"Unable to retrieve access token because of %s.",
					e.getLocalizedMessage()));
			redirectTo(GoogleOAuth2Client.PATH_CONNECT, req, resp);
			return;
		}
		if (credential != null && OAuthCredential.isValid(credential)) {
			// The credential is saved before the profile call, so it stays stored even when the
			// profile step fails and the user is sent back to connect.
			SocialUtils.saveOAuthCredential(GoogleOAuth2Client.getProviderName(), credential,
					req, resp);
			UserAccount<?> curUser = null;
			try {
				curUser = googleOAuthClient.getMyInfo(credential);
				// A null profile is turned into an IOException so it shares the handler with
				// request failures.
				if (curUser == null) {
					throw new IOException(
							"Failed to retrieve account info for unknown reason");
				}
			} catch (InvalidOAuthCredentialException | IOException e) {
				LOG.warn(String
						.format("Unable to retrieve account info with current access token for the guest user[%s] because of: %s.",
								req.getRemoteAddr(), e.getMessage()));
				redirectTo(GoogleOAuth2Client.PATH_CONNECT, req, resp);
				return;
			}
			BaseSocialAccount socialAccount = curUser.getSocialAccount();
			// Same account checks as GooglePlusLoginFilter; an account missing socialId or
			// provider is never stored.
			if (socialAccount == null
					|| Preconditions
							.isEmptyString(socialAccount.socialId)
					|| Preconditions
							.isEmptyString(socialAccount.provider)) {
				LOG.warn(String.format("Invalid account info."));
				redirectTo(GoogleOAuth2Client.PATH_CONNECT, req, resp);
				return;
			} else {
				// The account is stored before the redirect so the verify page and later requests
				// can load it.
				SocialUtils.saveSocialAccount(curUser, req, resp);
				redirectTo("/social/verify", req, resp);
				return;
			}
		} else {
			LOG.warn("Invalid access token, trying to reconnect ...");
			redirectTo(GoogleOAuth2Client.PATH_CONNECT, req, resp);
			return;
		}
	}

	private static void redirectTo(String path, HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		// Prefixes the context path, e.g. context "/app" and PATH_CONNECT give
		// "/app/social/google/connect".
		String url = req.getContextPath() + path;
		LOG.debug(String.format("Redirecting to: %s", url));
		resp.sendRedirect(url);
	}

	@Override
	public void destroy() {
		super.destroy();
		try {
			if (googleOAuthClient != null) {
				// Only lowers the holder count; the shared client closes when its last holder is
				// destroyed.
				googleOAuthClient.close();
			}
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
	}
}
