package org.gardelin.common.web.utils;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class CookieUtils {

    private CookieUtils() {
    }

    public static final void putCookie(final String name, final String value, final int maxAgeSeconds,
            final HttpServletRequest req, final HttpServletResponse resp) {
        final Cookie cookie = new Cookie(name, value);
        cookie.setMaxAge(maxAgeSeconds);
        cookie.setPath(getCookiePath(req));
        resp.addCookie(cookie);
    }

    public static final void removeCookie(final String name, final HttpServletRequest req, final HttpServletResponse resp) {
        // A max age of 0 tells the browser to drop the cookie of the same name and path.
        putCookie(name, "", 0, req, resp);
    }

    /**
     * @return The value of the first cookie of this name, or <code>null</code>.
     */
    public static final String getCookieValue(final String name, final HttpServletRequest req) {
        final Cookie[] cookies = req.getCookies();
        if (cookies != null) {
            for (final Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }

    // Put and remove share one path, so a removal always hits the cookie it put.
    private static final String getCookiePath(final HttpServletRequest req) {
        final String contextPath = req.getContextPath();
        return contextPath == null || contextPath.isEmpty() ? "/" : contextPath;
    }
}
