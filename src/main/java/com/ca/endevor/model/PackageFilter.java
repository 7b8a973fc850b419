package com.ca.endevor.model;

/**
 * The connection's filter of the package list. A new filter does not filter: no status, no target
 * and A ("all") for type, enterprise and promotion. Each value other than A is sent as the
 * query parameter of the same name.
 */
public class PackageFilter {

	/** Package type: all, standard or emergency. */
	public enum PackageType {
		A, S, E
	}

	/** Enterprise packages: all, enterprise only or excluded. */
	public enum EnterprisePackage {
		A, E, X
	}

	/** Promotion packages: all, promotion only or excluded. */
	public enum PackagePromotion {
		A, P, X
	}

	private String[] status;
	private PackageType type = PackageType.A;
	private EnterprisePackage enterprise = EnterprisePackage.A;
	private PackagePromotion promotion = PackagePromotion.A;
	private String targetEnv;
	private String targetStg;

	/** The package statuses to list; null for every status. */
	public String[] getStatus() {
		return status;
	}

	public void setStatus(String[] status) {
		this.status = status;
	}

	public PackageType getType() {
		return type;
	}

	public void setType(PackageType type) {
		this.type = type;
	}

	public EnterprisePackage getEnterprise() {
		return enterprise;
	}

	public void setEnterprise(EnterprisePackage enterprise) {
		this.enterprise = enterprise;
	}

	public PackagePromotion getPromotion() {
		return promotion;
	}

	public void setPromotion(PackagePromotion promotion) {
		this.promotion = promotion;
	}

	/** The promotion target environment; null for any. */
	public String getTargetEnv() {
		return targetEnv;
	}

	public void setTargetEnv(String targetEnv) {
		this.targetEnv = targetEnv;
	}

	/** The promotion target stage id; null for any. */
	public String getTargetStg() {
		return targetStg;
	}

	public void setTargetStg(String targetStg) {
		this.targetStg = targetStg;
	}
}
