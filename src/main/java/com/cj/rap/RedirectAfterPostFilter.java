/*
 * Servlet filter that answers POST requests with a redirect. Non-POST requests and excluded paths
 * pass straight through. A POST runs the chain with its response wrapped, then redirects to the
 * referer if it names this host, or else to the redirect init parameter. init always loads the
 * settings, while setFilterConfig loads them only if init has not yet run.
 */
package com.cj.rap;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class RedirectAfterPostFilter implements Filter {
    private FilterConfig config;
    private boolean no_init = true;

    private String excluded;

    private static final String EXCLUDE = "exclude";
    private static final String REDIRECT = "redirect";

    /**
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(FilterConfig config) throws ServletException {

        no_init = false;
        this.config = config;

        excluded = config.getInitParameter(EXCLUDE);

        if (excluded != null) {
            excluded = excluded + ",";
        }
    }

    /**
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {

        config = null;
    }

    public FilterConfig getFilterConfig() {

        return config;
    }

    public void setFilterConfig(FilterConfig config) {
        if (no_init) {
            no_init = false;
            this.config = config;

            excluded = config.getInitParameter(EXCLUDE);

            if (excluded != null) {
                excluded = excluded + ",";
            }
        }
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest httpRequest = (HttpServletRequest) request;

        String path = httpRequest.getRequestURI();
        String method = httpRequest.getMethod();

        // The method is upper-cased first, so "post" also counts as POST.
        if (excluded(path) || !"POST".equals(method.toUpperCase())) {
            chain.doFilter(request, response);
            return;
        }

        chain.doFilter(request, new ResponseWrapper((HttpServletResponse) response));

        String referrer = httpRequest.getHeader("referer");

        // A referer naming another host is dropped, so the redirect init parameter is used
        // instead.
        if (referrer != null && !isSameHost(httpRequest, referrer)) {
            referrer = null;
        }

        if (referrer == null) {
            referrer = config.getInitParameter(REDIRECT);
        }

        if (referrer == null) {
            // With neither a same-host referer nor a redirect parameter, the POST fails with
            // ServletException after the chain has already run.
            throw new ServletException("Could not get redirect data");
        } else {
            ((HttpServletResponse) response).sendRedirect(referrer);
        }
    }

    private boolean isSameHost(HttpServletRequest request, String target) {
        try {
            URI uri = new URI(target);
            // A relative reference such as "/form?id=3" has neither scheme nor authority and
            // counts as the same host; a malformed URI counts as another host.
            if (uri.getScheme() == null && uri.getRawAuthority() == null) {
                return true;
            }
            String host = uri.getHost();
            return host != null && host.equalsIgnoreCase(request.getServerName());
        } catch (URISyntaxException e) {
            return false;
        }
    }

    private boolean excluded(String path) {

        if (path != null && excluded != null) {
            // The trailing comma added at load time and a leading one here match whole list
            // entries: with exclude "/a,/b" path "/b" is found by searching ",/a,/b," for ",/b,".
            return ("," + excluded).indexOf("," + path + ",") >= 0;
        }

        return false;
    }
}
