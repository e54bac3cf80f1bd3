package org.gardelin.oauth.core.v20;

public enum ResponseType {

    CODE("code");

    // The response_type value on the wire.
    public final String value;

    ResponseType(final String value) {
        this.value = value;
    }
}
