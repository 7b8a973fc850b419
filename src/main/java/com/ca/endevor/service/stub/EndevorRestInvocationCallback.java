package com.ca.endevor.service.stub;

import javax.ws.rs.client.InvocationCallback;
import javax.ws.rs.core.Response;

/**
 * Receives the response of an asynchronous request, which EndevorRestAsynchHandler polls for. A
 * failed request completes without a response.
 */
public class EndevorRestInvocationCallback implements InvocationCallback<Response> {

    private volatile boolean completed;
    private volatile Response response;

    @Override
    public void completed(Response response) {
        this.response = response;
        completed = true;
    }

    @Override
    public void failed(Throwable throwable) {
        completed = true;
    }

    public boolean isCompleted() {
        return completed;
    }

    public Response getResponse() {
        return response;
    }
}
