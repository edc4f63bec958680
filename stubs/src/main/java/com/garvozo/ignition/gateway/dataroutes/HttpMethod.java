// Stand-in for the host's route HTTP methods; a route answers GET unless it names another method.
package com.garvozo.ignition.gateway.dataroutes;

public enum HttpMethod {
    GET, POST, PUT, DELETE
}
