package org.gardelin.social.web;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.gardelin.common.utils.Preconditions;
import org.gardelin.social.core.utils.SocialUtils;

/**
 * The end of a login: sends the browser back to the URL saved before the login started, or to the
 * context root when none was saved.
 */
@WebServlet(urlPatterns = { "/social/verify" })
public class SocialVerifyServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp)
            throws ServletException, IOException {
        final String lastUrl = SocialUtils.removeLastUrl(req, resp);
        final String url = Preconditions.isEmptyString(lastUrl) ? req.getContextPath() + "/" : lastUrl;
        SocialUtils.getLogger().debug(String.format("Redirecting to: %s", url));
        resp.sendRedirect(url);
    }
}
