/*
 * Takes the results of asynchronous getElementDetail and getElementSummary stub calls. A result is
 * stored in the inherited clientData and an error in exception, and then isDone is raised for a
 * polling thread. After isDone, callers check getException, and when it is null they cast
 * clientData to the result type of the call they made.
 */
package com.ca.endevor.service;

import com.ca.endevor.service.stub.EndevorServiceCallbackHandler;
import com.ca.endevor.service.stub.EndevorServiceStub;

public class EndevorServiceStubCallback extends EndevorServiceCallbackHandler {

  // Written on the transport thread and polled on another; clientData is set before isDone.
  private volatile boolean isDone = false;
  private volatile Exception exception = null;

  public EndevorServiceStubCallback() {
    super();
  }

  /**
   * The given clientData is replaced by the result when a receiveResult method runs, and kept when
   * an error arrives.
   */
  public EndevorServiceStubCallback(Object clientData) {
    super(clientData);
  }

  @Override
  public final void receiveResultgetElementDetail(EndevorServiceStub.ResultElementDetail result) {
    // Writing clientData before the volatile isDone means a thread that sees isDone true also sees
    // the result.
    clientData = result;
    isDone = true;
  }

  @Override
  public final void receiveErrorgetElementDetail(Exception e) {
    // clientData is left as it was, so after an error only exception carries the outcome.
    exception = e;
    isDone = true;
  }

  @Override
  public final void receiveResultgetElementSummary(EndevorServiceStub.ResultElementSummary result) {
    clientData = result;
    isDone = true;
  }

  @Override
  public final void receiveErrorgetElementSummary(Exception e) {
    exception = e;
    isDone = true;
  }

  public final boolean isDone() {
    return isDone;
  }

  public final Exception getException() {
    return exception;
  }

}
