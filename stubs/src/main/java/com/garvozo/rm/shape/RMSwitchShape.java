// Stand-in for the report engine's switch shape: a group with a named version (e.g. "Standard"); fires "Version".
package com.garvozo.rm.shape;

import org.w3c.dom.Element;

public class RMSwitchShape extends RMParentShape {
    private String version = "Standard";

    public String getVersion() { return version; }
    public void setVersion(String version) { String old = this.version; this.version = version; firePropertyChange("Version", old, version); }

    @Override
    public String getXMLName() {
        return "switch";
    }

    @Override
    public void writeXML(Element e) {
        super.writeXML(e);
        e.setAttribute("version", version);
    }

    @Override
    public void readXML(Element e) {
        super.readXML(e);
        version = e.hasAttribute("version") ? e.getAttribute("version") : "Standard";
    }
}
