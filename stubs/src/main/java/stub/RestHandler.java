// A plain stand-in for the real server the plug-in talks to (README, "Stand-in server").
package stub;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.exceptions.JWTVerificationException;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * A plain stand-in for the real server, written from what the client sends and reads: the REST part
 * at /EndevorService/rest (paths, JSON envelope, keys and multipart fields in
 * src/main/wsdl/wire-format.md, "## REST"). Basic authentication (or a pass ticket as Bearer) on every
 * call; GET /{ds}/auth issues pass tickets. Data sources listed under "withoutPassTickets" in the seed's
 * "packages" section answer 404 there.
 */
public class RestHandler implements HttpHandler {
	static final String BASE = "/EndevorService/rest";
	static final int TICKET_MINUTES = 30;
	static final Algorithm KEY = Algorithm.HMAC256(new SecureRandom().generateSeed(32));
	/** the "passticket" claim of each ticket issued to its user and expiry */
	static final Map<String, Object[]> TICKETS = new ConcurrentHashMap<>();
	static final Pattern ELE = Pattern
			.compile("/([^/]+)/env/([^/]+)/stgnum/([^/]+)/sys/([^/]+)/subsys/([^/]+)/type/([^/]+)/ele/([^/]+)");

	/** A reply: HTTP status and the JSON envelope. */
	static class Reply {
		int status = 200, rc, reason;
		List<String> messages = new ArrayList<>();
		List<Object> data = new ArrayList<>();
		Map<String, Object> extra = new LinkedHashMap<>();
	}

	/** An error reply. */
	static class Fail extends RuntimeException {
		final int status, rc;

		Fail(int status, int rc, String message) {
			super(message);
			this.status = status;
			this.rc = rc;
		}
	}

	final State state;
	final Packages packages;
	final Set<String> withoutPassTickets = new HashSet<>();

	public RestHandler(State state) {
		this.state = state;
		JsonNode seed = state.packages == null ? MissingNode.getInstance() : state.packages;
		packages = new Packages(state, seed);
		seed.path("withoutPassTickets").forEach(n -> withoutPassTickets.add(n.asText().toUpperCase()));
	}

	/** Whether password is the "passticket" claim of a live pass ticket issued to user. */
	public static boolean passTicketOk(String user, String password) {
		Object[] t = password == null ? null : TICKETS.get(password);
		return t != null && user != null && ((String) t[0]).equalsIgnoreCase(user) && ((Instant) t[1]).isAfter(Instant.now());
	}

	@Override
	public void handle(HttpExchange x) throws IOException {
		Reply r;
		try {
			byte[] body = x.getRequestBody().readAllBytes();
			synchronized (state) {
				r = serve(x, body);
			}
		} catch (Fail f) {
			r = new Reply();
			r.status = f.status;
			r.rc = f.rc;
			r.reason = f.status == 401 ? 34 : 0;
			r.messages.add(f.getMessage());
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = new Reply();
			r.status = 500;
			r.rc = 12;
			r.messages.add(e.toString());
		}
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("returnCode", String.format("%04d", r.rc));
		json.put("reasonCode", String.format("%04d", r.reason));
		json.put("messages", r.messages);
		json.put("data", r.data);
		json.putAll(r.extra);
		byte[] out = State.JSON.writeValueAsBytes(json);
		x.getResponseHeaders().set("Content-Type", "application/json");
		x.sendResponseHeaders(r.status, out.length);
		try (OutputStream os = x.getResponseBody()) {
			os.write(out);
		}
	}

	Reply serve(HttpExchange x, byte[] body) {
		String method = x.getRequestMethod();
		String path = x.getRequestURI().getRawPath().substring(BASE.length());
		List<String> seg = new ArrayList<>();
		for (String s : path.split("/")) {
			if (!s.isEmpty()) {
				seg.add(decode(s.replace("+", "%2B")));
			}
		}
		String user = authenticate(x.getRequestHeaders().getFirst("Authorization"));
		if (seg.isEmpty()) {
			throw new Fail(404, 12, "No resource " + path);
		}
		String ds = seg.get(0);
		State.Config conf = state.config(ds);
		if (conf == null) {
			throw new Fail(404, 12, "Data source " + ds + " is not defined");
		}
		if ("unavailable".equals(conf.status)) {
			throw new Fail(503, 12, conf.message);
		}
		Map<String, List<String>> q = params(x.getRequestURI().getRawQuery());
		if (seg.size() == 2 && seg.get(1).equals("auth")) {
			only(method, "GET");
			return auth(conf.name, user);
		}
		if (seg.size() >= 2 && seg.get(1).equals("packages")) {
			if (seg.size() == 2) {
				only(method, "GET");
				return packages.list(q);
			}
			if (seg.size() == 3) {
				String ct = x.getRequestHeaders().getFirst("Content-Type");
				return packages.one(method, seg.get(2), ct != null && ct.startsWith("multipart/form-data") ? form(ct, body) : Map.of(), user);
			}
			if (seg.size() == 4) {
				only(method, "PUT");
				return packages.action(seg.get(2), seg.get(3), q, user);
			}
		}
		Matcher m = ELE.matcher(path);
		if (m.matches()) {
			only(method, "GET");
			return elements(seg.get(2), seg.get(4), seg.get(6), seg.get(8), seg.get(10), seg.get(12));
		}
		throw new Fail(404, 12, "No resource " + path);
	}

