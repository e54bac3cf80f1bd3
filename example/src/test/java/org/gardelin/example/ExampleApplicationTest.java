/*
 * Starts the example web application in an embedded Jetty on a free port, with GoogleStandIn
 * answering for Google's hosts, and walks each sign-in flow hop by hop as a browser would.
 * Redirects are never followed: location asserts a 302 and returns its target, and the next get
 * opens it, so connect, consent, callback and verify are each checked on their own. Each test
 * builds its browsers with fresh cookie jars, so it starts signed out, while the server and
 * GoogleStandIn, started once in start, serve all tests. The API tests hand over a refresh token
 * by header, query parameter or cookie and read the reason from the 401 body.
 */
package org.gardelin.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.CookieManager;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.gardelin.oauth.client.OAuthApacheHttpClient;
import org.gardelin.oauth.core.v20.GrantType;
import org.gardelin.oauth.core.v20.ParameterStyle;
import org.gardelin.social.core.utils.SocialUtils;
import org.gardelin.social.google.utils.GoogleOAuth2Client;
import org.gardelin.social.google.web.GooglePlusCallbackServlet;
import org.gardelin.social.google.web.GooglePlusConnectServlet;
import org.gardelin.social.web.SocialVerifyServlet;
import org.gardelin.stubs.GoogleStandIn;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The sign-in flows of the example application: its web.xml filters, the annotated
 * servlets, and Google's URLs reaching the stand-in through the JVM settings that Surefire gives.
 */
public class ExampleApplicationTest {

    /**
     * The base scopes that connect is expected to request; the assertions compare their
     * form-encoded text, in which the joining space becomes '+'.
     */
    private static final String SCOPES = "https://www.googleapis.com/auth/plus.login "
            + "https://www.googleapis.com/auth/plus.profile.emails.read";

    private static Server server;
    private static String base;
    private static String connect;

    @BeforeClass
    public static void start() throws Exception {
        // GoogleStandIn listens as the HTTPS proxy on the port given in https.proxyPort and reads
        // its files relative to the directory above the working directory, taken as the project
        // root; it must be up before any Google URL is opened.
        new GoogleStandIn(Integer.getInteger("https.proxyPort"), Paths.get(".."));
        // Port 0 lets the connector take any free port, which is read back once the server has
        // started.
        server = new Server(0);
        // The web.xml under src/main/webapp is loaded from here, with the root context path, so
        // base + "/" is the application root.
        final WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // The servlets that a container registers by their annotations.
        context.addServlet(GooglePlusConnectServlet.class, GoogleOAuth2Client.PATH_CONNECT);
        context.addServlet(GooglePlusCallbackServlet.class, GoogleOAuth2Client.PATH_CALLBACK);
        context.addServlet(SocialVerifyServlet.class, "/social/verify");
        context.addServlet(SignOutServlet.class, SocialUtils.PATH_SIGNOUT);
        server.setHandler(context);
        server.start();
        // The real port exists only after start, so base and connect can only be built here.
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        connect = base + GoogleOAuth2Client.PATH_CONNECT;
    }

    @AfterClass
    public static void stop() throws Exception {
        // Only Jetty is stopped; GoogleStandIn runs on daemon threads, which end with the JVM.
        server.stop();
    }

    @Test
    public void connectSendsTheConsentUrl() throws Exception {
        final HttpClient browser = browser();
        // The first hop of connect is a 302 to the consent URL, which is only inspected here, not
        // opened.
        final String consent = location(get(browser, connect));
        assertTrue(consent, consent.startsWith("https://accounts.google.com/o/oauth2/auth?response_type=code&"));
        assertTrue(consent, consent.contains("&redirect_uri=" + encode(base + GoogleOAuth2Client.PATH_CALLBACK) + "&"));
        assertTrue(consent, consent.contains("&scope=" + encode(SCOPES) + "&"));
        assertTrue(consent, consent.contains("&access_type=online") && consent.contains("&approval_prompt=auto"));
        // No one has signed in yet, so connect has no account to offer as a hint.
        assertTrue(consent, !consent.contains("login_hint"));
        // Request parameters override the init parameters; extra scopes follow the base ones.
        final String offline = location(get(browser, connect + "?offline=true&approval_prompt=force&scopes=email"));
        assertTrue(offline, offline.contains("&scope=" + encode(SCOPES + " email") + "&"));
        assertTrue(offline, offline.contains("&access_type=offline") && offline.contains("&approval_prompt=force"));
        signIn(browser, connect);
        assertTrue(location(get(browser, connect)).contains("&login_hint=alice%40example.com"));
    }

