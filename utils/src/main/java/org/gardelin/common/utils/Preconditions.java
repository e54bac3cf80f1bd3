/*
 * Static string checks only; the private constructor keeps the class from being instantiated.
 */
package org.gardelin.common.utils;

public final class Preconditions {

    private Preconditions() {
    }

    /**
     * @return <code>true</code> for <code>null</code> or "".
     */
    public static final boolean isEmptyString(final String s) {
        return s == null || s.isEmpty();
    }
}
