package org.gardelin.oauth.core.v20;

/**
 * Where the token request carries its parameters: BODY is a form-encoded POST body.
 */
public enum ParameterStyle {

    BODY
}
