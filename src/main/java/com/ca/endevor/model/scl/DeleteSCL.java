package com.ca.endevor.model.scl;

import com.ca.endevor.element.ActionOption;
import com.ca.endevor.element.ElementDescriptor;

/**
 * The DELETE statement of an element.
 */
public class DeleteSCL {

	private final ElementDescriptor desc;
	private final ActionOption options;

	public DeleteSCL(ElementDescriptor desc, ActionOption options) {
		this.desc = desc;
		this.options = options;
	}

	/**
	 * For example DELETE ELEMENT 'PGM1' FROM ENV DEV SYS S1 SUB SB TYP COBOL STA 1 OPT CCI 'C1' COM
	 * 'gone' OVE SIGNO . The signout is overridden when the descriptor's override flag is "Y".
	 */
	public String generateSCLStatement() {
		String scl = SCLText.element("DELETE", desc, options);
		if ("Y".equals(desc.getOverride())) {
			scl += " OVE SIGNO";
		}
		return scl + " .";
	}
}
