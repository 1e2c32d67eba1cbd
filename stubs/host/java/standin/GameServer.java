/*
 * Stand-in for the game's HTTP server (URLHelper, host app.duelhub.example), which cannot be had
 * here, and for the Facebook Graph calls of the app (the hosts file points graph.facebook.com at the
 * same address). It answers from a fresh copy of stubs/seed.json (or -Dseed.file) and from each
 * request; its state lives in memory until stop().
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer implements HttpHandler {
	private static final Pattern XML_FIELD = Pattern.compile("<(\\w+)>([^<]*)</\\1>");
	private static final Pattern FEED = Pattern.compile("/(\\w+)/feed");

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final JSONObject seed;
	private final JSONArray users, games, challenges;
	private final Map<String, Integer> sessions = new HashMap<String, Integer>();
	private final Random random = new Random();

	private GameServer(JSONObject seed) throws IOException, JSONException {
		this.seed = seed;
		users = seed.getJSONArray("users");
		games = seed.getJSONArray("games");
		challenges = seed.getJSONArray("challenges");
		long now = System.currentTimeMillis();
		for (int i = 0; i < challenges.length(); i++) {
			JSONObject c = challenges.getJSONObject(i);
			c.put("created", now - c.optLong("age") * 60000);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("app.duelhub.example"), 80), 0);
		server.createContext("/", this);
		server.setExecutor(executor);
		server.start();
	}

	/** Starts the server on the address the hosts file gives app.duelhub.example, port 80. */
	public static GameServer start() throws IOException {
		String file = System.getProperty("seed.file", "stubs/seed.json");
		try {
			return new GameServer(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));
		} catch (JSONException e) {
			throw new IOException("Bad seed file " + file, e);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** A copy of the user with that email, or null. */
	public synchronized JSONObject user(String email) {
		return copy(find(users, "email", email));
	}

	/** A copy of the challenge with that id, or null. */
	public synchronized JSONObject challenge(int id) {
		return copy(find(challenges, "id", id));
	}

	/** Copies of the Facebook feed posts made so far ({id, to, message, link}). */
	public synchronized JSONArray posts() {
		try {
			return new JSONArray(seed.getJSONObject("facebook").getJSONArray("posts").toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			System.out.println("GameServer: " + ex.getRequestMethod() + " " + path + " " + p.keySet());
			if (path.startsWith("/html/")) {
				reply(ex, 200, "text/html", page(path).getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/img/")) {
				reply(ex, 200, "image/png", png(path.hashCode()));
			} else if (path.startsWith("/android/") || path.startsWith("/iphone_v2/")) {
				Object out = game(path.substring(path.lastIndexOf('/') + 1), p);
				reply(ex, 200, out instanceof String ? "text/xml" : "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				JSONObject out = graph(ex.getRequestMethod(), path, p);
				reply(ex, out.has("error") ? 400 : 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** The game server's endpoints: a JSONObject, or the challenge list as XML text. */
	private synchronized Object game(String name, Map<String, String> p) throws JSONException {
		String email = p.containsKey("email") ? p.get("email").trim() : "";
		if (name.equals("check_email.php")) {
			if (email.isEmpty()) return error("No email");
			JSONObject u = find(users, "email", email);
			return u != null ? ok().put("newuser", 0) : loggedIn(newUser(email, 0), 1);
		} else if (name.equals("login.php")) {
			JSONObject u = find(users, "email", email);
			if (u == null || !u.optString("password").equals(p.get("password")) || u.optString("password").isEmpty()) {
				return error("Wrong email or password");
			}
			return loggedIn(u, 0);
		} else if (name.equals("login_fb.php")) {
			long fbid = number(p.get("fbuid"));
			JSONObject u = fbid != 0 ? find(users, "fbid", fbid) : null;
			if (u == null && !email.isEmpty()) u = find(users, "email", email);
			if (u == null) {
				if (email.isEmpty() && fbid == 0) return error("No email or Facebook id");
				return loggedIn(newUser(email, fbid), 1);
			}
			if (u.optLong("fbid") == 0) u.put("fbid", fbid);
			return loggedIn(u, 0);
		}

		Integer uid = sessions.get(p.get("session"));
		if (uid == null) return error("Unknown session, please log in again");
		JSONObject u = find(users, "id", uid);
		if (name.equals("check_code.php")) {
			if (!p.containsKey("phone") || p.get("phone").isEmpty()) return error("No phone number");
			u.put("phone", p.get("phone"));
			if (number(p.get("fbuid")) != 0) u.put("fbid", number(p.get("fbuid")));
			return ok();
		} else if (name.equals("set_gcm.php")) {
			u.put("gcm_id", p.get("gcm_id"));
			return ok();
		} else if (name.equals("get_challenges.php")) {
			return challengesXml(u);
		} else if (name.equals("get_challenge_xml.php") || name.equals("check_credits.php")) {
			JSONObject c = challengeOf(uid, p.get("cid"));
			if (c == null) return error("Unknown challenge");
			JSONObject r = ok().put("xml", battleXml(c, uid));
			if (name.equals("check_credits.php")) r.put("canchallenge", u.getInt("credits") >= c.getInt("points") ? 1 : 0);
			return r;
		} else if (name.equals("deny_challenge.php")) {
			JSONObject c = challengeOf(uid, new JSONObject(p.get("jsonstr")).optString("challengeid"));
			if (c == null) return error("Unknown challenge");
			if (c.getInt("status") != 1 || c.getInt("turn") != uid) return ok().put("success", 0);
			c.put("status", 5).put("turn", 0);
			u.put("credits", Math.max(0, u.getInt("credits") - c.getInt("points")));
			return ok().put("success", 1);
		} else if (name.equals("nudge.php")) {
			JSONObject c = challengeOf(uid, p.get("cid"));
			if (c == null) return error("Unknown challenge");
			boolean account = other(c, uid) != 0;
			String title = find(games, "id", c.getInt("gid")).getString("title");
			return ok().put("new_user", account ? 0 : 1)
					.put("phone", account ? "" : c.optString("phone"))
					.put("fbid", account ? 0 : c.optLong("fbid"))
					.put("android", String.format("%s is waiting for you on %s in BattlePal. Get the app: http://app.duelhub.example/html/invite.php", u.getString("nick"), title))
					.put("fbtext", String.format("%s challenged you on %s in BattlePal. Install the app to battle back!", u.getString("nick"), title));
		} else if (name.equals("update_challenge.php")) {
			return updateChallenge(u, p);
		} else if (name.equals("update_user.php")) {
			String key = "1".equals(p.get("type")) ? "password" : "2".equals(p.get("type")) ? "username" : null;
			if (key == null || p.get(key) == null || p.get(key).isEmpty()) return ok().put("success", 0);
			u.put(key.equals("password") ? "password" : "nick", p.get(key));
			return ok().put("success", 1);
		} else if (name.equals("get_credits.php")) {
			return ok().put("credits", u.getInt("credits"));
		} else if (name.equals("get_purchases.php")) {
			return ok().put("inapp", seed.getJSONArray("purchases"));
		} else if (name.equals("check_purchase.php")) {
			return error("The purchase could not be validated").put("credits", u.getInt("credits")).put("valid", 0);
		} else if (name.equals("check_premium.php")) {
			return ok().put("premium", 0);
		} else if (name.equals("search_for_player.php")) {
			String text = p.containsKey("text") ? p.get("text").toLowerCase() : "";
			JSONArray players = new JSONArray();
			for (int i = 0; i < users.length(); i++) {
				JSONObject o = users.getJSONObject(i);
				if (o.getInt("id") != uid && (o.getString("nick").toLowerCase().contains(text) || o.getString("email").toLowerCase().contains(text))) {
					players.put(player(o));
				}
			}
			return ok().put("players", players);
		} else if (name.equals("random_opponent.php")) {
			List<JSONObject> others = new ArrayList<JSONObject>();
			for (int i = 0; i < users.length(); i++) {
				if (users.getJSONObject(i).getInt("id") != uid) others.add(users.getJSONObject(i));
			}
			if (others.isEmpty()) return error("No other players");
			return ok().put("data", player(others.get(random.nextInt(others.size()))));
		} else if (name.equals("get_battlepals.php")) {
			JSONArray pals = new JSONArray();
			for (int id : pals(uid)) {
				JSONObject o = find(users, "id", id);
				pals.put(new JSONObject().put("nickname", o.getString("nick")).put("fbid", o.optLong("fbid")).put("bpid", id)
						.put("email", o.getString("email")).put("phone", o.optString("phone")));
			}
			return ok().put("battlepals", pals);
		} else if (name.equals("get_games.php")) {
			return ok().put("games", games);
		} else if (name.equals("get_highscore.php")) {
			return p.containsKey("game") ? gameScores((int) number(p.get("game"))) : highScores(u);
		}
		return error("Unknown request " + name);
	}

	/** The Facebook Graph calls: the user, their friends and a post on a feed. */
	private synchronized JSONObject graph(String method, String path, Map<String, String> p) throws JSONException {
		// Only the token's presence is checked here, so any non-empty access_token is accepted,
		// whereas Facebook's Graph API rejects an invalid or expired token with an OAuthException.
		if (!p.containsKey("access_token") || p.get("access_token").isEmpty()) {
			return new JSONObject().put("error", new JSONObject().put("message", "An active access token must be used").put("type", "OAuthException"));
		}
		JSONObject fb = seed.getJSONObject("facebook");
		Matcher feed = FEED.matcher(path);
		if (path.equals("/me")) {
			// The seed's facebook.me object is returned whatever the token is, whereas the Graph
			// API answers /me with the user the token belongs to.
			return fb.getJSONObject("me");
		} else if (path.equals("/me/friends")) {
			return new JSONObject().put("data", fb.getJSONArray("friends"));
		} else if (method.equals("POST") && feed.matches()) {
			JSONArray posts = fb.getJSONArray("posts");
			String to = feed.group(1).equals("me") ? fb.getJSONObject("me").getString("id") : feed.group(1);
			JSONObject post = new JSONObject().put("id", to + "_" + (posts.length() + 1)).put("to", to)
					.put("message", p.containsKey("message") ? p.get("message") : "").put("link", p.containsKey("link") ? p.get("link") : "");
			posts.put(post);
			return new JSONObject().put("id", post.getString("id"));
		}
		// Any other path or method gets this error, whereas the Graph API serves many more nodes
		// and edges, such as a user's picture or a GET of a feed.
		return new JSONObject().put("error", new JSONObject().put("message", "Unknown path " + path).put("type", "GraphMethodException"));
	}

	/** Reads the uploaded battle XML: cid 0 makes a new challenge, else the move is recorded. */
	private JSONObject updateChallenge(JSONObject u, Map<String, String> p) throws JSONException {
		int uid = u.getInt("id");
		Map<String, String> x = xmlFields(p.get("xmlfile"));
		if (!x.containsKey("cid")) return error("No challenge in the upload");
		String fbid = p.containsKey("fbid") && number(p.get("fbid")) != 0 ? p.get("fbid") : "";
		String phone = p.containsKey("phone") ? p.get("phone") : "";
		JSONObject c;
		if (number(x.get("cid")) == 0) {
			JSONObject g = find(games, "id", number(x.get("gid")));
			if (g == null) return error("Unknown game");
			JSONObject o = number(x.get("opponent")) != 0 ? find(users, "id", number(x.get("opponent"))) : null;
			if (o == null && !fbid.isEmpty()) o = find(users, "fbid", number(fbid));
			if (o == null && !phone.isEmpty()) o = find(users, "phone", phone);
			if (o != null && o.getInt("id") == uid) return error("You cannot challenge yourself");
			int oid = o == null ? 0 : o.getInt("id");
			int points = x.containsKey("points") ? (int) number(x.get("points")) : g.getInt("points");
			int id = 0;
			for (int i = 0; i < challenges.length(); i++) id = Math.max(id, challenges.getJSONObject(i).getInt("id"));
			c = new JSONObject().put("id", id + 1).put("gid", g.getInt("id")).put("challenger", uid).put("opponent", oid)
					.put("oname", x.containsKey("oname") ? x.get("oname") : "").put("phone", phone).put("fbid", number(fbid))
					.put("status", 1).put("turn", oid).put("winner", 0).put("points", points).put("created", System.currentTimeMillis());
			challenges.put(c);
			u.put("credits", u.getInt("credits") - points);
		} else {
			c = challengeOf(uid, x.get("cid"));
			if (c == null) return error("Unknown challenge");
			if (c.getInt("turn") != uid || c.getInt("status") > 2) return error("It is not your turn");
			int points = c.getInt("points");
			if (c.getInt("status") == 1) {
				c.put("status", 2).put("turn", other(c, uid));
				u.put("credits", u.getInt("credits") - points);
			} else {
				int winner = (int) number(x.get("winner"));
				if (winner != c.getInt("challenger") && winner != c.getInt("opponent")) winner = 0;
				c.put("status", 4).put("turn", 0).put("winner", winner);
				for (int id : new int[] {c.getInt("challenger"), c.getInt("opponent")}) {
					JSONObject o = find(users, "id", id);
					if (winner == 0) o.put("credits", o.getInt("credits") + points);
					else if (winner == id) o.put("credits", o.getInt("credits") + 2 * points).put("points", o.getInt("points") + 2 * points);
				}
			}
		}
		boolean account = c.getInt("opponent") != 0;
		return ok().put("showbanner", 1).put("fbid", account ? "" : fbid).put("phone", account ? "" : phone).put("cha_text", "")
				.put("game", find(games, "id", c.getInt("gid")).getString("title"));
	}

	private String challengesXml(JSONObject u) throws JSONException {
		int uid = u.getInt("id");
		long now = System.currentTimeMillis();
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<challenges>\n");
		tag(sb, "credits", u.getInt("credits"));
		for (int i = 0; i < challenges.length(); i++) {
			JSONObject c = challenges.getJSONObject(i);
			if (c.getInt("challenger") != uid && c.getInt("opponent") != uid) continue;
			JSONObject g = find(games, "id", c.getInt("gid"));
			long minutes = Math.max(0, (now - c.getLong("created")) / 60000);
			sb.append("<challenge>\n");
			tag(sb, "id", c.getInt("id"));
			tag(sb, "time", String.format("%tF %<tR", new Date(c.getLong("created"))));
			tag(sb, "status", c.getInt("status"));
			tag(sb, "gid", g.getInt("id"));
			tag(sb, "gtitle", g.getString("title"));
			tag(sb, "gimage", g.getString("image"));
			tag(sb, "points", c.getInt("points"));
			tag(sb, "min_version", g.optInt("min_version", 1));
			tag(sb, "uid", uid);
			tag(sb, "challenger", nick(c, c.getInt("challenger")));
			tag(sb, "cid", c.getInt("challenger"));
			tag(sb, "opponent", nick(c, c.getInt("opponent")));
			tag(sb, "oid", c.getInt("opponent"));
			tag(sb, "your_turn", c.getInt("turn") == uid ? 1 : 0);
			tag(sb, "winner", c.getInt("winner"));
			tag(sb, "hour", minutes / 60);
			tag(sb, "min", minutes % 60);
			sb.append("</challenge>\n");
		}
		return sb.append("</challenges>\n").toString();
	}

	/** The challenge as the battle XML XMLWriter writes; game 3 also names the player and move. */
	private String battleXml(JSONObject c, int uid) throws JSONException {
		StringBuilder sb = new StringBuilder("<?xml version='1.0' encoding='UTF-8'?>\n<challenge>\n<battlepal>\n");
		tag(sb, "cid", c.getInt("id"));
		tag(sb, "gid", c.getInt("gid"));
		tag(sb, "challenger", c.getInt("challenger"));
		tag(sb, "opponent", c.getInt("opponent"));
		tag(sb, "cname", nick(c, c.getInt("challenger")));
		tag(sb, "oname", nick(c, c.getInt("opponent")));
		tag(sb, "status", c.getInt("status"));
		tag(sb, "winner", c.getInt("winner"));
		tag(sb, "points", c.getInt("points"));
		if (c.getInt("gid") == 3) {
			tag(sb, "player", c.getInt("challenger") == uid ? 1 : 2);
			tag(sb, "nbr", c.getInt("status"));
		}
		return sb.append("</battlepal>\n</challenge>\n").toString();
	}

	/** Overall scores, the user's pals with the user, and the games; each score {name, userid, points}. */
	private JSONObject highScores(JSONObject u) throws JSONException {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (int i = 0; i < users.length(); i++) all.add(score(users.getJSONObject(i), users.getJSONObject(i).getInt("points")));
		JSONArray friends = new JSONArray().put(score(u, u.getInt("points")));
		for (int id : pals(u.getInt("id"))) {
			JSONObject o = find(users, "id", id);
			friends.put(score(o, o.getInt("points")));
		}
		JSONArray list = new JSONArray();
		for (int i = 0; i < games.length(); i++) {
			JSONObject g = games.getJSONObject(i);
			list.put(new JSONObject().put("id", g.getInt("id")).put("title", g.getString("title")).put("desc", g.getString("desc")).put("image", g.getString("image")));
		}
		return ok().put("highscore", sorted(all)).put("friends", friends).put("games", list);
	}

	/** The users who played the game, by the points they won in its finished challenges. */
	private JSONObject gameScores(int gid) throws JSONException {
		Map<Integer, Integer> won = new HashMap<Integer, Integer>();
		for (int i = 0; i < challenges.length(); i++) {
			JSONObject c = challenges.getJSONObject(i);
			if (c.getInt("gid") != gid) continue;
			for (int id : new int[] {c.getInt("challenger"), c.getInt("opponent")}) {
				int points = c.getInt("status") == 4 && c.getInt("winner") == id ? 2 * c.getInt("points") : 0;
				if (id != 0) won.put(id, (won.containsKey(id) ? won.get(id) : 0) + points);
			}
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Map.Entry<Integer, Integer> e : won.entrySet()) list.add(score(find(users, "id", e.getKey()), e.getValue()));
		return ok().put("highscore", sorted(list));
	}

	private static JSONArray sorted(List<JSONObject> scores) {
		scores.sort((a, b) -> Integer.compare(b.optInt("points"), a.optInt("points")));
		return new JSONArray(scores);
	}

	private static JSONObject score(JSONObject u, int points) throws JSONException {
		return new JSONObject().put("name", u.getString("nick")).put("userid", u.getInt("id")).put("points", points);
	}

	private static JSONObject player(JSONObject u) throws JSONException {
		return new JSONObject().put("bpname", u.getString("nick")).put("bpemail", u.getString("email")).put("bpid", u.getInt("id"));
	}

	/** Ids of the users with an account who share a challenge with the user, in challenge order. */
	private Set<Integer> pals(int uid) throws JSONException {
		Set<Integer> ids = new LinkedHashSet<Integer>();
		for (int i = 0; i < challenges.length(); i++) {
			JSONObject c = challenges.getJSONObject(i);
			if (c.getInt("challenger") == uid || c.getInt("opponent") == uid) {
				int o = other(c, uid);
				if (o != 0) ids.add(o);
			}
		}
		return ids;
	}

	/** The user's challenge with that id, or null. */
	private JSONObject challengeOf(int uid, String id) throws JSONException {
		JSONObject c = find(challenges, "id", number(id));
		return c != null && (c.getInt("challenger") == uid || c.getInt("opponent") == uid) ? c : null;
	}

	private static int other(JSONObject c, int uid) throws JSONException {
		return c.getInt("challenger") == uid ? c.getInt("opponent") : c.getInt("challenger");
	}

	/** A player's nick; an opponent without an account (id 0) goes by the name they were invited by. */
	private String nick(JSONObject c, int id) throws JSONException {
		return id == 0 ? c.optString("oname") : find(users, "id", id).getString("nick");
	}

	private JSONObject newUser(String email, long fbid) throws JSONException {
		int id = 0;
		for (int i = 0; i < users.length(); i++) id = Math.max(id, users.getJSONObject(i).getInt("id"));
		String nick = email.contains("@") ? email.substring(0, email.indexOf('@')) : "Player" + (id + 1);
		JSONObject u = new JSONObject().put("id", id + 1).put("email", email).put("nick", nick).put("password", "")
				.put("credits", seed.optInt("start_credits")).put("points", 0).put("phone", "").put("fbid", fbid);
		users.put(u);
		return u;
	}

	/** Issues a session for the user: {errorcode 0, newuser, user, session, username}. */
	private JSONObject loggedIn(JSONObject u, int newuser) throws JSONException {
		String session = UUID.randomUUID().toString().replace("-", "");
		sessions.put(session, u.getInt("id"));
		return ok().put("newuser", newuser).put("user", u.getInt("id")).put("session", session).put("username", u.getString("nick"));
	}

	private static JSONObject ok() throws JSONException {
		return new JSONObject().put("errorcode", 0);
	}

	private static JSONObject error(String text) throws JSONException {
		return new JSONObject().put("errorcode", 1).put("errorstr", text);
	}

	/** The first object whose key has that value (ignoring case), or null. */
	private static JSONObject find(JSONArray a, String key, Object value) {
		for (int i = 0; i < a.length(); i++) {
			JSONObject o = a.optJSONObject(i);
			if (o != null && o.has(key) && o.optString(key).equalsIgnoreCase(String.valueOf(value))) return o;
		}
		return null;
	}

	private static JSONObject copy(JSONObject o) {
		try {
			return o == null ? null : new JSONObject(o.toString());
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The whole number in the text, or 0. */
	private static long number(String text) {
		try {
			return Long.parseLong(text.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static void tag(StringBuilder sb, String tag, Object value) {
		String text = String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		sb.append('<').append(tag).append('>').append(text).append("</").append(tag).append(">\n");
	}

	/** The leaf elements of a battle XML, by name. */
	private static Map<String, String> xmlFields(String xml) {
		Map<String, String> fields = new HashMap<String, String>();
		Matcher m = XML_FIELD.matcher(xml == null ? "" : xml);
		while (m.find()) {
			fields.put(m.group(1), m.group(2).trim().replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
		}
		return fields;
	}

	/** The query's and the body's parameters; the body may be url-encoded or multipart. */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		decodeForm(ex.getRequestURI().getRawQuery(), p);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			for (String part : body.split(Pattern.quote(boundary))) {
				int split = part.indexOf("\r\n\r\n");
				Matcher name = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
				if (!name.find()) continue;
				String value = part.substring(split + 4);
				if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
				p.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		} else {
			decodeForm(new String(body.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), p);
		}
		return p;
	}

	private static void decodeForm(String form, Map<String, String> p) throws IOException {
		if (form == null || form.isEmpty()) return;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
			p.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
	}

	/** A short page; a game's page shows its title and description. */
	private synchronized String page(String path) {
		String title = path.substring(path.lastIndexOf('/') + 1), text = "BattlePal: " + title;
		for (int i = 0; i < games.length(); i++) {
			JSONObject g = games.optJSONObject(i);
			if (g.optString("link").endsWith(path)) {
				title = g.optString("title");
				text = g.optString("desc");
			}
		}
		return "<!DOCTYPE html>\n<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><p>" + text + "</p></body></html>\n";
	}

	/** An 8x8 PNG of one colour (RGB, no filter), built by hand. */
	private static byte[] png(int rgb) throws IOException {
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		for (int y = 0; y < 8; y++) {
			pixels.write(0);
			for (int x = 0; x < 8; x++) {
				pixels.write(rgb >> 16);
				pixels.write(rgb >> 8);
				pixels.write(rgb);
			}
		}
		ByteArrayOutputStream zipped = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
			z.write(pixels.toByteArray());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(8).putInt(8).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", zipped.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type + (type.startsWith("image") ? "" : "; charset=utf-8"));
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
