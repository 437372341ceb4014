package com.syvoria.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * What the stand-in servers (PanelSimulator, RecorderSimulator, AccountServer, CloudService) share:
 * listening on loopback, their daemon threads, TLS with the stand-in keys of stubs/certs, and
 * relaying a connection to a panel.
 */
final class StandInNet {

	private static final String CERTS = "stubs/certs/";
	private static final char[] PW = "stand-in".toCharArray();

	private StandInNet() {
	}

	/** Binds the server socket to 127.0.0.1:port (0: a free port). */
	static <T extends ServerSocket> T listen(T server, int port) throws IOException {
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		return server;
	}

	/** Runs r on a new daemon thread of that name. */
	static void daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
	}

	/** TLS with the key of stubs/certs/<name>.key/.pem, trusting the stand-in CA only. */
	static SSLContext tls(String name) throws Exception {
		CertificateFactory x509 = CertificateFactory.getInstance("X.509");
		Certificate ca, cert;
		try (InputStream in = Files.newInputStream(new File(CERTS + "ca.pem").toPath())) {
			ca = x509.generateCertificate(in);
		}
		try (InputStream in = Files.newInputStream(new File(CERTS + name + ".pem").toPath())) {
			cert = x509.generateCertificate(in);
		}
		String pem = new String(Files.readAllBytes(new File(CERTS + name + ".key").toPath()), StandardCharsets.US_ASCII);
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pem.replaceAll("-----[^-]+-----", ""))));
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry(name, key, PW, new Certificate[] {cert, ca});
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("ca", ca);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PW);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		return context;
	}

	/** Relays bytes both ways between a and b until one side ends, then closes both; returns then. */
	static void relay(Socket a, Socket b) {
		daemon(() -> pump(a, b), "relay-" + a.getPort());
		pump(b, a);
	}

	/** Copies bytes from one socket to the other until either ends, then closes both. */
	private static void pump(Socket from, Socket to) {
		try {
			InputStream in = from.getInputStream();
			OutputStream out = to.getOutputStream();
			byte[] b = new byte[8192];
			for (int n; (n = in.read(b)) != -1; ) {
				out.write(b, 0, n);
				out.flush();
			}
		} catch (IOException e) {
			// one side closed
		} finally {
			close(from);
			close(to);
		}
	}

	static void close(Closeable c) {
		try {
			if (c != null) c.close();
		} catch (IOException e) {
		}
	}
}
