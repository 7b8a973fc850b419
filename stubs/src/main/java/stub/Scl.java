// A plain stand-in for the real server the plug-in talks to (README, "Stand-in server").
package stub;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import stub.State.Element;
import stub.State.Level;

/**
 * A plain stand-in for the real server, written from what the client sends and reads: parses one SCL
 * statement (the forms the client builds: quotes ' and ", abbreviated keywords, wildcards *, a final
 * '.') and applies it to the State. The caller holds the State's lock. It runs no processors: every
 * generate answers processor RC 0000 with fixed step and DD names.
 */
public class Scl {
	static final String SUB_COLS = "site_id,env_name,stg_name,stg_id,stg_seq_num,sys_name,sbs_name,entry_stg";
	static final String STAGE_COLS = "site_id,env_name,stg_name,stg_id,stg_seq_num,entry_stg";
	static final String ELE_COLS = "full_elm_name,nosource,site_id,env_name,stg_name,stg_id,stg_num,stg_seq_num,sys_name,sbs_name,"
			+ "type_name,proc_grp_name,updt_date,updt_time,signout_id,elm_vv,elm_ll,cmpnt_vv,cmpnt_ll,rel_id,"
			+ "last_act_mod_elm,last_act,endevor_rc,last_act_date,last_act_time,last_act_usrid,last_act_ccid,"
			+ "last_act_comment,elm_base_mbr,elm_base_date,elm_base_time,elm_base_num_stmts,base_vv,base_ll,"
			+ "base_compressed,base_usrid,base_comment,elm_delta_mbr_name,elm_last_ll_date,elm_last_ll_time,"
			+ "elm_last_ll_num_stmts,elm_last_ll_usrid,elm_last_ll_ccid,elm_last_ll_comment,elm_last_ll_num_insert,"
			+ "elm_last_ll_num_delete,elm_delta_format,cmpnt_mbr,cmpnt_date,cmpnt_time,cmpnt_base_num_stmts,"
			+ "cmpnt_base_vv,cmpnt_delta_mbr_name,cmpnt_last_ll_date,cmpnt_last_ll_time,cmpnt_last_ll_num_stmts,"
			+ "cmpnt_last_ll_num_insert,cmpnt_last_ll_num_delete,cmpnt_delta_format,cmpnt_list_monitor,"
			+ "cmpnt_list_copied,cmpnt_list_loc,move_date,move_time,move_usrid,proc_flg,proc_failed,last_proc_date,"
			+ "last_proc_time,generate_date,generate_time,generate_usrid,generate_ccid,generate_comment,failed_lit,"
			+ "proc_name,proc_rc,retr_date,retr_time,retr_usrid,retr_ccid,retr_comment,pkg_id_s,pkg_exec_date_s,"
			+ "pkg_exec_time_s,backed_out_o,pkg_id_o,pkg_exec_date_o,pkg_exec_time_o,pkg_id,locked_date,locked_time,"
			+ "site_id_f,env_name_f,sys_name_f,sbs_name_f,elm_f,type_name_f,stg_num_f,act_that_updt_f,vv_num_f,"
			+ "ll_num_f,add_updt_dsn_path_f,add_updt_mbr_file_f,retr_dsn_path_t,retr_mbr_file_t,user_data";
	/** keywords followed by a value; their values are kept per section (FROM, TO, OPTIONS) */
	static final List<String> VALUED = List.of("ENVIRONMENT", "SYSTEM", "SUBSYSTEM", "TYPE", "STAGE", "DSNAME", "MEMBER",
			"PATH", "USSFILE", "LFSFILE", "HFSFILE", "ATTACHMENT", "CCID", "COMMENT", "VERSION", "LEVEL", "ELEMENT");
	static final DateTimeFormatter XSD = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX").withZone(ZoneId.systemDefault());

	/** What one statement gives back. */
	static class Reply {
		int rc, reason;
		String message;
		/** DD name to text, the data set first */
		Map<String, String> dds = new LinkedHashMap<>();
		/** ElementDetail, ElementSummary, Type or ProcessorGroup records, by WSDL field name */
		List<Map<String, Object>> records = new ArrayList<>();

		Reply(int rc, int reason, String message) {
			this.rc = rc;
			this.reason = reason;
			this.message = message;
		}
	}

	static class Fail extends RuntimeException {
		final int rc;

		Fail(int rc, String msg) {
			super(msg);
			this.rc = rc;
		}
	}

	final State st;
	final String user;
	final Map<String, byte[]> uploads;
	String verb, object, name;
	final Map<String, String> vals = new HashMap<>();
	final List<String> flags = new ArrayList<>();
	final List<String> msgs = new ArrayList<>();
	Reply r = new Reply(0, 0, "");

	Scl(State st, String user, Map<String, byte[]> uploads) {
		this.st = st;
		this.user = user;
		this.uploads = uploads;
	}

