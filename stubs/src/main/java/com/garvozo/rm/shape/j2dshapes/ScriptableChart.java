// Stand-in for the report engine's legacy chart with a configureChart script.
package com.garvozo.rm.shape.j2dshapes;

public interface ScriptableChart {
    String getScript();
    void setScript(String script);
    boolean isScriptEnabled();
    void setScriptEnabled(boolean enabled);
}
