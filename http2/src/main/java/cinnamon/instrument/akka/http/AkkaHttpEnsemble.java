/*
 * Each event is sent to every plugin, in list order. Events that return a context collect one
 * result per plugin into a new Object[] of the same length. Later events split an incoming context
 * with part, so plugin i only ever sees the element it returned itself. For example, with two
 * plugins, clientRequest returns [a, b], and clientRequestDispatched then passes a to plugin 0 and
 * b to plugin 1. The two enabled checks are true if any plugin says yes. Server events carry no
 * context and are just broadcast.
 */
package cinnamon.instrument.akka.http;

import akka.http.scaladsl.model.HttpRequest;
import akka.http.scaladsl.model.HttpResponse;
import akka.stream.scaladsl.Tcp;
import scala.util.Try;

import java.util.List;

/**
 * Hands every event to several plugins. A context is an array holding each plugin's own context,
 * in plugin order, and each plugin gets its own element back.
 */
public final class AkkaHttpEnsemble extends AkkaHttpInstrumentation {

    private final AkkaHttpInstrumentation[] plugins;

    public AkkaHttpEnsemble(List<AkkaHttpInstrumentation> plugins) {
        // The list is copied into an array, so later changes to the caller's list don't alter
        // which plugins run.
        this.plugins = plugins.toArray(new AkkaHttpInstrumentation[0]);
    }

    private Object part(Object context, int index) {
        // A context that is not an array, such as null, gives every plugin null rather than
        // failing on a cast. An array shorter than the plugin count would throw
        // ArrayIndexOutOfBoundsException.
        return context instanceof Object[] ? ((Object[]) context)[index] : null;
    }

    @Override
    public boolean isEnabled() {
        for (AkkaHttpInstrumentation plugin : plugins) {
            // This stops at the first enabled plugin, so later plugins are not asked.
            if (plugin.isEnabled()) return true;
        }
        return false;
    }

    @Override
    public boolean isPathDirectiveMappingEnabled() {
        for (AkkaHttpInstrumentation plugin : plugins) {
            if (plugin.isPathDirectiveMappingEnabled()) return true;
        }
        return false;
    }

    @Override
    public Object clientPoolStarted(String host, int port, String name, int uid) {
        Object[] contexts = new Object[plugins.length];
        // Slot i always belongs to plugins[i]. That order must match the indexing in part for
        // every later event.
        for (int i = 0; i < plugins.length; i++) contexts[i] = plugins[i].clientPoolStarted(host, port, name, uid);
        return contexts;
    }

    @Override
    public void clientPoolStopped(Object poolContext) {
        for (int i = 0; i < plugins.length; i++) plugins[i].clientPoolStopped(part(poolContext, i));
    }

    @Override
    public Object clientRequest(HttpRequest request, String name) {
        Object[] contexts = new Object[plugins.length];
        for (int i = 0; i < plugins.length; i++) contexts[i] = plugins[i].clientRequest(request, name);
        return contexts;
    }

    @Override
    public Object clientRequestDispatched(HttpRequest request, Object requestContext, Object poolContext) {
        Object[] contexts = new Object[plugins.length];
        // The request and pool contexts are split separately, because each comes from a different
        // earlier event.
        for (int i = 0; i < plugins.length; i++)
            contexts[i] = plugins[i].clientRequestDispatched(request, part(requestContext, i), part(poolContext, i));
        return contexts;
    }

    @Override
    public HttpRequest clientModifyRequest(HttpRequest request, Object dispatchedContext) {
        // The request is chained: each plugin gets the request returned by the one before it. For
        // example, if plugin 0 adds a header, plugin 1 sees it, and only the last plugin's result
        // is returned.
        for (int i = 0; i < plugins.length; i++) request = plugins[i].clientModifyRequest(request, part(dispatchedContext, i));
        return request;
    }

    @Override
    public Object clientResponse(HttpRequest request, Try<HttpResponse> response, Object dispatchedContext) {
        Object[] contexts = new Object[plugins.length];
        for (int i = 0; i < plugins.length; i++)
            contexts[i] = plugins[i].clientResponse(request, response, part(dispatchedContext, i));
        return contexts;
    }

    @Override
    public void clientResponseCompleted(Object responseContext) {
        for (int i = 0; i < plugins.length; i++) plugins[i].clientResponseCompleted(part(responseContext, i));
    }

    @Override
    public void serverConnection(Tcp.IncomingConnection connection) {
        for (AkkaHttpInstrumentation plugin : plugins) plugin.serverConnection(connection);
    }

    @Override
    public void serverRequest(HttpRequest request) {
        for (AkkaHttpInstrumentation plugin : plugins) plugin.serverRequest(request);
    }

    @Override
    public void serverRequestEndpointName(HttpRequest request, String name) {
        for (AkkaHttpInstrumentation plugin : plugins) plugin.serverRequestEndpointName(request, name);
    }
}
