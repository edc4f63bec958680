// Stand-in for the legacy toolkit's XML archiver: writes a legacy shape (usually a document) as an XML element tree.
package com.ribs;

import com.reportmill.shape.RMShape;

public class RXArchiver {

    /** The object's XML element; toString() gives the XML, getBytes() its UTF-8 bytes. */
    public RXElement toXML(Object object) {
        return ((RMShape) object).toXML(this);
    }
}
