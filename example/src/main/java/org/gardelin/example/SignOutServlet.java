/*
 * Handles a GET on the sign-out path by passing the request and response to
 * SocialUtils.removeSocialAccount, then redirects the browser to the application root.
 */
package org.gardelin.example;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.gardelin.social.core.utils.SocialUtils;

/**
 * Signs the user out: drops the social account, its credential and the ID token cookie.
 */
@WebServlet(urlPatterns = { SocialUtils.PATH_SIGNOUT })
public class SignOutServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        // This runs before sendRedirect, which commits the response, so the cookie changes it
        // makes still reach the browser.
        SocialUtils.removeSocialAccount(req, resp);
        resp.sendRedirect(req.getContextPath() + "/");
    }
}
