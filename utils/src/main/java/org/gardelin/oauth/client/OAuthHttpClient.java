package org.gardelin.oauth.client;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.Closeable;
import java.io.IOException;
import java.util.Map;

import org.gardelin.oauth.client.exceptions.InvalidOAuthCredentialException;
import org.gardelin.oauth.client.exceptions.RefreshTokenRevokedException;
import org.gardelin.oauth.core.OAuthCredential;
import org.gardelin.oauth.core.v20.GrantType;
import org.gardelin.oauth.core.v20.ParameterStyle;
import org.gardelin.oauth.core.v20.ResponseType;

/**
 * An OAuth 2.0 client of one provider: the consent URL, the token endpoint and the provider's
 * resources.
 */
public interface OAuthHttpClient extends Closeable {

    String getAuthorizeURL(ResponseType responseType, String redirectUri, String state, String scope,
            Map<String, String> props);

    OAuthCredential retrieveAccessToken(ParameterStyle style, String code, GrantType grantType, String redirectUri)
            throws IOException;

    /**
     * The credential keeps the sent refresh token when the answer holds none.
     */
    OAuthCredential refreshToken(ParameterStyle style, String refreshToken, GrantType grantType)
            throws IOException, RefreshTokenRevokedException;

    /**
     * @param params Name/value pairs of the query.
     */
    JsonNode getRawResource(OAuthCredential credential, String url, String[] params)
            throws InvalidOAuthCredentialException, IOException;
}
