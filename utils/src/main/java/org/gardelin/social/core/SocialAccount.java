package org.gardelin.social.core;

import org.gardelin.oauth.core.OAuthCredential;

/**
 * The signed-in user as SocialUtils keeps it in the session.
 */
public interface SocialAccount {

    /**
     * @return The provider's name, the prefix of the stored credential.
     */
    String getProvider();

    OAuthCredential getCredential();

    boolean isValid();
}