	/** Runs one statement for the SOAP operation op. */
	Reply run(String statement, String op) {
		try {
			parse(statement);
			switch (verb) {
			case "LIST" -> list(op);
			case "ADD" -> add();
			case "RETRIEVE" -> retrieve();
			case "GENERATE" -> each(true, e -> generate(e, "GENERATE"));
			case "MOVE" -> each(false, this::move);
			case "DELETE" -> each(false, this::delete);
			case "TRANSFER" -> each(false, this::transfer);
			case "SIGNIN" -> each(false, this::signin);
			case "PRINT" -> print();
			default -> throw new Fail(12, "STATEMENT " + verb + " IS NOT SUPPORTED");
			}
		} catch (Fail f) {
			r.rc = f.rc;
			msg(f.rc, f.getMessage());
		} catch (RuntimeException e) {
			r.rc = 12;
			msg(12, "SYNTAX ERROR IN STATEMENT: " + e);
		}
		r.message = msgs.get(r.rc > 0 ? msgs.size() - 1 : 0).substring(10);
		r.dds.put("APIMSGS", "API" + String.format("%04d", r.rc) + (r.rc > 8 ? "E" : r.rc > 0 ? "W" : "I") + "  "
				+ statement.trim() + "\nAPI" + String.format("%04d", r.rc) + "I  HIGHEST RC " + String.format("%04d", r.rc) + "\n");
		r.dds.put("C1MSGS1", String.join("\n", msgs) + "\n");
		return r;
	}

	void msg(int rc, String text) {
		msgs.add("C1G" + String.format("%04d", rc) + (rc > 8 ? "E" : rc > 0 ? "W" : "I") + "  " + text);
	}

	// ---- parsing

	static boolean is(String tok, String word) {
		return tok != null && (tok.equals(word) || tok.length() >= 3 && word.startsWith(tok));
	}

	void parse(String statement) {
		List<String> toks = new ArrayList<>();
		List<Boolean> quoted = new ArrayList<>();
		Matcher m = Pattern.compile("'([^']*)'|\"([^\"]*)\"|(\\S+)").matcher(statement.trim());
		while (m.find()) {
			toks.add(m.group(3) == null ? m.group(m.group(1) != null ? 1 : 2) : m.group(3));
			quoted.add(m.group(3) == null);
		}
		int last = toks.size() - 1;
		if (!quoted.get(last) && toks.get(last).endsWith(".")) {
			toks.set(last, toks.get(last).substring(0, toks.get(last).length() - 1));
			if (toks.get(last).isEmpty()) {
				toks.remove(last);
			}
		}
		List<String> up = toks.stream().map(String::toUpperCase).collect(Collectors.toList());
		verb = Arrays.asList("LIST", "ADD", "RETRIEVE", "GENERATE", "MOVE", "DELETE", "TRANSFER", "SIGNIN", "PRINT")
				.stream().filter(w -> is(up.get(0), w)).findFirst().orElse(up.get(0));
		object = Arrays.asList("ELEMENT", "SUBSYSTEM", "STAGE", "TYPE", "PROCESSOR", "MEMBER").stream()
				.filter(w -> is(up.get(1), w)).findFirst().orElse(up.get(1));
		int i = object.equals("PROCESSOR") ? 3 : 2;
		name = toks.get(i++);
		String sec = "";
		for (; i < toks.size(); i++) {
			String t = quoted.get(i) ? null : up.get(i), prev = i > 0 && !quoted.get(i - 1) ? up.get(i - 1) : "";
			String next = i + 1 < toks.size() ? up.get(i + 1) : "";
			if (t == null) {
				continue;
			}
			String kw = VALUED.stream().filter(w -> is(t, w)).findFirst().orElse(null);
			if (t.equals("FROM") || t.equals("TO") && !is(prev, "SIGNOUT") || is(t, "OPTIONS")) {
				sec = is(t, "OPTIONS") ? "OPTIONS" : t;
			} else if (t.equals("TO")) {
				vals.put("SIGNOUTTO", toks.get(++i));
			} else if (t.equals("EQ")) {
				vals.put("PROGRP", toks.get(++i));
			} else if (kw != null && !(kw.equals("PATH") && (is(next, "LOGICAL") || is(next, "PHYSICAL")))
					&& !(kw.equals("MEMBER") && is(prev, "REPLACE")) && !(kw.equals("ELEMENT") && !sec.equals("TO"))) {
				String v = toks.get(++i);
				if (kw.equals("STAGE") && !quoted.get(i) && v.equalsIgnoreCase("NUM")) {
					kw = "STAGENUM";
					v = toks.get(++i);
				}
				vals.put(sec + "." + kw, v);
				vals.putIfAbsent(kw, v);
			} else {
				flags.add(t);
			}
		}
	}

	/** Whether the options hold these words in a row (each word may be abbreviated). */
	boolean has(String... words) {
		for (int i = 0; i + words.length <= flags.size(); i++) {
			int k = 0;
			while (k < words.length && is(flags.get(i + k), words[k])) {
				k++;
			}
			if (k == words.length) {
				return true;
			}
		}
		return false;
	}

	String v(String key) {
		return vals.get(key);
	}

	static boolean match(String pattern, String value) {
		if (pattern == null || pattern.equals("*")) {
			return true;
		}
		String re = Arrays.stream(pattern.toUpperCase().split("\\*", -1)).map(Pattern::quote).collect(Collectors.joining(".*"));
		return value != null && value.toUpperCase().matches(re);
	}

	// ---- selection

	int seq(Element e) {
		return st.stage(e.env, e.stage).seq;
	}

