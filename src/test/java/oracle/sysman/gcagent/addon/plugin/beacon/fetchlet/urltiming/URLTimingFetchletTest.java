/*
 * Runs the URL timing fetchlet through the agent's FetchletManager on a two-step transaction
 * against a JDK HttpServer on 127.0.0.1 that the test starts: a login page with a hidden token and
 * an image, then a form post that is redirected to the welcome page.
 */
package oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.urltiming;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.sysman.emSDK.agent.fetchlet.exception.FetchletException;
import oracle.sysman.gcagent.addon.plugin.beacon.fetchlet.JDBCFetchletTest;
import oracle.sysman.gcagent.target.interaction.execution.FetchletManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Before each test, an HttpServer starts on a free loopback port and the FetchletManager starts on
 * a temporary state directory; afterwards both are stopped. The server's handler logs every
 * request into seen and serves a login page, a redirect from /session, a welcome page, and an
 * image for any other path. transaction builds a two-step request: step 1 fetches the login page
 * and captures its hidden token, step 2 posts a form containing a recorded token the fetchlet must
 * replace. The tests run through JDBCFetchletTest.run and check the rows, the request log and the
 * diagnostic archive under the state directory.
 */
public class URLTimingFetchletTest
{
    @TempDir
    File stateDir;

    /**
     * Created and started in start; stop shuts it down with no delay.
     */
    private HttpServer server;
    /**
     * Scheme, host and actual port of the server; transaction puts it in front of each step path.
     */
    private String base;
    /**
     * Log entries take the form "METHOD path" plus " body" when a body was sent. handle appends
     * while holding this list's lock.
     */
    private final List<String> seen = new ArrayList<String>();
    /**
     * Extra markup placed inside the login form after the first token. It stays empty unless a
     * test sets it before running the transaction.
     */
    private String moreHiddenFields = "";

    @BeforeEach
    void start() throws IOException
    {
        // Port 0 lets the system pick a free port, and a backlog of 0 asks for the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        // The port is read back after start, because it is only known once the server is bound.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        FetchletManager.getInstance().start(stateDir.getPath());
    }

    @AfterEach
    void stop()
    {
        // The manager is stopped before the server.
        FetchletManager.getInstance().stop();
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        InputStream in = exchange.getRequestBody();
        // The body is read before replying. GET requests have an empty body, so their log entry
        // has no trailing space.
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        synchronized (seen)
        {
            seen.add(exchange.getRequestMethod() + " " + path + (body.isEmpty() ? "" : " " + body));
        }
        // /session answers every method with a 302 to /home and a length of -1, meaning no body.
        // The welcome text is therefore seen only if the redirect is followed.
        if (path.equals("/session"))
        {
            exchange.getResponseHeaders().add("Location", "/home");
            exchange.sendResponseHeaders(302, -1);
            exchange.close();
            return;
        }
        String type = "text/html; charset=utf-8";
        String page;
        // The login page carries step 1's success string, an image with the relative source
        // logo.png, and a form named login that posts to /session with the hidden token abc123.
        if (path.equals("/login"))
            page = "<html><body>Please log in<img src=\"logo.png\"><form name=\"login\" action=\"/session\" method=\"post\">"
                + "<input type=\"hidden\" name=\"token\" value=\"abc123\">" + moreHiddenFields + "<input name=\"user\"></form></body></html>";
        else if (path.equals("/home"))
            page = "<html><body>Welcome gcagent</body></html>";
        else
        {
            // Every other path, including /logo.png, gets a short fixed body typed as PNG.
            type = "image/png";
            page = "PNGDATA";
        }
        byte[] bytes = page.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type);
        // The declared length is the byte count of the UTF-8 body, which the try block then writes
        // and closes.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    private Properties transaction()
    {
        Properties request = new Properties();
        request.setProperty("TxnName", "login");
        request.setProperty("BeaconName", "beacon1");
        request.setProperty("runId", "run1");
        request.setProperty("step.1.name", "Login page");
        request.setProperty("step.1.url", base + "/login");
        request.setProperty("step.1.successStrings", "Please log in");
        // The value has the form form name:field name and matches the login form's hidden input
        // token.
        request.setProperty("step.1.hiddenFields", "login:token");
        request.setProperty("step.2.name", "Sign in");
        request.setProperty("step.2.url", base + "/session");
        request.setProperty("step.2.method", "POST");
        request.setProperty("step.2.headers", "Content-Type: application/x-www-form-urlencoded");
        // token=recorded is the value the fetchlet must overwrite with the token captured in step
        // 1.
        request.setProperty("step.2.postData", "user=gcagent&token=recorded");
        request.setProperty("step.2.successStrings", "Welcome gcagent");
        return request;
    }

