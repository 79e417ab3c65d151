/*
 * XML record element with optional from and to texts.
 */
package com.pelrafen.an.model.intellect;

import org.simpleframework.xml.Element;

public class Record {
    @Element(name = "from", type = String.class, required = false)
    public String from;
    @Element(name = "to", type = String.class, required = false)
    public String to;
}
