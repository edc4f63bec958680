// Stand-in for the host's web UI script module reference: a module id and the URL path of its script.
package com.garvozo.ignition.gateway.web.systemjs;

public record SystemJsModule(String id, String path) {
}
