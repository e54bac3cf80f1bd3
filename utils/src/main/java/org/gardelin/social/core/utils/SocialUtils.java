/*
 * Keeps a signed-in social account and its OAuth credential for a servlet user. The account and
 * the credential live in the HTTP session under fixed attribute names, and an ID token found in
 * the credential's extra params is also written to a cookie. Saving an account saves its
 * credential under the account's provider string as a prefix; removing the account first loads it,
 * so the matching credential and cookie can be cleared too. Loading a credential prefers the
 * session copy; otherwise it rebuilds a partial one from a refresh token in a request header or
 * parameter and an ID token in a header, parameter or cookie. It also builds absolute URLs, keeps
 * a one-shot return URL for a login flow, and hands out one shared Jackson mapper and logger.
 */
package org.gardelin.social.core.utils;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.gardelin.common.utils.Preconditions;
import org.gardelin.common.web.utils.CookieUtils;
import org.gardelin.oauth.core.OAuthCredential;
import org.gardelin.social.core.SocialAccount;

/**
 * Static helpers only; every method that touches state calls req.getSession() with no argument,
 * which creates a session when the request has none.
 */
public final class SocialUtils {

    // Default user verify URL.
    public static final String PATH_USER_VERIFY = "/user/verify";

    // Default sign-out URL.
    public static final String PATH_SIGNOUT = "/signout";

    private final static Logger DEFAULT_LOGGER = LogManager.getLogger(SocialUtils.class.getName());

    private final static JsonFactory JSON_FACTORY = new JsonFactory();

    private final static ObjectMapper OBJECT_MAPPER = new ObjectMapper(JSON_FACTORY);

    /**
     * Max age of the ID token cookie: TimeUnit.HOURS.toSeconds(1) gives 3600 seconds.
     */
    private static int DEFAULT_COOKIE_EXPIRES_IN_SEC_ID_TOKEN = (int) TimeUnit.HOURS.toSeconds(1);

    /**
     * Only a non-null account whose isValid() is true is stored; otherwise the session and cookies
     * are left untouched. The provider string becomes the credential prefix, so later calls to
     * loadOAuthCredential or removeOAuthCredential must pass the same provider.
     */
    public static final void saveSocialAccount(
            final SocialAccount socialAccount, final HttpServletRequest req, final HttpServletResponse resp) {
        final HttpSession session = req.getSession();
        if (socialAccount != null && socialAccount.isValid()) {
            getLogger().trace(String.format(
                    "Saving social account %s in session %s for user %s.", socialAccount, session.getId(), req.getRemoteAddr()));
            session.setAttribute("social.account", socialAccount);
            // When the provider is empty, saveOAuthCredential returns at once, so the account is
            // stored without any credential.
            saveOAuthCredential(socialAccount.getProvider(), socialAccount.getCredential(), req, resp);
        } else {
            getLogger().trace(String.format(
                    "Invalid social account %s, skip saving in session %s for user %s.", socialAccount, session.getId(), req.getRemoteAddr()));
        }
    }

    /**
     * The account is loaded first because its provider is the only way to find the credential
     * attribute and cookie to clear. The account attribute is removed even when no valid account
     * was found.
     */
    public static final void removeSocialAccount(final HttpServletRequest req, final HttpServletResponse resp) {
        final SocialAccount socialAcc = loadSocialAccount(req, resp);
        if (socialAcc != null && socialAcc.isValid()) {
            removeOAuthCredential(socialAcc.getProvider(), req, resp);
        }
        final HttpSession session = req.getSession();
        getLogger().trace(String.format("Removing social account in session %s for user %s.", session.getId(), req.getRemoteAddr()));
        session.removeAttribute("social.account");
    }

    /**
     * Returns null when the attribute is missing or holds an object of another type.
     */
    public static final SocialAccount loadSocialAccount(final HttpServletRequest req, final HttpServletResponse resp) {
        final HttpSession session = req.getSession();
        final Object curUser = session.getAttribute("social.account");
        final SocialAccount userAccount;
        if (curUser instanceof SocialAccount) {
            userAccount = (SocialAccount) curUser;
            getLogger().trace(String.format(
                    "Loaded social account %s in session  %s for user %s.", userAccount, session.getId(), req.getRemoteAddr()));
        } else {
            userAccount = null;
            getLogger().trace(String.format("No social account found in session %s for user %s.", session.getId(), req.getRemoteAddr()));
        }
        return userAccount;
    }

