package com.ca.endevor.element;

/**
 * The state of a local element file against its remote element. UNKNOWN excludes every other flag.
 */
public enum StatusFlag {
	UNKNOWN, NOT_SYNCHRONIZED, FILE_CHANGED
}
