/*
 * Registers the reporting OpenAPI group under the report routes' tag, then mounts the report
 * endpoints onto the supplied route group.
 */
package com.garvozo.reporting.gateway.web.api.v1;

import com.garvozo.ignition.gateway.dataroutes.RouteGroup;

public class ApiRoutes {

    private static final String ROUTES_API_GROUP = "Reporting Module";

    private final RouteGroup routes;

    public ApiRoutes(RouteGroup routes) {
        this.routes = routes;
    }

    public void mount() {
        routes.addOpenApiGroup(ROUTES_API_GROUP, ReportRoutes.TAG);

        new ReportRoutes().mount(routes);
    }
}
