package com.ca.endevor.model.scl;

import com.ca.endevor.element.ActionOption;
import com.ca.endevor.element.ElementDescriptor;

/**
 * The GENERATE statement of an element at the descriptor's location, as written into a package.
 */
public class GenerateSCL {

	private final ElementDescriptor fromDesc;
	private final ActionOption options;
	private final boolean inPlace;

	/**
	 * @param inPlace the element is generated where it is, so it is not copied back (no COP)
	 */
	public GenerateSCL(ElementDescriptor fromDesc, ActionOption options, boolean inPlace) {
		this.fromDesc = fromDesc;
		this.options = options;
		this.inPlace = inPlace;
	}

	/**
	 * For example GENERATE ELEMENT 'PGM1' FROM ENV DEV SYS S1 SUB SB TYP COBOL STA 1 OPT CCI 'C1' OVE
	 * SIGNO PRO GRO EQ PG1 .
	 */
	public String generateSCLStatement() {
		String scl = SCLText.element("GENERATE", fromDesc, options);
		if ("Y".equals(fromDesc.getOverride()) || options.isOverrideSignoutGen()) {
			scl += " OVE SIGNO";
		}
		if (!inPlace && !options.isGenerateNoSource()) {
			scl += " COP";
		}
		if (options.isGenerateNoSource()) {
			scl += " NOSO";
		}
		if (options.getProcGroupOverride() && options.getProcGroup().length() > 0) {
			scl += " PRO GRO EQ " + options.getProcGroup().toUpperCase();
		}
		return scl + " .";
	}
}
