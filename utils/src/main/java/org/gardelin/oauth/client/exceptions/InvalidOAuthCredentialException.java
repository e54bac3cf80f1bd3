package org.gardelin.oauth.client.exceptions;

/**
 * The resource server refused the access token (HTTP 401).
 */
public class InvalidOAuthCredentialException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidOAuthCredentialException(final String message) {
        super(message);
    }
}
