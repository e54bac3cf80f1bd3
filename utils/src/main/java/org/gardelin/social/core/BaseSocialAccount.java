package org.gardelin.social.core;

import java.io.Serializable;

/**
 * A user's profile at a social provider; socialId is the provider's key of the user, e.g. the
 * email.
 */
public class BaseSocialAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    public final String socialId;
    public final String provider;
    public final String displayName;
    public final Gender gender;
    public final String imageURL;

    public BaseSocialAccount(final String socialId, final String provider, final String displayName,
            final Gender gender, final String imageURL) {
        this.socialId = socialId;
        this.provider = provider;
        this.displayName = displayName;
        this.gender = gender;
        this.imageURL = imageURL;
    }
}