	/** The elements at the FROM location, stage by map order; SEARCH also looks up the map from that stage. */
	List<Element> select() {
		String env = v("FROM.ENVIRONMENT"), stg = v("FROM.STAGE"), num = v("FROM.STAGENUM");
		boolean search = has("SEARCH") && env != null && !env.contains("*") && stg != null && !stg.contains("*");
		List<String> route = search ? st.route(env, stg).stream().map(s -> s[0] + "/" + s[1]).toList() : List.of();
		List<Element> out = new ArrayList<>();
		st.elements.sort(Comparator.comparingInt(this::seq).thenComparing(e -> e.sys + " " + e.sub + " " + e.type + " " + e.name));
		for (Element e : st.elements) {
			if (match(name, e.name) && match(env, e.env) && match(v("FROM.SYSTEM"), e.sys) && match(v("FROM.SUBSYSTEM"), e.sub)
					&& match(v("FROM.TYPE"), e.type) && (match(stg, e.stage) && match(num, "" + st.stage(e.env, e.stage).num)
							|| route.contains(e.env.toUpperCase() + "/" + e.stage.toUpperCase()))) {
				out.add(e);
			}
		}
		if (search && !has("RETURN", "ALL")) {
			Map<String, Element> first = new LinkedHashMap<>();
			out.forEach(e -> first.putIfAbsent((e.sys + "/" + e.sub + "/" + e.type + "/" + e.name).toUpperCase(), e));
			out = new ArrayList<>(first.values());
		}
		return out;
	}

	interface Action {
		void on(Element e);
	}

	/** Applies an action to each element the FROM location names; none is an error. */
	void each(boolean copyBack, Action a) {
		List<Element> l = select();
		if (l.isEmpty() && copyBack && has("COPY")) {
			l = copyBack();
		}
		if (l.isEmpty()) {
			throw notFound();
		}
		l.forEach(a::on);
	}

	Fail notFound() {
		return new Fail(8, "ELEMENT " + name + " NOT FOUND AT ENV " + v("FROM.ENVIRONMENT") + " STAGE " + v("FROM.STAGE"));
	}

	boolean noSignout() {
		return has("NO", "SIGNOUT") || has("NOSO");
	}

	/** GENERATE COPY: brings the element from up the map back to the named stage. */
	List<Element> copyBack() {
		flags.add("SEARCH");
		List<Element> found = select();
		List<Element> back = new ArrayList<>();
		for (Element e : found) {
			Element c = State.copy(e);
			c.stage = st.stage(v("FROM.ENVIRONMENT"), v("FROM.STAGE")).id;
			c.signout = noSignout() ? e.signout : user;
			st.elements.add(c);
			back.add(c);
		}
		return back;
	}

	void checkSignout(Element e) {
		if (e.signout != null && !e.signout.isEmpty() && !e.signout.equalsIgnoreCase(user) && !has("OVERRIDE", "SIGNOUT")) {
			throw new Fail(12, "ELEMENT " + e.name + " IS SIGNED OUT TO " + e.signout);
		}
	}

	Element one() {
		List<Element> l = select();
		if (l.isEmpty()) {
			throw notFound();
		}
		return l.get(0);
	}

	/** The level VERSION/LEVEL names, else the last. */
	int level(Element e) {
		if (v("VERSION") == null) {
			return e.levels.size() - 1;
		}
		for (int i = 0; i < e.levels.size(); i++) {
			if (Integer.parseInt(e.levels.get(i).vv) == Integer.parseInt(v("VERSION"))
					&& Integer.parseInt(e.levels.get(i).ll) == Integer.parseInt(v("LEVEL"))) {
				return i;
			}
		}
		throw new Fail(8, "VERSION " + v("VERSION") + " LEVEL " + v("LEVEL") + " OF ELEMENT " + e.name + " NOT FOUND");
	}

	// ---- LIST

	void list(String op) {
		String csv = null;
		if (object.equals("SUBSYSTEM") || object.equals("STAGE")) {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (State.Sys sys : object.equals("STAGE") ? List.of(new State.Sys()) : st.systems) {
				for (String sub : sys.subsystems == null ? List.of("") : sys.subsystems) {
					for (State.Env env : st.environments) {
						for (State.Stage s : env.stages) {
							if (sys.name == null || match(name, sub)) {
								rows.add(Map.of("siteId", st.siteId, "envName", env.name, "stgName", s.name, "stgId", s.id,
										"stgSeqNum", "" + s.seq, "sysName", sys.name == null ? "" : sys.name, "sbsName", sub,
										"entryStg", s.entry ? "Y" : "N"));
							}
						}
					}
				}
			}
			csv = csv(object.equals("STAGE") ? STAGE_COLS : SUB_COLS, rows);
		} else if (object.equals("ELEMENT")) {
			List<Map<String, Object>> rows = new ArrayList<>();
			for (Element e : select()) {
				if (op.equals("getElementSummary")) {
					summary(has("COMPONENT") ? e.cmpLevels : e.levels, rows);
				} else {
					rows.add(detail(e));
				}
			}
			if (op.equals("submitSCL")) {
				csv = csv(ELE_COLS, rows);
			} else {
				r.records.addAll(rows);
			}
		} else if (object.equals("TYPE") || object.equals("PROCESSOR")) {
			for (State.Env env : st.environments) {
				for (State.Stage s : env.stages) {
					for (State.Sys sys : st.systems) {
						if (match(v("FROM.ENVIRONMENT"), env.name) && match(v("FROM.STAGE"), s.id) && match(v("FROM.SYSTEM"), sys.name)) {
							listTypes(env, s, sys);
						}
					}
				}
			}
		} else {
			throw new Fail(12, "LIST " + object + " IS NOT SUPPORTED");
		}
		if (csv != null) {
			r.dds.put("APIEXTR", csv);
		}
		msg(r.rc, "LIST " + object + " " + name + " PROCESSED");
	}

