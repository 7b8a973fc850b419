/*
 * Holds one package record as plain string properties, each with a getter and setter, plus two
 * flags kept on the client only. PackageList finds elements by getPkgId, and it matches them
 * through contains, which uses the id-only equals below. PackageViewController reads getScl from a
 * fresh single-package reply to write the local SCL file. It also turns execStatus on when a
 * package job starts and off when it ends. PackageList.updatePackageApproverStatus rewrites
 * awaitingApproval on every listed element each time a for-approval list arrives.
 */
package com.ca.endevor.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One package row of a connection's package list. The REST service's JSON records are mapped onto
 * it by property name (ProcessedActionResponse.getProcessedData), e.g. {"pkgId":"PKG1","status":
 * "INEDIT",...}; "scl" carries the package's SCL text. execStatus and awaitingApproval are kept on
 * the client only. Two elements are equal when their package ids are, so a fresh server copy
 * stands for the listed one.
 */
public class PackageViewElement implements IProcessIndicationElement {

	/**
	 * The identity key: equals and hashCode use only this field, and PackageList.findPackage calls
	 * equals on it, so every listed element needs a non-null id.
	 */
	private String pkgId;
	private String siteId;
	private String description;
	private String pkgType;
	private String shrOpt;
	private String backoutFlag;
	/**
	 * The dates, user ids, flags and return code below stay as the strings the server sends;
	 * nothing in this class parses or checks them.
	 */
	private String windowStartDate;
	private String windowEndDate;
	/**
	 * The package status as reported by the server, e.g. "INEDIT" from a record
	 * {"status":"INEDIT"}; this class never derives or changes it apart from the setter.
	 */
	private String status;
	private String createDate;
	private String createUsrid;
	private String updtDate;
	private String updtUsrid;
	private String sclDate;
	private String sclUsrid;
	private String corrRcdExist;
	private String enterpriseCorr;
	private String numberCorr;
	private String castRcdExist;
	private String castDate;
	private String castUsrid;
	private String apprGrpExists;
	private String apprDate;
	private String execBeginDate;
	private String execEndDate;
	private String execUsrid;
	private String execRc;
	private String abnormalTerm;
	private String backoutRcdExist;
	private String pkgBackedOut;
	private String pkgBackinBackoutBegun;
	private String pkgBackoutStatus;
	private String backoutDate;
	private String backoutUsrid;
	private String backinDate;
	private String backinUsrid;
	private String commitDate;
	private String commitUsrid;
	private String externalSaf;
	private String cvalOpt;
	private String promPkg;
	private String promRcdExist;
	private String intPkgId;
	private String pkgVersion;
	private String promPrevPkgid;
	private String promTgtEnv;
	private String promTgtStgid;
	private String ca7SchdDate;
	private String chgOrdCorr;
	/**
	 * The package's SCL text; PackageViewController.listSCLPackage takes it from the
	 * single-package reply and writes it unchanged into the package's local .scl file.
	 */
	private String scl;
	/**
	 * Starts empty rather than null, so an element whose record carries no notes still yields a
	 * list to iterate.
	 */
	private List<String> notesList = new ArrayList<String>();
	/** True while a package job runs on this package. */
	private boolean execStatus = false;
	/** True when the package awaits the connection user's approval. */
	private boolean awaitingApproval = false;

	/**
	 * Leaves each string null, the notes list empty and both flags false until the JSON mapping
	 * fills in what the record holds.
	 */
	public PackageViewElement() {
	}

	public String getPkgId() {
		return pkgId;
	}

	/**
	 * Changing the id changes equals and hashCode, so an element must not be re-keyed while it
	 * sits in a hashed collection or is looked up by id.
	 */
	public void setPkgId(String pkgId) {
		this.pkgId = pkgId;
	}

	public String getSiteId() {
		return siteId;
	}