    @Test
    public void browserLoginReturnsToTheGuardedPage() throws Exception {
        final HttpClient browser = browser();
        // A signed-out request for a guarded page redirects to connect, and the page URL, query
        // included, is kept for after sign-in.
        assertEquals(connect, location(get(browser, base + "/private/?page=1")));
        signIn(browser, connect);
        // Verify sends the browser back to the kept page, query and all.
        assertEquals(base + "/private/?page=1", location(get(browser, base + "/social/verify")));
        assertEquals(200, get(browser, base + "/private/?page=1").statusCode());
        // The saved URL is used once.
        assertEquals(base + "/", location(get(browser, base + "/social/verify")));
    }

    @Test
    public void callbackFailuresGoBackToConnect() throws Exception {
        final HttpClient browser = browser();
        // callback is GoogleStandIn's redirect back to the application with a fresh code and the
        // state, not yet opened; each line below opens a tampered copy of it.
        final String callback = consent(browser, connect);
        // Removing "code=...&" works because GoogleStandIn writes code before state in the
        // redirect.
        assertEquals(connect, location(get(browser, callback.replaceFirst("code=[^&]*&", ""))));
        // Prefixing x to the state value makes it differ from the state issued at connect.
        assertEquals(connect, location(get(browser, callback.replace("state=", "state=x"))));
        // A changed code is unknown to the token endpoint, so the exchange fails.
        assertEquals(connect, location(get(browser, callback.replace("code=", "code=x"))));
        // A refusal comes back with an error and no code, and ends at the access-denied page.
        final String denied = location(get(browser, callback.replaceFirst("code=[^&]*", "error=access_denied")));
        assertEquals(base + GoogleOAuth2Client.PATH_ACCESS_DENIED, denied);
        // The stand-in's account without a display name is rejected.
        final String nameless = location(get(browser, location(get(browser, connect))
                + "&login_hint=nameless%40example.com"));
        assertEquals(connect, location(get(browser, nameless)));
        // The failed sign-in left no user behind, so the guarded page still redirects.
        assertEquals(connect, location(get(browser, base + "/private/")));
    }

    @Test
    public void apiAnswers401OrPassesWithARefreshToken() throws Exception {
        // With no header, parameter or cookie, /api/ answers 401 and names the missing credential
        // in the body.
        assertUnauthorized("missing_credential", get(browser(), base + "/api/"));
        final String refreshToken = refreshToken();
        final HttpClient client = browser();
        final HttpResponse<String> passed = get(client, base + "/api/", "google.credential.refresh_token", refreshToken);
        assertEquals(200, passed.statusCode());
        // The same client passes without the header, so the first call left a cookie in this
        // client's jar that carries the sign-in.
        assertEquals(200, get(client, base + "/api/").statusCode());
    }

    @Test
    public void credentialLoadOrder() throws Exception {
        final String refreshToken = refreshToken();
        final String parameter = base + "/api/?google.credential.refresh_token=" + refreshToken;
        // The header comes before the parameter.
        assertUnauthorized("invalid_credential", get(browser(), parameter, "google.credential.refresh_token", "x"));
        // Without the header the same parameter passes, so the 401 above came from the header's
        // value "x".
        assertEquals(200, get(browser(), parameter).statusCode());
        // An ID token cookie alone holds no token to refresh.
        assertUnauthorized("invalid_credential", get(browser(), base + "/api/", "Cookie", "google.credential.id_token=x"));
        // The session's credential, here of a rejected profile, comes before the header.
        final HttpClient browser = browser();
        get(browser, location(get(browser, location(get(browser, connect)) + "&login_hint=nameless%40example.com")));
        assertUnauthorized("invalid_credential", get(browser, base + "/api/", "google.credential.refresh_token", refreshToken));
    }

