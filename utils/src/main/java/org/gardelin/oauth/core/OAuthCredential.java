package org.gardelin.oauth.core;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.gardelin.common.utils.Preconditions;

/**
 * The token answer of an OAuth 2.0 token endpoint. It lives in the HTTP session, so every field is
 * serializable; any field besides the four standard ones (e.g. id_token) is an extra param.
 */
public class OAuthCredential implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String accessToken;
    public final String tokenType;
    public final Long expiresIn;
    private final String refreshToken;
    private final HashMap<String, Object> extraParams = new HashMap<>();

    public OAuthCredential(final String accessToken, final String tokenType, final Long expiresIn, final String refreshToken) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.expiresIn = expiresIn;
        this.refreshToken = refreshToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public Map<String, Object> getExtraParams() {
        return extraParams;
    }

    public void addExtraParams(final String name, final Object value) {
        extraParams.put(name, value);
    }

    /**
     * @return <code>true</code> for a credential with a non-empty access token.
     */
    public static boolean isValid(final OAuthCredential credential) {
        return credential != null && !Preconditions.isEmptyString(credential.accessToken);
    }
}
