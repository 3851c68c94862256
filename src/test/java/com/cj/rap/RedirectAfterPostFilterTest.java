/*
 * Runs RedirectAfterPostFilter in front of a servlet that writes and flushes "body" on an embedded
 * Jetty server, then checks status, Location and body over real HTTP connections. Most tests call
 * start first, which resets the shared runs counter that the servlet increments, so the counts
 * prove the chain ran. The server is stopped after each test. The last two tests call the filter's
 * config methods and FilterServletOutputStream directly, without the server.
 */
package com.cj.rap;

import static org.junit.Assert.*;

import java.io.*;
import java.lang.reflect.Proxy;
import java.net.*;
import java.util.*;

import javax.servlet.*;
import javax.servlet.http.*;

import org.eclipse.jetty.server.*;
import org.eclipse.jetty.servlet.*;
import org.junit.After;
import org.junit.Test;

public class RedirectAfterPostFilterTest {
    private static int runs;
    /**
     * Port 0 binds a free port, and start reads the actual one back into base.
     */
    private Server server = new Server(0);
    private String base;

    private void start(String redirect) throws Exception {
        ServletContextHandler context = new ServletContextHandler();
        FilterHolder holder = context.addFilter(RedirectAfterPostFilter.class, "/*",
                EnumSet.of(DispatcherType.REQUEST));
        // Both entries are compared as whole paths, as the excluded-path test shows.
        holder.setInitParameter("exclude", "/upload,/docs/raw");
        if (redirect != null) {
            holder.setInitParameter("redirect", redirect);
        }
        context.addServlet(new ServletHolder(new HttpServlet() {
            protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
                runs++;
                // The flush would commit an unwrapped response before the redirect.
                resp.getWriter().append("body").flush();
            }
        }), "/*");
        server.setHandler(context);
        server.start();
        base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        // The reset comes after start, so every test counts only its own requests.
        runs = 0;
    }

    @After
    public void stop() throws Exception {
        server.stop();
    }

    private void check(String method, String path, String referer, int status, String location, String body)
            throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // The 302 status and its Location header stay visible instead of being followed.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (referer != null) {
            c.setRequestProperty("Referer", referer);
        }
        assertEquals(status, c.getResponseCode());
        // Expected locations are relative paths, so the server base is prefixed before comparing.
        assertEquals(location == null ? null : base + location, c.getHeaderField("Location"));
        if (body != null) {
            // The "\A" delimiter makes next() return the whole stream, and an empty body gives no
            // token, so "" is used.
            Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            assertEquals(body, s.hasNext() ? s.next() : "");
        }
    }

    @Test
    public void postRedirectsToSameHostReferer() throws Exception {
        start("/done");
        // An absolute same-host Referer and a bare path Referer both become the redirect target.
        check("POST", "/save", base + "/form?id=3", 302, "/form?id=3", "");
        check("POST", "/save", "/form?id=3", 302, "/form?id=3", "");
        assertEquals(2, runs);
    }

    @Test
    public void postWithoutUsableRefererRedirectsToParameter() throws Exception {
        start("/done");
        // A foreign host, a missing header and a URL that cannot be parsed all fall back to the
        // redirect parameter.
        for (String referer : new String[] {"http://other.example/form", null, "http://bad host/"}) {
            check("POST", "/save", referer, 302, "/done", "");
        }
    }

    @Test
    public void postWithNoRedirectTargetFailsAfterChain() throws Exception {
        start(null);
        // The chain still runs once before the 500, so the failure comes only after the servlet's
        // work.
        check("POST", "/save", "http://other.example/form", 500, null, null);
        assertEquals(1, runs);
    }

    @Test
    public void getPassesThrough() throws Exception {
        start("/done");
        check("GET", "/save", null, 200, null, "body");
    }

    @Test
    public void excludedPathsPassThroughAsWholeEntries() throws Exception {
        start("/done");
        check("POST", "/upload", null, 200, null, "body");
        // "/upload2" starts with "/upload" but is still redirected, so exclusion is not a prefix
        // match.
        check("POST", "/upload2", null, 302, "/done", "");
        // "/raw" matches only the tail of "/docs/raw" and is still redirected.
        check("POST", "/raw", null, 302, "/done", "");
    }

    @Test
    public void setFilterConfigOnlyConfiguresBeforeInit() throws Exception {
        FilterConfig first = config(), second = config();
        RedirectAfterPostFilter filter = new RedirectAfterPostFilter();
        filter.setFilterConfig(first);
        assertSame(first, filter.getFilterConfig());
        filter = new RedirectAfterPostFilter();
        filter.init(second);
        // After init, this call leaves the stored config unchanged.
        filter.setFilterConfig(first);
        assertSame(second, filter.getFilterConfig());
        filter.destroy();
        assertNull(filter.getFilterConfig());
    }

    private static FilterConfig config() {
        // Every method of this proxy returns null, so getInitParameter yields no values.
        return (FilterConfig) Proxy.newProxyInstance(FilterConfig.class.getClassLoader(),
                new Class<?>[] {FilterConfig.class}, (proxy, method, args) -> null);
    }

    @Test
    public void outputStreamPassesWritesThroughUnchanged() throws Exception {
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        FilterServletOutputStream stream = new FilterServletOutputStream(target);
        stream.write(1);
        stream.write(new byte[] {2, 3});
        // Offset 1 with length 2 copies only 4 and 5, skipping both 9s.
        stream.write(new byte[] {9, 4, 5, 9}, 1, 2);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, target.toByteArray());
    }
}
