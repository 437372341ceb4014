/*
 * One test hands each of the app's two TLS socket factories to a local TLS server that demands a
 * client certificate. The server key and certificate come from stubs/certs, while the client
 * identity and trusted CA come from the app's raw resources. The first handshake shows that the
 * cloud-tunnel factory sends the app certificate signed by that CA. The second shows that the MQTT
 * factory rejects a server certificate whose issuer name matches but whose signature does not.
 */
package com.syvoria.unica;

import static org.junit.Assert.*;

import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.syvoria.almaroma.R;

/** The panel link over Cloud and the MQTT connection: their TLS factory trusts only the app's CA and presents the app's certificate. */
@RunWith(RobolectricTestRunner.class)
public class TlsTest {

	/**
	 * Password of the in-memory server key store built in handshake.
	 */
	private static final char[] PW = "x".toCharArray();

	@Test
	public void factoryPresentsAppCertificateAndRefusesServerOfAnotherCa() throws Exception {
		X509Certificate ca = cert("ca.pem"), server = cert("server.pem");
		String keyPem = new String(Files.readAllBytes(Paths.get("stubs/certs/server.key")), "US-ASCII");
		PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
				new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(keyPem.replaceAll("-----[^-]+-----", ""))));
		Resources res = RuntimeEnvironment.getApplication().getResources();

		// As Connect builds it for a cloud tunnel: the server requiring a client certificate sees the app's, signed by the CA.
		ClientSslSocketFactory.Builder builder = new ClientSslSocketFactory.Builder();
		builder.setCaCertificate(res.openRawResource(R.raw.cubitca2069));
		builder.setKeyStore(res.openRawResource(R.raw.mysicep));
		builder.setKeyStorePassword("default");
		// Returns the first certificate that the server received from the client.
		X509Certificate client = handshake(new ClientSslSocketFactory(builder), key, server, ca);
		assertEquals("CN=almaroma-app,O=Almaroma stand-in", client.getSubjectX500Principal().getName());
		// verify throws if the certificate was not signed by the CA's key, which fails the test.
		client.verify(ca.getPublicKey());

		// As MqttClientManager builds it: a server certificate naming the CA as issuer but signed by
		// another key (another CA of the same name) is refused.
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		Signature signer = Signature.getInstance("SHA256withRSA");
		// A fresh 2048-bit key unrelated to the CA signs the server certificate's unchanged
		// to-be-signed part. Issuer, subject and public key therefore stay the same, and the
		// server can still prove it holds server.key.
		signer.initSign(generator.generateKeyPair().getPrivate());
		signer.update(server.getTBSCertificate());
		byte[] sha256WithRsa = {0x30, 0x0d, 0x06, 0x09, 0x2a, (byte) 0x86, 0x48, (byte) 0x86, (byte) 0xf7, 0x0d, 1, 1, 0x0b, 5, 0};
		// Reassembles a certificate as a SEQUENCE of the to-be-signed bytes, the algorithm
		// identifier, and a BIT STRING whose first byte, the unused-bit count, is zero.
		byte[] forged = der(0x30, server.getTBSCertificate(), sha256WithRsa, der(0x03, new byte[1], signer.sign()));
		MqttSslSocketFactory.SslContextSettings settings = new MqttSslSocketFactory.SslContextSettings();
		settings.setCaCertificate(res.openRawResource(R.raw.cubitca2069));
		settings.setClientCertificate(res.openRawResource(R.raw.mysicep));
		settings.setPassword("default");
		try {
			handshake(new MqttSslSocketFactory(settings), key,
					(X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(forged)), ca);
			// Reached only if the handshake succeeds; the expected path is the
			// SSLHandshakeException the client raises on the bad signature.
			fail("server of another CA accepted");
		} catch (SSLHandshakeException expected) {
		}
	}

	/** Connects factory's socket as Connect does to a server on 127.0.0.1 that needs a client certificate from ca; the client's certificate. */
	private static X509Certificate handshake(SSLSocketFactory factory, PrivateKey key, X509Certificate cert, X509Certificate ca)
			throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		keys.setKeyEntry("server", key, PW, new Certificate[] {cert});
		// The CA entry makes the server's trust manager accept only client certificates that chain
		// to it.
		keys.setCertificateEntry("ca", ca);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PW);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keys);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		try (SSLServerSocket listener = (SSLServerSocket) context.getServerSocketFactory()
				.createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			// Client authentication is required, not just requested, so a client without a
			// certificate fails the handshake.
			listener.setNeedClientAuth(true);
			listener.setSoTimeout(10000);
			FutureTask<Certificate[]> accepted = new FutureTask<>(() -> {
				try (SSLSocket s = (SSLSocket) listener.accept()) {
					s.startHandshake();
					// The client's read below succeeds only once both sides have finished the
					// handshake and this byte arrives.
					s.getOutputStream().write(1);
					return s.getSession().getPeerCertificates();
				}
			});
			new Thread(accepted).start();
			// The socket starts unconnected, and its handshake begins with the first read; in the
			// forged case, that read is where the exception comes from.
			try (Socket socket = factory.createSocket()) {
				socket.setSoTimeout(10000);
				socket.connect(new InetSocketAddress(listener.getInetAddress(), listener.getLocalPort()), 10000);
				assertEquals(1, socket.getInputStream().read());
			}
			return (X509Certificate) accepted.get(10, TimeUnit.SECONDS)[0];
		}
	}

	private static X509Certificate cert(String name) throws Exception {
		try (InputStream in = new FileInputStream("stubs/certs/" + name)) {
			return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
		}
	}

	/** DER element tag holding parts (lengths under 64 KB). */
	private static byte[] der(int tag, byte[]... parts) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : parts) body.write(part);
		int n = body.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		// Lengths under 128 use the short form. 0x81 plus one byte covers up to 255; longer bodies
		// get 0x82 and two bytes, where write(n) below keeps only the low byte. A 300-byte body
		// gives 82 01 2C.
		if (n >= 256) out.write(new byte[] {(byte) 0x82, (byte) (n >> 8)});
		else if (n >= 128) out.write(0x81);
		out.write(n);
		body.writeTo(out);
		return out.toByteArray();
	}
}
