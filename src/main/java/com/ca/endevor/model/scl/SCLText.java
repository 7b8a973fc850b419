package com.ca.endevor.model.scl;

import com.ca.endevor.element.ElementDescriptor;

/**
 * Pieces shared by the SCL statement builders.
 */
final class SCLText {

	private SCLText() {
	}

	/** "'ELE' FROM ENV e SYS s SUB b TYP t STA n" of the descriptor. */
	static String element(ElementDescriptor desc) {
		return "'" + desc.getEle() + "' FROM ENV " + desc.getEnv() + " SYS " + desc.getSys() + " SUB "
				+ desc.getSub() + " TYP " + desc.getTyp() + " STA " + desc.getStg();
	}

	/**
	 * " KEY 'value'", or " KEY \"value\"" when the value holds a single quote; "" when there is no
	 * value.
	 */
	static String option(String keyword, String value) {
		if (value == null || value.isEmpty()) {
			return "";
		}
		return value.contains("'") ? " " + keyword + " \"" + value + "\"" : " " + keyword + " '" + value + "'";
	}
}
