package com.ca.endevor.element;

/**
 * The location and type whose processor groups are listed; "*" stands for any. The stage name and
 * number and the subsystem play no part in the listing.
 */
public class EndevorProcessorGroupDescriptor {

	private String environment;
	private String stageId;
	private String system;
	private String type;
	private String processorGroup;

	public EndevorProcessorGroupDescriptor(String environment, String stageId, String stageName, String stageNum,
			String system, String subsystem, String type, String processorGroup) {
		this.environment = environment;
		this.stageId = stageId;
		this.system = system;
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
