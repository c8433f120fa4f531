package com.sun.xml.wss;

/**
 * A message part given by type and value: "qname" with value {namespace}localName, "xpath" with
 * an XPath 1.0 expression, or "uri" with #id.
 */
public class Target {

    private final String type;
    private final String value;

    public Target(String type, String value) {
        this.type = type;
        this.value = value;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