    /**
     * An empty prefix or a null credential returns without storing anything. With prefix "foo" the
     * credential goes to session attribute "foo.credential", and an ID token in its extra params
     * goes to cookie "foo.credential.id_token" for 3600 seconds, so loadOAuthCredential can still
     * find it after the session ends.
     */
    public static final void saveOAuthCredential(final String prefix,
            final OAuthCredential credential, final HttpServletRequest req, final HttpServletResponse resp) {
        if (Preconditions.isEmptyString(prefix)) {
            return;
        }
        final HttpSession session = req.getSession();
        if (credential == null) {
            getLogger().trace(String.format(
                    "Invalid OAuthCredential %s, skip saving in session %s for user %s.", credential, session.getId(), req.getRemoteAddr()));
            return;
        }
        getLogger().trace(String.format(
                "Saving OAuthCredential %s in session %s for user %s.", credential, session.getId(), req.getRemoteAddr()));
        // Save the OAuth credential.
        session.setAttribute(prefix + ".credential", credential);
        // Save the ID token in cookies only.
        if (credential.getExtraParams() != null && !credential.getExtraParams().isEmpty()) {
            // The extra param may be any object; its toString() becomes the cookie value, and
            // saveIdToken skips an empty result.
            final Object idTokenObj = credential.getExtraParams().get("id_token");
            if (idTokenObj != null) {
                saveIdToken(prefix, idTokenObj.toString(), req, resp);
            }
        }
    }

    /**
     * Only the session copy and the ID token cookie are cleared; the refresh token is never
     * written to a cookie by this class, so there is none to remove.
     */
    public static final void removeOAuthCredential(
            final String prefix, final HttpServletRequest req, final HttpServletResponse resp) {
        final HttpSession session = req.getSession();
        getLogger().trace(String.format("Removing OAuthCredential in session %s for user %s.", session.getId(), req.getRemoteAddr()));
        // Remove OAuth credential in session.
        session.removeAttribute(prefix + ".credential");
        getLogger().trace(String.format("Removing ID token in cookies for user %s.", req.getRemoteAddr()));
        // Remove ID token in cookies.
        CookieUtils.removeCookie(prefix + ".credential.id_token", req, resp);
    }

    /**
     * The session copy wins and is returned unchanged. Otherwise a credential is built only when a
     * refresh token or an ID token is found, with null for its first three constructor arguments.
     * A rebuilt credential is not put back into the session, so each call without a session copy
     * repeats the lookup.
     */
    public static final OAuthCredential loadOAuthCredential(final String prefix,
            final HttpServletRequest req, final HttpServletResponse resp) {
        final HttpSession session = req.getSession();
        OAuthCredential credential = null;
        final Object sessionCredential = session.getAttribute(prefix + ".credential");
        if (sessionCredential instanceof OAuthCredential) {
            // Exist OAuthCredential in session, load it with priority.
            credential = (OAuthCredential) sessionCredential;
            getLogger().trace(String.format(
                    "Loaded OAuth credential %s in session %s for user %s", credential, session.getId(), req.getRemoteAddr()));
            return credential;
        } else {
            // No OAuthCredential in session, go search the request and cookies to load
            // refresh_token and id_token.
            getLogger().trace(String.format("No OAuth credential found in session %s for user %s", session.getId(), req.getRemoteAddr()));
        }
        final String refreshToken = loadRefreshToken(prefix, req, resp);
        final String idToken = loadIdToken(prefix, req, resp);
        // For example, header "foo.credential.refresh_token: abc" and no ID token anywhere gives a
        // credential with refresh token "abc" and no extra params; with neither token, null is
        // returned.
        if (Preconditions.isEmptyString(refreshToken) && Preconditions.isEmptyString(idToken)) {
            getLogger().trace(String.format("No valid refresh token and ID token found for user %s", req.getRemoteAddr()));
            // credential is still null on this path.
            return credential;
        }
        credential = new OAuthCredential(null, null, null, refreshToken);
        if (!Preconditions.isEmptyString(idToken)) {
            credential.addExtraParams("id_token", idToken);
        }
        getLogger().trace(String.format("Loaded OAuth credential %s for user %s", credential, req.getRemoteAddr()));
        return credential;
    }

    /**
     * The cookie name must match the one loadIdToken and removeOAuthCredential use, or a saved
     * token can no longer be read or cleared.
     */
    private static final void saveIdToken(final String prefix, final String idToken, final HttpServletRequest req, final HttpServletResponse resp) {
        if (Preconditions.isEmptyString(prefix) || Preconditions.isEmptyString(idToken)) {
            return;
        }
        getLogger().trace(String.format("Saving ID token in cookies for user %s.", req.getRemoteAddr()));
        CookieUtils.putCookie(prefix + ".credential.id_token", idToken, DEFAULT_COOKIE_EXPIRES_IN_SEC_ID_TOKEN, req, resp);
    }

