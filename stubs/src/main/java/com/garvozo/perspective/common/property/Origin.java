// Stand-in for the host's Perspective property change origins. In the stand-in every change comes from the
// browser side (the host's Session.setProp), so there is one origin.
package com.garvozo.perspective.common.property;

public enum Origin {
    Browser
}
