package org.gardelin.oauth.core.v20;

public enum GrantType {

    AUTHORIZATION_CODE("authorization_code"), REFRESH_TOKEN("refresh_token");

    // The grant_type value on the wire.
    public final String value;

    GrantType(final String value) {
        this.value = value;
    }
}
