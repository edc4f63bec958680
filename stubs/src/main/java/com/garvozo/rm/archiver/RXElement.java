// Stand-in for the report engine's archive element: an XML element of the archive format.
package com.garvozo.rm.archiver;

import org.w3c.dom.Element;

public class RXElement {
    private final Element element;

    public RXElement(Element element) {
        this.element = element;
    }

    public Element getElement() { return element; }
    public String getName() { return element.getTagName(); }
    public String getAttributeValue(String name) { return element.hasAttribute(name) ? element.getAttribute(name) : null; }
}