    @Test
    void playsTheTransactionWithItsRedirectAndWritesTheDiagnosticZip() throws Exception
    {
        List<List<String>> rows = JDBCFetchletTest.run("URLTiming", transaction());

        // One transaction row, followed by one row per step.
        assertEquals(3, rows.size());
        List<String> txn = rows.get(0);
        assertEquals(List.of("login", "beacon1"), txn.subList(0, 2));
        // Row layout as asserted here: the transaction row has null in column 2 and status "1" in
        // column 3. Step rows hold the step name in column 2, the status in column 3 and the HTTP
        // code in column 10. Step 2's code is 200, the code of /home reached after the redirect.
        assertNull(txn.get(2));
        assertEquals("1", txn.get(3));
        assertEquals("Login page", rows.get(1).get(2));
        assertEquals("1", rows.get(1).get(9));
        assertEquals("Sign in", rows.get(2).get(2));
        assertEquals("1", rows.get(2).get(3));
        assertEquals("200", rows.get(2).get(10));
        assertEquals(12, txn.size());
        // the hidden token of step 1 replaces the recorded one, and the redirect is followed
        assertEquals(List.of("GET /login", "GET /logo.png", "POST /session user=gcagent&token=abc123", "GET /home"), seen);

        // The archive is named after runId run1 and lies under the state directory given to the
        // manager.
        File zip = new File(stateDir, "sysman/emd/state/fetchlet_state/URLTiming/beaconLogs/run1.zip");
        assertTrue(zip.isFile(), zip.getPath());
        try (ZipFile archive = new ZipFile(zip))
        {
            // index.html may sit at any depth in the archive; it must mention the posted path and
            // the redirect.
            ZipEntry index = archive.stream().filter(e -> e.getName().endsWith("index.html")).findFirst().orElseThrow();
            String html = new String(archive.getInputStream(index).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(html.contains("/session"), html);
            assertTrue(html.contains("HTTP Redirect"), html);
        }
    }

    @Test
    void eachHiddenFieldOfOneNameIsPostedBackInItsPlace() throws Exception
    {
        // A second hidden input with the same name token is added to the login form.
        moreHiddenFields = "<input type=\"hidden\" name=\"token\" value=\"def456\">";
        Properties request = transaction();
        // token is listed twice, and the post carries two recorded values. They are expected to be
        // replaced in order: recorded becomes abc123 and recorded2 becomes def456.
        request.setProperty("step.1.hiddenFields", "login:token,token");
        request.setProperty("step.2.postData", "user=gcagent&token=recorded&token=recorded2");
        JDBCFetchletTest.run("URLTiming", request);
        assertTrue(seen.contains("POST /session user=gcagent&token=abc123&token=def456"), seen.toString());
    }

    @Test
    void aFailureStringOnThePageTakesTheStepDownAndStopsTheTransaction() throws Exception
    {
        Properties request = transaction();
        // "Please log" appears on the login page, so step 1 fails even though its success string
        // also matches.
        request.setProperty("step.1.failureStrings", "Please log");
        List<List<String>> rows = JDBCFetchletTest.run("URLTiming", request);

        // Only the transaction row and step 1's row come back, because step 2 is never played; the
        // transaction status drops to "0".
        assertEquals(2, rows.size());
        assertEquals("0", rows.get(0).get(3));
        assertEquals("902", rows.get(1).get(10));
        assertEquals("Failure string matched: 'Please log'", rows.get(1).get(11));
    }

    @Test
    void aMissingTransactionNameIsTheFetchletsOwnError()
    {
        Properties request = transaction();
        // Without TxnName the fetchlet cannot build its request object and raises its own internal
        // error with this exact message.
        request.remove("TxnName");
        FetchletException e = assertThrows(FetchletException.class, () -> JDBCFetchletTest.run("URLTiming", request));
        assertEquals(FetchletException.FetchletExceptionType.INTERNAL_EXCEPTION, e.getExceptionType());
        assertEquals("getMetric: cannot initialize the Request object.", e.getMessage());
    }
}
