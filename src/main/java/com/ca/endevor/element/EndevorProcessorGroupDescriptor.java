package com.ca.endevor.element;

/**
 * The location and type whose processor groups are listed; "*" stands for any.
 */
public class EndevorProcessorGroupDescriptor {

	private String environment;
	private String stageId;
	private String stageName;
	private String stageNum;
	private String system;
	private String subsystem;
	private String type;
	private String processorGroup;

	public EndevorProcessorGroupDescriptor(String environment, String stageId, String stageName, String stageNum,
			String system, String subsystem, String type, String processorGroup) {
		this.environment = environment;
		this.stageId = stageId;
		this.stageName = stageName;
		this.stageNum = stageNum;
		this.system = system;
		this.subsystem = subsystem;
		this.type = type;
		this.processorGroup = processorGroup;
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

	public String getProcessorGroup() {
		return processorGroup;
	}
}
