/*
 * Holds one component record: the job step, DD name, volume and dataset come from the constructor,
 * and the element location, version-level, date and time come from setters. getElementDescriptor
 * turns an element-backed record into an ElementDescriptor, taking CCID and comment text from the
 * given project. equalsComponent matches records in one of two ways. If this record names an
 * element, it compares location, vvll, element, date and time; otherwise it compares dataset and
 * member. getLocation builds the location key used in the element comparison.
 */
package com.ca.endevor.model;

import com.ca.endevor.element.ElementDescriptor;

/**
 * A basic component record.
 */
public class Component {
	
	public static final Integer INPUT_COMPONENT = 1;
	public static final Integer OUTPUT_COMPONENT = 2;
	
	private Integer componentType;
	
	private String step;
	private String dd;
	private String vol;
	private String dsn;
	private String changelevel;
	private String member;
	private String vvll;
	private String date;
	private String time;
	private String system;
	private String subsystem;
	private String element;
	private String type;
	private String stg; 
	private String ste;
	private String env;
	private String ld;
	
	/**
	 * Only these four fields are set here; componentType and every element field stay null until a
	 * setter fills them.
	 */
	public Component(String step, String dd, String vol, String dsn) {
		this.step = step;
		this.dd = dd;
		this.vol = vol;
		this.dsn = dsn;
	}

	public final ElementDescriptor getElementDescriptor(IProject prj) {
		// Records without an element name, such as dataset-only ones, yield no descriptor.
		if (this.getElement() == null) {
			return null;
		}
		
		ElementDescriptor desc = new ElementDescriptor();
		desc.setCcid(prj.getCCID());
		desc.setComm(prj.getDescription());
		desc.setEle(this.getElement());
		desc.setTyp(this.getType());
		desc.setEnv(this.getEnv());
		desc.setStg(this.getStg());
		desc.setSub(this.getSubsystem());
		desc.setSys(this.getSystem());
		desc.setTyp(this.getType());
		
		// A non-empty vvll must have at least four characters: the first two become the version
		// and the next two the level, e.g. "0102" gives version "01" and level "02".
		if (this.getVvll() != null && !this.getVvll().isEmpty()) {
			desc.setVer(this.getVvll().substring(0, 2));
			desc.setLev(this.getVvll().substring(2, 4));
		} else {
			// An absent or empty vvll leaves version and level as empty strings rather than null.
			desc.setVer("");
			desc.setLev("");
		}
		
		// Every descriptor built here carries no-signout "Y" and override "N", whatever the record
		// holds.
		desc.setNoSignout("Y");
		desc.setOverride("N");
		
		return desc;
	}


	public Integer getComponentType() {
		return componentType;
	}

	public void setComponentType(Integer componentType) {
		this.componentType = componentType;
	}

	public String getStep() {
		return step;
	}

	public void setStep(String step) {
		this.step = step;
	}

	public String getDd() {
		return dd;
	}

	public void setDd(String dd) {
		this.dd = dd;
	}

	public String getVol() {
		return vol;
	}

	public void setVol(String vol) {
		this.vol = vol;
	}

	public String getDsn() {
		return dsn;
	}

	public void setDsn(String dsn) {
		this.dsn = dsn;
	}

	public String getChangelevel() {
		return changelevel;
	}

	public void setChangelevel(String changelevel) {
		this.changelevel = changelevel;
	}

	public String getMember() {
		return member;
	}

	public void setMember(String member) {
		this.member = member;
	}

	public String getVvll() {
		return vvll;
	}

	public void setVvll(String vvll) {
		this.vvll = vvll;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	public String getSubsystem() {
		return subsystem;
	}

	public void setSubsystem(String subsystem) {
		this.subsystem = subsystem;
	}

	public String getElement() {
		return element;
	}

	public void setElement(String element) {
		this.element = element;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStg() {
		return stg;
	}

	public void setStg(String stg) {
		this.stg = stg;
	}

	public String getSte() {
		return ste;
	}

	public void setSte(String ste) {
		this.ste = ste;
	}

	public String getEnv() {
		return env;
	}

	public void setEnv(String env) {
		this.env = env;
	}

	public String getLd() {
		return ld;
	}

	public void setLd(String ld) {
		this.ld = ld;
	}

	@Override
	public String toString() {
		return new StringBuilder("Component ")
		.append("[component_type=")
		.append(componentType)
		.append(", step=")
		.append(step)
		.append(", dd=")
		.append(dd)
		.append(", vol=")
		.append(vol)
		.append(", dsn=")
		.append(dsn)
		.append(", changelevel=")
		.append(changelevel)
		.append(", member=")
		.append(member)
		.append(", vvll=")
		.append(vvll)
		.append(", date=")
		.append(date)
		.append(", time=")
		.append(time)
		.append(", system=")
		.append(system)
		.append(", subsystem=")
		.append(subsystem)
		.append(", element=")
		.append(element)
		.append(", type=")
		.append(type)
		.append(", stg=")
		.append(stg)
		.append(", ste=")
		.append(ste)
		.append(", env=")
		.append(env)
		.append(", ld=")
		.append(ld)
		.append("]")
		
		.toString();
	}
	
	/**
	 * Joins env, system, subsystem, stg and type with single spaces. StringBuilder writes "null"
	 * for null fields, so two records whose same fields are null still produce equal keys.
	 */
	private String getLocation() {
		return new StringBuilder(String.valueOf(env)).append(" ").append(system).append(" ")
				.append(subsystem).append(" ").append(stg).append(" ")
				.append(type).toString();
	}
	
	// 
	// This routine will compare other Component object to see if matching to 
	// this object
	//
	public final boolean equalsComponent(Component inComponent) {
		
		if (inComponent == null) {
			return false;
		}
		
		// A non-null element selects the element comparison. In that branch this record's vvll,
		// date and time must also be non-null or the calls throw NullPointerException. Location
		// and vvll compare ignoring case, while element, date and time compare exactly.
		if (this.element != null) {
			
			if (this.getLocation().equalsIgnoreCase(inComponent.getLocation()) &&
					this.vvll.equalsIgnoreCase(inComponent.getVvll()) && 
					this.element.equals(inComponent.getElement()) &&
					this.getDate().equals(inComponent.getDate()) && 
					this.getTime().equals(inComponent.getTime())) {
				return true;
			}
		} else {
			// Dataset-only records match when both dsn and member are set here and equal the other
			// record's values exactly.
			if (this.dsn != null && this.dsn.equals(inComponent.getDsn()) &&
					this.member != null && this.member.equals(inComponent.getMember())) {
				return true;
			}
		}
		return false;
	}
}
