package com.syvoria.stubs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in for the cloud service of cloud panels (a server that commands other machines, not to be
 * had here): an MQTT client (Paho) of the broker that takes the app's
 * commands on cloud/<android id>/<kind> and answers each on dev/<android id>/<kind>/reply, from its
 * data file of systems (format: stubs/cloud/systems.txt) and what the apps did since it started:
 * register_device_setup with an OTP it handed out (once each) registers the app for that system
 * (register_device_confirm), else error 434; register_device_start hands out a fresh OTP
 * (register_device_otp); register_device_remove drops the registration; tunnel_open by a registered
 * app opens a TLS endpoint of its own on 127.0.0.1 that asks for the client certificate and relays
 * bytes to the system's panel (tunnel_params); tunnel_close, or the end of that relay, closes it
 * (tunnel_close); notify_token_report keeps the push token (code 200); status_info_report is taken
 * without an answer. Errors carry the cloud's codes (420 unknown system, 434 invalid OTP, 435 app not
 * registered for the system, 400/401/422 for a bad request, 501 when no endpoint can be opened).
 * Its client certificate is stubs/certs/cloud.*, its tunnel endpoints use stubs/certs/server.*.
 *
 * Run (from the project's root): java -Djdk.net.hosts.file=stubs/hosts -cp <classes, Paho mqttv3, Gson>
 *   com.syvoria.stubs.CloudService <systems file> [broker URI, default ssl://broker.example:8883]
 * In tests: CloudService cloud = CloudService.start(file, uri); cloud.close();
 */
public final class CloudService implements Closeable {

	private static final class Panel {
		String host;
		int port;
		final Set<String> otps = ConcurrentHashMap.newKeySet();
	}

	private final Map<String, Panel> systems = new LinkedHashMap<>();
	/** "android id|cloud id" of each registered app. */
	private final Set<String> registrations = ConcurrentHashMap.newKeySet();
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	/** The open tunnel of each app, by android id. */
	private final Map<String, Tunnel> tunnels = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private final SSLContext endpointTls;
	private final MqttAsyncClient client;

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: CloudService <systems file> [broker URI, default ssl://broker.example:8883]");
			System.exit(2);
		}
		start(new File(args[0]), args.length > 1 ? args[1] : "ssl://broker.example:8883");
		System.out.println("CloudService: " + args[0] + " on the broker");
		while (true)
			Thread.sleep(60000);
	}

	public static CloudService start(File systemsFile, String brokerUri) throws Exception {
		return new CloudService(systemsFile, brokerUri);
	}

	private CloudService(File systemsFile, String brokerUri) throws Exception {
		for (String raw : Files.readAllLines(systemsFile.toPath(), StandardCharsets.UTF_8)) {
			String[] f = raw.trim().split("\\|", -1);
			if (f.length < 4 || !f[0].equals("system")) continue;
			Panel p = new Panel();
			p.host = f[2].substring(0, f[2].lastIndexOf(':'));
			p.port = Integer.parseInt(f[2].substring(f[2].lastIndexOf(':') + 1));
			for (String otp : f[3].split(","))
				if (!otp.trim().isEmpty()) p.otps.add(otp.trim());
			systems.put(f[1], p);
		}
		endpointTls = StandInNet.tls("server");
		client = new MqttAsyncClient(brokerUri, "cloud-service-" + random.nextInt(1 << 30), new MemoryPersistence());
		client.setCallback(new MqttCallback() {
			@Override
			public void connectionLost(Throwable cause) {
				System.err.println("CloudService: broker connection lost: " + cause);
			}

			@Override
			public void messageArrived(String topic, MqttMessage message) {
				String[] t = topic.split("/");
				if (t.length == 3)
					handle(t[1], t[2], new String(message.getPayload(), StandardCharsets.UTF_8));
			}

			@Override
			public void deliveryComplete(IMqttDeliveryToken token) {
			}
		});
		MqttConnectOptions options = new MqttConnectOptions();
		options.setSocketFactory(StandInNet.tls("cloud").getSocketFactory());
		options.setCleanSession(true);
		client.connect(options).waitForCompletion(15000);
		client.subscribe("cloud/#", 2).waitForCompletion(15000);
	}

	/** Whether the app of that android id is registered for the system. */
	public boolean isRegistered(String device, String system) {
		return registrations.contains(device + "|" + system);
	}

	/** The push token the app of that android id reported, or null. */
	public String tokenOf(String device) {
		return tokens.get(device);
	}

	/** Whether the app of that android id has a tunnel open. */
	public boolean hasTunnel(String device) {
		return tunnels.containsKey(device);
	}

	@Override
	public void close() {
		for (Tunnel t : tunnels.values())
			t.close();
		try {
			client.disconnect().waitForCompletion(5000);
		} catch (MqttException e) {
		}
		try {
			client.close();
		} catch (MqttException e) {
		}
	}

	private void handle(String device, String kind, String payload) {
		JsonObject req;
		try {
			req = JsonParser.parseString(payload).getAsJsonObject();
		} catch (RuntimeException e) {
			reply(device, kind, error(null, 400));
			return;
		}
		String command = field(req, "command");
		if (command == null) {
			reply(device, kind, error(null, 401));
			return;
		}
		JsonObject answer = new JsonObject();
		switch (command) {
			case "register_device_setup": {
				String otp = field(req, "otp");
				String system = null;
				for (Map.Entry<String, Panel> e : systems.entrySet())
					if (otp != null && e.getValue().otps.remove(otp)) system = e.getKey();
				if (system == null) {
					answer = error(command, 434);
					break;
				}
				registrations.add(device + "|" + system);
				answer.addProperty("command", "register_device_confirm");
				answer.addProperty("system", system);
				break;
			}
			case "register_device_start": {
				String system = field(req, "system");
				answer = refusal(command, device, system);
				if (answer != null) break;
				String otp = String.format("%06d", random.nextInt(1000000));
				systems.get(system).otps.add(otp);
				answer = new JsonObject();
				answer.addProperty("command", "register_device_otp");
				answer.addProperty("system", system);
				answer.addProperty("otp", otp);
				break;
			}
			case "register_device_remove":
				registrations.remove(device + "|" + field(req, "system"));
				return;
			case "tunnel_open": {
				String system = field(req, "target");
				answer = refusal(command, device, system);
				if (answer != null) break;
				Tunnel old = tunnels.remove(device);
				if (old != null) old.close();
				Tunnel tunnel;
				try {
					tunnel = new Tunnel(device, systems.get(system));
				} catch (IOException e) {
					answer = error(command, 501);
					break;
				}
				tunnels.put(device, tunnel);
				StandInNet.daemon(tunnel, "cloud-tunnel");
				answer = new JsonObject();
				answer.addProperty("command", "tunnel_params");
				answer.addProperty("ip_address", "127.0.0.1");
				answer.addProperty("port", tunnel.listener.getLocalPort());
				break;
			}
			case "tunnel_close": {
				Tunnel tunnel = tunnels.remove(device);
				if (tunnel != null) tunnel.close();
				answer.addProperty("command", "tunnel_close");
				answer.addProperty("target", field(req, "target"));
				break;
			}
			case "notify_token_report": {
				String token = field(req, "fcm_token");
				if (token == null) {
					answer = error(command, 401);
					break;
				}
				tokens.put(device, token);
				answer.addProperty("command", command);
				answer.addProperty("error_code", "200");
				answer.addProperty("error_message", "OK");
				break;
			}
			case "status_info_report":
				return;
			default:
				answer = error(command, 422);
		}
		reply(device, kind, answer);
	}

	/** The error answer when the system is unknown or the app not registered for it, else null. */
	private JsonObject refusal(String command, String device, String system) {
		if (system == null || !systems.containsKey(system)) return error(command, 420);
		if (!isRegistered(device, system)) return error(command, 435);
		return null;
	}

	private static JsonObject error(String command, int code) {
		JsonObject answer = new JsonObject();
		answer.addProperty("command", command);
		answer.addProperty("error_code", String.valueOf(code));
		answer.addProperty("error_message", "refused (" + code + ")");
		return answer;
	}

	private static String field(JsonObject o, String name) {
		return o.has(name) && o.get(name).isJsonPrimitive() ? o.get(name).getAsString() : null;
	}

	private void reply(String device, String kind, JsonObject answer) {
		try {
			client.publish("dev/" + device + "/" + kind + "/reply",
					answer.toString().getBytes(StandardCharsets.UTF_8), 2, false);
		} catch (MqttException e) {
			System.err.println("CloudService: reply not sent: " + e);
		}
	}

	/**
	 * A tunnel: a TLS endpoint that takes one connection with a client certificate of the CA and
	 * relays it to the panel; when either side ends, the app is told with tunnel_close.
	 */
	private final class Tunnel implements Runnable {
		final String device;
		final Panel panel;
		final SSLServerSocket listener;
		private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();

		Tunnel(String device, Panel panel) throws IOException {
			this.device = device;
			this.panel = panel;
			listener = (SSLServerSocket) endpointTls.getServerSocketFactory()
					.createServerSocket(0, 1, InetAddress.getLoopbackAddress());
			listener.setNeedClientAuth(true);
		}

		@Override
		public void run() {
			try {
				Socket app = listener.accept();
				sockets.add(app);
				listener.close();
				Socket toPanel = new Socket(panel.host, panel.port);
				sockets.add(toPanel);
				StandInNet.relay(app, toPanel);
			} catch (IOException e) {
			} finally {
				close();
				if (tunnels.remove(device, this)) {
					JsonObject answer = new JsonObject();
					answer.addProperty("command", "tunnel_close");
					reply(device, "tunnel", answer);
				}
			}
		}

		void close() {
			StandInNet.close(listener);
			for (Socket s : sockets)
				StandInNet.close(s);
		}
	}
}