	public void setSiteId(String siteId) {
		this.siteId = siteId;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPkgType() {
		return pkgType;
	}

	public void setPkgType(String pkgType) {
		this.pkgType = pkgType;
	}

	public String getShrOpt() {
		return shrOpt;
	}

	public void setShrOpt(String shrOpt) {
		this.shrOpt = shrOpt;
	}

	public String getBackoutFlag() {
		return backoutFlag;
	}

	public void setBackoutFlag(String backoutFlag) {
		this.backoutFlag = backoutFlag;
	}

	public String getWindowStartDate() {
		return windowStartDate;
	}

	public void setWindowStartDate(String windowStartDate) {
		this.windowStartDate = windowStartDate;
	}

	public String getWindowEndDate() {
		return windowEndDate;
	}

	public void setWindowEndDate(String windowEndDate) {
		this.windowEndDate = windowEndDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getCreateDate() {
		return createDate;
	}

	public void setCreateDate(String createDate) {
		this.createDate = createDate;
	}

	public String getCreateUsrid() {
		return createUsrid;
	}

	public void setCreateUsrid(String createUsrid) {
		this.createUsrid = createUsrid;
	}

	public String getUpdtDate() {
		return updtDate;
	}

	public void setUpdtDate(String updtDate) {
		this.updtDate = updtDate;
	}

	public String getUpdtUsrid() {
		return updtUsrid;
	}

	public void setUpdtUsrid(String updtUsrid) {
		this.updtUsrid = updtUsrid;
	}

	public String getSclDate() {
		return sclDate;
	}

	public void setSclDate(String sclDate) {
		this.sclDate = sclDate;
	}

	public String getSclUsrid() {
		return sclUsrid;
	}

	public void setSclUsrid(String sclUsrid) {
		this.sclUsrid = sclUsrid;
	}

	public String getCorrRcdExist() {
		return corrRcdExist;
	}

	public void setCorrRcdExist(String corrRcdExist) {
		this.corrRcdExist = corrRcdExist;
	}

	public String getEnterpriseCorr() {
		return enterpriseCorr;
	}

	public void setEnterpriseCorr(String enterpriseCorr) {
		this.enterpriseCorr = enterpriseCorr;
	}

	public String getNumberCorr() {
		return numberCorr;
	}

	public void setNumberCorr(String numberCorr) {
		this.numberCorr = numberCorr;
	}

	public String getCastRcdExist() {
		return castRcdExist;
	}

	public void setCastRcdExist(String castRcdExist) {
		this.castRcdExist = castRcdExist;
	}

	public String getCastDate() {
		return castDate;
	}

	public void setCastDate(String castDate) {
		this.castDate = castDate;
	}

	public String getCastUsrid() {
		return castUsrid;
	}

	public void setCastUsrid(String castUsrid) {
		this.castUsrid = castUsrid;
	}

	public String getApprGrpExists() {
		return apprGrpExists;
	}

	public void setApprGrpExists(String apprGrpExists) {
		this.apprGrpExists = apprGrpExists;
	}

	public String getApprDate() {
		return apprDate;
	}

	public void setApprDate(String apprDate) {
		this.apprDate = apprDate;
	}

	public String getExecBeginDate() {
		return execBeginDate;
	}

	public void setExecBeginDate(String execBeginDate) {
		this.execBeginDate = execBeginDate;
	}

	public String getExecEndDate() {
		return execEndDate;
	}

	public void setExecEndDate(String execEndDate) {
		this.execEndDate = execEndDate;
	}

	public String getExecUsrid() {
		return execUsrid;
	}

	public void setExecUsrid(String execUsrid) {
		this.execUsrid = execUsrid;
	}

	public String getExecRc() {
		return execRc;
	}

	public void setExecRc(String execRc) {
		this.execRc = execRc;
	}

	public String getAbnormalTerm() {
		return abnormalTerm;
	}

	public void setAbnormalTerm(String abnormalTerm) {
		this.abnormalTerm = abnormalTerm;
	}

	public String getBackoutRcdExist() {
		return backoutRcdExist;
	}

	public void setBackoutRcdExist(String backoutRcdExist) {
		this.backoutRcdExist = backoutRcdExist;
	}

	public String getPkgBackedOut() {
		return pkgBackedOut;
	}

	public void setPkgBackedOut(String pkgBackedOut) {
		this.pkgBackedOut = pkgBackedOut;
	}

	public String getPkgBackinBackoutBegun() {
		return pkgBackinBackoutBegun;
	}

	public void setPkgBackinBackoutBegun(String pkgBackinBackoutBegun) {
		this.pkgBackinBackoutBegun = pkgBackinBackoutBegun;
	}

	public String getPkgBackoutStatus() {
		return pkgBackoutStatus;
	}

	public void setPkgBackoutStatus(String pkgBackoutStatus) {
		this.pkgBackoutStatus = pkgBackoutStatus;
	}

	public String getBackoutDate() {
		return backoutDate;
	}

	public void setBackoutDate(String backoutDate) {
		this.backoutDate = backoutDate;
	}

	public String getBackoutUsrid() {
		return backoutUsrid;
	}

	public void setBackoutUsrid(String backoutUsrid) {
		this.backoutUsrid = backoutUsrid;
	}

	public String getBackinDate() {
		return backinDate;
	}

	public void setBackinDate(String backinDate) {
		this.backinDate = backinDate;
	}

	public String getBackinUsrid() {
		return backinUsrid;
	}

	public void setBackinUsrid(String backinUsrid) {
		this.backinUsrid = backinUsrid;
	}

	public String getCommitDate() {
		return commitDate;
	}

	public void setCommitDate(String commitDate) {
		this.commitDate = commitDate;
	}

	public String getCommitUsrid() {
		return commitUsrid;
	}

	public void setCommitUsrid(String commitUsrid) {
		this.commitUsrid = commitUsrid;
	}

	public String getExternalSaf() {
		return externalSaf;
	}

	public void setExternalSaf(String externalSaf) {
		this.externalSaf = externalSaf;
	}

	public String getCvalOpt() {
		return cvalOpt;
	}

	public void setCvalOpt(String cvalOpt) {
		this.cvalOpt = cvalOpt;
	}

	public String getPromPkg() {
		return promPkg;
	}

	public void setPromPkg(String promPkg) {
		this.promPkg = promPkg;
	}

	public String getPromRcdExist() {
		return promRcdExist;
	}

	public void setPromRcdExist(String promRcdExist) {
		this.promRcdExist = promRcdExist;
	}

	public String getIntPkgId() {
		return intPkgId;
	}

	public void setIntPkgId(String intPkgId) {
		this.intPkgId = intPkgId;
	}

	public String getPkgVersion() {
		return pkgVersion;
	}

	public void setPkgVersion(String pkgVersion) {
		this.pkgVersion = pkgVersion;
	}

	public String getPromPrevPkgid() {
		return promPrevPkgid;
	}

	public void setPromPrevPkgid(String promPrevPkgid) {
		this.promPrevPkgid = promPrevPkgid;
	}

	public String getPromTgtEnv() {
		return promTgtEnv;
	}

	public void setPromTgtEnv(String promTgtEnv) {
		this.promTgtEnv = promTgtEnv;
	}

	public String getPromTgtStgid() {
		return promTgtStgid;
	}

	public void setPromTgtStgid(String promTgtStgid) {
		this.promTgtStgid = promTgtStgid;
	}

	public String getCa7SchdDate() {
		return ca7SchdDate;
	}

	public void setCa7SchdDate(String ca7SchdDate) {
		this.ca7SchdDate = ca7SchdDate;
	}

	public String getChgOrdCorr() {
		return chgOrdCorr;
	}

	public void setChgOrdCorr(String chgOrdCorr) {
		this.chgOrdCorr = chgOrdCorr;
	}

	public String getScl() {
		return scl;
	}

	public void setScl(String scl) {
		this.scl = scl;
	}

	/**
	 * Returns the held list itself, so changes made through it show in this element.
	 */
	public List<String> getNotesList() {
		return notesList;
	}

	/**
	 * Stores the given list as is, replacing the empty default; passing null makes getNotesList
	 * return null.
	 */
	public void setNotesList(List<String> notesList) {
		this.notesList = notesList;
	}

	/**
	 * True from PackageViewController.setRefreshForExecutingPkgs until its syncWithUI clears it
	 * for the same package.
	 */
	public boolean getExecStatus() {
		return execStatus;
	}

	/**
	 * Only flips the flag; PackageViewController pairs it with setProcessingForElement or
	 * removeProcessingElement so the view's indication follows it.
	 */
	public void setExecStatus(boolean execStatus) {
		this.execStatus = execStatus;
	}

	public boolean isAwaitingApproval() {
		return awaitingApproval;
	}

	/**
	 * PackageList.updatePackageApproverStatus sets this on every listed package each time, so a
	 * package that leaves the for-approval list loses the mark.
	 */
	public void setAwaitingApproval(boolean awaitingApproval) {
		this.awaitingApproval = awaitingApproval;
	}

	@Override
	public boolean equals(Object obj) {
		// Because && binds tighter than ||, this reads: the same object, or another element whose
		// non-null id matches. For example, two elements with pkgId "PKG1" but different status
		// are equal, which lets forApproval.contains match a listed element. An element whose id
		// is null equals only itself.
		return obj == this || obj instanceof PackageViewElement && pkgId != null && pkgId.equals(((PackageViewElement) obj).pkgId);
	}

	@Override
	public int hashCode() {
		// Hashes the id alone, in step with equals: equal ids give equal hashes, and every element
		// whose id is null hashes to 0.
		return pkgId == null ? 0 : pkgId.hashCode();
	}
}
