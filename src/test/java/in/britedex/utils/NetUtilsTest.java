/*
 * Runs NetUtils.startCrawling against a local HTTP server that serves a crawl rule at /rule and a
 * product page at /page, and answers "ok" elsewhere. The server records each request body by path.
 * Each test sets the rule JSON before crawling. It then reads from the recorded bodies which URLs
 * the crawler fetched or posted to, and which form fields it sent.
 */
package in.britedex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {
    /**
     * Two prices let tests tell the last match from the first, and the escaped ampersand is
     * expected back decoded.
     */
    private static final String PAGE = "<html><head><title>Phone</title></head><body><h1>Phone X &amp; Co</h1>"
            + "<span class=\"price\">$19.99</span><span class=\"price\">$17.50</span></body></html>";

    private HttpServer server;
    private String base;
    /**
     * Served at /rule; the empty default makes the first crawl in
     * emptyOrIncompleteRuleCrawlsNothing return false.
     */
    private String rule = "";
    /**
     * Holds the latest body per path. A GET records an empty body, so a key alone shows the path
     * was requested.
     */
    private final Map<String, String> posted = new HashMap<>();

    @Before
    public void startShop() throws Exception {
        // Port 0 lets the system pick a free port, which is read back into base after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            posted.put(path, body.toString("UTF-8"));
            byte[] answer = (path.equals("/rule") ? rule : path.equals("/page") ? PAGE : "ok").getBytes("GBK");
            // A length of -1 tells HttpServer there is no body, which is how an empty rule is
            // served.
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopShop() {
        server.stop(0);
    }

    /** The fields of a form body, decoded. */
    private static Map<String, String> form(String body) throws Exception {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            // Limit 2 keeps any '=' inside a value.
            String[] field = pair.split("=", 2);
            fields.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
        }
        return fields;
    }

    @Test
    public void elementAndRegexRulePostsTheLastMatchToTheRulesResultUrl() throws Exception {
        // The Java escapes leave JSON \\$, which parses to the regex \$. The capture group
        // therefore takes 19.99 and then 17.50.
        rule = "{\"element\":\"span.price\",\"regex\":\"\\\\$([0-9.]+)\",\"result_url\":\"" + base + "/ruled\"}";

        assertTrue(NetUtils.startCrawling(base + "/page", base + "/rule", base + "/result"));

        Map<String, String> expected = new HashMap<>();
        expected.put("url", base + "/page");
        expected.put("state", "1");
        expected.put("data", "17.50");
        // Only the last price, without its dollar sign, is posted. It goes to the rule's own
        // result_url instead of the URL passed in.
        assertEquals(expected, form(posted.get("/ruled")));
        assertFalse(posted.containsKey("/result"));
    }

    @Test
    public void namedRulesPostEachRulesMatchesToTheResultUrl() throws Exception {
        // An empty result_url sends the post to the URL given to startCrawling.
        rule = "{\"rules\":{\"name\":\"h1\",\"price\":\"span.price\"},\"result_url\":\"\"}";

        assertTrue(NetUtils.startCrawling(base + "/page", base + "/rule", base + "/result"));

        Map<String, String> fields = form(posted.get("/result"));
        JSONObject data = new JSONObject(fields.get("data"));
        // Each rule's matches arrive as a JSON string keyed by match index. Price index 1 is the
        // second span.
        assertEquals("Phone X & Co", new JSONObject(data.getString("name")).getString("0"));
        assertEquals("$17.50", new JSONObject(data.getString("price")).getString("1"));
        assertEquals("1", fields.get("state"));
    }

    @Test
    public void emptyOrIncompleteRuleCrawlsNothing() {
        assertFalse(NetUtils.startCrawling(base + "/page", base + "/rule", base + "/result"));
        rule = "{\"element\":\"span.price\",\"regex\":\"\"}";
        assertFalse(NetUtils.startCrawling(base + "/page", base + "/rule", base + "/result"));
        // Neither rule leads to a page fetch.
        assertFalse(posted.containsKey("/page"));
    }
}
