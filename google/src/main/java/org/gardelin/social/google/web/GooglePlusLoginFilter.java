/*
 * Guards protected resources: a request reaches the chain only with a user account whose socialId
 * and provider are non-empty. The account comes from storage, or is rebuilt from a stored
 * credential, refreshed first when its access token is empty, followed by a profile fetch. Each
 * failure either answers 401 with a short reason, when codeOnly is set, or saves the current URL
 * and redirects to connect. On success the credential and account are saved again for later
 * requests.
 */
package org.gardelin.social.google.web;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.gardelin.common.utils.Preconditions;
import org.gardelin.oauth.client.exceptions.InvalidOAuthCredentialException;
import org.gardelin.oauth.client.exceptions.RefreshTokenRevokedException;
import org.gardelin.oauth.core.OAuthCredential;
import org.gardelin.social.core.BaseSocialAccount;
import org.gardelin.social.core.UserAccount;
import org.gardelin.social.core.utils.SocialUtils;
import org.gardelin.social.google.utils.GoogleOAuth2Client;

public class GooglePlusLoginFilter implements Filter {

	private static final Logger LOG = SocialUtils.getLogger();

	/**
	 * True makes every failure answer 401 with a reason instead of redirecting; absent or empty
	 * means false.
	 */
	private boolean codeOnly;
	private GoogleOAuth2Client googleOAuthClient;

	@Override
	public void init(FilterConfig conf) throws ServletException {
		String v = conf.getInitParameter("codeOnly");
		this.codeOnly = Preconditions.isEmptyString(v) ? false : Boolean
				.parseBoolean(v);
		// Takes one holder on the shared client; destroy releases it.
		this.googleOAuthClient = GoogleOAuth2Client.instance();
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;
		String completeURL = SocialUtils.getRequestFullUrl(req);
		UserAccount<?> curUser = (UserAccount<?>) SocialUtils
				.loadSocialAccount(req, resp);
		// A stored account skips all provider calls; its credential is saved again in the else
		// branch below.
		if (curUser == null) {
			OAuthCredential credential = SocialUtils
					.loadOAuthCredential(GoogleOAuth2Client.getProviderName(),
							req, resp);
			if (credential == null) {
				LOG.info(String
						.format("A guest user[%s] with empty token is trying to access restricted resource: %s.",
								req.getRemoteAddr(), completeURL));
				if (this.codeOnly) {
					resp.sendError(HttpServletResponse.SC_UNAUTHORIZED,
							"missing_credential");
				} else {
					SocialUtils.saveLastUrl(req, resp);
					redirectToConnectPage(req, resp);
				}
				return;
			}
			// Only an empty access token triggers a refresh; a non-empty one is used as is, and a
			// rejection surfaces in the getMyInfo step below.
			if (Preconditions.isEmptyString(credential.accessToken)) {
				String refreshToken = credential.getRefreshToken();
				if (Preconditions.isEmptyString(refreshToken)) {
					LOG.warn(String
							.format("A guest user[%s] with invalid access token is trying to access restricted resource: %s.",
									req.getRemoteAddr(), completeURL));
					if (this.codeOnly) {
						resp.sendError(HttpServletResponse.SC_UNAUTHORIZED,
								"invalid_credential");
					} else {
						SocialUtils.saveLastUrl(req, resp);
						redirectToConnectPage(req, resp);
					}
					return;
				} else {
					try {
						// refreshToken already retries an IOException once; a null result becomes
						// an IOException so both failures share one handler.
						credential = googleOAuthClient.refreshToken(
								refreshToken, req, resp);
						if (credential == null) {
							throw new IOException(
									"Failed to refresh token for unknown reason");
						}
					} catch (RefreshTokenRevokedException
							| IOException e) {
						LOG.warn(String
								.format("Unable to refresh access token with current refresh token for the guest user[%s] because of: %s.",
										req.getRemoteAddr(), e.getMessage()));
						// Nulled so the finally block saves null in place of the credential that
						// failed.
						credential = null;
						if (this.codeOnly) {
							resp.sendError(HttpServletResponse.SC_UNAUTHORIZED,
									"invalid_credential");
							return;
						} else {
							SocialUtils.saveLastUrl(req, resp);
							redirectToConnectPage(req, resp);
							return;
						}
					} finally {
						// Runs on success and failure alike, before the catch's return completes;
						// on success it stores the refreshed credential before the profile call.
						SocialUtils.saveOAuthCredential(GoogleOAuth2Client.getProviderName(),
								credential, req, resp);
					}
				}
			}
			try {
				// The credential is non-null here: both null cases returned above.
				curUser = googleOAuthClient.getMyInfo(credential);
				if (curUser == null) {
					throw new IOException(
							"Failed to retrieve account info for unknown reason");
				}
			} catch (InvalidOAuthCredentialException | IOException e) {
				LOG.warn(String
						.format("Unable to retrieve account info with current access token for the guest user[%s] because of: %s.",
								req.getRemoteAddr(), e.getMessage()));
				if (this.codeOnly) {
					resp.sendError(HttpServletResponse.SC_UNAUTHORIZED,
							"invalid_credential");
				} else {
					SocialUtils.saveLastUrl(req, resp);
					redirectToConnectPage(req, resp);
				}
				return;
			}
		} else {
			SocialUtils.saveOAuthCredential(GoogleOAuth2Client.getProviderName(),
					curUser.getCredential(), req, resp);
		}
		BaseSocialAccount socialAccount = curUser.getSocialAccount();
		// Checked for stored and freshly fetched accounts alike.
		if (socialAccount == null
				|| Preconditions
						.isEmptyString(socialAccount.socialId)
				|| Preconditions
						.isEmptyString(socialAccount.provider)) {
			LOG.warn(String.format("Invalid account info."));
			if (this.codeOnly) {
				resp.sendError(HttpServletResponse.SC_UNAUTHORIZED,
						"invalid_account");
			} else {
				SocialUtils.saveLastUrl(req, resp);
				redirectToConnectPage(req, resp);
			}
			return;
		} else {
			// Saved before the chain runs so later requests can take the stored-account branch.
			SocialUtils.saveSocialAccount(curUser, req, resp);
			LOG.info(String.format("The %s user %s[%s] is accessing: %s.",
					socialAccount.provider, socialAccount.socialId,
					req.getRemoteAddr(), completeURL));
			// The only path that passes the request on.
			chain.doFilter(request, response);
			return;
		}
	}

	private static void redirectToConnectPage(HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		// Plain connect path, so the connect servlet applies its own defaults for offline access
		// and prompt.
		String connectUrl = req.getContextPath()
				+ GoogleOAuth2Client.PATH_CONNECT;
		LOG.info(String.format("Redirecting to: %s", connectUrl));
		resp.sendRedirect(connectUrl);
	}

	@Override
	public void destroy() {
		try {
			if (googleOAuthClient != null) {
				// Releases this filter's hold on the shared client.
				googleOAuthClient.close();
			}
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
	}
}
