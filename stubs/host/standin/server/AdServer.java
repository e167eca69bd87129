/*
 * Stand-in for the ad servers, which can't be had here: api.ad-network.example (getList.php: the
 * ad list XML built from the ads in its settings, and the ads' image, GIF and HTML files) and
 * api.adserver.example (record.php and record2.php keep each action, in requests(), and answer 1; ADStatus.php
 * answers its setting). Its answers start with a UTF-8 byte order mark, which the library's
 * callers skip. Both hosts are reached over HTTPS, on 443, with the key and certificate that the
 * build makes (target/standin-tls.p12) and that the tests' JVM trusts (javax.net.ssl.trustStore).
 */
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AdServer extends StandInServer {

    private static final String BOM = "\uFEFF";

    private final StringBuilder list = new StringBuilder();
    public boolean adStatus = true;

    /** Adds an ad whose file (image, GIF or HTML) the server serves; fileType as AdData's. */
    public AdServer ad(String id, File file, int fileType, String clickUrl) {
        String image = serve("api.ad-network.example", id + "_" + file.getName(), file);
        list.append("<ad><id>").append(id).append("</id><ClickURL>").append(clickUrl)
                .append("</ClickURL><Image>").append(image).append("</Image><LayoutNo>1</LayoutNo><FileType>")
                .append(fileType).append("</FileType><Status>1</Status></ad>");
        return this;
    }

    @Override
    protected String scheme() {
        return "https";
    }

    @Override
    protected HttpServer create() throws IOException {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress(HOST, 443), 16);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            return server;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void answer(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        switch (path) {
            case "/getList.php":
                send(exchange, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><ads>" + list + "</ads>");
                break;
            case "/record.php":
            case "/record2.php":
                send(exchange, "text/html", BOM + "1");
                break;
            case "/ADStatus.php":
                send(exchange, "text/html", BOM + (adStatus ? "1" : "0"));
                break;
            default:
                send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
