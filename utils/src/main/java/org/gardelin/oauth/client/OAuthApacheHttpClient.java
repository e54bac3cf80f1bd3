/*
 * Talks OAuth 2.0 to the endpoints named in a JSON classpath resource, over one Apache HttpClient
 * held for the object's lifetime. newInstance reads that configuration; getAuthorizeURL only
 * builds a URL, while retrieveAccessToken and refreshToken both POST a form through postToken and
 * turn the JSON answer into an OAuthCredential with toCredential. getRawResource calls a protected
 * resource with the credential's access token as a bearer header and maps a 401 to
 * InvalidOAuthCredentialException. close releases the HTTP client and is meant to end each
 * instance's use, as the test's try-with-resources does.
 */
package org.gardelin.oauth.client;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.gardelin.oauth.client.exceptions.InvalidOAuthCredentialException;
import org.gardelin.oauth.client.exceptions.RefreshTokenRevokedException;
import org.gardelin.oauth.core.OAuthCredential;
import org.gardelin.oauth.core.v20.GrantType;
import org.gardelin.oauth.core.v20.ParameterStyle;
import org.gardelin.oauth.core.v20.ResponseType;

/**
 * OAuthHttpClient on Apache HttpClient. The HTTP client takes the JVM's proxy and trust store
 * settings (https.proxyHost, javax.net.ssl.trustStore, ...).
 */
public final class OAuthApacheHttpClient implements OAuthHttpClient {

    private final static ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Created once per instance and reused by every request until close releases it.
     */
    private final CloseableHttpClient httpClient = HttpClients.createSystem();
    private final String clientId;
    private final String clientSecret;
    private final String authorizeUrl;
    private final String tokenUrl;

    private OAuthApacheHttpClient(final JsonNode config) {
        // Jackson's path and asText give an empty string for an absent field, so a resource
        // without one of these four fields loads without error here.
        this.clientId = config.path("client_id").asText();
        this.clientSecret = config.path("client_secret").asText();
        this.authorizeUrl = config.path("authorize_url").asText();
        this.tokenUrl = config.path("token_url").asText();
    }

    /**
     * @param resource A JSON classpath resource with client_id, client_secret, authorize_url and
     *            token_url; the web application's own copy wins over the library's.
     */
    public static final OAuthApacheHttpClient newInstance(final String resource) {
        // A missing resource becomes an IllegalStateException and a read or parse failure an
        // UncheckedIOException, so callers handle no checked exception; the stream is closed in
        // both cases.
        try (InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalStateException(String.format("Missing OAuth client resource %s.", resource));
            }
            return new OAuthApacheHttpClient(MAPPER.readTree(in));
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String getAuthorizeURL(final ResponseType responseType, final String redirectUri, final String state,
            final String scope, final Map<String, String> props) {
        // The standard parameters come first in this order; each props entry is appended after
        // them, so props must not be null, and a name already used here appears twice rather than
        // replacing it.
        final List<NameValuePair> query = pairs("response_type", responseType.value, "client_id", clientId,
                "redirect_uri", redirectUri, "state", state, "scope", scope);
        props.forEach((name, value) -> query.add(new BasicNameValuePair(name, value)));
        return toUri(authorizeUrl, query).toString();
    }

    @Override
    public OAuthCredential retrieveAccessToken(final ParameterStyle style, final String code,
            final GrantType grantType, final String redirectUri) throws IOException {
        // No fallback refresh token is passed, so the credential has one only when the answer
        // holds refresh_token, as GoogleStandIn gives for an offline code.
        return toCredential(postToken(grantType, "code", code, "redirect_uri", redirectUri), null);
    }

    @Override
    public OAuthCredential refreshToken(final ParameterStyle style, final String refreshToken,
            final GrantType grantType) throws IOException, RefreshTokenRevokedException {
        final Map<String, Object> answer = postToken(grantType, "refresh_token", refreshToken);
        // invalid_grant is checked before toCredential, which would otherwise turn it into a plain
        // IOException, so callers can tell a refused refresh token apart.
        if ("invalid_grant".equals(answer.get("error"))) {
            throw new RefreshTokenRevokedException(String.format("Refresh token refused: %s", answer));
        }
        // The sent refresh token is the fallback, so a refresh answer without refresh_token keeps
        // the old one in the new credential.
        return toCredential(answer, refreshToken);
    }

    @Override
    public JsonNode getRawResource(final OAuthCredential credential, final String url, final String[] params)
            throws InvalidOAuthCredentialException, IOException {
        // params alternate names and values; pairs drops an unpaired last element.
        final HttpGet get = new HttpGet(toUri(url, pairs(params)));
        get.setHeader("Authorization", "Bearer " + credential.accessToken);
        try (CloseableHttpResponse response = httpClient.execute(get)) {
            final int status = response.getStatusLine().getStatusCode();
            // The body is read before the status checks so that both exceptions can carry the
            // server's answer; try-with-resources releases the connection.
            final String body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status == HttpStatus.SC_UNAUTHORIZED) {
                throw new InvalidOAuthCredentialException(String.format("Access token refused by %s: %s", url, body));
            }
            // Only statuses below 300 reach the JSON parse; any other 3xx, 4xx or 5xx becomes an
            // IOException with the body.
            if (status >= 300) {
                throw new IOException(String.format("HTTP %d from %s: %s", status, url, body));
            }
            return MAPPER.readTree(body);
        }
    }

