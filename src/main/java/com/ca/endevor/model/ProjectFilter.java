package com.ca.endevor.model;

import java.util.regex.Pattern;

/**
 * The location filter of a project: environment, stage id, system, subsystem, type and element,
 * each possibly a server name mask ('*' for any characters, '%' for one character), and whether
 * the project is a location project ("true": only the location itself) or a map project (the map
 * is searched from the location up).
 */
public class ProjectFilter {

	private String environment = null;
	private String stage = null;
	private String system = null;
	private String subsystem = null;
	private String type = null;
	private String element = null;
	private String projctLocnFilter = null;

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	/**
	 * @return the stage id
	 */
	public String getStage() {
		return stage;
	}

	public void setStage(String stage) {
		this.stage = stage;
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

	/**
	 * @return the type filter, "*" for all types
	 */
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the element name filter, "*" for all elements
	 */
	public String getElement() {
		return element;
	}

	public void setElement(String element) {
		this.element = element;
	}

	/**
	 * @return "true" for a location project, anything else for a map project
	 */
	public String getProjctLocnFilter() {
		return projctLocnFilter;
	}

	public void setProjctLocnFilter(String projctLocnFilter) {
		this.projctLocnFilter = projctLocnFilter;
	}

	/**
	 * @return the stage id filter as a pattern
	 */
	public Pattern getStgPattern() {
		return toPattern(stage);
	}

	/**
	 * @return the environment filter as a pattern
	 */
	public Pattern getEnvPattern() {
		return toPattern(environment);
	}

	/**
	 * Turns a name mask into a pattern: '*' matches any characters, '%' one character, everything
	 * else itself. For example "D*" matches "DEV" and "D%V" matches "DEV" but not "DEEV".
	 */
	private static Pattern toPattern(String mask) {
		StringBuilder regex = new StringBuilder();
		for (char c : mask.trim().toCharArray()) {
			if (c == '*') {
				regex.append(".*"); //$NON-NLS-1$
			} else if (c == '%') {
				regex.append('.');
			} else {
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		return Pattern.compile(regex.toString());
	}
}
