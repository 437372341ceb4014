package com.syvoria.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Stand-in for the alarm panel (a device): a loopback TCP server speaking PanelProtocol, the
 * plain-text line protocol of the libUnicaProt stand-in (UnicaProtEngine). Its state is read
 * from a plain text file (format: stubs/panel/sample-panel.txt). It checks the panel code, the
 * remote-access user and password of a login (a wrong one gets LOGIN_DENIED, which the app shows
 * as access denied), sends the whole state after a login, applies every request to its state and
 * answers with the callbacks that carry the change (changes of shared state go to every logged-in
 * session), and serves history and photos (generated PNGs). Changes live in memory only; the file is not written.
 *
 * Run: java -cp <classes> com.syvoria.stubs.PanelSimulator <panel file> [port, default 8002]
 * In tests: PanelSimulator sim = PanelSimulator.start(file, 0); sim.getPort(); sim.close();
 */
public final class PanelSimulator implements Closeable {

	static final int IMAGE_TYPE = 1;
	static final int FORCE_TIMEOUT_SECS = 30;
	/** History text of a motor command by its value. */
	static final String[] MOTOR_MOVES = {"Chiusura ", "Apertura ", "Apertura parziale "};

	// ---------------------------------------------------------------------------------------
	// State

	static final class Area {
		int n, state, access;
		String name;
	}

	static final class Zone {
		int n, open, enabled, visible, camera;
		boolean rf;
		String name, areas;
	}

	static final class Output {
		int n, enabled, on;
		String name;
	}

	static final class Item {
		int n;
		String name;
	}

	static final class User {
		int n, slot, enabled, codTastView, accRemView;
		/** -1: the panel has no such feature for this user. */
		int radiocom, tag;
		String name, code, defaultCode, remUser, remPass, defaultRemUser, defaultRemPass;
	}

	static final class Event {
		int id, images;
		String scope, date, time, description, details;
	}

	int code;
	long tagDelay = 1500;
	final Map<Integer, Area> areas = new TreeMap<>();
	final Map<Integer, Zone> zones = new TreeMap<>();
	final Map<Integer, Zone> rfZones = new TreeMap<>();
	final Map<Integer, Output> outputs = new TreeMap<>();
	final Map<Integer, Item> programs = new TreeMap<>();
	final Map<Integer, Item> motors = new TreeMap<>();
	final Map<Integer, Item> smokes = new TreeMap<>();
	final Map<Integer, User> users = new LinkedHashMap<>();
	final Map<String, Integer> local = new LinkedHashMap<>();
	final Map<String, Integer> status = new LinkedHashMap<>();
	String gsmCredit, gsmDays;
	final List<String> faults = new ArrayList<>();
	final List<String> infos = new ArrayList<>();
	final Map<Integer, List<String>> memory = new TreeMap<>();
	final List<Event> history = new ArrayList<>();

	/** Callback of each status icon key of the panel file. */
	static final Map<String, String> STATUS_CALLBACKS = new LinkedHashMap<>();
	/** Callback of each local-user key of the panel file. */
	static final Map<String, String> LOCAL_CALLBACKS = new LinkedHashMap<>();

	static {
		STATUS_CALLBACKS.put("connection", "setConnessione");
		STATUS_CALLBACKS.put("battery", "setLivelloBatteria");
		STATUS_CALLBACKS.put("mains", "setPresenzaRete");
		STATUS_CALLBACKS.put("gsm", "setStatoGsm");
		STATUS_CALLBACKS.put("maintenance", "setManutenzione");
		STATUS_CALLBACKS.put("memory", "setMemAllarmi");
		STATUS_CALLBACKS.put("messages", "setMessaggi");
		STATUS_CALLBACKS.put("disabled", "setDispDisabilitati");
		STATUS_CALLBACKS.put("excluded", "setZoneEscluse");
		STATUS_CALLBACKS.put("assistance", "setRichAssistenza");
		LOCAL_CALLBACKS.put("codtast", "usrCodTastEnable");
		LOCAL_CALLBACKS.put("pw", "usrPwEnable");
		LOCAL_CALLBACKS.put("testsiren", "testSirenEnable");
		LOCAL_CALLBACKS.put("testsensor", "testSensorEnable");
		LOCAL_CALLBACKS.put("testman", "testManEnable");
		LOCAL_CALLBACKS.put("testman_on", "testManStatus");
		LOCAL_CALLBACKS.put("walktest_on", "testSensorWalkStatus");
		LOCAL_CALLBACKS.put("ondemand", "setLocUsrOnDemandStatus");
	}

