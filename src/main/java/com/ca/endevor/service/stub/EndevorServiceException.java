/*
 * A checked exception for service stub failures. Besides the usual message and cause constructors,
 * it can carry a fault object that is attached after construction through setFaultMessage. That
 * fault object is null until it is set.
 */
package com.ca.endevor.service.stub;

public class EndevorServiceException extends Exception {
    private static final long serialVersionUID = 1371467895144L;

    /**
     * Not set by any constructor, so getFaultMessage returns null unless setFaultMessage was
     * called.
     */
    private com.ca.endevor.service.stub.EndevorServiceStub.EndevorServiceE faultMessage;

    /**
     * With no arguments, the message is the fixed text "EndevorServiceException".
     */
    public EndevorServiceException() {
        super("EndevorServiceException");
    }

    public EndevorServiceException(java.lang.String message) {
        super(message);
    }

    public EndevorServiceException(java.lang.String message, java.lang.Throwable cause) {
        super(message, cause);
    }

    public EndevorServiceException(java.lang.Throwable cause) {
        super(cause);
    }

    public final void setFaultMessage(com.ca.endevor.service.stub.EndevorServiceStub.EndevorServiceE msg) {
        faultMessage = msg;
    }

    public final com.ca.endevor.service.stub.EndevorServiceStub.EndevorServiceE getFaultMessage() {
        return faultMessage;
    }
}
