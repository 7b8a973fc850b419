package com.ca.endevor.element;

/**
 * The location whose element types are listed; "*" stands for any. The stage name and number and
 * the subsystem play no part in the listing.
 */
public class EndevorTypeDescriptor {

	private String environment;
	private String stageId;
	private String system;
	private String type;

	public EndevorTypeDescriptor(String environment, String stageId, String stageName, String stageNum,
			String system, String subsystem, String type) {
		this.environment = environment;
		this.stageId = stageId;
		this.system = system;
		this.type = type;
	}

	public String getEnvironment() {
		return environment;
	}

	public String getStageId() {
		return stageId;
	}

	public String getSystem() {
		return system;
	}

	public String getType() {
		return type;
	}
}
