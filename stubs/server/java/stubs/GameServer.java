// Stand-in for the game's servers (GraphQL API and file host) and the log and crash servers, on okhttp's MockWebServer over TLS.
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

/**
 * POST /APIV2/GraphQL answers "{ Ping }" with PONG and the Config query with the android_v2
 * object of versions.json in its folder; GET serves the folder's files (a bundle's hash zips under
 * /hashfiles/<sha1>.zip) and answers "/"; POSTs to other paths (log and crash reports) are kept in
 * reports. Its certificate names localhost, log-server.example and crash-log.example, and is made
 * the trust store of this JVM.
 */
public class GameServer extends Dispatcher {
    private static final HeldCertificate CERTIFICATE = new HeldCertificate.Builder()
            .addSubjectAlternativeName("localhost")
            .addSubjectAlternativeName("log-server.example")
            .addSubjectAlternativeName("crash-log.example")
            .build();

    static {
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            store.setCertificateEntry("stand-in", CERTIFICATE.certificate());
            File file = File.createTempFile("stand-in", ".p12");
            try (FileOutputStream out = new FileOutputStream(file)) {
                store.store(out, "stand-in".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", file.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            System.setProperty("javax.net.ssl.trustStorePassword", "stand-in");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public final BlockingQueue<RecordedRequest> reports = new LinkedBlockingQueue<>();
    private final MockWebServer server = new MockWebServer();
    private final File folder;

    public GameServer(File folder) {
        this.folder = folder;
        server.setDispatcher(this);
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERTIFICATE).build().sslSocketFactory(), false);
    }

    /** Serves on 127.0.0.1 at port (0 picks one); returns the domain, e.g. https://localhost:8443. */
    public String start(int port) throws IOException {
        server.start(InetAddress.getByName("127.0.0.1"), port);
        return "https://localhost:" + server.getPort();
    }

    public void stop() throws IOException {
        server.shutdown();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String path = request.getPath().replaceAll("\\?.*", "");
        try {
            if ("POST".equals(request.getMethod())) {
                String body = request.getBody().clone().readUtf8();
                if (!path.equals("/APIV2/GraphQL")) {
                    reports.add(request);
                    return new MockResponse().setBody("ok");
                }
                if (body.contains("Ping")) {
                    return new MockResponse().setBody("{\"data\":{\"Ping\":\"PONG\"}}");
                }
                if (body.contains("Config")) {
                    String versions = new String(Files.readAllBytes(new File(folder, "versions.json").toPath()), StandardCharsets.UTF_8);
                    return new MockResponse().setBody("{\"data\":{\"Config\":{\"app_setting\":{\"android_v2\":" + versions + "}}}}");
                }
                return new MockResponse().setResponseCode(400);
            }
            if (path.equals("/")) {
                return new MockResponse().setBody("ok");
            }
            File file = new File(folder, path).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                return new MockResponse().setResponseCode(404);
            }
            return new MockResponse().setBody(new Buffer().write(Files.readAllBytes(file.toPath())));
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
    }
}
