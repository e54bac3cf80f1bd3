package org.gardelin.social.core;

import java.io.Serializable;

import org.gardelin.common.utils.Preconditions;
import org.gardelin.oauth.core.OAuthCredential;

/**
 * A signed-in user: the social account and the OAuth credential it signed in with.
 */
public class UserAccount<T extends BaseSocialAccount> implements SocialAccount, Serializable {

    private static final long serialVersionUID = 1L;

    private final T socialAccount;
    private final OAuthCredential credential;

    public UserAccount(final T socialAccount, final OAuthCredential credential) {
        this.socialAccount = socialAccount;
        this.credential = credential;
    }

    public T getSocialAccount() {
        return socialAccount;
    }

    @Override
    public OAuthCredential getCredential() {
        return credential;
    }

    @Override
    public String getProvider() {
        return socialAccount == null ? null : socialAccount.provider;
    }

    // The provider may be empty; the account then stays without its credential.
    @Override
    public boolean isValid() {
        return socialAccount != null && !Preconditions.isEmptyString(socialAccount.socialId);
    }
}
