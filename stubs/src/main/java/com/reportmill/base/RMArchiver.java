// Stand-in for the legacy editor's archive reader: legacy XML (written by RXArchiver) back to shapes.
package com.reportmill.base;

import java.util.Map;

import com.reportmill.shape.RMImage;
import com.reportmill.shape.RMPage;
import com.reportmill.shape.RMShape;
import com.reportmill.shape.RMTable;
import com.reportmill.shape.RMTableRow;
import com.reportmill.shape.RMText;
import com.ribs.RXElement;

/**
 * Legacy archive XML: one element per shape (document, page, text, rect, table, row, image-shape), its frame as
 * x/y/width/height attributes, its fill and stroke as <fill>/<stroke> child elements, its child shapes as child
 * elements. A shape of another class carries its class name in a "class" attribute.
 */
public class RMArchiver {
    private static final Map<String, Class<? extends RMShape>> CLASSES = Map.of("document", RMDocument.class,
            "page", RMPage.class, "text", RMText.class, "rect", RMShape.class, "table", RMTable.class,
            "row", RMTableRow.class, "image-shape", RMImage.class);

    private static String error;

    /** The shape class read for an element name, or null. */
    public static Class<? extends RMShape> getClass(String elementName) {
        return CLASSES.get(elementName);
    }

    /** Whether an element is a shape (known by its name or naming its class). */
    public static boolean isShapeElement(RXElement e) {
        return CLASSES.containsKey(e.getName()) || e.getAttributeValue("class") != null;
    }

    /** Reads a shape (usually a document) from legacy XML bytes (or text); null on failure, see {@link #getError()}. */
    public Object readObject(Object source) {
        error = null;
        RXElement root = RXElement.getElement(source);
        if (root == null) {
            error = "Cannot read XML: " + RXElement.getError();
            return null;
        }
        return fromXML(root);
    }

    /** The shape of an element, or null (with the error set) for an unknown element. */
    public RMShape fromXML(RXElement e) {
        String className = e.getAttributeValue("class");
        try {
            Class<?> shapeClass = className != null
                    ? Class.forName(className, true, Thread.currentThread().getContextClassLoader()) : CLASSES.get(e.getName());
            if (shapeClass == null) {
                error = "Unknown element <" + e.getName() + ">";
                return null;
            }
            RMShape shape = (RMShape) shapeClass.getDeclaredConstructor().newInstance();
            shape.fromXML(this, e);
            return shape;
        } catch (ReflectiveOperationException | ClassCastException ex) {
            error = "Cannot read <" + e.getName() + ">: " + ex;
            return null;
        }
    }

    /** Why the last read failed (fully or in part), or null. */
    public static String getError() {
        return error;
    }

    static void setError(String message) {
        error = message;
    }
}
