package com.syvoria.unica;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS socket factory for mutual authentication: the server is trusted only when its certificate
 * chains to the given CA certificate (X.509, PEM or DER), and the client presents the key and
 * certificate of the given PKCS#12 keystore. The streams are read when the factory is built.
 */
public class ClientSslSocketFactory extends SSLSocketFactory {

	/**
	 * Every override delegates to this factory, which is built from the CA and client keystore.
	 */
	private final SSLSocketFactory factory;

	/**
	 * What the factory is built from.
	 */
	public static class Builder {
		private InputStream caCertificate;
		private InputStream keyStore;
		private String keyStorePassword;

		public void setCaCertificate(InputStream caCertificate) {
			this.caCertificate = caCertificate;
		}

		public void setKeyStore(InputStream keyStore) {
			this.keyStore = keyStore;
		}

		public void setKeyStorePassword(String keyStorePassword) {
			this.keyStorePassword = keyStorePassword;
		}
	}

	public ClientSslSocketFactory(Builder builder) throws IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, KeyManagementException, UnrecoverableKeyException {
		// Trust: a keystore holding only the CA certificate.
		KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading null creates an empty keystore; it must be loaded before an entry can be set.
		trustStore.load(null, null);
		// Only the first certificate of the stream is read.
		trustStore.setCertificateEntry("ca",
				CertificateFactory.getInstance("X.509").generateCertificate(builder.caCertificate));
		TrustManagerFactory trustManagerFactory =
				TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trust comes from this store alone, so servers are not checked against the system CAs.
		trustManagerFactory.init(trustStore);

		// Key: the client's PKCS#12 keystore, whose key has the same password.
		char[] password = builder.keyStorePassword.toCharArray();
		KeyStore clientStore = KeyStore.getInstance("PKCS12");
		// This reads the keystore stream. Neither stream is closed here; that is left to the
		// caller.
		clientStore.load(builder.keyStore, password);
		KeyManagerFactory keyManagerFactory =
				KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(clientStore, password);

		// "TLS" lets the provider choose the protocol version.
		SSLContext context = SSLContext.getInstance("TLS");
		// A null SecureRandom makes the context use the default source.
		context.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
		factory = context.getSocketFactory();
	}

	/**
	 * An unconnected TLS socket; the handshake runs when it is first used after connect().
	 */
	@Override
	public Socket createSocket() throws IOException {
		return factory.createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket. With autoClose, closing the TLS socket also
		// closes the one underneath.
		return factory.createSocket(socket, host, port, autoClose);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return factory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(address, port, localAddress, localPort);
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}
}
