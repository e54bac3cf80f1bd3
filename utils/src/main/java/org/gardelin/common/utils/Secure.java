package org.gardelin.common.utils;

import java.security.SecureRandom;
import java.util.Base64;

public final class Secure {

    private final static SecureRandom RANDOM = new SecureRandom();

    private Secure() {
    }

    /**
     * @return An unguessable URL-safe random string, e.g. for the OAuth state parameter.
     */
    public static final String state() {
        final byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
