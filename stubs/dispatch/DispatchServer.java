/*
 * Stand-in for the taxi dispatch server that the app talks to, which can't be had here.
 * It answers the app's mobile/... requests over http (port 80) and https (port 443, with the
 * self-signed key store stubs/dispatch.p12) on this machine, from the state in a JSON data file
 * (stubs/dispatch.json), and keeps every change in memory. Each answer is {"status", "data"}.
 */
package dispatch;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DispatchServer {
	public static final String KEY_STORE = "stubs/dispatch.p12";
	public static final char[] KEY_STORE_PASSWORD = "dispatch".toCharArray();
	/** Free orders whose pick-up lies within this distance of the driver are sent to him. */
	static final double NEAR_KM = 50;
	/** How long an update with nothing new is held before it is answered. */
	static final long HOLD_MILLIS = 3000;

	private final Gson gson = new Gson();
	private final Map<String, Integer> drivers = new HashMap<String, Integer>();
	private final int versionCode;
	private final String phone;
	private final Map<Integer, JsonObject> orders = new LinkedHashMap<Integer, JsonObject>();
	private final Map<String, String> phoneIds = new HashMap<String, String>();
	private final Map<String, Map<Integer, String>> sent = new HashMap<String, Map<Integer, String>>();
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private HttpServer http;
	private HttpsServer https;

	public DispatchServer(Path dataFile) throws IOException {
		JsonObject data = gson.fromJson(Files.readString(dataFile), JsonObject.class);
		versionCode = data.get("versionCode").getAsInt();
		phone = data.get("phone").getAsString();
		for (JsonElement d : data.getAsJsonArray("drivers")) {
			drivers.put(d.getAsJsonObject().get("code").getAsString(), d.getAsJsonObject().get("driver_id").getAsInt());
		}
		for (JsonElement o : data.getAsJsonArray("orders")) {
			orders.put(o.getAsJsonObject().get("order_id").getAsInt(), o.getAsJsonObject());
		}
	}

	public static void main(String[] args) throws Exception {
		start(Path.of(args.length > 0 ? args[0] : "stubs/dispatch.json"));
		System.out.println("Dispatch stand-in listening on ports 80 and 443");
	}

	/** Starts a server on this machine's ports 80 and 443, in this JVM. */
	public static DispatchServer start(Path dataFile) throws Exception {
		DispatchServer server = new DispatchServer(dataFile);
		InetAddress local = InetAddress.getLoopbackAddress();
		server.http = HttpServer.create(new InetSocketAddress(local, 80), 0);
		server.https = HttpsServer.create(new InetSocketAddress(local, 443), 0);
		server.https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
		for (HttpServer s : new HttpServer[] {server.http, server.https}) {
			s.createContext("/mobile/", server::handle);
			s.setExecutor(server.executor);
			s.start();
		}
		return server;
	}

	private static SSLContext sslContext() throws Exception {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEY_STORE)) {
			keys.load(in, KEY_STORE_PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, KEY_STORE_PASSWORD);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	public void stop() {
		http.stop(0);
		https.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getPath().substring("/mobile/".length()).split("/", -1);
		String[] answer;
		try {
			answer = answer(path);
		} catch (InterruptedException e) {
			answer = reply("error", "stopped");
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("status", answer[0]);
		reply.addProperty("data", answer[1]);
		byte[] body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	synchronized String[] answer(String[] path) throws InterruptedException {
		switch (path[0]) {
		case "approval-request":
			return drivers.containsKey(path[1]) ? reply("ok", String.valueOf(drivers.get(path[1]))) : reply("nok", "");
		case "versionCheck":
			return versionCheck(Integer.parseInt(path[1]), path[2], path[3]);
		case "telephone":
			return reply("ok", phone);
		}
		String code = path[0];
		Integer driver = drivers.get(code);
		if (driver == null || path.length < 2) {
			return reply("error", "Unknown code");
		}
		if (path[1].equals("clearCache")) {
			sent.remove(code);
			return reply("ok", "");
		}
		if (path[1].equals("update")) {
			return update(code, driver, Double.parseDouble(path[2]), Double.parseDouble(path[3]));
		}
		JsonObject order = orders.get(Integer.valueOf(path[2]));
		if (order == null) {
			return reply("error", path[1].equals("isopen") ? "00000000" : "Unknown order");
		}
		int owner = order.get("taxi_driver").getAsInt();
		switch (path[1]) {
		case "isopen":
			return reply(order.get("open").getAsBoolean() ? "open" : "closed", order.get("flags").getAsString());
		case "takeOrder":
			if (owner != 0 && owner != driver) {
				return reply("nok", "");
			}
			setDriver(order, driver);
			return reply("ok", gson.toJson(order));
		case "transferOrder":
		case "returnOrder":
			if (owner != driver) {
				return reply("error", "");
			}
			if (path[1].equals("transferOrder")) {
				order.addProperty("transfer_driver", driver);
			}
			setDriver(order, 0);
			return reply("ok", "");
		}
		return reply("error", "Unknown request");
	}

	private String[] versionCheck(int appVersion, String code, String phoneId) {
		if (appVersion < versionCode) {
			return reply("new", "");
		}
		if (!drivers.containsKey(code)) {
			return reply("nok", "");
		}
		phoneIds.putIfAbsent(code, phoneId);
		return reply(phoneIds.get(code).equals(phoneId) ? "ok" : "dup", "");
	}

	private void setDriver(JsonObject order, int driver) {
		order.addProperty("taxi_driver", driver);
		notifyAll();
	}

	/** Answers with what changed for this code since its last update, holding the request while nothing has. */
	private String[] update(String code, int driver, double lat, double lon) throws InterruptedException {
		long end = System.currentTimeMillis() + HOLD_MILLIS;
		JsonObject changes;
		while ((changes = changes(code, driver, lat, lon)) == null && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		if (changes == null) {
			changes = changeList("no change");
		}
		return reply("ok", gson.toJson(changes));
	}

	private JsonObject changes(String code, int driver, double lat, double lon) {
		Map<Integer, String> seen = sent.computeIfAbsent(code, c -> new HashMap<Integer, String>());
		JsonObject changes = changeList("content changed");
		Map<Integer, String> visible = new HashMap<Integer, String>();
		for (JsonObject order : orders.values()) {
			if (isVisible(order, driver, lat, lon)) {
				visible.put(order.get("order_id").getAsInt(), gson.toJson(order));
			}
		}
		for (Map.Entry<Integer, String> old : seen.entrySet()) {
			if (!old.getValue().equals(visible.get(old.getKey()))) {
				changes.getAsJsonArray("removedOrderIds").add(old.getKey());
			}
		}
		for (Map.Entry<Integer, String> now : visible.entrySet()) {
			if (!now.getValue().equals(seen.get(now.getKey()))) {
				changes.getAsJsonArray("newOrders").add(gson.fromJson(now.getValue(), JsonObject.class));
			}
		}
		if (changes.getAsJsonArray("removedOrderIds").isEmpty() && changes.getAsJsonArray("newOrders").isEmpty()) {
			return null;
		}
		seen.clear();
		seen.putAll(visible);
		return changes;
	}

	/** Messages go to everyone, a driver's own orders to him, and free orders to drivers near their pick-up. */
	private boolean isVisible(JsonObject order, int driver, double lat, double lon) {
		int owner = order.get("taxi_driver").getAsInt();
		if (order.get("state").getAsInt() == 4 || owner == driver) {
			return true;
		}
		boolean swapped = order.get("direction").getAsInt() >= 1;
		double pickLat = order.get(swapped ? "to_lat" : "from_lat").getAsDouble();
		double pickLon = order.get(swapped ? "to_lon" : "from_lon").getAsDouble();
		return owner == 0 && distanceKm(lat, lon, pickLat, pickLon) <= NEAR_KM;
	}

	static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	private static JsonObject changeList(String status) {
		JsonObject list = new JsonObject();
		list.addProperty("status", status);
		list.add("newOrders", new JsonArray());
		list.add("removedOrderIds", new JsonArray());
		return list;
	}

	private static String[] reply(String status, String data) {
		return new String[] {status, data};
	}
}
