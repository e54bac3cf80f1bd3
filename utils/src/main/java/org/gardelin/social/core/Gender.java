/*
 * Holds the three gender values a BaseSocialAccount records for its user.
 */
package org.gardelin.social.core;

public enum Gender {

    MALE, FEMALE, UNKNOWN
}
