/*
 * Stand-in for the ORB authentication service, which can't be had here: not the real service, just
 * enough of it for ORB Lite's login to run. It answers the SOAP 1.2 AuthenticateUser call over HTTPS
 * on 127.0.0.1:443 at /mobileservices/authentication.asmx, with the self-signed certificate in
 * stubs/auth-keystore.p12. A login passes when its OPID and Pswd match a line "opid:password" of
 * stubs/accounts. Start it from the project's root: java stubs/AuthService.java
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.UUID;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class AuthService {
    static final String HOST = "https://auth.service.example";
    static final char[] PASSWORD = "orbstub".toCharArray();

    public static void main(String[] args) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/auth-keystore.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/mobileservices/authentication.asmx", exchange -> {
            String reply;
            try (InputStream body = exchange.getRequestBody()) {
                reply = authenticate(body);
            } catch (Exception e) {
                reply = envelope("Failed", "Bad request: " + e.getMessage(), "", "", "");
            }
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/soap+xml; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.out.println("AuthService listening on https://127.0.0.1:443/mobileservices/authentication.asmx");
    }

    static String authenticate(InputStream body) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document request = factory.newDocumentBuilder().parse(body);
        String opid = field(request, "OPID");
        String password = field(request, "Pswd");
        boolean passed = Files.readAllLines(Path.of("stubs/accounts")).contains(opid + ":" + password);
        System.out.println("OPID=" + opid + " DeviceID=" + field(request, "DeviceID")
                + " IsRegistration=" + field(request, "IsRegistration")
                + " DeviceDescription=" + field(request, "DeviceDescription")
                + " -> " + (passed ? "Passed" : "Failed"));
        if (!passed) {
            return envelope("Failed", "The OPID or password is incorrect.", "", "", "");
        }
        return envelope("Passed", "Welcome " + opid + ".", HOST + "/mobile/home.aspx?sid=",
                HOST + "/mobile/timeout.aspx", UUID.randomUUID().toString());
    }

    static String field(Document request, String name) {
        NodeList nodes = request.getElementsByTagNameNS("http://tempuri.org/", name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }

    static String envelope(String status, String message, String url, String timeoutUrl, String sessionId) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body>"
                + "<AuthenticateUserResponse xmlns=\"http://tempuri.org/\"><AuthenticateUserResult>"
                + "<Status>" + status + "</Status><Message>" + escape(message) + "</Message>"
                + "<URL>" + url + "</URL><TimeoutURL>" + timeoutUrl + "</TimeoutURL>"
                + "<SessionID>" + sessionId + "</SessionID>"
                + "</AuthenticateUserResult></AuthenticateUserResponse></soap:Body></soap:Envelope>";
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