	static void only(String method, String allowed) {
		if (!method.equals(allowed)) {
			throw new Fail(405, 12, "Method " + method + " is not allowed here");
		}
	}

	static String decode(String s) {
		return URLDecoder.decode(s, StandardCharsets.UTF_8);
	}

	/** The user of a Basic (user id, password or pass ticket) or Bearer (pass ticket JWT) header. */
	String authenticate(String header) {
		if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
			String[] up = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
			if (up.length == 2 && state.passwordOk(up[0], up[1])) {
				return up[0].toUpperCase();
			}
		} else if (header != null && header.regionMatches(true, 0, "Bearer ", 0, 7)) {
			try {
				DecodedJWT jwt = JWT.require(KEY).build().verify(header.substring(7).trim());
				if (passTicketOk(jwt.getSubject(), jwt.getClaim("passticket").asString())) {
					return jwt.getSubject();
				}
			} catch (JWTVerificationException e) {
				// falls through to the rejection
			}
		}
		throw new Fail(401, 20, "User not authorized: invalid user id, password or pass ticket");
	}

	/** Issues a pass ticket: a JWT whose "passticket" claim is then accepted as the user's password. */
	Reply auth(String ds, String user) {
		if (withoutPassTickets.contains(ds.toUpperCase())) {
			throw new Fail(404, 12, "Pass tickets are not enabled for data source " + ds);
		}
		String ticket = String.format("%08X", new SecureRandom().nextInt());
		Instant expires = Instant.now().plus(TICKET_MINUTES, ChronoUnit.MINUTES);
		TICKETS.values().removeIf(t -> ((Instant) t[1]).isBefore(Instant.now()));
		TICKETS.put(ticket, new Object[] { user, expires });
		Reply r = new Reply();
		r.extra.put("passTicket", JWT.create().withSubject(user).withClaim("passticket", ticket)
				.withExpiresAt(Date.from(expires)).sign(KEY));
		r.extra.put("tokenValidFor", String.valueOf(TICKET_MINUTES));
		r.messages.add("Pass ticket issued to " + user + " for " + TICKET_MINUTES + " minutes");
		return r;
	}

	/** The elements at a location: every value may hold * wildcards; stage is the stage number. */
	Reply elements(String env, String stgNum, String sys, String sub, String type, String name) {
		Reply r = new Reply();
		for (State.Element e : state.elements) {
			State.Stage s = state.stage(e.env, e.stage);
			if (Scl.match(env, e.env) && Scl.match(stgNum, String.valueOf(s.num)) && Scl.match(sys, e.sys)
					&& Scl.match(sub, e.sub) && Scl.match(type, e.type) && Scl.match(name, e.name)) {
				Map<String, Object> rec = new LinkedHashMap<>();
				rec.put("fullElmName", e.name);
				rec.put("siteId", state.siteId);
				rec.put("envName", e.env);
				rec.put("stgName", s.name);
				rec.put("stgId", s.id);
				rec.put("stgNum", String.valueOf(s.num));
				rec.put("sysName", e.sys);
				rec.put("sbsName", e.sub);
				rec.put("typeName", e.type);
				rec.put("procGrpName", e.procGroup);
				rec.put("signoutId", e.signout == null ? "" : e.signout);
				rec.put("elmVv", e.cur().vv);
				rec.put("elmLl", e.cur().ll);
				rec.put("lastAct", e.lastAct);
				rec.put("lastActDate", e.lastActDate);
				rec.put("lastActUsrid", e.lastActUser);
				rec.put("lastActCcid", e.lastActCcid);
				rec.put("lastActComment", e.lastActComment);
				r.data.add(rec);
			}
		}
		r.messages.add(r.data.size() + " element(s) found");
		if (r.data.isEmpty()) {
			r.rc = 4;
		}
		return r;
	}

	/** Query parameters, each name to its values in order. */
	static Map<String, List<String>> params(String rawQuery) {
		Map<String, List<String>> q = new LinkedHashMap<>();
		if (rawQuery != null) {
			for (String p : rawQuery.split("&")) {
				String[] kv = p.split("=", 2);
				if (!kv[0].isEmpty()) {
					q.computeIfAbsent(decode(kv[0]), k -> new ArrayList<>()).add(kv.length > 1 ? decode(kv[1]) : "");
				}
			}
		}
		return q;
	}

	/** The fields of a multipart/form-data body, each name to its values (a file part read as UTF-8 text). */
	static Map<String, List<String>> form(String contentType, byte[] body) {
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!b.find()) {
			throw new Fail(400, 12, "Multipart body without boundary");
		}
		Map<String, List<String>> form = new LinkedHashMap<>();
		// ISO-8859-1 keeps one char per byte, so the parts can be cut as text and turned back into bytes
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + b.group(1)))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = Pattern.compile("(?i)content-disposition:[^\r\n]*\\bname=\"([^\"]*)\"").matcher(part);
			if (end < 0 || !name.find() || name.start() > end) {
				continue;
			}
			String value = part.substring(end + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
			form.computeIfAbsent(name.group(1), k -> new ArrayList<>())
					.add(new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
		}
		return form;
	}
}
