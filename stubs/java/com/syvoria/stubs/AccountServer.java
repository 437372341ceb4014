package com.syvoria.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLServerSocket;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Stand-in for the account (mvsNet tunnel) server, which can't be had: it gives an account's device
 * list and relays a panel session. TLS on 127.0.0.1 (port 9001 unless told another) with the stand-in
 * keys stubs/certs/server.key and server.pem. The accounts are read from a text file (format:
 * stubs/tunnel/accounts.txt) at every connection, so a changed file is seen at the next query.
 *
 * A frame, both ways: byte 0, byte length of the name, the name, int32 (big-endian) length of the
 * JSON, the JSON (Latin-1). The app sends hello.json {"auth3":{"uid","sid","hwname"},
 * "dorrifen-query":"list"} or {"auth3":{"uid","sid"},"dorrifen-connect-to":"<device id>"}. The
 * server answers cookie.json {"auth3":{"uid","new-sid"}} (no "auth3" when the uid or sid is
 * unknown) and welcome.json {"result":"OK","dorrifen-list":[{"id","descr","codper"}]} (or an error
 * text as result). After an OK to a connect-to it relays bytes both ways between the app and the
 * panel address of that device. A sid is the one in the file or one this server has given.
 *
 * Run: java -cp <classes and gson> com.syvoria.stubs.AccountServer <accounts file> [port, default 9001]
 * In tests: AccountServer server = AccountServer.start(file, 0); server.getPort(); server.close();
 */
public final class AccountServer implements Closeable {

	static final class Device {
		String id, descr, codper, host;
		int port;
	}

	static final class Account {
		String sid;
		List<Device> devices = new ArrayList<>();
	}

	private final File accounts;
	private final SSLServerSocket server;
	private final Map<String, Set<String>> givenSids = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private volatile boolean closed;

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: AccountServer <accounts file> [port, default 9001]");
			System.exit(2);
		}
		AccountServer server = start(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 9001);
		System.out.println("AccountServer: " + args[0] + " on 127.0.0.1:" + server.getPort());
		while (true)
			Thread.sleep(60000);
	}

	/** Listens on 127.0.0.1:port (0: a free port), reading the accounts from the file. */
	public static AccountServer start(File accounts, int port) throws Exception {
		return new AccountServer(accounts, port);
	}

	private AccountServer(File accounts, int port) throws Exception {
		this.accounts = accounts;
		load(); // a broken file shows at once
		server = StandInNet.listen((SSLServerSocket) StandInNet.tls("server").getServerSocketFactory().createServerSocket(), port);
		StandInNet.daemon(this::acceptLoop, "account-accept-" + getPort());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	@Override
	public void close() {
		closed = true;
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	private void acceptLoop() {
		while (!closed) {
			try {
				Socket socket = server.accept();
				StandInNet.daemon(() -> serve(socket), "account-session-" + socket.getPort());
			} catch (IOException e) {
				// closed
			}
		}
	}

	/** One hello from the app: a query answered and closed, or a session relayed to its panel. */
	private void serve(Socket socket) {
		Socket panel = null;
		try {
			socket.setSoTimeout(30000);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			if (in.readByte() != 0) return;
			byte[] name = new byte[in.readByte()];
			in.readFully(name);
			byte[] json = new byte[in.readInt()];
			in.readFully(json);
			if (!"hello.json".equals(new String(name, StandardCharsets.ISO_8859_1))) return;
			JsonObject hello = JsonParser.parseString(new String(json, StandardCharsets.ISO_8859_1)).getAsJsonObject();
			JsonObject auth = hello.has("auth3") && hello.get("auth3").isJsonObject() ? hello.getAsJsonObject("auth3") : new JsonObject();
			String uid = text(auth, "uid"), sid = text(auth, "sid");
			Account account = load().get(uid);

			JsonObject cookie = new JsonObject(), welcome = new JsonObject();
			if (account == null || sid == null || !(sid.equals(account.sid) || givenSids.getOrDefault(uid, Set.of()).contains(sid))) {
				welcome.addProperty("result", "unknown account");
				send(out, "cookie.json", cookie);
				send(out, "welcome.json", welcome);
				return;
			}
			String newSid = String.format("%016x", random.nextLong());
			givenSids.computeIfAbsent(uid, k -> ConcurrentHashMap.newKeySet()).add(newSid);
			JsonObject result = new JsonObject();
			result.addProperty("uid", uid);
			result.addProperty("new-sid", newSid);
			cookie.add("auth3", result);

			String target = text(hello, "dorrifen-connect-to");
			if ("list".equals(text(hello, "dorrifen-query"))) {
				JsonArray list = new JsonArray();
				for (Device d : account.devices) {
					JsonObject item = new JsonObject();
					item.addProperty("id", d.id);
					item.addProperty("descr", d.descr);
					item.addProperty("codper", d.codper);
					list.add(item);
				}
				welcome.addProperty("result", "OK");
				welcome.add("dorrifen-list", list);
			} else if (target != null) {
				Device device = null;
				for (Device d : account.devices)
					if (d.id.equals(target)) device = d;
				if (device == null)
					welcome.addProperty("result", "unknown device " + target);
				else {
					try {
						panel = new Socket();
						panel.connect(new InetSocketAddress(device.host, device.port), 10000);
						welcome.addProperty("result", "OK");
					} catch (IOException e) {
						welcome.addProperty("result", "device " + target + " not reachable");
						panel = null;
					}
				}
			} else
				welcome.addProperty("result", "no request");
			send(out, "cookie.json", cookie);
			send(out, "welcome.json", welcome);
			if (panel != null) {
				socket.setSoTimeout(0);
				StandInNet.relay(socket, panel);
			}
		} catch (IOException | RuntimeException e) {
			// the app went away, or sent no hello
		} finally {
			StandInNet.close(socket);
			StandInNet.close(panel);
		}
	}

	private static String text(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	private static void send(DataOutputStream out, String name, JsonObject json) throws IOException {
		byte[] n = name.getBytes(StandardCharsets.ISO_8859_1);
		byte[] j = json.toString().getBytes(StandardCharsets.ISO_8859_1);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(frame);
		f.writeByte(0);
		f.writeByte(n.length);
		f.write(n);
		f.writeInt(j.length);
		f.write(j);
		out.write(frame.toByteArray());
		out.flush();
	}

	/** The accounts of the file by uid. */
	private Map<String, Account> load() throws IOException {
		Map<String, Account> map = new LinkedHashMap<>();
		Account account = null;
		int lineNo = 0;
		for (String raw : Files.readAllLines(accounts.toPath(), StandardCharsets.UTF_8)) {
			lineNo++;
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++)
				f[i] = f[i].trim();
			try {
				if (f[0].equals("account")) {
					account = new Account();
					account.sid = f[2];
					map.put(f[1], account);
				} else if (f[0].equals("device") && account != null) {
					Device d = new Device();
					d.id = f[1];
					d.descr = f[2];
					d.codper = f[3];
					int colon = f[4].lastIndexOf(':');
					d.host = f[4].substring(0, colon);
					d.port = Integer.parseInt(f[4].substring(colon + 1));
					account.devices.add(d);
				} else
					throw new IllegalArgumentException("unknown line");
			} catch (RuntimeException e) {
				throw new IOException(accounts + ":" + lineNo + ": " + e.getMessage(), e);
			}
		}
		return map;
	}
}
