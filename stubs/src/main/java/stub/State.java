// A plain stand-in for the real server the plug-in talks to (README, "Stand-in server").
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * A plain stand-in for the real server, written from what the client sends and reads: the
 * in-memory state, seeded once from seed.json (its fields are the JSON keys). Callers lock on the
 * State while they read or change it.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class State {
	public String version;
	public String siteId;
	public List<Config> configurations;
	public Map<String, String> users;
	public List<Env> environments;
	public List<Sys> systems;
	public List<Type> types;
	public List<ProcGroup> processorGroups;
	public List<Element> elements;
	/** "DSN(MEMBER)" or "DSN" to its lines. */
	public Map<String, List<String>> datasets;
	/** "/path/file" to its lines. */
	public Map<String, List<String>> ussFiles;
	/** Left as read for the REST part. */
	public JsonNode packages;

	public static class Config {
		public String name, description, status, message;
	}

	public static class Stage {
		public String id, name;
		public int num, seq;
		public boolean entry;
	}

	public static class Env {
		public String name, next;
		public List<Stage> stages;
	}

	public static class Sys {
		public String name;
		public List<String> subsystems;
	}

	public static class Type {
		public String name, fileExt;
		public int srcLng;
	}

	public static class ProcGroup {
		public String name, type, procType;
	}

	public static class Level {
		public String vv, ll, user, ccid, comment, date;
		public List<String> text;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Element {
		public String name, env, stage, sys, sub, type, procGroup, signout;
		public List<Level> levels;
		/** the inputs and outputs recorded by each generate that changed them */
		public List<Level> cmpLevels = new ArrayList<>();
		public String lastAct, lastActUser, lastActDate, lastActCcid, lastActComment;
		public String genUser, genDate, genCcid, genComment;
		/** index into levels of the level last generated, -1 if never */
		public int genLevel = -1;
		public String retrUser, retrDate, retrCcid, retrComment, moveUser, moveDate;
		/** where the element came from: env, sys, sub, name, type, stage number, action */
		public String fromEnv, fromSys, fromSub, fromEle, fromType, fromStgNum, fromAct;
		public String addDsnPath, addMbrFile, retrDsnPath, retrMbrFile;

		Level cur() {
			return levels.get(levels.size() - 1);
		}
	}

	static final ObjectMapper JSON = new ObjectMapper();

	static State load(InputStream seed) throws IOException {
		State s = JSON.readValue(seed, State.class);
		// seeded levels count 01.00, 01.01, ...; the last one counts as added and generated
		for (Element e : s.elements) {
			for (int i = 0; i < e.levels.size(); i++) {
				Level l = e.levels.get(i);
				l.vv = l.vv == null ? "01" : l.vv;
				l.ll = l.ll == null ? String.format("%02d", i) : l.ll;
				l.date = l.date == null ? now() : l.date;
			}
			Level l = e.cur();
			e.lastAct = orDefault(e.lastAct, "ADD");
			e.lastActUser = orDefault(e.lastActUser, l.user);
			e.lastActDate = orDefault(e.lastActDate, l.date);
			e.lastActCcid = orDefault(e.lastActCcid, l.ccid);
			e.lastActComment = orDefault(e.lastActComment, l.comment);
			e.procGroup = orDefault(e.procGroup, s.defaultGroup(e.type));
			if (e.genLevel < 0) {
				e.genLevel = e.levels.size() - 1;
				e.genUser = l.user;
				e.genDate = l.date;
				e.genCcid = l.ccid;
				e.genComment = l.comment;
			}
		}
		for (Element e : s.elements) {
			if (e.cmpLevels.isEmpty()) {
				Scl.recordComponents(s, e, e.genUser, e.genDate, e.genCcid, e.genComment);
			}
		}
		return s;
	}

	private static String orDefault(String v, String dflt) {
		return v == null ? dflt : v;
	}

	static String now() {
		return Instant.now().truncatedTo(ChronoUnit.MILLIS).toString();
	}

	/** Whether the password, or the "passticket" claim of a pass ticket the REST part issued, is right for the user. */
	boolean passwordOk(String user, String password) {
		return user != null && password != null && password.equals(users.get(user.toUpperCase()))
				|| RestHandler.passTicketOk(user, password);
	}

	/** The data source of that name, or null. */
	Config config(String name) {
		for (Config c : configurations) {
			if (c.name.equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}

	Env env(String name) {
		for (Env e : environments) {
			if (e.name.equalsIgnoreCase(name)) {
				return e;
			}
		}
		return null;
	}

	Stage stage(String env, String id) {
		Env e = env(env);
		if (e != null) {
			for (Stage s : e.stages) {
				if (s.id.equalsIgnoreCase(id)) {
					return s;
				}
			}
		}
		return null;
	}

	Type type(String name) {
		for (Type t : types) {
			if (t.name.equalsIgnoreCase(name)) {
				return t;
			}
		}
		return null;
	}

	boolean subsystemExists(String sys, String sub) {
		for (Sys s : systems) {
			if (s.name.equalsIgnoreCase(sys) && s.subsystems.stream().anyMatch(sub::equalsIgnoreCase)) {
				return true;
			}
		}
		return false;
	}

	String defaultGroup(String type) {
		for (ProcGroup g : processorGroups) {
			if (g.type.equalsIgnoreCase(type) && "GEN".equals(g.procType)) {
				return g.name;
			}
		}
		return "";
	}

	/** The (env, stage) pairs of the map from the given stage on: its env's later stages, then the next envs. */
	List<String[]> route(String env, String stageId) {
		List<String[]> r = new ArrayList<>();
		Stage from = stage(env, stageId);
		for (Env e = env(env); e != null && from != null; e = e.next == null ? null : env(e.next)) {
			for (Stage s : e.stages) {
				if (s.seq >= from.seq) {
					r.add(new String[] { e.name, s.id });
				}
			}
		}
		return r;
	}

	Element find(String env, String stage, String sys, String sub, String type, String name) {
		for (Element e : elements) {
			if (e.env.equalsIgnoreCase(env) && e.stage.equalsIgnoreCase(stage) && e.sys.equalsIgnoreCase(sys)
					&& e.sub.equalsIgnoreCase(sub) && e.type.equalsIgnoreCase(type) && e.name.equalsIgnoreCase(name)) {
				return e;
			}
		}
		return null;
	}

	static Element copy(Element e) {
		return JSON.convertValue(e, Element.class);
	}
}
