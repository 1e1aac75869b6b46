/*
 * Every context event returns null, clientModifyRequest passes the request through unchanged, and
 * both checks return true. This lets a subclass override only the events it needs and still behave
 * correctly on its own or inside an ensemble.
 */
package cinnamon.instrument.akka.http;

import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.model.HttpResponse;
import akka.stream.scaladsl.Tcp;
import scala.util.Try;

/**
 * Enabled and doing nothing: the base that plugins extend, overriding the events they want.
 */
public class EmptyAkkaHttpInstrumentation extends AkkaHttpInstrumentation {
    @Override
    public boolean isEnabled() {
        // A subclass is therefore enabled unless it overrides this, as NoAkkaHttpInstrumentation
        // does.
        return true;
    }

    @Override
    public boolean isPathDirectiveMappingEnabled() {
        return true;
    }

    @Override
    public Object clientPoolStarted(String host, int port, String name, int uid) {
        // The null context fills this plugin's slot in an ensemble's array and is handed back as
        // null later.
        return null;
    }

    @Override
    public void clientPoolStopped(Object poolContext) {
    }

    @Override
    public Object clientRequest(HttpRequest request, String name) {
        return null;
    }

    @Override
    public Object clientRequestDispatched(HttpRequest request, Object requestContext, Object poolContext) {
        return null;
    }

    @Override
    public HttpRequest clientModifyRequest(HttpRequest request, Object dispatchedContext) {
        // The request is returned unchanged so that an ensemble's chain reaches the next plugin
        // unaltered.
        return request;
    }

    @Override
    public Object clientResponse(HttpRequest request, Try<HttpResponse> response, Object dispatchedContext) {
        return null;
    }

    @Override
    public void clientResponseCompleted(Object responseContext) {
    }

    @Override
    public void serverConnection(Tcp.IncomingConnection connection) {
    }

    @Override
    public void serverRequest(HttpRequest request) {
    }

    @Override
    public void serverRequestEndpointName(HttpRequest request, String name) {
    }
}
