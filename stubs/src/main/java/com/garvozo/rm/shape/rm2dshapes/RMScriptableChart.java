// Stand-in for the report engine's chart with a configureChart script.
package com.garvozo.rm.shape.rm2dshapes;

public interface RMScriptableChart {
    String getScript();
    void setScript(String script);
    boolean isScriptEnabled();
    void setScriptEnabled(boolean enabled);
}