	void listTypes(State.Env env, State.Stage s, State.Sys sys) {
		Map<String, Object> at = Map.of("envName", env.name, "stgId", s.id, "stgName", s.name, "stgNum", "" + s.num, "sysName", sys.name);
		if (object.equals("TYPE")) {
			for (State.Type t : st.types) {
				if (match(name, t.name)) {
					Map<String, Object> m = new HashMap<>(at);
					m.putAll(Map.of("typeName", t.name, "fileExt", t.fileExt, "srcLng", "" + t.srcLng));
					r.records.add(m);
				}
			}
		} else {
			for (State.ProcGroup g : st.processorGroups) {
				if (match(name, g.name) && match(v("FROM.TYPE"), g.type)) {
					Map<String, Object> m = new HashMap<>(at);
					m.putAll(Map.of("procGrpName", g.name, "typeName", g.type, "procType", g.procType));
					r.records.add(m);
				}
			}
		}
	}

	static String xsd(String instant) {
		return instant == null ? null : XSD.format(Instant.parse(instant));
	}

	/** The ElementDetail record of an element (WSDL field names; the CSV columns derive from them). */
	Map<String, Object> detail(Element e) {
		State.Stage s = st.stage(e.env, e.stage);
		Level cur = e.cur(), base = e.levels.get(0);
		int[] insertsDeletes = counts(e.levels, e.levels.size() - 1);
		Map<String, Object> m = new HashMap<>();
		Object[] kv = { "fullElmName", e.name, "nosource", "N", "siteId", st.siteId, "envName", e.env, "stgName", s.name,
				"stgId", s.id, "stgNum", "" + s.num, "stgSeqNum", "" + s.seq, "sysName", e.sys, "sbsName", e.sub,
				"typeName", e.type, "procGrpName", e.procGroup, "updtDate", xsd(e.lastActDate),
				"signoutId", e.signout == null ? "" : e.signout, "elmVv", cur.vv, "elmLl", cur.ll, "lastAct", e.lastAct,
				"endevorRc", "0000", "lastActDate", xsd(e.lastActDate), "lastActUsrid", e.lastActUser,
				"lastActCcid", e.lastActCcid, "lastActComment", e.lastActComment, "elmBaseDate", xsd(base.date),
				"elmBaseNumStmts", "" + base.text.size(), "baseVv", base.vv, "baseLl", base.ll, "baseUsrid", base.user,
				"baseComment", base.comment, "elmLastLlDate", xsd(cur.date), "elmLastLlNumStmts", "" + cur.text.size(),
				"elmLastLlUsrid", cur.user, "elmLastLlCcid", cur.ccid, "elmLastLlComment", cur.comment,
				"elmLastLlNumInsert", "" + insertsDeletes[0], "elmLastLlNumDelete", "" + insertsDeletes[1], "moveDate", xsd(e.moveDate),
				"moveUsrid", e.moveUser, "procFailed", "N", "lastProcDate", xsd(e.genDate), "generateDate", xsd(e.genDate),
				"generateUsrid", e.genUser, "generateCcid", e.genCcid, "generateComment", e.genComment,
				"procName", e.procGroup, "procRc", "0000", "retrDate", xsd(e.retrDate), "retrUsrid", e.retrUser,
				"retrCcid", e.retrCcid, "retrComment", e.retrComment, "siteIdFrom", e.fromEnv == null ? null : st.siteId,
				"envNameFrom", e.fromEnv, "sysNameFrom", e.fromSys, "sbsNameFrom", e.fromSub, "elmFrom", e.fromEle,
				"typeNameFrom", e.fromType, "stgNumFrom", e.fromStgNum, "actThatUpdtFrom", e.fromAct,
				"addUpdtDsnPathFrom", e.addDsnPath, "addUpdtMbrFileFrom", e.addMbrFile, "retrDsnPathTo", e.retrDsnPath,
				"retrMbrFileTo", e.retrMbrFile };
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] != null) {
				m.put((String) kv[i], kv[i + 1]);
			}
		}
		if (!e.cmpLevels.isEmpty()) {
			Level c = e.cmpLevels.get(e.cmpLevels.size() - 1), cb = e.cmpLevels.get(0);
			int[] cd = counts(e.cmpLevels, e.cmpLevels.size() - 1);
			m.putAll(Map.of("cmpntVv", c.vv, "cmpntLl", c.ll, "cmpntDate", xsd(cb.date), "cmpntBaseNumStmts", "" + cb.text.size(),
					"cmpntBaseVv", cb.vv, "cmpntBaseLl", cb.ll, "cmpntLastLlDate", xsd(c.date), "cmpntLastLlNumStmts",
					"" + c.text.size(), "cmpntLastLlNumInsert", "" + cd[0], "cmpntLastLlNumDelete", "" + cd[1]));
		}
		return m;
	}

	/** ElementSummary records, one a level. */
	static void summary(List<Level> levels, List<Map<String, Object>> rows) {
		for (int i = 0; i < levels.size(); i++) {
			Level l = levels.get(i);
			int[] c = counts(levels, i);
			rows.add(Map.of("vvll", l.vv + l.ll, "user", l.user, "date", xsd(l.date), "ccid", l.ccid == null ? "" : l.ccid,
					"comment", l.comment == null ? "" : l.comment, "numStmts", "" + l.text.size(), "numInsert", "" + c[0],
					"numDelete", "" + c[1]));
		}
	}

	/** CSV with a header line; a column x_date / x_time is the date / time of field xDate, x_s/_o/_f/_t of xSource/Output/From/To. */
	static String csv(String cols, List<Map<String, Object>> rows) {
		StringBuilder b = new StringBuilder(cols).append('\n');
		for (Map<String, Object> row : rows) {
			List<String> cells = new ArrayList<>();
			for (String col : cols.split(",")) {
				String suffix = "";
				for (String[] s : new String[][] { { "_s", "Source" }, { "_o", "Output" }, { "_f", "From" }, { "_t", "To" } }) {
					if (col.endsWith(s[0])) {
						col = col.substring(0, col.length() - 2);
						suffix = s[1];
					}
				}
				boolean time = col.endsWith("_time");
				String[] w = (time ? col.substring(0, col.length() - 5) + "_date" : col).split("_");
				StringBuilder key = new StringBuilder(w[0]);
				for (int i = 1; i < w.length; i++) {
					key.append(Character.toUpperCase(w[i].charAt(0))).append(w[i].substring(1));
				}
				Object v = row.get(key + suffix);
				String cell = v == null ? "" : v.toString();
				if ((time || col.endsWith("_date")) && cell.length() >= 19) {
					cell = time ? cell.substring(11, 19) : cell.substring(0, 10);
				}
				cells.add(cell.contains(",") || cell.contains("\"") ? "\"" + cell.replace("\"", "\"\"") + "\"" : cell);
			}
			b.append(String.join(",", cells)).append('\n');
		}
		return b.toString();
	}

	// ---- element actions

	void stamp(Element e, String act, String ccid, String comment) {
		e.lastAct = act;
		e.lastActUser = user;
		e.lastActDate = State.now();
		e.lastActCcid = ccid;
		e.lastActComment = comment;
	}

	void add() {
		String env = v("TO.ENVIRONMENT"), sys = v("TO.SYSTEM"), sub = v("TO.SUBSYSTEM"), type = v("TO.TYPE");
		State.Env en = st.env(env);
		if (en == null || !st.subsystemExists(sys, sub) || st.type(type) == null) {
			throw new Fail(12, "LOCATION ENV " + env + " SYS " + sys + " SUB " + sub + " TYPE " + type + " IS NOT DEFINED");
		}
		List<String> text = source();
		// each line is cut to the type's source length
		text.replaceAll(line -> line.substring(0, Math.min(line.length(), st.type(type).srcLng)));
		State.Stage entry = en.stages.stream().filter(s -> s.entry).findFirst().orElse(en.stages.get(0));
		Element e = st.find(env, entry.id, sys, sub, type, name);
		if (e == null) {
			// an element up the map is fetched to the entry stage and gets its next level there
			for (String[] at : st.route(env, entry.id)) {
				Element up = st.find(at[0], at[1], sys, sub, type, name);
				if (e == null && up != null) {
					e = State.copy(up);
				}
			}
			if (e == null) {
				e = new Element();
				e.name = name.toUpperCase();
				e.env = en.name;
				e.sys = st.systems.stream().filter(x -> x.name.equalsIgnoreCase(sys)).findFirst().get().name;
				e.sub = sub.toUpperCase();
				e.type = st.type(type).name;
				e.procGroup = st.defaultGroup(type);
				e.levels = new ArrayList<>();
			}
			e.stage = entry.id;
			e.signout = null;
			st.elements.add(e);
		}
		checkSignout(e);
		if (v("PROGRP") != null) {
			group(e);
		}
		Level l = new Level();
		l.vv = e.levels.isEmpty() ? "01" : e.cur().vv;
		l.ll = e.levels.isEmpty() ? "00" : String.format("%02d", Integer.parseInt(e.cur().ll) + 1);
		l.user = user;
		l.ccid = v("CCID");
		l.comment = v("COMMENT");
		l.date = State.now();
		l.text = text;
		e.levels.add(l);
		e.signout = user;
		stamp(e, e.levels.size() == 1 ? "ADD" : "UPDATE", l.ccid, l.comment);
		e.addDsnPath = v("FROM.DSNAME") != null ? v("FROM.DSNAME") : v("FROM.PATH");
		e.addMbrFile = v("FROM.MEMBER") != null ? v("FROM.MEMBER") : v("FROM.USSFILE") != null ? v("FROM.USSFILE") : v("FROM.LFSFILE");
		msg(0, "ELEMENT " + e.name + " ADDED, VVLL " + l.vv + l.ll);
		if (!has("BYPASS", "GENERATE", "PROCESSOR")) {
			generate(e, null);
		}
	}

	/** The text an ADD names: an uploaded attachment, a data-set member or a USS file. */
	List<String> source() {
		String text = null, from;
		if (v("FROM.ATTACHMENT") != null) {
			from = "ATTACHMENT " + v("FROM.ATTACHMENT");
			byte[] b = uploads.get(v("FROM.ATTACHMENT"));
			text = b == null ? null : new String(b, StandardCharsets.UTF_8);
		} else if (v("FROM.DSNAME") != null) {
			from = v("FROM.DSNAME") + (v("FROM.MEMBER") != null ? "(" + v("FROM.MEMBER") + ")" : "");
			List<String> l = st.datasets.get(from.toUpperCase());
			text = l == null ? null : String.join("\n", l);
		} else {
			from = ussName(v("FROM.PATH"), v("FROM.USSFILE"));
			List<String> l = st.ussFiles.get(from);
			text = l == null ? null : String.join("\n", l);
		}
		if (text == null) {
			throw new Fail(12, "SOURCE " + from + " NOT FOUND");
		}
		return new ArrayList<>(Arrays.asList(text.replace("\r", "").split("\n")));
	}

	static String ussName(String path, String file) {
		return String.valueOf(path).replaceAll("/+$", "") + "/" + file;
	}

	void group(Element e) {
		if (st.processorGroups.stream().noneMatch(g -> g.name.equalsIgnoreCase(v("PROGRP")) && g.type.equalsIgnoreCase(e.type))) {
			throw new Fail(12, "PROCESSOR GROUP " + v("PROGRP") + " IS NOT DEFINED FOR TYPE " + e.type);
		}
		e.procGroup = v("PROGRP").toUpperCase();
	}

	void retrieve() {
		Element e = one();
		boolean noSignout = noSignout();
		if (!noSignout) {
			checkSignout(e);
		}
		Level l = e.levels.get(level(e));
		String text = String.join("\n", l.text) + "\n";
		if (v("TO.DSNAME") != null || v("TO.HFSFILE") != null) {
			boolean dsn = v("TO.DSNAME") != null;
			String to = dsn ? (v("TO.DSNAME") + "(" + e.name + ")").toUpperCase() : ussName(v("TO.PATH"), v("TO.HFSFILE"));
			Map<String, List<String>> files = dsn ? st.datasets : st.ussFiles;
			if (dsn && files.containsKey(to) && !has("REPLACE", "MEMBER")) {
				throw new Fail(8, "MEMBER " + to + " EXISTS AND REPLACE MEMBER IS NOT SPECIFIED");
			}
			files.put(to, new ArrayList<>(l.text));
			e.retrDsnPath = dsn ? v("TO.DSNAME") : v("TO.PATH");
			e.retrMbrFile = dsn ? e.name : v("TO.HFSFILE");
		} else {
			r.dds.put(v("TO.ATTACHMENT") == null ? "OUTPUT" : v("TO.ATTACHMENT").toUpperCase(), text);
			e.retrDsnPath = v("TO.PATH");
			e.retrMbrFile = v("TO.LFSFILE");
		}
		if (!noSignout) {
			e.signout = user;
		}
		e.retrUser = user;
		e.retrDate = State.now();
		e.retrCcid = v("CCID");
		e.retrComment = v("COMMENT");
		msg(0, "ELEMENT " + e.name + " " + l.vv + l.ll + " RETRIEVED" + (noSignout ? "" : ", SIGNED OUT TO " + user));
	}

	/** Records a generate of the element's last level and its components; act null = part of another action. */
	void generate(Element e, String act) {
		if (act != null) {
			checkSignout(e);
			if (v("PROGRP") != null) {
				group(e);
			}
			stamp(e, act, v("CCID"), v("COMMENT"));
		}
		e.genLevel = e.levels.size() - 1;
		e.genUser = user;
		e.genDate = State.now();
		e.genCcid = v("CCID");
		e.genComment = v("COMMENT");
		recordComponents(st, e, user, e.genDate, e.genCcid, e.genComment);
		msg(0, "ELEMENT " + e.name + " GENERATED WITH PROCESSOR GROUP " + e.procGroup + ", PROCESSOR RC 0000");
	}

	/** A new component level when the element's inputs and outputs differ from the last recorded ones. */
	static void recordComponents(State st, Element e, String user, String date, String ccid, String comment) {
		List<String> now = components(st, e);
		if (e.cmpLevels.isEmpty() || !e.cmpLevels.get(e.cmpLevels.size() - 1).text.equals(now)) {
			Level c = new Level();
			c.vv = "01";
			c.ll = String.format("%02d", e.cmpLevels.size());
			c.user = user;
			c.date = date;
			c.ccid = ccid;
			c.comment = comment;
			c.text = now;
			e.cmpLevels.add(c);
		}
	}

	/** Inputs: the elements (or plain members) the generated text copies; output: its member in the stage's load library. */
	static List<String> components(State st, Element e) {
		State.Stage s = st.stage(e.env, e.stage);
		// The input and output libraries and the STUB01 volume are built only from the environment
		// and stage names, so every element at a stage reports the same data sets; a real generate
		// would report the data sets its processor actually read and wrote.
		List<String> l = new ArrayList<>(List.of("INPUT COMPONENTS", "STEP COMPILE DD SYSLIB VOL STUB01 DSN " + e.env + "." + s.name + ".COPYLIB"));
		Matcher m = Pattern.compile("(?i)\\bCOPY\\s+([A-Z0-9$#@-]+)").matcher(String.join("\n", e.levels.get(e.genLevel).text));
		while (m.find()) {
			String mem = m.group(1).toUpperCase(), line = "MEMBER " + mem;
			for (String[] at : st.route(e.env, e.stage)) {
				for (Element c : st.elements) {
					if (line.equals("MEMBER " + mem) && c.env.equals(at[0]) && c.stage.equals(at[1]) && c.sys.equals(e.sys)
							&& c.name.equals(mem) && c.type.equals("COPYBOOK")) {
						String d = XSD.format(Instant.parse(c.cur().date));
						line += " VVLL " + c.cur().vv + c.cur().ll + " DATE " + d.substring(0, 10) + " TIME " + d.substring(11, 16)
								+ " ENV " + c.env + " SYSTEM " + c.sys + " SUBSYSTEM " + c.sub + " TYPE " + c.type + " STG " + c.stage
								+ " STE " + st.siteId + " ELEMENT " + c.name;
					}
				}
			}
			l.add(line);
		}
		l.addAll(List.of("OUTPUT COMPONENTS", "STEP LKED DD SYSLMOD VOL STUB01 DSN " + e.env + "." + s.name
				+ (e.type.equals("COBOL") ? ".LOADLIB" : "." + e.type), "MEMBER " + e.name));
		return l;
	}

	void move(Element e) {
		checkSignout(e);
		List<String[]> route = st.route(e.env, e.stage);
		if (route.size() < 2) {
			throw new Fail(12, "ELEMENT " + e.name + " IS AT THE LAST STAGE OF THE MAP");
		}
		Element t = State.copy(e);
		t.env = route.get(1)[0];
		t.stage = route.get(1)[1];
		if (!has("WITH", "HISTORY")) {
			t.levels = new ArrayList<>(List.of(e.cur()));
			t.genLevel = 0;
		}
		t.signout = v("SIGNOUTTO") != null ? v("SIGNOUTTO").toUpperCase() : has("RETAIN", "SIGNOUT") ? e.signout : null;
		t.moveUser = user;
		t.moveDate = State.now();
		from(t, e, "MOVE");
		stamp(t, "MOVE", v("CCID"), v("COMMENT"));
		st.elements.remove(st.find(t.env, t.stage, t.sys, t.sub, t.type, t.name));
		st.elements.add(t);
		if (!has("BYPASS", "ELEMENT", "DELETE")) {
			st.elements.remove(e);
		}
		msg(0, "ELEMENT " + e.name + " MOVED FROM ENV " + e.env + " STAGE " + e.stage + " TO ENV " + t.env + " STAGE " + t.stage);
	}

	void from(Element t, Element e, String act) {
		t.fromEnv = e.env;
		t.fromSys = e.sys;
		t.fromSub = e.sub;
		t.fromEle = e.name;
		t.fromType = e.type;
		t.fromStgNum = "" + st.stage(e.env, e.stage).num;
		t.fromAct = act;
	}

	void delete(Element e) {
		checkSignout(e);
		st.elements.remove(e);
		msg(0, "ELEMENT " + e.name + " DELETED FROM ENV " + e.env + " STAGE " + e.stage);
	}

	void transfer(Element e) {
		checkSignout(e);
		String env = v("TO.ENVIRONMENT"), stg = v("TO.STAGE"), sys = v("TO.SYSTEM"), sub = v("TO.SUBSYSTEM");
		State.Stage s = st.stage(env, stg);
		String type = v("TO.TYPE") == null ? e.type : v("TO.TYPE");
		if (s == null || !st.subsystemExists(sys, sub) || st.type(type) == null) {
			throw new Fail(12, "TARGET ENV " + env + " STAGE " + stg + " SYS " + sys + " SUB " + sub + " IS NOT DEFINED");
		}
		Element t = State.copy(e);
		t.levels = new ArrayList<>(t.levels.subList(0, level(e) + 1));
		t.genLevel = Math.min(t.genLevel, t.levels.size() - 1);
		t.env = st.env(env).name;
		t.stage = s.id;
		t.sys = sys.toUpperCase();
		t.sub = sub.toUpperCase();
		t.type = st.type(type).name;
		t.name = v("TO.ELEMENT") == null ? e.name : v("TO.ELEMENT").toUpperCase();
		Element old = st.find(t.env, t.stage, t.sys, t.sub, t.type, t.name);
		if (old != null) {
			checkSignout(old);
			st.elements.remove(old);
		}
		t.signout = v("SIGNOUTTO") != null ? v("SIGNOUTTO").toUpperCase() : user;
		from(t, e, "TRANSFER");
		stamp(t, "TRANSFER", v("CCID"), v("COMMENT"));
		st.elements.add(t);
		if (!has("BYPASS", "ELEMENT", "DELETE")) {
			st.elements.remove(e);
		}
		msg(0, "ELEMENT " + e.name + " TRANSFERRED TO ENV " + t.env + " STAGE " + t.stage + " SYS " + t.sys + " SUB " + t.sub
				+ " TYPE " + t.type + " ELEMENT " + t.name);
		if (!has("BYPASS", "GENERATE", "PROCESSOR")) {
			generate(t, null);
		}
	}

	void signin(Element e) {
		checkSignout(e);
		e.signout = v("SIGNOUTTO") == null ? null : v("SIGNOUTTO").toUpperCase();
		msg(0, "ELEMENT " + e.name + (e.signout == null ? " SIGNED IN" : " SIGNED OUT TO " + e.signout));
	}

	// ---- PRINT

	void print() {
		List<String> out;
		if (object.equals("MEMBER")) {
			String dsn = (v("FROM.DSNAME") + "(" + name + ")").toUpperCase();
			out = st.datasets.get(dsn);
			if (out == null) {
				throw new Fail(8, "MEMBER " + dsn + " NOT FOUND");
			}
		} else {
			Element e = one();
			boolean cmp = has("COMPONENT");
			List<Level> levels = cmp ? e.cmpLevels : e.levels;
			int at = cmp ? levels.size() - 1 : level(e);
			String head = (cmp ? "COMPONENT " : "ELEMENT ") + e.name + "  ENV " + e.env + "  SYS " + e.sys + "  SUB " + e.sub + "  TYPE "
					+ e.type + "  STAGE " + e.stage;
			out = new ArrayList<>();
			if (has("LISTING")) {
				listing(e, out);
			} else if (has("MASTER")) {
				out.add("ELEMENT MASTER  " + head);
				new java.util.TreeMap<>(detail(e)).forEach((k, val) -> out.add(String.format("%-22s %s", k, val)));
			} else if (has("HISTORY") || has("CHANGES")) {
				out.add((has("HISTORY") ? "HISTORY  " : "CHANGES  ") + head + "  VVLL " + levels.get(at).vv + levels.get(at).ll);
				levelTable(levels.subList(0, at + 1), out);
				for (Object[] line : history(levels.subList(0, at + 1))) {
					int in = (int) line[1], del = (int) line[2];
					if (has("HISTORY") || in == at || del == at) {
						out.add(String.format("%-6s%-6s %s", "+" + vvll(levels, in), del < 0 ? "" : "-" + vvll(levels, del), line[0]));
					}
				}
			} else if (has("SUMMARY")) {
				out.add("SUMMARY  " + head);
				levelTable(levels, out);
			} else {
				out.add((cmp ? "" : "BROWSE  ") + head + "  VVLL " + levels.get(at).vv + levels.get(at).ll);
				out.addAll(levels.get(at).text);
			}
		}
		List<String> lines = out;
		if (object.equals("ELEMENT") && !has("NOCC")) {
			lines = new ArrayList<>();
			for (int i = 0; i < out.size(); i++) {
				lines.add((i == 0 ? "1" : " ") + out.get(i));
			}
		}
		r.dds.put(v("TO.ATTACHMENT") == null ? "PRINT" : v("TO.ATTACHMENT").toUpperCase(), String.join("\n", lines) + "\n");
		msg(0, "PRINT " + object + " " + name + " PROCESSED");
	}

	static String vvll(List<Level> levels, int i) {
		return levels.get(i).vv + levels.get(i).ll;
	}

	static void levelTable(List<Level> levels, List<String> out) {
		out.add("VVLL  DATE                 USER      STMTS  INSERTS DELETES CCID          COMMENT");
		List<Map<String, Object>> rows = new ArrayList<>();
		summary(levels, rows);
		for (Map<String, Object> s : rows) {
			out.add(String.format("%-5s %-20s %-9s %6s %7s %7s %-13s %s", s.get("vvll"), s.get("date").toString().replace('T', ' ').substring(0, 19),
					s.get("user"), s.get("numStmts"), s.get("numInsert"), s.get("numDelete"), s.get("ccid"), s.get("comment")));
		}
	}

	/** A compile listing of the last generated level: numbered source lines and the components. */
	void listing(Element e, List<String> out) {
		if (e.genLevel < 0) {
			throw new Fail(8, "ELEMENT " + e.name + " HAS NO LISTING");
		}
		Level l = e.levels.get(e.genLevel);
		out.add("COMPILE LISTING  ELEMENT " + e.name + "  VVLL " + l.vv + l.ll + "  PROCESSOR GROUP " + e.procGroup + "  GENERATED "
				+ xsd(e.genDate).replace('T', ' ').substring(0, 19) + " BY " + e.genUser);
		out.add("");
		for (int i = 0; i < l.text.size(); i++) {
			out.add(String.format("%06d  %s", i + 1, l.text.get(i)));
		}
		out.add("");
		out.addAll(e.cmpLevels.get(e.cmpLevels.size() - 1).text);
		out.add("");
		// The listing reports 0 errors and return code 0000 whatever the source holds, because no
		// compiler runs here; a listing from a real compile would show the compiler's own result.
		out.add(l.text.size() + " SOURCE LINES, 0 ERRORS, RETURN CODE 0000");
	}

	/** Inserts and deletes of level i against level i-1. */
	static int[] counts(List<Level> levels, int i) {
		int[] c = new int[2];
		for (Object[] line : history(levels.subList(0, i + 1))) {
			c[0] += (int) line[1] == i ? 1 : 0;
			c[1] += (int) line[2] == i ? 1 : 0;
		}
		return c;
	}

	/** Every line the levels ever held, in order: { text, index of the level that inserted it, of the one that deleted it or -1 }. */
	static List<Object[]> history(List<Level> levels) {
		List<Object[]> all = new ArrayList<>();
		for (int lv = 0; lv < levels.size(); lv++) {
			List<Object[]> live = all.stream().filter(l -> (int) l[2] < 0).toList();
			List<String> now = levels.get(lv).text;
			int n = live.size(), k = now.size();
			int[][] lcs = new int[n + 1][k + 1];
			for (int a = n - 1; a >= 0; a--) {
				for (int b = k - 1; b >= 0; b--) {
					lcs[a][b] = live.get(a)[0].equals(now.get(b)) ? lcs[a + 1][b + 1] + 1 : Math.max(lcs[a + 1][b], lcs[a][b + 1]);
				}
			}
			List<Object[]> merged = new ArrayList<>();
			int a = 0, b = 0;
			for (Object[] line : all) {
				if ((int) line[2] >= 0) {
					merged.add(line);
					continue;
				}
				while (b < k && !(line[0].equals(now.get(b)) && lcs[a][b] == lcs[a + 1][b + 1] + 1) && lcs[a][b + 1] >= lcs[a + 1][b]) {
					merged.add(new Object[] { now.get(b++), lv, -1 });
				}
				if (b < k && line[0].equals(now.get(b)) && lcs[a][b] == lcs[a + 1][b + 1] + 1) {
					b++;
				} else {
					line[2] = lv;
				}
				merged.add(line);
				a++;
			}
			while (b < k) {
				merged.add(new Object[] { now.get(b++), lv, -1 });
			}
			all = merged;
		}
		return all;
	}
}
