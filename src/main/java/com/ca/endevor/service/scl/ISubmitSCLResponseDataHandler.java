package com.ca.endevor.service.scl;

import java.util.Vector;

/**
 * Receiver of the parts of a submitSCL response.
 */
public interface ISubmitSCLResponseDataHandler {

	void setMessage(String message);

	void setXMLStream(String xml);

	void threadComplete();

	void setTableData(Vector<String> colNames, Vector<String> rows, boolean signOutDialog);
}
