/*
 * A plain stand-in for the ad server https://appad.adserver.example, for the tests only: the real
 * server can't be had here. An HTTPS server on 127.0.0.1:443 on the JDK's com.sun.net.httpserver,
 * with the keytool-made key in stubs/adserver.p12 (certificate for appad.adserver.example), which
 * the test JVM also trusts; stubs/hosts points the host name at this machine.
 *
 * POST /mapp answers 200 with a small HTML ad naming the site id (X-ADQ-pazid) and the ad unit it
 * was asked for, or 400 with an empty site id. GET /imp answers 200 and counts the impression.
 * Any other path answers 404.
 */
package com.renvizo.android.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServerStandIn
{
    private final HttpsServer server;
    private final AtomicInteger impressions = new AtomicInteger();
    private volatile Headers lastHeaders;
    private volatile String lastBody;

    /** Starts on 127.0.0.1:443 with the key store that the test JVM trusts (javax.net.ssl.trustStore). */
    public AdServerStandIn() throws Exception
    {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore")))
        {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop()
    {
        server.stop(0);
    }

    public Headers lastHeaders() { return lastHeaders; }
    public String lastBody() { return lastBody; }
    public int impressions() { return impressions.get(); }

    private void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (method.equals("POST") && path.equals("/mapp"))
        {
            lastHeaders = exchange.getRequestHeaders();
            lastBody = new String(body, StandardCharsets.UTF_8);
            String siteId = lastHeaders.getFirst("X-ADQ-pazid");
            if (siteId == null || siteId.isEmpty())
            {
                answer(exchange, 400, "no site id\n");
                return;
            }
            answer(exchange, 200, "<html><body>\n<p>Ad for site " + siteId + ", unit " + field(lastBody, "adunit")
                    + "</p>\n</body></html>\n");
        }
        else if (method.equals("GET") && path.equals("/imp"))
        {
            impressions.incrementAndGet();
            answer(exchange, 200, "");
        }
        else
        {
            answer(exchange, 404, "not found\n");
        }
    }

    /** The decoded value of a form field, or null. */
    public static String field(String form, String name)
    {
        for (String pair : form.split("&"))
        {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(name))
            {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
