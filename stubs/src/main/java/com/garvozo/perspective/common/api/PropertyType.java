// Stand-in for the host's Perspective property tree kinds (a component's and a session's props).
package com.garvozo.perspective.common.api;

public enum PropertyType {
    props
}
