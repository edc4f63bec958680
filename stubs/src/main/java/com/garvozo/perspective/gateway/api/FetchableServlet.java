// Stand-in for the host's Perspective fetch route: serves GET /perspective/fetch/<id> from the fetchable cache.
// Register it with the web server at the path spec "/perspective/fetch/*".
package com.garvozo.perspective.gateway.api;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

public class FetchableServlet extends HttpServlet {

    private final transient FetchableCache cache;

    public FetchableServlet(FetchableCache cache) {
        this.cache = cache;
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String id = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
        FetchableCache.Fetchable fetchable = cache.get(id);
        if (fetchable == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        } else {
            fetchable.fetch(response);
        }
    }
}
