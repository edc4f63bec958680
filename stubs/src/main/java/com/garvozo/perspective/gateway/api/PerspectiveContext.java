// Stand-in for the host's Perspective module context on the gateway: its registries, fetchable cache and
// threads, one per gateway.
package com.garvozo.perspective.gateway.api;

import com.garvozo.ignition.gateway.model.GatewayContext;
import com.garvozo.perspective.common.api.ComponentRegistry;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

public class PerspectiveContext {

    private static final Map<GatewayContext, PerspectiveContext> CONTEXTS = new ConcurrentHashMap<>();

    private final ComponentRegistry componentRegistry = new ComponentRegistry();
    private final ComponentModelDelegateRegistry delegateRegistry = new ComponentModelDelegateRegistry();
    private final FetchableCache fetchableCache = new FetchableCache();
    private final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(daemon("perspective-scheduler"));
    private final ExecutorService executor = Executors.newCachedThreadPool(daemon("perspective-worker"));

    public static PerspectiveContext get(GatewayContext context) {
        return CONTEXTS.computeIfAbsent(context, c -> new PerspectiveContext());
    }

    public ComponentRegistry getComponentRegistry() {
        return componentRegistry;
    }

    public ComponentModelDelegateRegistry getComponentModelDelegateRegistry() {
        return delegateRegistry;
    }

    public FetchableCache getFetchableCache() {
        return fetchableCache;
    }

    public ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    public ExecutorService getExecutorService() {
        return executor;
    }

    static ThreadFactory daemon(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        };
    }
}
