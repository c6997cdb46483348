package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's server, which can't be had here. It listens on 127.0.0.1 and answers
 * JSON_POST's calls from the items in stubs/data.json: List pages a board, PAGE items a page, "T"
 * newest first and "P" most liked first; Detail gives one item; NoViewCount counts the items newer
 * than the creation values it is sent; AppPushSet keeps and prints push_yn. Any other path gets the
 * placeholder image stubs/img.png.
 */
public class AppServer {
	public static final int PAGE = 6;
	public static JSONArray items;
	public static String push_yn;
	static HttpServer server;

	/** Starts once and points JSON_POST at itself through the domain_url property. */
	public static synchronized void start() throws IOException, JSONException {
		if (server == null) {
			items = new JSONArray(new String(Files.readAllBytes(Paths.get("stubs/data.json")), StandardCharsets.UTF_8));
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/eng2/", AppServer::handle);
			server.start();
		}
		System.setProperty("domain_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/eng2/");
	}

	static void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			String[] pair = field.split("=", 2);
			if (pair.length == 2) form.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
		}
		byte[] body;
		try {
			JSONObject answer = answer(exchange.getRequestURI().getPath().substring("/eng2/".length()), form);
			body = answer == null ? Files.readAllBytes(Paths.get("stubs/img.png")) : answer.toString().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", answer == null ? "image/png" : "application/json");
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	static synchronized JSONObject answer(String call, Map<String, String> form) throws JSONException {
		switch (call) {
		case "List":
			List<JSONObject> board = board(form.get("type"));
			Comparator<JSONObject> order = "P".equals(form.get("sort"))
					? Comparator.comparingInt(item -> item.optInt("like_count"))
					: Comparator.comparing(item -> item.optString("creation"));
			board.sort(order.reversed());
			int from = Math.min((Integer.parseInt(form.get("page")) - 1) * PAGE, board.size());
			return new JSONObject().put("Count", board.size())
					.put("List", new JSONArray(board.subList(from, Math.min(from + PAGE, board.size()))));
		case "Detail":
			for (JSONObject item : board(form.get("type")))
				if (item.getString("index").equals(form.get("index")))
					return new JSONObject(item.toString()).put("like_yn", "N").put("share_yn", "N");
			return new JSONObject();
		case "NoViewCount":
			// word, premium and prayer are the newest creation seen on boards W, M and R.
			int count = 0;
			for (String[] seen : new String[][]{{"word", "W"}, {"premium", "M"}, {"prayer", "R"}})
				for (JSONObject item : board(seen[1]))
					if (item.getString("creation").compareTo(form.get(seen[0])) > 0) count++;
			return new JSONObject().put("Count", count);
		case "AppPushSet":
			push_yn = form.get("push_yn");
			System.out.println("AppServer: push_yn=" + push_yn);
			return new JSONObject().put("result", "OK");
		default:
			return null;
		}
	}

	static List<JSONObject> board(String type) throws JSONException {
		List<JSONObject> board = new ArrayList<>();
		for (int i = 0; i < items.length(); i++)
			if (items.getJSONObject(i).getString("board").equals(type)) board.add(items.getJSONObject(i));
		return board;
	}
}
