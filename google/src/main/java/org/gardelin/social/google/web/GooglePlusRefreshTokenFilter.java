/*
 * Lets a request through only when the stored user account has a credential with a non-empty
 * refresh token. Otherwise it saves the current URL and redirects to connect, asking for offline
 * access with consent shown again. It holds no client or state, so init and destroy do nothing.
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
import org.gardelin.social.core.UserAccount;
import org.gardelin.social.core.utils.SocialUtils;
import org.gardelin.social.google.utils.GoogleOAuth2Client;

public class GooglePlusRefreshTokenFilter implements Filter {

	private static final Logger LOG = SocialUtils.getLogger();

	@Override
	public void init(FilterConfig conf) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;
		UserAccount<?> curUser = (UserAccount<?>) SocialUtils
				.loadSocialAccount(req, resp);
		// Checked left to right, so a null account or credential never reaches getRefreshToken;
		// the access token itself is not checked here.
		if (curUser == null
				|| curUser.getCredential() == null
				|| Preconditions.isEmptyString(curUser.getCredential()
						.getRefreshToken())) {
			redirectToRequestTokenPage(req, resp);
			return;
		}
		chain.doFilter(request, response);
	}

	private static void redirectToRequestTokenPage(HttpServletRequest req,
			HttpServletResponse resp) throws IOException {
		// Saves the current URL first, as GooglePlusLoginFilter does before its redirects.
		SocialUtils.saveLastUrl(req, resp);
		String connectUrl = req.getContextPath()
				+ GoogleOAuth2Client.PATH_CONNECT
				+ "?offline=true&approval_prompt=force";
		LOG.debug(String.format("Redirecting to: %s", connectUrl));
		resp.sendRedirect(connectUrl);
	}

	@Override
	public void destroy() {
	}
}