    // The parameters and the client's own id and secret go in a form body (ParameterStyle.BODY).
    private Map<String, Object> postToken(final GrantType grantType, final String... params) throws IOException {
        // The caller's pairs come first, then grant_type and the client's id and secret; a refresh
        // thus sends refresh_token, grant_type=refresh_token, client_id and client_secret.
        final List<NameValuePair> form = pairs(params);
        form.addAll(pairs("grant_type", grantType.value, "client_id", clientId, "client_secret", clientSecret));
        final HttpPost post = new HttpPost(tokenUrl);
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        try (CloseableHttpResponse response = httpClient.execute(post)) {
            // The answer is parsed whatever the HTTP status, so an error such as
            // {"error":"invalid_grant"} reaches the callers as a map; a body that is not JSON
            // raises Jackson's exception, which is an IOException.
            return MAPPER.readValue(EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8),
                    new TypeReference<Map<String, Object>>() {
                    });
        }
    }

    /**
     * Any field of the answer besides the four standard ones, e.g. id_token, becomes an extra param.
     */
    private static OAuthCredential toCredential(final Map<String, Object> answer, final String refreshToken)
            throws IOException {
        // Any error field, or an access_token that is absent or not a string, counts as a refusal;
        // GoogleStandIn's {"error":"invalid_client"} lands here, for example.
        if (answer.containsKey("error") || !(answer.get("access_token") instanceof String)) {
            throw new IOException(String.format("Token request refused: %s", answer));
        }
        // Each standard field is removed from answer as it is read, so answer is changed in place
        // and only the other fields are left for the loop below; expires_in 3600 as a JSON number
        // gives 3600L, while a string "3600" is not a Number and gives null.
        final Object expiresIn = answer.remove("expires_in");
        final OAuthCredential credential = new OAuthCredential((String) answer.remove("access_token"),
                Objects.toString(answer.remove("token_type"), null),
                expiresIn instanceof Number ? ((Number) expiresIn).longValue() : null,
                Objects.toString(answer.remove("refresh_token"), refreshToken));
        answer.forEach(credential::addExtraParams);
        return credential;
    }

    private static List<NameValuePair> pairs(final String... nameValues) {
        final List<NameValuePair> pairs = new ArrayList<>();
        // The bound i + 1 < length drops an unpaired last element: ("a", "1", "b") gives only a=1.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            pairs.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
        }
        return pairs;
    }

    private static URI toUri(final String url, final List<NameValuePair> query) {
        try {
            // URIBuilder keeps any query already in url and appends these pairs encoded; a
            // malformed url becomes an unchecked IllegalArgumentException.
            return new URIBuilder(url).addParameters(query).build();
        } catch (final URISyntaxException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // Closes the one HTTP client that all requests of this instance share.
        httpClient.close();
    }
}
