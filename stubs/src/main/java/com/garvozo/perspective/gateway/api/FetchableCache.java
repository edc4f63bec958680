// Stand-in for the host's Perspective fetchable cache: things a client can fetch over HTTP once. Each is
// served by FetchableServlet at /perspective/fetch/<id> until its session closes.
package com.garvozo.perspective.gateway.api;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class FetchableCache {

    public static final String ROUTE = "/perspective/fetch/";

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    /** Stores the fetchable and returns the route the client fetches it from. */
    public String addFetchable(Session session, Fetchable fetchable) {
        String id = UUID.randomUUID().toString();
        entries.put(id, new Entry(session, fetchable));
        return ROUTE + id;
    }

    /** The fetchable stored under id, or null. */
    public Fetchable get(String id) {
        Entry entry = entries.get(id);
        return entry == null ? null : entry.fetchable;
    }

    /** Forgets the fetchables of a closed session. */
    void removeAll(Session session) {
        entries.values().removeIf(e -> e.session == session);
    }

    public interface Fetchable {
        void fetch(HttpServletResponse response) throws IOException;
    }

    private record Entry(Session session, Fetchable fetchable) {
    }
}