    @Test
    public void offlinePagesNeedARefreshToken() throws Exception {
        final HttpClient browser = browser();
        final String offlineConnect = connect + "?offline=true&approval_prompt=force";
        // A signed-out browser on /offline/ is sent to connect asking for offline access with a
        // forced prompt.
        assertEquals(offlineConnect, location(get(browser, base + "/offline/")));
        signIn(browser, connect);
        // An online sign-in brings no refresh token, so /offline/ still redirects.
        assertEquals(offlineConnect, location(get(browser, base + "/offline/")));
        signIn(browser, offlineConnect);
        assertEquals(200, get(browser, base + "/offline/").statusCode());
    }

    @Test
    public void signOutDropsTheUserAndTheIdTokenCookie() throws Exception {
        final CookieManager cookies = new CookieManager();
        final HttpClient browser = browser(cookies);
        signIn(browser, connect);
        // The CookieManager is held here so the jar can be inspected; signing in set the ID token
        // cookie.
        assertTrue(cookies.getCookieStore().getCookies().toString().contains("google.credential.id_token="));
        assertEquals(base + "/", location(get(browser, base + SocialUtils.PATH_SIGNOUT)));
        // The removal cookie from sign-out makes the jar drop it, and the session is gone too, as
        // the next two requests show.
        assertTrue(!cookies.getCookieStore().getCookies().toString().contains("google.credential.id_token="));
        assertEquals(connect, location(get(browser, base + "/private/")));
        assertUnauthorized("missing_credential", get(browser, base + "/api/"));
    }

    // A refresh token of an offline consent, as an API client gets it at Google's token endpoint.
    private static String refreshToken() throws Exception {
        // The callback URL is taken but never opened, so its code is still unused at GoogleStandIn
        // and can be exchanged here exactly once.
        final String callback = consent(browser(), connect + "?offline=true");
        try (OAuthApacheHttpClient client = OAuthApacheHttpClient.newInstance("social/google/client.json")) {
            // The code is cut out of the callback URL, and the redirect URI sent must equal the
            // one the code was issued for, or GoogleStandIn answers invalid_grant;
            // try-with-resources closes the client afterwards.
            return client.retrieveAccessToken(ParameterStyle.BODY, callback.replaceAll(".*code=([^&]*).*", "$1"),
                    GrantType.AUTHORIZATION_CODE, base + GoogleOAuth2Client.PATH_CALLBACK).getRefreshToken();
        }
    }

    // Connect, then the stand-in's consent: the callback URL, not yet opened.
    private static String consent(final HttpClient browser, final String connectUrl) throws Exception {
        return location(get(browser, location(get(browser, connectUrl))));
    }

    private static void signIn(final HttpClient browser, final String connectUrl) throws Exception {
        // Opening the callback completes sign-in and redirects to /social/verify, which is
        // asserted but not opened, so any kept page is left for the caller to reach.
        assertEquals(base + "/social/verify", location(get(browser, consent(browser, connectUrl))));
    }

    private static void assertUnauthorized(final String reason, final HttpResponse<String> response) {
        assertEquals(401, response.statusCode());
        assertTrue(response.body(), response.body().contains(reason));
    }

    private static HttpClient browser() {
        // A fresh cookie jar, so the browser starts with no session and no cookies.
        return browser(new CookieManager());
    }

    // Google's hosts go through the stand-in by the JVM's proxy setting; redirects are not followed.
    private static HttpClient browser(final CookieManager cookies) {
        return HttpClient.newBuilder().cookieHandler(cookies).proxy(ProxySelector.getDefault()).build();
    }

    private static HttpResponse<String> get(final HttpClient browser, final String url, final String... headers)
            throws Exception {
        final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        // headers alternate name and value, so their count must be even; an odd count fails with
        // an index out of range.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        return browser.send(request.build(), BodyHandlers.ofString());
    }

    private static String location(final HttpResponse<?> response) {
        // Every hop must be a 302; its Location is returned for the next get, and a missing header
        // fails the test through Optional.get.
        assertEquals(302, response.statusCode());
        return response.headers().firstValue("Location").get();
    }

    /**
     * URLEncoder form-encodes, so a space becomes '+' and '@' becomes %40, the forms the
     * assertions look for in the consent URL.
     */
    private static String encode(final String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
