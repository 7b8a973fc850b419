/*
 * Collects the outcome of an asynchronous Axis2 call for a thread that polls isComplete. onMessage
 * keeps the first body element; onComplete, onError and onFault raise completed, and the last two
 * also keep the exception. Volatile fields make these writes visible to the polling thread.
 */
package com.ca.endevor.service;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.client.async.AxisCallback;
import org.apache.axis2.context.MessageContext;

public class EndevorServiceAxisCallback implements AxisCallback {

  //first body element of the received response message
  private volatile OMElement element = null;
  private volatile boolean completed = false;
  private volatile Exception exception;

  //method to determine whether the call has returned
  public final boolean isComplete() {
    return completed;
  }

  public final void onComplete() {
    completed = true;
  }

  public final void onError(Exception error) {
    this.exception = error;
    completed = true;

  }

  public final void onFault(MessageContext context) {
    // Stores the failure reason from the fault context, so getException is how a poller tells a
    // fault from a normal completion.
    this.exception = context.getFailureReason();
    completed = true;

  }

  public final void onMessage(MessageContext context) {
    // completed is not raised here, so a poller keeps waiting until onComplete, onError or onFault
    // runs.
    this.element = context.getEnvelope().getBody().getFirstElement();
  }

  public final OMElement getElement() {
    return element;
  }

  public final Exception getException() {
    return exception;
  }
}
