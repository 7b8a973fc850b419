package com.ca.endevor.model.scl;

import com.ca.endevor.element.ActionOption;
import com.ca.endevor.element.ElementDescriptor;

/**
 * The MOVE statement of an element to the next stage of its map, with the move options.
 */
public class MoveSCL {

	private final ElementDescriptor desc;
	private final ActionOption options;

	public MoveSCL(ElementDescriptor desc, ActionOption options) {
		this.desc = desc;
		this.options = options;
	}

	/**
	 * For example MOVE ELEMENT 'PGM1' FROM ENV DEV SYS S1 SUB SB TYP COBOL STA 1 OPT CCI 'C1' WIT HIS
	 * SIGNO TO USER1 . "BYP ELE DEL" keeps the element at its source when delete-from-element is off.
	 */
	public String generateSCLStatement() {
		String scl = SCLText.element("MOVE", desc, options);
		if (options.isMoveWithHistory()) {
			scl += " WIT HIS";
		}
		if (options.isSync()) {
			scl += " SYN";
		}
		if (options.isAckElemJump()) {
			scl += " JUM";
		}
		if (!options.isDeleteFromElement()) {
			scl += " BYP ELE DEL";
		}
		if (options.isRetainSignout()) {
			scl += " RET SIGNO";
		}
		if (options.getSignoutTo() != null && options.getSignoutTo().length() > 0) {
			scl += " SIGNO TO " + options.getSignoutTo().toUpperCase();
		}
		return scl + " .";
	}
}
