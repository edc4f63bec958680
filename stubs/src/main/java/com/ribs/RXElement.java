// Stand-in for the legacy toolkit's XML element: a plain tree of named elements with attributes, a text value and
// child elements, written as compact XML (no declaration, no indentation) and parsed from bytes, text or files.
package com.ribs;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RXElement {
    private static String error;

    private String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();
    private final List<RXElement> elements = new ArrayList<>();
    private String value;

    public RXElement(String name) {
        this.name = name;
    }

    public RXElement(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    /** The element's text (null when it has none). */
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }

    /** Sets an attribute; a null value removes it. */
    public void add(String attribute, Object attributeValue) {
        if (attributeValue == null) {
            attributes.remove(attribute);
        } else {
            attributes.put(attribute, attributeValue instanceof Double || attributeValue instanceof Float
                    ? num(((Number) attributeValue).doubleValue()) : attributeValue.toString());
        }
    }

    public String getAttributeValue(String attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeDoubleValue(String attribute, double defaultValue) {
        String s = attributes.get(attribute);
        return s == null || s.isEmpty() ? defaultValue : Double.parseDouble(s);
    }

    public boolean getAttributeBoolValue(String attribute) {
        return Boolean.parseBoolean(attributes.get(attribute));
    }

    public void add(RXElement element) {
        elements.add(element);
    }

    public void add(int index, RXElement element) {
        elements.add(index, element);
    }

    public RXElement getElement(int index) { return elements.get(index); }
    public List<RXElement> getElements() { return elements; }

    /** The first child element of the given name, or null. */
    public RXElement getElement(String elementName) {
        for (RXElement e : elements) {
            if (e.name.equals(elementName)) {
                return e;
            }
        }
        return null;
    }

    /** The element as UTF-8 XML bytes. */
    public byte[] getBytes() {
        return toString().getBytes(StandardCharsets.UTF_8);
    }

    /** The element as compact XML. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        write(sb);
        return sb.toString();
    }

    private void write(StringBuilder sb) {
        sb.append('<').append(name);
        attributes.forEach((k, v) -> sb.append(' ').append(k).append("=\"").append(escape(v, true)).append('"'));
        if (value == null && elements.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (value != null) {
            sb.append(escape(value, false));
        }
        for (RXElement e : elements) {
            e.write(sb);
        }
        sb.append("</").append(name).append('>');
    }

    private static String escape(String s, boolean attribute) {
        StringBuilder sb = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&' -> sb.append("&amp;");
                case '<' -> sb.append("&lt;");
                case '>' -> sb.append("&gt;");
                case '"' -> sb.append(attribute ? "&quot;" : "\"");
                case '\n' -> sb.append(attribute ? "&#10;" : "\n");
                default -> sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String num(double d) {
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? String.valueOf((long) d) : String.valueOf(d);
    }

    /**
     * Parses XML given as bytes, an XML string, a file path, a File or an InputStream. Returns null and keeps the
     * reason for {@link #getError()} when it cannot.
     */
    public static RXElement getElement(Object source) {
        error = null;
        try {
            byte[] bytes;
            if (source instanceof byte[] b) {
                bytes = b;
            } else if (source instanceof String s) {
                bytes = s.trim().startsWith("<") ? s.getBytes(StandardCharsets.UTF_8) : Files.readAllBytes(new File(s).toPath());
            } else if (source instanceof File f) {
                bytes = Files.readAllBytes(f.toPath());
            } else if (source instanceof InputStream in) {
                bytes = in.readAllBytes();
            } else {
                throw new IllegalArgumentException("Cannot read XML from " + source);
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            return fromDom(factory.newDocumentBuilder().parse(new ByteArrayInputStream(bytes)).getDocumentElement());
        } catch (Exception e) {
            error = e.getMessage() != null ? e.getMessage() : e.toString();
            return null;
        }
    }

    /** Why the last {@link #getElement(Object)} failed, or null when it succeeded. */
    public static String getError() {
        return error;
    }

    private static RXElement fromDom(Element dom) {
        RXElement e = new RXElement(dom.getTagName());
        for (int i = 0; i < dom.getAttributes().getLength(); i++) {
            Node a = dom.getAttributes().item(i);
            e.attributes.put(a.getNodeName(), a.getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        for (Node n = dom.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element child) {
                e.elements.add(fromDom(child));
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        if (e.elements.isEmpty() ? text.length() > 0 : !text.toString().isBlank()) {
            e.value = text.toString();
        }
        return e;
    }
}
