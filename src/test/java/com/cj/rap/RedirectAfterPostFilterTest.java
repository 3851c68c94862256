package com.cj.rap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.EnumSet;
import java.util.Scanner;

import javax.servlet.DispatcherType;
import javax.servlet.FilterConfig;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.After;
import org.junit.Test;

public class RedirectAfterPostFilterTest {
    private static int runs;
    private Server server;
    private String base;

    private void start(String redirect) throws Exception {
        server = new Server(0);
        ServletContextHandler context = new ServletContextHandler();
        FilterHolder holder = new FilterHolder(RedirectAfterPostFilter.class);
        holder.setInitParameter("exclude", "/upload,/docs/raw");
        if (redirect != null) {
            holder.setInitParameter("redirect", redirect);
        }
        context.addFilter(holder, "/*", EnumSet.of(DispatcherType.REQUEST));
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
        runs = 0;
    }

    @After
    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
    }

    private HttpURLConnection send(String method, String path, String referer) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod(method);
        if (referer != null) {
            c.setRequestProperty("Referer", referer);
        }
        return c;
    }

    private static void assertAnswer(HttpURLConnection c, int status, String location, String body)
            throws IOException {
        assertEquals(status, c.getResponseCode());
        assertEquals(location, c.getHeaderField("Location"));
        Scanner s = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
        assertEquals(body, s.hasNext() ? s.next() : "");
    }

    @Test
    public void postRedirectsToSameHostReferer() throws Exception {
        start("/done");
        assertAnswer(send("POST", "/save", base + "/form?id=3"), 302, base + "/form?id=3", "");
        assertAnswer(send("POST", "/save", "/form?id=3"), 302, base + "/form?id=3", "");
        assertEquals(2, runs);
    }

    @Test
    public void postWithoutUsableRefererRedirectsToParameter() throws Exception {
        start("/done");
        for (String referer : new String[] {"http://other.example/form", null, "http://bad host/"}) {
            assertAnswer(send("POST", "/save", referer), 302, base + "/done", "");
        }
    }

    @Test
    public void postWithNoRedirectTargetFailsAfterChain() throws Exception {
        start(null);
        assertEquals(500, send("POST", "/save", "http://other.example/form").getResponseCode());
        assertEquals(1, runs);
    }

    @Test
    public void getPassesThrough() throws Exception {
        start("/done");
        assertAnswer(send("GET", "/save", null), 200, null, "body");
    }

    @Test
    public void excludedPathsPassThroughAsWholeEntries() throws Exception {
        start("/done");
        assertAnswer(send("POST", "/upload", null), 200, null, "body");
        assertAnswer(send("POST", "/upload2", null), 302, base + "/done", "");
        assertAnswer(send("POST", "/raw", null), 302, base + "/done", "");
    }

    private static FilterConfig config() {
        return (FilterConfig) Proxy.newProxyInstance(FilterConfig.class.getClassLoader(),
                new Class<?>[] {FilterConfig.class}, (proxy, method, args) -> null);
    }

    @Test
    public void setFilterConfigOnlyConfiguresBeforeInit() throws Exception {
        FilterConfig first = config(), second = config();
        RedirectAfterPostFilter filter = new RedirectAfterPostFilter();
        filter.setFilterConfig(first);
        assertSame(first, filter.getFilterConfig());
        filter = new RedirectAfterPostFilter();
        filter.init(second);
        filter.setFilterConfig(first);
        assertSame(second, filter.getFilterConfig());
        filter.destroy();
        assertNull(filter.getFilterConfig());
    }

    @Test
    public void outputStreamPassesWritesThroughUnchanged() throws Exception {
        ByteArrayOutputStream target = new ByteArrayOutputStream();
        FilterServletOutputStream stream = new FilterServletOutputStream(target);
        stream.write(1);
        stream.write(new byte[] {2, 3});
        stream.write(new byte[] {9, 4, 5, 9}, 1, 2);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, target.toByteArray());
    }
}
