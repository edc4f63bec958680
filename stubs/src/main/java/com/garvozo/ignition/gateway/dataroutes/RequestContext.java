// Stand-in for the host's route request context: the gateway context, the request and its path/query parameters.
package com.garvozo.ignition.gateway.dataroutes;

import com.garvozo.ignition.gateway.model.GatewayContext;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Map;

public class RequestContext {

    private final GatewayContext gatewayContext;
    private final HttpServletRequest request;
    private final Map<String, String> pathParameters;

    public RequestContext(GatewayContext gatewayContext, HttpServletRequest request,
                          Map<String, String> pathParameters) {
        this.gatewayContext = gatewayContext;
        this.request = request;
        this.pathParameters = pathParameters;
    }

    public GatewayContext getGatewayContext() {
        return gatewayContext;
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    /** A `:name` path parameter of the route, else the query parameter of that name, else null. */
    public String getParameter(String name) {
        String value = pathParameters.get(name);
        return value != null ? value : request.getParameter(name);
    }
}
