/*
 * STAND-IN, not part of the library: the web sites the providers scrape, which these machines
 * cannot reach, served from a folder on this machine.
 *
 * It listens on 127.0.0.1 as an HTTPS proxy and sets https.proxyHost/https.proxyPort, so the
 * providers' own https URLs reach it unchanged. It answers CONNECT, then speaks TLS with a
 * certificate it makes for every host folder there is when the connection opens, signed by the CA
 * in the PKCS12 file that javax.net.ssl.trustStore names (the build makes it with keytool, and the
 * JVM trusts it).
 *
 * The file <folder>/<host><path and query> answers GET and POST alike, the path and query
 * percent-decoded ("+" stays "+"): https://pelisplay.cc/search.html?keyword=Tren%20Bala is the file
 * <folder>/pelisplay.cc/search.html?keyword=Tren Bala. A file that holds only a "Location: URL" line
 * is answered as a 302 redirect to URL; anything else is a 404.
 */
package com.brarerio.stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HeldCertificate;

public final class StubSites {

    private static MockWebServer server;
    private static volatile File folder;

    private StubSites() {
    }

    /**
     * Serves folder from now on, starting the proxy on the first call.
     */
    public static synchronized void start(File folder) throws Exception {
        StubSites.folder = folder;
        if (server != null) {
            return;
        }
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(new KeyManager[]{new HostKeys(loadCa())}, null, null);
        server = new MockWebServer();
        server.setProtocols(Collections.singletonList(Protocol.HTTP_1_1));
        server.useHttps(tls.getSocketFactory(), true);
        server.setDispatcher(new FolderDispatcher());
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getPort()));
    }

    private static HeldCertificate loadCa() throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(in, password);
        }
        String alias = store.aliases().nextElement();
        X509Certificate certificate = (X509Certificate) store.getCertificate(alias);
        PrivateKey key = (PrivateKey) store.getKey(alias, password);
        return new HeldCertificate(new KeyPair(certificate.getPublicKey(), key), certificate);
    }

    static final class FolderDispatcher extends Dispatcher {

        @Override
        public MockResponse peek() {
            // Every connection starts with CONNECT; TLS begins after its answer.
            return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
        }

        @Override
        public MockResponse dispatch(RecordedRequest request) {
            if ("CONNECT".equals(request.getMethod())) {
                return new MockResponse();
            }
            String host = request.getHeader("Host").replaceFirst(":\\d+$", "");
            String path = URLDecoder.decode(request.getPath().replace("+", "%2B"), StandardCharsets.UTF_8);
            File file = new File(folder, host + path);
            if (!file.isFile()) {
                return new MockResponse().setResponseCode(404);
            }
            try {
                String body = Files.readString(file.toPath());
                if (body.startsWith("Location:")) {
                    return new MockResponse().setResponseCode(302).setHeader("Location", body.substring(9).trim());
                }
                return new MockResponse().setBody(body);
            } catch (IOException e) {
                return new MockResponse().setResponseCode(500);
            }
        }
    }

    /**
     * Hands the TLS server a certificate for the hosts in the folder. The alias is their names.
     */
    static final class HostKeys extends X509ExtendedKeyManager {
        final HeldCertificate ca;
        final Map<String, HeldCertificate> certificates = new ConcurrentHashMap<>();

        HostKeys(HeldCertificate ca) {
            this.ca = ca;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            String[] names = folder.list();
            // HeldCertificate.Builder makes an ECDSA P-256 key unless told otherwise, so only the
            // EC key type gets an alias. Any other type, or an empty or unreadable folder, returns
            // null and no certificate is offered.
            if (!"EC".equals(keyType) || names == null || names.length == 0) {
                return null;
            }
            Arrays.sort(names);
            return String.join(" ", names);
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return chooseServerAlias(keyType, issuers, null);
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            return new X509Certificate[]{held(alias).certificate(), ca.certificate()};
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return held(alias).keyPair().getPrivate();
        }

        private HeldCertificate held(String alias) {
            // One certificate is kept per sorted name list for the life of the process. Adding a
            // host folder makes a new alias and so a new certificate, and the CA's certificate
            // follows it in every chain.
            return certificates.computeIfAbsent(alias, names -> {
                HeldCertificate.Builder builder = new HeldCertificate.Builder().signedBy(ca);
                for (String name : names.split(" ")) {
                    builder.addSubjectAlternativeName(name);
                }
                return builder.build();
            });
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return null;
        }
    }
}
