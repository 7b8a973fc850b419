package com.ca.endevor.model.scl;

import com.ca.endevor.element.ActionOption;
import com.ca.endevor.element.ElementDescriptor;

/**
 * Pieces shared by the SCL statement builders.
 */
final class SCLText {

	private SCLText() {
	}

	/**
	 * "VERB ELEMENT 'ELE' FROM ENV e SYS s SUB b TYP t STA n OPT" of the descriptor, with the CCID and
	 * comment of the options.
	 */
	static String element(String verb, ElementDescriptor desc, ActionOption options) {
		return verb + " ELEMENT '" + desc.getEle() + "' FROM ENV " + desc.getEnv() + " SYS " + desc.getSys() + " SUB "
				+ desc.getSub() + " TYP " + desc.getTyp() + " STA " + desc.getStg() + " OPT"
				+ option("CCI", options.getCcid()) + option("COM", options.getComment());
	}

	/**
	 * " KEY 'value'", or " KEY \"value\"" when the value holds a single quote; "" when there is no
	 * value.
	 */
	private static String option(String keyword, String value) {
		if (value == null || value.isEmpty()) {
			return "";
		}
		return value.contains("'") ? " " + keyword + " \"" + value + "\"" : " " + keyword + " '" + value + "'";
	}
}
