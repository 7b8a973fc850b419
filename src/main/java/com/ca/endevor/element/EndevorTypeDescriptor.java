package com.ca.endevor.element;

/**
 * The location whose element types are listed; "*" stands for any.
 */
public class EndevorTypeDescriptor {

	private String environment;
	private String stageId;
	private String stageName;
	private String stageNum;
	private String system;
	private String subsystem;
	private String type;

	public EndevorTypeDescriptor(String environment, String stageId, String stageName, String stageNum,
			String system, String subsystem, String type) {
		this.environment = environment;
		this.stageId = stageId;
		this.stageName = stageName;
		this.stageNum = stageNum;
		this.system = system;
		this.subsystem = subsystem;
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
