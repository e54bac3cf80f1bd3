/*
 * Starts the authorization flow: each GET builds the provider's authorize URL and answers with a
 * 302 pointing at it. Defaults come from the init parameters offlineEnabled and extraScopes;
 * request parameters override them per call.
 */
package org.gardelin.social.google.web;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebInitParam;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.Logger;
import org.gardelin.common.utils.Preconditions;
import org.gardelin.social.core.utils.SocialUtils;
import org.gardelin.social.google.utils.GoogleOAuth2Client;

@WebServlet(urlPatterns = { GoogleOAuth2Client.PATH_CONNECT }, initParams = {
		@WebInitParam(name = "offlineEnabled", value = "false"),
		@WebInitParam(name = "extraScopes", value = "") })
public class GooglePlusConnectServlet extends HttpServlet {

	private static final long serialVersionUID = -7956079806620959442L;
	private static final Logger LOG = SocialUtils.getLogger();
	private boolean offlineEnabled;
	private String extraScopes;
	private GoogleOAuth2Client googleOAuthClient;

	// An absent or empty offlineEnabled means false; any other value goes through
	// Boolean.parseBoolean, so anything but "true" in any case is false.
	public void init(ServletConfig conf) throws ServletException {
		String v = conf.getInitParameter("offlineEnabled");
		this.offlineEnabled = Preconditions.isEmptyString(v) ? false : Boolean
				.parseBoolean(v);
		this.extraScopes = conf.getInitParameter("extraScopes");
		this.googleOAuthClient = GoogleOAuth2Client.instance();
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		String offlineS = req.getParameter("offline");
		// "offline", "approval_prompt" and "scopes" each override the default only when non-empty;
		// e.g. ?offline=true&approval_prompt=force, as GooglePlusRefreshTokenFilter sends, asks
		// for offline access with consent shown again.
		boolean offline = Preconditions.isEmptyString(offlineS) ? offlineEnabled
				: Boolean.parseBoolean(offlineS);
		String approvalPromptS = req.getParameter("approval_prompt");
		String approvalPrompt = Preconditions.isEmptyString(approvalPromptS) ? "auto"
				: approvalPromptS;
		String scopesS = req.getParameter("scopes");
		// A non-empty "scopes" replaces extraScopes instead of adding to them; either way they are
		// appended to the base scopes.
		String scopes = Preconditions.isEmptyString(scopesS) ? extraScopes
				: scopesS;
		// This call also stores the state in the session, so the callback must arrive in the same
		// session.
		String authorizeUrl = googleOAuthClient.getAuthorizationUrl(req, resp,
				offline, approvalPrompt, scopes);
		resp.setHeader("Location", authorizeUrl);
		// The status comes from sendError with the Location header set just before; the Location
		// is the provider's absolute URL.
		resp.sendError(HttpServletResponse.SC_MOVED_TEMPORARILY);
	}

	@Override
	public void destroy() {
		super.destroy();
		try {
			if (googleOAuthClient != null) {
				// Only lowers the holder count on the shared client.
				googleOAuthClient.close();
			}
		} catch (IOException e) {
			LOG.error(e.getMessage(), e);
		}
	}

}