	// ---------------------------------------------------------------------------------------
	// Server

	private final ServerSocket server;
	private final List<Session> sessions = new CopyOnWriteArrayList<>();
	private final ScheduledExecutorService timer;
	private volatile boolean closed;
	private boolean verbose;
	private int imageCounter;

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: PanelSimulator <panel file> [port, default 8002]");
			System.exit(2);
		}
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 8002;
		PanelSimulator sim = start(new File(args[0]), port);
		sim.verbose = true;
		System.out.println("PanelSimulator: " + args[0] + " on 127.0.0.1:" + sim.getPort());
		while (true)
			Thread.sleep(60000);
	}

	/** Reads the panel file and listens on 127.0.0.1:port (0: a free port). */
	public static PanelSimulator start(File panel, int port) throws IOException {
		return new PanelSimulator(panel, port);
	}

	private PanelSimulator(File panel, int port) throws IOException {
		load(panel);
		server = StandInNet.listen(new ServerSocket(), port);
		timer = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread t = new Thread(r, "panel-timer");
			t.setDaemon(true);
			return t;
		});
		StandInNet.daemon(this::acceptLoop, "panel-accept-" + getPort());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The newest history event's text. */
	public synchronized String lastEvent() {
		return history.get(0).description;
	}

	/** Sets a local key as a line of the panel file would (e.g. "pw", 0) and tells the logged-in sessions. */
	public synchronized void setLocal(String key, int value) {
		local.put(key, value);
		broadcast(LOCAL_CALLBACKS.get(key), value);
	}

	/** How many sessions are logged in now. */
	public int loggedInSessions() {
		int n = 0;
		for (Session s : sessions)
			if (s.user != null) n++;
		return n;
	}

	@Override
	public void close() {
		closed = true;
		try {
			server.close();
		} catch (IOException e) {
		}
		for (Session s : sessions)
			s.close();
		timer.shutdownNow();
	}

	private void acceptLoop() {
		while (!closed) {
			try {
				Socket socket = server.accept();
				Session s = new Session(socket);
				sessions.add(s);
				StandInNet.daemon(s::run, "panel-session-" + socket.getPort());
			} catch (IOException e) {
				if (!closed) log("accept: " + e);
			}
		}
	}

	private void log(String text) {
		if (verbose) System.out.println("panel: " + text);
	}

	/** One app connection. */
	private final class Session {
		final Socket socket;
		OutputStream out;
		User user;
		String pendingForce;
		long forceDeadline;
		List<Event> historyList = new ArrayList<>();
		int historyCursor, photoEvent;
		ScheduledFuture<?> pendingTag;
		int pendingTagUser;
		String imageId;
		String imageData;
		int imageOffset, imageSeq;

		Session(Socket socket) {
			this.socket = socket;
		}

		void run() {
			try {
				socket.setSoTimeout(60000);
				out = socket.getOutputStream();
				InputStream in = socket.getInputStream();
				PanelProtocol.LineBuffer buffer = new PanelProtocol.LineBuffer();
				byte[] b = new byte[4096];
				int n;
				while (!closed && (n = in.read(b)) > 0) {
					for (String line : buffer.add(b, 0, n)) {
						if (line.startsWith("LOGIN")) log("<- LOGIN (code, user, password, mac)");
						else if (!line.startsWith("PING") && !line.startsWith("ACK")) log("<- " + line);
						synchronized (PanelSimulator.this) {
							if (!onLine(PanelProtocol.split(line))) {
								close();
								return;
							}
						}
					}
				}
			} catch (SocketException e) {
				// closed
			} catch (IOException e) {
				log("session: " + e);
			} finally {
				close();
			}
		}

		void close() {
			sessions.remove(this);
			if (pendingTag != null) pendingTag.cancel(false);
			try {
				socket.close();
			} catch (IOException e) {
			}
		}

		void send(Object... fields) {
			String line = PanelProtocol.join(fields);
			try {
				synchronized (this) {
					out.write(PanelProtocol.encode(line));
					out.flush();
				}
			} catch (IOException e) {
				close();
			}
		}

		void cb(Object... args) {
			Object[] f = new Object[args.length + 1];
			f[0] = "CB";
			System.arraycopy(args, 0, f, 1, args.length);
			send(f);
		}

		/** Returns false when the session ends. */
		boolean onLine(String[] f) {
			switch (f[0]) {
				case "LOGIN":
					login(f);
					return true;
				case "PING":
					send("PONG");
					return true;
				case "BYE":
					return false;
				case "ACK":
					if (f.length > 2 && f[1].equals(imageId) && f[2].equals(String.valueOf(imageSeq)))
						nextChunk();
					return true;
				case "CANCEL":
					imageId = null;
					return true;
				case "REQ":
					if (user == null || f.length < 4) return true;
					try {
						request(f[1], f[2].trim(), f[3].trim());
					} catch (NumberFormatException e) {
						cb("errOutOfRange");
					}
					return true;
				default:
					return true;
			}
		}

		void login(String[] f) {
			User found = null;
			if (f.length >= 4 && f[1].trim().equals(String.valueOf(code))) {
				for (User u : users.values())
					if (u.enabled == 1 && !u.remUser.isEmpty() && u.remUser.equals(f[2]) && u.remPass.equals(f[3]))
						found = u;
			}
			if (found == null) {
				log("login refused: code " + (f.length > 1 ? f[1] : "") + " user " + (f.length > 2 ? f[2] : ""));
				send("LOGIN_DENIED");
				return;
			}
			user = found;
			send("LOGIN_OK");
			sendAll();
		}

		/** The whole state after a login; ends with setEndData. */
		void sendAll() {
			for (Area a : areas.values()) {
				cb("setAreaNome", a.n, a.name);
				cb("setAreaAccessibile", a.n, a.access);
			}
			for (Zone z : zones.values()) {
				cb("setInNome", z.n, z.name);
				cb("setInAreeAssegnate", z.n, z.areas);
				cb("setInAccessibile", z.n, z.visible);
			}
			for (Zone z : rfZones.values()) {
				cb("setRfNome", z.n, z.name);
				cb("setRfAreeAssegnate", z.n, z.areas);
				cb("setRfAccessibile", z.n, z.visible);
				cb("setRfPresTelecam", z.n, z.camera);
			}
			for (Output o : outputs.values()) {
				cb("setOutNome", o.n, o.name);
				cb("setOutAbilitato", o.n, o.enabled);
			}
			for (Item i : programs.values())
				cb("setEvProgNome", i.n, i.name);
			for (Item i : motors.values())
				cb("setMotoriNome", i.n, i.name);
			for (Item i : smokes.values())
				cb("setFumogenoNome", i.n, i.name);
			for (User u : users.values()) {
				cb("setUserNameById", u.n, u.name);
				cb("setUserPosition", u.n, u.slot);
				cb("setUsrCodTastView", u.n, u.codTastView);
				cb("setUsrAccRemView", u.n, u.accRemView);
				cb("setUserStatus", u.n, u.enabled);
				if (u.radiocom >= 0) cb("setUserRadiocomStatus", u.n, u.radiocom);
				if (u.tag >= 0) cb("setUserTagStatus", u.n, u.tag);
			}
			for (Map.Entry<String, Integer> e : local.entrySet())
				cb(LOCAL_CALLBACKS.get(e.getKey()), e.getValue());
			if (user.tag >= 0) cb("setLocUsrTagStatus", user.tag);
			if (user.radiocom >= 0) cb("setLocUsrRadiocomStatus", user.radiocom);
			if (gsmCredit != null) cb("setCreditoResiduo", gsmCredit);
			if (gsmDays != null) cb("setGiorniRimanenti", gsmDays);
			for (Area a : areas.values()) {
				cb("setAreaStato", a.n, a.state);
				cb("setAreaZoneAllarmate", a.n, openZones(a.n).isEmpty() ? 0 : 1);
			}
			for (Zone z : zones.values()) {
				cb("setInAbilitato", z.n, z.enabled);
				cb("setInStato", z.n, z.open);
				cb("setInAttivo", z.n, active(z));
			}
			for (Zone z : rfZones.values()) {
				cb("setRfAbilitato", z.n, z.enabled);
				cb("setRfStato", z.n, z.open);
				cb("setRfAttivo", z.n, active(z));
			}
			for (Output o : outputs.values())
				cb("setOutStato", o.n, o.on);
			for (Map.Entry<String, Integer> e : status.entrySet())
				cb(STATUS_CALLBACKS.get(e.getKey()), e.getValue());
			for (String t : faults)
				cb("setListaAnomalie", t);
			cb("setListaAnomalieEnd", faults.size());
			for (String t : infos)
				cb("setListaInfo", t);
			cb("setListaInfoEnd", infos.size());
			for (Map.Entry<Integer, List<String>> e : memory.entrySet()) {
				for (String t : e.getValue())
					cb("setAreaListaMemAllarmi", e.getKey(), t);
				cb("setAreaListaMemAllarmiEnd", e.getKey());
			}
			cb("setEndData", 0);
		}

		void request(String name, String order, String value) {
			switch (name) {
				case "armArea":
					arm(Integer.parseInt(order), Integer.parseInt(value));
					break;
				case "changeOutput": {
					Output o = outputs.get(Integer.parseInt(order));
					if (o == null || o.enabled != 1) {
						cb("errOutOfRange");
						break;
					}
					o.on = Integer.parseInt(value) == 1 ? 1 : 0;
					broadcast("setOutStato", o.n, o.on);
					break;
				}
				case "changeEvProg":
				case "changeSmoke":
				case "changeMotore": {
					int n = Integer.parseInt(order);
					Item i = (name.equals("changeEvProg") ? programs : name.equals("changeSmoke") ? smokes : motors).get(n);
					if (i == null) {
						cb("errComandoFallito", 1);
						break;
					}
					String done = name.equals("changeEvProg") ? "Avvio " : "Attivazione ";
					if (name.equals("changeMotore")) {
						int move = Integer.parseInt(value);
						if (move < 0 || move > 2) {
							cb("errComandoFallito", 2);
							break;
						}
						done = MOTOR_MOVES[move];
					}
					addEvent("S", done + i.name, user.name);
					cb("comandoRiuscito", n);
					break;
				}
				case "enableInput":
				case "enableInputRf": {
					boolean rf = name.equals("enableInputRf");
					Zone z = (rf ? rfZones : zones).get(Integer.parseInt(order));
					if (z == null) {
						cb("errOutOfRange");
						break;
					}
					z.enabled = Integer.parseInt(value) == 1 ? 1 : 0;
					broadcast(rf ? "setRfAbilitato" : "setInAbilitato", z.n, z.enabled);
					for (int a : areaNumbers(z.areas))
						if (areas.containsKey(a)) broadcast("setAreaZoneAllarmate", a, openZones(a).isEmpty() ? 0 : 1);
					break;
				}
				case "usrAbilSet": {
					User u = user(order);
					if (u == null) break;
					u.enabled = Integer.parseInt(value) == 1 ? 1 : 0;
					broadcast("setUserStatus", u.n, u.enabled);
					break;
				}
				case "setUsrRadiocomSet": {
					User u = user(order);
					if (u == null) break;
					u.radiocom = Integer.parseInt(value) == 1 ? 1 : 0;
					broadcast("setUserRadiocomStatus", u.n, u.radiocom);
					break;
				}
				case "setLocUsrRadiocomSet":
					user.radiocom = Integer.parseInt(value) == 1 ? 1 : 0;
					cb("setLocUsrRadiocomStatus", user.radiocom);
					broadcast("setUserRadiocomStatus", user.n, user.radiocom);
					break;
				case "setUsrTag": {
					User u = user(order);
					if (u == null) break;
					tag(u, Integer.parseInt(value) == 1, false);
					break;
				}
				case "setLocUsrTagSet":
					tag(user, Integer.parseInt(value) == 1, true);
					break;
				case "setUsrTagCanc":
				case "setTagCancel":
					if (pendingTag != null) {
						pendingTag.cancel(false);
						pendingTag = null;
						User u = users.get(pendingTagUser);
						if (name.equals("setTagCancel"))
							cb("setLocUsrTagStatus", Math.max(0, u.tag));
						else
							cb("setUserTagStatus", u.n, Math.max(0, u.tag));
					}
					break;
				case "setLocUsrOnDemandSet":
					local.put("ondemand", Integer.parseInt(value) == 1 ? 1 : 0);
					cb("setLocUsrOnDemandStatus", local.get("ondemand"));
					break;
				case "setTestManut":
					local.put("testman_on", Integer.parseInt(value) == 1 ? 1 : 0);
					cb("testManStatus", local.get("testman_on"));
					break;
				case "setTestSensorWalk":
					local.put("walktest_on", Integer.parseInt(value) == 1 ? 1 : 0);
					cb("testSensorWalkStatus", local.get("walktest_on"));
					break;
				case "setTestSiren":
					addEvent("S", "Test sirena", user.name);
					cb("comandoRiuscito", 0);
					break;
				case "setLocUsrTastDefault":
				case "setLocUsrTastDelete":
				case "setUsrTastDefault":
				case "setUsrTastDelete": {
					User u = name.startsWith("setLoc") ? user : user(order);
					if (u == null) break;
					if (name.endsWith("Delete") && u.code.isEmpty()) {
						// no keypad code left to delete
						cb("errIllegalOperation");
						break;
					}
					u.code = name.endsWith("Default") ? u.defaultCode : "";
					cb("comandoRiuscito", u.n);
					break;
				}
				case "setUsrRemAccDefault":
				case "setUsrRemAccDelete": {
					User u = user(order);
					if (u == null) break;
					boolean reset = name.endsWith("Default");
					u.remUser = reset ? u.defaultRemUser : "";
					u.remPass = reset ? u.defaultRemPass : "";
					cb("comandoRiuscito", u.n);
					break;
				}
				case "setUserNameInDevice":
					if (value.isEmpty()) {
						cb("errIllegalOperation");
						break;
					}
					user.remUser = value;
					cb("resUsrNome", value);
					break;
				case "setUserPwInDevice":
					if (value.isEmpty()) {
						cb("errIllegalOperation");
						break;
					}
					user.remPass = value;
					cb("resUsrPw");
					break;
				case "historyRequest": {
					historyList = new ArrayList<>();
					for (Event e : history)
						if (order.equals("C") || order.equals(e.scope))
							historyList.add(e);
					historyCursor = 0;
					historyBatch(batchSize(value));
					break;
				}
				case "historyRequestNext":
					historyBatch(batchSize(order));
					break;
				case "historyRequestImage":
					photoEvent = Integer.parseInt(order);
					sendImage(eventImage(photoEvent, 1));
					break;
				case "historyRequestImageIndex":
					sendImage(eventImage(photoEvent, Integer.parseInt(order)));
					break;
				case "requestImmImage2": {
					int n = Integer.parseInt(order);
					Zone z = rfZones.get(n);
					byte[] img = null;
					if (z != null && z.camera == 1) img = png(n * 7 + (int) (System.currentTimeMillis() / 1000 % 97));
					sendImage(img);
					break;
				}
				case "cancMemArea": {
					int a = Integer.parseInt(order);
					if (memory.remove(a) != null) broadcast("setAreaListaMemAllarmiEnd", a);
					if (memory.isEmpty() && status.containsKey("memory")) {
						status.put("memory", 0);
						broadcast("setMemAllarmi", 0);
					}
					break;
				}
				default:
					cb("errGeneric");
			}
		}

		void arm(int n, int mode) {
			Area a = areas.get(n);
			if (a == null) {
				cb("errOutOfRange");
				return;
			}
			if (a.access != 1) {
				cb("errAccessDenied");
				return;
			}
			if (mode < 0 || mode > 2) {
				cb("errIllegalOperation");
				return;
			}
			if (mode > 0) {
				List<Zone> open = openZones(n);
				String key = n + ":" + mode;
				if (!open.isEmpty() && (!key.equals(pendingForce) || System.currentTimeMillis() > forceDeadline)) {
					// Open zones: the app shows them and may ask again, within the timeout, to force the arming.
					pendingForce = key;
					forceDeadline = System.currentTimeMillis() + FORCE_TIMEOUT_SECS * 1000L;
					for (Zone z : open)
						cb("setListaInfoForce", (z.rf ? "RF " : "") + z.n + " " + z.name);
					cb("setListaInfoForceEnd", open.size());
					cb("setForzaIns", n, FORCE_TIMEOUT_SECS);
					return;
				}
			}
			pendingForce = null;
			a.state = mode;
			broadcast("setAreaStato", n, mode);
			for (Zone z : zones.values())
				if (areaNumbers(z.areas).contains(n)) broadcast("setInAttivo", z.n, active(z));
			for (Zone z : rfZones.values())
				if (areaNumbers(z.areas).contains(n)) broadcast("setRfAttivo", z.n, active(z));
			addEvent(String.valueOf(n), (mode == 0 ? "Disinserimento " : mode == 1 ? "Inserimento parziale " : "Inserimento totale ") + a.name, user.name);
		}

		void tag(User u, boolean add, boolean localUser) {
			if (!add) {
				u.tag = 0;
				if (localUser) cb("setLocUsrTagStatus", 0);
				broadcast("setUserTagStatus", u.n, 0);
				return;
			}
			if (pendingTag != null) pendingTag.cancel(false);
			pendingTagUser = u.n;
			// Enrolment: the panel waits for the tag to be shown to the reader.
			pendingTag = timer.schedule(() -> {
				synchronized (PanelSimulator.this) {
					pendingTag = null;
					u.tag = 1;
					if (localUser) cb("setLocUsrTagStatus", 1);
					broadcast("setUserTagStatus", u.n, 1);
				}
			}, tagDelay, TimeUnit.MILLISECONDS);
		}

		User user(String order) {
			User u = users.get(Integer.parseInt(order));
			if (u == null) cb("errOutOfRange");
			return u;
		}

		void historyBatch(int size) {
			int end = Math.min(historyList.size(), historyCursor + size);
			List<Event> batch = historyList.subList(historyCursor, end);
			for (Event e : batch)
				cb("setStoricoLinea", e.id, e.date + "\t" + e.time + "\t" + e.description + "\t" + e.details);
			cb("setStoricoLineaEnd", batch.size());
			for (Event e : batch)
				if (e.images > 0) cb("setStoricoImmagini", e.id, e.images);
			cb("setStoricoImmaginiEnd");
			historyCursor = end;
		}

		byte[] eventImage(int id, int page) {
			for (Event e : history) {
				if (e.id != id) continue;
				if (page < 1 || page > e.images) return null;
				return png(id * 13 + page);
			}
			return null;
		}

		void sendImage(byte[] img) {
			imageId = String.valueOf(++imageCounter);
			if (img == null) {
				send("IMG_NONE", imageId, IMAGE_TYPE);
				imageId = null;
				return;
			}
			imageData = Base64.getEncoder().encodeToString(img);
			imageOffset = 0;
			imageSeq = -1;
			send("IMG_BEGIN", imageId, IMAGE_TYPE, imageData.length());
			nextChunk();
		}

		/** Sends the next chunk, or IMG_END when all went (one chunk per ACK). */
		void nextChunk() {
			if (imageOffset >= imageData.length()) {
				send("IMG_END", imageId);
				imageId = null;
				return;
			}
			int end = Math.min(imageData.length(), imageOffset + PanelProtocol.CHUNK);
			imageSeq++;
			send("IMG_DATA", imageId, imageSeq, imageData.substring(imageOffset, end));
			imageOffset = end;
		}
	}

	/** A callback that carries a change of shared state: to every logged-in session. */
	private void broadcast(Object... args) {
		for (Session s : sessions)
			if (s.user != null) s.cb(args);
	}

	List<Zone> openZones(int area) {
		List<Zone> open = new ArrayList<>();
		for (Map<Integer, Zone> m : List.of(zones, rfZones))
			for (Zone z : m.values())
				if (z.open == 1 && z.enabled == 1 && areaNumbers(z.areas).contains(area)) open.add(z);
		return open;
	}

	/** 1 when one of the zone's areas is armed. */
	int active(Zone z) {
		for (int a : areaNumbers(z.areas)) {
			Area area = areas.get(a);
			if (area != null && area.state != 0) return 1;
		}
		return 0;
	}

	static List<Integer> areaNumbers(String text) {
		List<Integer> out = new ArrayList<>();
		for (String p : text.split("[^0-9]+"))
			if (!p.isEmpty()) out.add(Integer.parseInt(p));
		return out;
	}

	static int batchSize(String text) {
		try {
			int n = Integer.parseInt(text.trim());
			return n > 0 ? n : 10;
		} catch (NumberFormatException e) {
			return 10;
		}
	}

	void addEvent(String scope, String description, String details) {
		Event e = new Event();
		int max = 0;
		for (Event h : history)
			max = Math.max(max, h.id);
		e.id = max + 1;
		e.scope = scope;
		Date now = new Date();
		e.date = new SimpleDateFormat("dd/MM/yyyy").format(now);
		e.time = new SimpleDateFormat("HH:mm:ss").format(now);
		e.description = description;
		e.details = details;
		history.add(0, e);
	}

	// ---------------------------------------------------------------------------------------
	// Panel file: one item a line, fields separated by '|', '#' starts a comment line.

	private void load(File panel) throws IOException {
		int lineNo = 0;
		int slot = 0;
		for (String raw : Files.readAllLines(panel.toPath(), StandardCharsets.UTF_8)) {
			lineNo++;
			String line = raw.trim();
			if (line.isEmpty() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			for (int i = 0; i < f.length; i++)
				f[i] = f[i].trim();
			try {
				switch (f[0]) {
					case "code":
						code = Integer.parseInt(f[1]);
						break;
					case "tagdelay":
						tagDelay = Long.parseLong(f[1]);
						break;
					case "area": {
						Area a = new Area();
						a.n = num(f[1], 1, 15);
						a.name = f[2];
						a.state = Integer.parseInt(f[3]);
						a.access = Integer.parseInt(f[4]);
						areas.put(a.n, a);
						break;
					}
					case "zone":
					case "rfzone": {
						Zone z = new Zone();
						z.rf = f[0].equals("rfzone");
						z.n = num(f[1], 1, z.rf ? 63 : 104);
						z.name = f[2];
						z.areas = f[3];
						z.open = Integer.parseInt(f[4]);
						z.enabled = Integer.parseInt(f[5]);
						z.visible = Integer.parseInt(f[6]);
						if (z.rf) z.camera = Integer.parseInt(f[7]);
						(z.rf ? rfZones : zones).put(z.n, z);
						break;
					}
					case "output": {
						Output o = new Output();
						o.n = num(f[1], 1, 104);
						o.name = f[2];
						o.enabled = Integer.parseInt(f[3]);
						o.on = Integer.parseInt(f[4]);
						outputs.put(o.n, o);
						break;
					}
					case "program":
					case "motor":
					case "smoke": {
						Item i = new Item();
						i.n = num(f[1], 1, 999);
						i.name = f[2];
						(f[0].equals("program") ? programs : f[0].equals("motor") ? motors : smokes).put(i.n, i);
						break;
					}
					case "user": {
						User u = new User();
						u.n = num(f[1], 1, 999);
						u.slot = ++slot;
						u.name = f[2];
						u.code = u.defaultCode = f[3];
						u.enabled = Integer.parseInt(f[4]);
						u.radiocom = f[5].equals("-") ? -1 : Integer.parseInt(f[5]);
						u.tag = f[6].equals("-") ? -1 : Integer.parseInt(f[6]);
						u.remUser = u.defaultRemUser = f[7];
						u.remPass = u.defaultRemPass = f[8];
						u.codTastView = Integer.parseInt(f[9]);
						u.accRemView = Integer.parseInt(f[10]);
						users.put(u.n, u);
						break;
					}
					case "local":
						if (!LOCAL_CALLBACKS.containsKey(f[1])) throw new IllegalArgumentException("unknown local key " + f[1]);
						local.put(f[1], Integer.parseInt(f[2]));
						break;
					case "status":
						if (!STATUS_CALLBACKS.containsKey(f[1])) throw new IllegalArgumentException("unknown status key " + f[1]);
						status.put(f[1], Integer.parseInt(f[2]));
						break;
					case "gsm":
						if (f[1].equals("credit")) gsmCredit = f[2];
						else if (f[1].equals("days")) gsmDays = f[2];
						else throw new IllegalArgumentException("unknown gsm key " + f[1]);
						break;
					case "fault":
						faults.add(f[1]);
						break;
					case "info":
						infos.add(f[1]);
						break;
					case "memory":
						memory.computeIfAbsent(num(f[1], 0, 15), k -> new ArrayList<>()).add(f[2]);
						break;
					case "history": {
						Event e = new Event();
						e.id = Integer.parseInt(f[1]);
						e.scope = f[2];
						e.images = Integer.parseInt(f[3]);
						e.date = f[4];
						e.time = f[5];
						e.description = f[6];
						e.details = f.length > 7 ? f[7] : "";
						history.add(e);
						break;
					}
					default:
						throw new IllegalArgumentException("unknown item " + f[0]);
				}
			} catch (RuntimeException e) {
				throw new IOException(panel + ":" + lineNo + ": " + e.getMessage() + ": " + raw, e);
			}
		}
	}

	private static int num(String text, int min, int max) {
		int n = Integer.parseInt(text);
		if (n < min || n > max) throw new IllegalArgumentException(n + " not in " + min + ".." + max);
		return n;
	}

	// ---------------------------------------------------------------------------------------
	// Generated photos: a small PNG (160x120) of one colour that tells it apart, stored without
	// compression so that it is a few chunks long like a camera picture.

	static byte[] png(int seed) {
		int w = 160, h = 120;
		int colour = (int) ((seed * 2654435761L) & 0xFFFFFF);
		try {
			ByteArrayOutputStream raw = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(raw, new Deflater(Deflater.NO_COMPRESSION))) {
				for (int y = 0; y < h; y++) {
					z.write(0);
					for (int x = 0; x < w; x++) {
						z.write(colour >> 16);
						z.write(colour >> 8);
						z.write(colour);
					}
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
			ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
			writeInt(ihdr, w);
			writeInt(ihdr, h);
			ihdr.write(new byte[] {8, 2, 0, 0, 0});
			chunk(png, "IHDR", ihdr.toByteArray());
			chunk(png, "IDAT", raw.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return png.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		writeInt(out, data.length);
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		writeInt(out, (int) crc.getValue());
	}

	private static void writeInt(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}
}
