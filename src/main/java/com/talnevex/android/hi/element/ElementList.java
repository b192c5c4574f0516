/*
 * Splits text on CRLF and parses each line with Element.parse. Only lines that yield an element
 * are kept, in input order.
 */
package com.talnevex.android.hi.element;

import java.util.ArrayList;
import java.util.List;

public class ElementList {
    public List<Element> elements;

    /**
     * Only parse creates instances, so elements is set on every one.
     */
    private ElementList() {
    }

    public static ElementList parse(String data) {
        ElementList list = new ElementList();
        list.elements = new ArrayList<>();
        list.parseLines(data);
        return list;
    }

    private void parseLines(String data) {
        String[] lines = data.split("\r\n");
        for (String line: lines){
            Element element = Element.parse(line);
            if (element != null) {
                elements.add(element);
            }
        }
    }

    public List<Element> getElements() {
        return elements;
    }
}
