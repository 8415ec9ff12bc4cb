/*
 * Builds the text of one generated Java class. Lines are kept in the order first added, and an
 * exact repeat of an earlier line is dropped, which merges the code produced for same-named
 * elements. getString wraps the lines in the header code and a public class declaration.
 */
package com.evbetra.abaron.client;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

class SourceFileBuilder {
    public String m_MyClassName;
    public String m_HeaderCode;
    private Map lines;
    final AbaronResultNode owner;

    public String getClassName() {
        // The escaped name is also what the generator uses for the .java file name.
        return owner.escapeName(m_MyClassName);
    }

    public SourceFileBuilder(AbaronResultNode owner, String classname) {
        this.owner = owner;
        this.m_HeaderCode = "";
        this.lines = new LinkedHashMap();
        this.m_MyClassName = classname;
    }

    public void addString(String str) {
        // The newline is added before the check, and the first occurrence keeps its place in the
        // LinkedHashMap, so a repeat changes neither content nor order.
        str += "\n";
        if (!this.lines.containsKey(str)) {
            this.lines.put(str, str);
        }
    }

    public void setHeaderCode(String headerCode) {
        this.m_HeaderCode = headerCode;
    }

    public String getString() {
        // Header code is followed by a newline even when empty. Lines are written without
        // indentation, and the class name goes through escapeName.
        String outString = "";
        outString += m_HeaderCode + "\n";
        outString += "public class " + owner.escapeName(this.m_MyClassName) + " {" + "\n";
        Collection coll = lines.values();
        Iterator ite = coll.iterator();
        while (ite.hasNext()) {
            outString += (String) ite.next();
        }
        outString += "}";
        return outString;
    }
}
