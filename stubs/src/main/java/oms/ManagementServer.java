/*
 * Plain stand-in for the management server (which commands many agents and is not rebuilt here),
 * with the JDK's HttpServer and HttpsServer on 127.0.0.1. It answers /empbs/genwallet, the page an
 * agent configuration probes, over http and https with "securePort=<https port>". The https side
 * uses a self-signed certificate that keytool makes at start. /empbs/upload takes the agent's
 * uploads (each body is stored as a file of the upload directory, printed at start, and answered
 * with its processing time); /empbs/heartbeat answers its pings (the server's version, the ping
 * interval, and AGENT-BLOCK with the reason once the agent is blocked).
 *
 *   java -cp target/classes oms.ManagementServer [-httpPort 4889] [-httpsPort 4903]
 *
 * A port of 0 takes a free one; the ports in use are printed at start.
 */
package oms;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class ManagementServer
{
    private static final String HOST = "127.0.0.1";
    private static final char[] STORE_PASSWORD = "standin".toCharArray();

    private final HttpServer http;
    private final HttpsServer https;
    private final File uploadDir;
    private int uploadCount;
    private volatile String blockedReason;

    private ManagementServer(int httpPort, int httpsPort) throws Exception
    {
        http = HttpServer.create(new InetSocketAddress(HOST, httpPort), 0);
        https = HttpsServer.create(new InetSocketAddress(HOST, httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        http.createContext("/empbs/genwallet", this::genwallet);
        https.createContext("/empbs/genwallet", this::genwallet);
        uploadDir = Files.createTempDirectory("oms-uploads").toFile();
        http.createContext("/empbs/upload", this::agentRequest);
        https.createContext("/empbs/upload", this::agentRequest);
        http.createContext("/empbs/heartbeat", this::agentRequest);
        https.createContext("/empbs/heartbeat", this::agentRequest);
        http.start();
        https.start();
    }

    public static ManagementServer start(int httpPort, int httpsPort) throws Exception
    {
        return new ManagementServer(httpPort, httpsPort);
    }

    public int getHttpPort()
    {
        return http.getAddress().getPort();
    }

    public int getHttpsPort()
    {
        return https.getAddress().getPort();
    }

    /** The directory the uploads are stored in, one file each (upload1.xml, upload2.xml, ...). */
    public File getUploadDir()
    {
        return uploadDir;
    }

    /** From now on the pings are answered as to a blocked agent, with the reason. */
    public void block(String reason)
    {
        blockedReason = reason;
    }

    /** Stops serving and removes the upload directory with the uploads. */
    public void stop()
    {
        http.stop(0);
        https.stop(0);
        File[] uploads = uploadDir.listFiles();
        for (File upload : (uploads == null) ? new File[0] : uploads)
            upload.delete();
        uploadDir.delete();
    }

    private void genwallet(HttpExchange exchange) throws IOException
    {
        byte[] body = ("securePort=" + getHttpsPort() + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private void agentRequest(HttpExchange exchange) throws IOException
    {
        long start = System.currentTimeMillis();
        exchange.getResponseHeaders().set("X-ORCL-EMSV", "13.2.0.0.0");
        if (exchange.getRequestURI().getPath().equals("/empbs/heartbeat"))
        {
            exchange.getResponseHeaders().set("EM_PING_NOTIF_RESPONSE", "60");
            exchange.getResponseHeaders().set("X-ORCL-EMRS", blockedReason == null ? "OK" : "AGENT-BLOCK");
            if (blockedReason != null)
                exchange.getResponseHeaders().set("FAILURE_REASON", blockedReason);
        }
        else
        {
            File file;
            synchronized (this)
            {
                file = new File(uploadDir, "upload" + (++uploadCount) + ".xml");
            }
            try (InputStream in = exchange.getRequestBody())
            {
                Files.copy(in, file.toPath());
            }
            exchange.getResponseHeaders().set("uploadProcessingTime", Long.toString(System.currentTimeMillis() - start));
        }
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private static SSLContext selfSignedContext() throws Exception
    {
        File dir = Files.createTempDirectory("oms-standin").toFile();
        File store = new File(dir, "oms.p12");
        Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
            "-genkeypair", "-alias", "oms", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
            "-dname", "CN=" + HOST, "-storetype", "PKCS12", "-keystore", store.getPath(),
            "-storepass", new String(STORE_PASSWORD), "-keypass", new String(STORE_PASSWORD))
            .redirectErrorStream(true).start();
        p.getInputStream().readAllBytes();
        if (p.waitFor() != 0)
            throw new IOException("keytool could not make the stand-in's certificate");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store))
        {
            ks.load(in, STORE_PASSWORD);
        }
        store.delete();
        dir.delete();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public static void main(String[] args) throws Exception
    {
        int httpPort = 4889;
        int httpsPort = 4903;
        for (int i = 0; i + 1 < args.length; i += 2)
        {
            if (args[i].equals("-httpPort"))
                httpPort = Integer.parseInt(args[i + 1]);
            else if (args[i].equals("-httpsPort"))
                httpsPort = Integer.parseInt(args[i + 1]);
        }
        ManagementServer server = start(httpPort, httpsPort);
        System.out.println("Management server stand-in on " + HOST + ": http port " + server.getHttpPort()
            + ", https port " + server.getHttpsPort() + ", uploads in " + server.getUploadDir());
    }
}
