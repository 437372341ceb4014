package com.syvoria.unica;

import android.content.Context;
import android.widget.Toast;

import com.syvoria.almaroma.R;
import com.syvoria.common.CommonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps an MQTT client that publishes a JSON payload to "cloud/<deviceId>" and subscribes to
 * "dev/<deviceId>/#", connecting first if needed.
 */
public class MqttClientManager {

    // ====================================== Interfaces ====================================== //

    // Callbacks from MqttClientManager to the activity using it
    public interface MqttListener {
        void onConnectionFailed();
        void showMessage(String message, int duration);
        InputStream openRawResource(int resId);
    }


    // ================================= Members and Constructor ================================ //

    // The listener interface variable needed to implement callback between MainActivity and MqttClientManager
    private MqttListener listener;

    // Local instance of the MQTT client
    private MqttAndroidClient client;

    /**
     * Identifier from CommonUtils.getClientId, given to the broker when the client is created.
     */
    private String clientId;

    private String deviceId;
    private String payload;

    // The URI of the mqtt server; replaced by the constructor argument when that is not empty
    private String serverUri = "ssl://broker.example:8883";


    /**
     * The context must implement MqttListener; serverUri must not be null, because its length is
     * read.
     */
    public MqttClientManager(
            Context context,            // The context of the Activity using this object
            String serverUri) {       // The URI of the mqtt server. If absent, the default URI will be used


        // Creates a handler on the calling thread
        android.os.Handler handler = new android.os.Handler();

        // Gets the client id
        clientId = CommonUtils.getClientId(context);

        // If serverUri is not passed the default one will be used as server
        if (serverUri.length() > 0) this.serverUri = serverUri;

        // Tries to get local variable listener for implementing callbacks
        try {
            // Rethrown so the failure names the interface the context is missing.
            listener = (MqttListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement MqttListener");
        }

        // Creates the MQTT client using the server uri and the client id
        client = new MqttAndroidClient(context, this.serverUri, clientId);

        // Sets the callback for receiving messages
        client.setCallback(new MqttCallbackExtended() {

            @Override
            public void connectComplete(
                    boolean reconnect,
                    String serverURI) {

            }

            @Override
            public void connectionLost(Throwable cause) {
                // TODO Improve the handling of this exception
            }


            @Override
            public void messageArrived(
                    String topic,
                    MqttMessage message) {

            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {

            }
        });

    }

    /**
     * Sends the saved payload only when it parses as JSON; a failure is reported to the listener.
     */
    private void publishPayload() {
        try {
            new JSONObject(payload);    // Checks string validity JSON
            byte[] msg = payload.getBytes("UTF-8");

            MqttMessage message = new MqttMessage(msg);
            // QoS 2 requests delivery exactly once.
            message.setQos(2); // 0: QoS 0 Max 1 delivery; 1: QoS 1 Min 1/Max 2; 2: QoS 2 Only 1

            client.publish(
                    "cloud" + "/" + deviceId,
                    message);
        }
        catch (UnsupportedEncodingException | MqttException | IllegalArgumentException | JSONException e) {
            listener.onConnectionFailed();
            listener.showMessage("Error: " + e.toString(), Toast.LENGTH_SHORT);

        }
    }


    /**
     * Subscribes with QoS 2 and publishes only after the broker confirms the subscription, so no
     * reply on the dev topic is missed.
     */
    private void subscribe() {
        // Subscribe
        try {
            client.subscribe("dev" + "/" + deviceId + "/#", 2, null, new IMqttActionListener() {

                @Override
                public void onFailure(IMqttToken token, Throwable exception) {
                    // The subscription could not be performed, the user must be told the cause
                    listener.showMessage("Error: " + exception.toString(), Toast.LENGTH_SHORT);
                    // A failed subscription is reported to the user and the listener, and nothing
                    // is published.
                    listener.onConnectionFailed();

                }
                @Override
                public void onSuccess(IMqttToken token) {
                    publishPayload();
                }
            });
        } catch (MqttException | IllegalArgumentException e) {
            listener.onConnectionFailed();
            listener.showMessage("Error: " + e.toString(), Toast.LENGTH_SHORT);
        }

    }

    // Terminates the connection
    public void close() {

        // Nulling the client afterwards makes send() a no-op until a new manager is created.
        try {
            if (client != null) {
                client.unregisterResources();
                client.close();
                client = null;
            }
        } catch (IllegalArgumentException e) {
            client = null;
        }
    }

    /**
     * Arguments are stored in fields because the async connect and subscribe callbacks read them
     * later; a second call before those run overwrites them.
     */
    public void send(final String payload, final String deviceId) {

        // Save arguments for use in the listener
        this.deviceId = deviceId;
        this.payload = payload;

        if (client == null) {
            // mqtt client has not been created
            return;
        }

        try {
            // An existing connection goes straight to subscribe; otherwise it connects first, then
            // subscribes, then publishes.
            if (!client.isConnected()) {

                // Local instance of the class handling options to be used for the client connection
                // with mqtt broker
                MqttConnectOptions options = new MqttConnectOptions();

                options.setAutomaticReconnect(false);
                options.setCleanSession(true);
                options.setUserName("mqtt_app_user");
                // Set to 15 here and lowered to 10 only once the SSL socket factory is in place.
                options.setConnectionTimeout(15);
                options.setKeepAliveInterval(60);

                // TLS is chosen by the substring "ssl" anywhere in the URI; if building the
                // certificates fails, the connection is still attempted without the SSL factory.
                if (serverUri.contains("ssl")) {
                    MqttSslSocketFactory.SslContextSettings sslContextSettings;
                    InputStream clientCertStream = null;
                    InputStream caCertStream = null;

                    try {
                        // Sets the defaults for an ssl connection

                        // Sets sslContextSettings to a new instance of SslContextSettings
                        sslContextSettings = new MqttSslSocketFactory.SslContextSettings();

                        // Inserts the certificate of the server to sslContextSettings
                        caCertStream = listener.openRawResource(R.raw.cubitca2069);
                        sslContextSettings.setCaCertificate(caCertStream);

                        // Inserts the certificate of the client to sslContextSettings
                        clientCertStream = listener.openRawResource(R.raw.mysicep);
                        sslContextSettings.setClientCertificate(clientCertStream);

                        sslContextSettings.setPassword("default");

                        options.setSocketFactory(new MqttSslSocketFactory(sslContextSettings));
                        options.setConnectionTimeout(10);

                    } catch (IOException e) {
                        // TODO Log "Channel around certificates not established"
                    } catch (NoSuchAlgorithmException e) {
                        // TODO Log "No such algorithm"
                    } catch (KeyStoreException e) {
                        // TODO Log "No keystore"
                    } catch (CertificateException e) {
                        // TODO Log "Certificate error"
                    } catch (KeyManagementException e) {
                        // TODO Log "Key management not possible"
                    } catch (UnrecoverableKeyException e) {
                        // TODO Log "Unrecoverable key"
                    } finally {
                        // The factory has read both certificates
                        try {
                            if (caCertStream != null) caCertStream.close();
                            if (clientCertStream != null) clientCertStream.close();
                        } catch (IOException e) {
                        }
                    }
                }

                client.connect(options,
                        null,
                        new IMqttActionListener() {

                            @Override
                            public void onFailure(IMqttToken token, Throwable ex) {

                                // Tells that the connection has failed
                                listener.onConnectionFailed();

                                // Close the current connection in order to allow subsequent attemps
                                disconnect();

                                // Tell the user the reason for connection failure (i.e. ex.toString())
                                listener.showMessage("Error: " + ex.toString(), Toast.LENGTH_SHORT);
                            }

                            @Override
                            public void onSuccess(IMqttToken token) {

                                // Buffer options are set with default values once the connection
                                // is up.
                                DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                                client.setBufferOpts(disconnectedBufferOptions);

                                // Subscribe
                                subscribe();
                            }
                        }
                );

            } else {

                // Subscribe
                subscribe();
            }
        }
        catch (Exception ex) {
            listener.onConnectionFailed();
            listener.showMessage("Error: " + ex.toString(), Toast.LENGTH_SHORT);
        }

    }

    /* Disconnect from the server */
    public void disconnect() {
        // The disconnect result is only delivered to the callback; the client is not nulled, so
        // send() can connect again.
        try {
            if (client != null) {
                client.disconnect().setActionCallback(new IMqttActionListener() {

                    @Override
                    public void onFailure(IMqttToken token, Throwable exception) {
                        // TODO report the failure
                    }

                    @Override
                    public void onSuccess(IMqttToken token) {
                        // Disconnected
                    }
                });
            }
        } catch (Exception ex) {
            // TODO report the failure
        }

    }

    /**
     * Replaces the constructor's callbacks; calling this after close() fails because the client is
     * null.
     */
    public void setCallback(MqttCallbackExtended callback) {
        client.setCallback(callback);
    }


}
