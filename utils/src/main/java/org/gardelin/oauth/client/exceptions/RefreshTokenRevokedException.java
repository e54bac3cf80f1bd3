package org.gardelin.oauth.client.exceptions;

/**
 * The token endpoint answered invalid_grant to a refresh: the refresh token is no longer valid.
 */
public class RefreshTokenRevokedException extends Exception {

    private static final long serialVersionUID = 1L;

    public RefreshTokenRevokedException(final String message) {
        super(message);
    }
}
