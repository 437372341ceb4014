package com.syvoria.unica;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

/**
 * The TLS socket factory of the MQTT connection: the same mutual authentication as
 * ClientSslSocketFactory, set up under the names MqttClientManager uses.
 */
public class MqttSslSocketFactory extends ClientSslSocketFactory {

	/**
	 * CA certificate, client PKCS#12 keystore and its password.
	 */
	public static class SslContextSettings extends ClientSslSocketFactory.Builder {

		/**
		 * The stream is the PKCS#12 keystore that holds the client key and certificate. This
		 * passes it straight to setKeyStore.
		 */
		public void setClientCertificate(InputStream keyStore) {
			setKeyStore(keyStore);
		}

		/**
		 * The password of that keystore. This passes it straight to setKeyStorePassword.
		 */
		public void setPassword(String password) {
			setKeyStorePassword(password);
		}
	}

	public MqttSslSocketFactory(SslContextSettings settings) throws IOException, KeyStoreException,
			NoSuchAlgorithmException, CertificateException, KeyManagementException, UnrecoverableKeyException {
		// The parent reads the settings and builds the TLS context, and the declared exceptions
		// come from there.
		super(settings);
	}
}