    /**
     * @return The ID token found, or <code>null</code>.
     */
    private static final String loadIdToken(final String prefix, final HttpServletRequest req, final HttpServletResponse resp) {
        // Load ID token in priority sequence: request header, request body, cookies(last).
        String idToken = req.getHeader(prefix + ".credential.id_token");
        if (!Preconditions.isEmptyString(idToken)) {
            getLogger().trace(String.format("Found ID token in request header for user %s", req.getRemoteAddr()));
            return idToken;
        }
        idToken = req.getParameter(prefix + ".credential.id_token");
        if (!Preconditions.isEmptyString(idToken)) {
            getLogger().trace(String.format("Found ID token in request body for user %s", req.getRemoteAddr()));
            return idToken;
        }
        // Cookies are checked last, so a token sent in a header or parameter overrides one left in
        // the cookie by saveIdToken.
        idToken = CookieUtils.getCookieValue(prefix + ".credential.id_token", req);
        if (!Preconditions.isEmptyString(idToken)) {
            getLogger().trace(String.format("Found ID token in cookies for user %s", req.getRemoteAddr()));
            return idToken;
        }
        getLogger().trace(String.format("No ID token found in both request header and body even cookies for user %s", req.getRemoteAddr()));
        return null;
    }

    /**
     * @return The refresh token found, or <code>null</code>.
     */
    private static final String loadRefreshToken(final String prefix, final HttpServletRequest req, final HttpServletResponse resp) {
        // Load refresh token in priority sequence: request header, request body.
        String refreshToken = req.getHeader(prefix + ".credential.refresh_token");
        if (!Preconditions.isEmptyString(refreshToken)) {
            getLogger().trace(String.format("Found refresh token in request header for user %s", req.getRemoteAddr()));
            return refreshToken;
        }
        // getParameter covers the query string as well as a form body. There is no cookie
        // fallback, matching saveOAuthCredential, which never writes a refresh token cookie.
        refreshToken = req.getParameter(prefix + ".credential.refresh_token");
        if (!Preconditions.isEmptyString(refreshToken)) {
            getLogger().trace(String.format("Found refresh token in request body for user %s", req.getRemoteAddr()));
            return refreshToken;
        }
        getLogger().trace(String.format("No refresh token found in both request header and body for user %s", req.getRemoteAddr()));
        return null;
    }

    /**
     * @return The absolute URL of a path of this web application, e.g. an OAuth redirect URI.
     */
    public static final String getServletFullUrl(final HttpServletRequest req, final String path) {
        final String scheme = req.getScheme();
        final int port = req.getServerPort();
        // The port is left out where it is the scheme's default.
        final boolean defaultPort = ("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443);
        return scheme + "://" + req.getServerName() + (defaultPort ? "" : ":" + port) + req.getContextPath() + path;
    }

    public static final String getRequestFullUrl(final HttpServletRequest req) {
        final String query = req.getQueryString();
        // getRequestURL leaves out the query string, so it is added back; a null query adds no
        // "?".
        return req.getRequestURL() + (query == null ? "" : "?" + query);
    }

    /**
     * Keeps the current URL in the session, so the login flow can return there.
     */
    public static final void saveLastUrl(final HttpServletRequest req, final HttpServletResponse resp) {
        final HttpSession session = req.getSession();
        final String lastUrl = getRequestFullUrl(req);
        getLogger().trace(String.format(
                "Saving last URL %s in session %s for user %s.", lastUrl, session.getId(), req.getRemoteAddr()));
        // Each call replaces any URL kept earlier in the same session.
        session.setAttribute("social.lastUrl", lastUrl);
    }

    /**
     * @return The URL kept by saveLastUrl, or <code>null</code>; it is removed from the session.
     */
    public static final String removeLastUrl(final HttpServletRequest req, final HttpServletResponse resp) {
        final HttpSession session = req.getSession();
        final Object lastUrl = session.getAttribute("social.lastUrl");
        // Removing on read makes the URL one-shot: a second call returns null until saveLastUrl
        // runs again.
        session.removeAttribute("social.lastUrl");
        return lastUrl instanceof String ? (String) lastUrl : null;
    }

    public static JsonFactory getJsonFactory() {
        return JSON_FACTORY;
    }

    /**
     * One mapper shared by every caller; a configuration change made through it affects all of
     * them.
     */
    public static ObjectMapper getObjectMapper() {
        return OBJECT_MAPPER;
    }

    public static Logger getLogger() {
        return DEFAULT_LOGGER;
    }

    /**
     * Returns a logger by name from LogManager; the no-argument form returns the class logger that
     * every method here writes its trace messages to.
     */
    public static Logger getLogger(final String name) {
        return LogManager.getLogger(name);
    }
}
