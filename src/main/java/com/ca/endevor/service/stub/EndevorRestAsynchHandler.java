/*
 * Sends a JAX-RS request that the caller has already prepared. It either blocks on the current
 * thread or, when an Eclipse progress monitor is given, runs asynchronously and polls the monitor
 * so the user can cancel. Each public requestX method only fixes the HTTP method and the optional
 * entity, then delegates to the private request method. If the handler was built with a Client
 * whose configuration holds a pass-ticket property, that ticket is sent as a bearer Authorization
 * header. A null result means a monitored call was cancelled.
 */
package com.ca.endevor.service.stub;

import java.util.concurrent.Future;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.eclipse.core.runtime.IProgressMonitor;

public class EndevorRestAsynchHandler {
    /**
     * Poll interval in milliseconds, so a cancel on the monitor is noticed roughly half a second
     * late at most.
     */
    private static final int ASYNCH_CHECK_DELAY = 500;
    /**
     * Stays null after the no-argument constructor, and then no Authorization header is added.
     */
    private Client client;

    public EndevorRestAsynchHandler() {
    }

    public EndevorRestAsynchHandler(Client client) {
        this();
        this.client = client;
    }

    /**
     * The header is set on the caller's builder before either path runs, so it applies to both the
     * blocking and the asynchronous request.
     */
    private Response request(Invocation.Builder resourceBuilder, String requestType,
                            Entity<?> entity,
                            IProgressMonitor monitor) {
        if (client != null) {
            // The cast throws ClassCastException if the property holds a non-String value; a
            // missing property just skips the header.
            String passticket = (String)client.getConfiguration().getProperty("com.ca.endevor.rest.passticket");
            if (passticket != null) {
                resourceBuilder.header("Authorization", "Bearer " + passticket);
            }
        }
        
            // A monitor selects the asynchronous path; without one the call blocks with no way to
            // cancel.
            if (monitor != null) {
                EndevorRestInvocationCallback callback = new EndevorRestInvocationCallback();
                Future<Response> future;
                if (entity != null) {
                    future = resourceBuilder.async().method(requestType, entity, callback);
                } else {
                    future = resourceBuilder.async().method(requestType, callback);
                }
                // Waits until the callback reports completion or the monitor is cancelled,
                // checking every ASYNCH_CHECK_DELAY milliseconds.
                while(!callback.isCompleted()) {
                    if (monitor.isCanceled()) {
                        break;
                    }
                    try {
                        Thread.sleep(ASYNCH_CHECK_DELAY);
                    } catch (InterruptedException e) {
                        // An interrupt cancels the request, the thread keeping its interrupt.
                        Thread.currentThread().interrupt();
                        // Marking the monitor cancelled makes the loop exit at its next check and
                        // sends control into the cancel branch below.
                        monitor.setCanceled(true);
                    }
                }
                if (monitor.isCanceled()) {
                    // cancel(true) may interrupt the running request; the caller receives null
                    // instead of a Response.
                    future.cancel(true);
                    return null;
                } else {
                    return callback.getResponse();
                }
            } else { // synchronous call on the current thread
                // A failure here surfaces as the exception thrown by invoke, not as a null return.
                if (entity == null) {
                    Invocation invocation = resourceBuilder.build(requestType);
                    return invocation.invoke();
                } else {
                    Invocation invocation = resourceBuilder.build(requestType, entity);
                    return invocation.invoke();

                }
            }
    }

    public Response requestGET(Invocation.Builder resourceBuilder, IProgressMonitor monitor) {
        return request(resourceBuilder, HttpMethod.GET, null, monitor);
    }

    /**
     * A GET with a body is passed through unchanged; whether a body is sent is up to the JAX-RS
     * client.
     */
    public Response requestGET(Invocation.Builder resourceBuilder, Entity<?> entity, IProgressMonitor monitor) {
        return request(resourceBuilder, HttpMethod.GET, entity, monitor);
    }

    public Response requestPOST(Invocation.Builder resourceBuilder, IProgressMonitor monitor) {
        return request(resourceBuilder, HttpMethod.POST, null, monitor);
    }

    public Response requestPOST(Invocation.Builder resourceBuilder, Entity<?> entity, IProgressMonitor monitor) {
        return request(resourceBuilder, HttpMethod.POST, entity, monitor);
    }

    public Response requestPUT(Invocation.Builder resourceBuilder, IProgressMonitor monitor) {
        return request(resourceBuilder, HttpMethod.PUT, null, monitor);
    }

    public Response requestPUT(Invocation.Builder resourceBuilder, Entity<?> entity, IProgressMonitor monitor) {
        return request(resourceBuilder, HttpMethod.PUT, entity, monitor);
    }

    public Response requestDELETE(Invocation.Builder resourceBuilder, IProgressMonitor monitor) {
        return request(resourceBuilder, HttpMethod.DELETE, null, monitor);
    }

    public Response requestDELETE(Invocation.Builder resourceBuilder, Entity<?> entity, IProgressMonitor monitor) {
        return request(resourceBuilder, HttpMethod.DELETE, entity, monitor);
    }    
    
}
