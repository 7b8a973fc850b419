/*
 * Mutable holder of an element's location and action options as plain strings, filled by setters
 * and read back by getters. Nothing is validated, defaulted or trimmed, so each unset field reads
 * as null.
 */
package com.ca.endevor.element;

/**
 * An element's location (environment, stage, system, subsystem, type, name, version and level)
 * plus the options of the action to run on it. Flags are "Y" or "N".
 */
public class ElementDescriptor {

	/**
	 * All fields start null and keep whatever text is set, with no case change or length check.
	 */
	private String ele;
	private String typ;
	private String pgroup;
	private String env;
	private String stg;
	private String sub;
	private String sys;
	private String ccid;
	private String comm;
	private String ver;
	private String lev;
	private String upd;
	private String byp;
	/**
	 * ElementWithOverride.getElementDescriptor writes "Y" or "N" here from its own flag after its
	 * superclass has built the descriptor, replacing any earlier value.
	 */
	private String override;
	private String noSignout;
	private String newver;
	private String del;

	public String getEle() {
		return ele;
	}

	public void setEle(String ele) {
		this.ele = ele;
	}

	public String getTyp() {
		return typ;
	}

	public void setTyp(String typ) {
		this.typ = typ;
	}

	public String getPgroup() {
		return pgroup;
	}

	public void setPgroup(String pgroup) {
		this.pgroup = pgroup;
	}

	public String getEnv() {
		return env;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public String getStg() {
		return stg;
	}

	public void setStg(String stg) {
		this.stg = stg;
	}

	public String getSub() {
		return sub;
	}

	public void setSub(String sub) {
		this.sub = sub;
	}

	public String getSys() {
		return sys;
	}

	public void setSys(String sys) {
		this.sys = sys;
	}

	public String getCcid() {
		return ccid;
	}

	public void setCcid(String ccid) {
		this.ccid = ccid;
	}

	public String getComm() {
		return comm;
	}

	public void setComm(String comm) {
		this.comm = comm;
	}

	public String getVer() {
		return ver;
	}

	public void setVer(String ver) {
		this.ver = ver;
	}

	public String getLev() {
		return lev;
	}

	public void setLev(String lev) {
		this.lev = lev;
	}

	public String getUpd() {
		return upd;
	}

	/**
	 * The flag setters such as this one accept any string, so keeping values to "Y" or "N" is up
	 * to the caller.
	 */
	public void setUpd(String upd) {
		this.upd = upd;
	}

	public String getByp() {
		return byp;
	}

	public void setByp(String byp) {
		this.byp = byp;
	}

	public String getOverride() {
		return override;
	}

	public void setOverride(String override) {
		this.override = override;
	}

	public String getNoSignout() {
		return noSignout;
	}

	public void setNoSignout(String noSignout) {
		this.noSignout = noSignout;
	}

	public void setNewver(String newver) {
		this.newver = newver;
	}

	public void setDel(String del) {
		this.del = del;
	}
}
