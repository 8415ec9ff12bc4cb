/*
 * Holds one parsed XML element tree and turns it into either indented XML text or generated Java
 * source. Each node keeps its child nodes in per-name lists, its attributes as lists of strings,
 * and its text in str, which is null for a node built from child elements. The XML printers walk
 * the tree recursively and append to the shared output field. The generator walks it the same way,
 * filling a main-method builder plus one SourceFileBuilder per element class, tracked in
 * nestedBuilders, with currentBuilder naming the class that receives fields. Both walks write
 * indent and path fields on the child nodes as they go, so those fields reflect the most recent
 * walk.
 */
package com.evbetra.abaron.client;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AbaronResultNode {
    /**
     * Maps each child element name to the list of nodes with that name. LinkedHashMap keeps names
     * in the order first added, and that order drives both printing and generation.
     */
    private Map children = new LinkedHashMap();
    /**
     * Maps each attribute key to an ArrayList of its values. HashMap iteration order is
     * unspecified, so generated attribute lines need not follow document order.
     */
    private Map attributes = new HashMap();
    /**
     * Text content of the element. When it is null, printing and generation treat the node as a
     * container of child elements.
     */
    public String str;
    public String name;
    /**
     * Scratch values set by the parent during a walk. indent is the leading spaces, elementPath is
     * the variable path in generated code, parentPath is that path without the array index, and
     * nodePath is the accessor expression that reaches the node from the root.
     */
    private String indent = "";
    private String elementPath = "";
    private String parentPath = "";
    private String nodePath = "";
    static final String OPEN_TAG = "<";
    static final String CLOSE_TAG = ">";
    static final String END_TAG_START = "</";
    static final String TAG_END = ">";
    static final String INDENT_UNIT = "  ";
    /**
     * Added only by getXmlString, in front of the element text.
     */
    static final String XML_DECLARATION = "<" + "?xml version=\"1.0\" encoding=\"UTF-8\"?" + ">";
    /**
     * When null, the generated main starts from an empty node instead of repeating the request.
     */
    private AbaronRESTClient client = null;
    /**
     * No method here changes it, so attribute code is always generated.
     */
    private boolean withAttributes = true;
    /**
     * Put in front of every class name made by toClassName; the main class name does not pass
     * through it.
     */
    private String packagePrefix = "";
    /**
     * Cleared by print(boolean) and getXmlString, so each of them gives the tree once; print()
     * appends to whatever earlier calls built.
     */
    private String output = "";
    /**
     * One builder per generated class, keyed by element name or by the name plus "_Attribute".
     * Every public generate method replaces it with a fresh map before walking. LinkedHashMap
     * keeps file output in first-seen order.
     */
    private Map nestedBuilders = null;
    /**
     * The class that field declarations are added to while walking a node's children. It is passed
     * as oldBuilder into each recursion and restored after it.
     */
    private SourceFileBuilder currentBuilder = null;
    private SourceFileBuilder spareBuilder = null;
    /**
     * Collects the generated main method. Its class name is the fixed "Invoker", without
     * packagePrefix.
     */
    private SourceFileBuilder mainBuilder = new SourceFileBuilder(this, "Invoker");


    /**
     * get First child node
     *
     * @param name child element name you select.
     * @return the first child, or an empty node if there is none
     */
    public AbaronResultNode getFirstChild(String name) {
        List child = (List) this.children.get(name);
        AbaronResultNode childNode = null;
        if (child != null) {
            // The list is never empty, since addChildXmlElement only creates it when adding a
            // node.
            childNode = (AbaronResultNode) child.get(0);
        } else {
            // A missing child gives a new empty node, so chained getFirstChild calls keep working
            // and end in a null str instead of a NullPointerException.
            childNode = new AbaronResultNode();
        }
        return childNode;
    }

    /**
     * get child nodes
     *
     * @param name child element name you select.
     * @return the child nodes, or an empty array if there are none
     */
    public AbaronResultNode[] __(String name) {
        List child = (List) this.children.get(name);
        AbaronResultNode[] ret = null;
        if (child != null) {
            // Copies the list into a new array, in the order the nodes were added.
            ret = (AbaronResultNode[]) child.toArray(new AbaronResultNode[0]);
        } else {
            ret = new AbaronResultNode[0];
        }

        return ret;
    }


    /**
     * get all of child element names in this Result.
     *
     * @return child element names
     */
    public String[] getChildElementNames() {
        // Names come back in the order they were first added.
        return (String[]) this.children.keySet().toArray(new String[0]);
    }

    /**
     * Returns null for an element that has child elements.
     */
    public String toString() {
        return str;
    }


    /**
     * add child element
     *
     * @param name child name
     * @param node child node
     */
    public void addChildXmlElement(String name, AbaronResultNode node) {
        // Appends node under the given key, so repeated names grow the same list. Lookups and
        // paths use the key, while printing writes node.name; this method neither sets nor checks
        // node.name.
        List child = (List) this.children.get(name);
        if (child == null) {
            child = new ArrayList();
            this.children.put(name, child);
        }
        child.add(node);
    }

    /**
     * append all of xml data to the output buffer without printing it
     */
    public void print() {
        appendChildXml(null, false);
    }

    /**
     * Clears output first, then prints the tree. With withPath, each element line ends with the
     * accessor that reaches it: a root holding <a>hi</a> prints <a>hi</a>  --->
     * result.getFirstChild("a").
     */
    public void print(boolean withPath) {
        output = "";
        appendChildXml(null, withPath);
        System.out.println(output);
    }

    /**
     * The node itself gets no tag; only its descendants are written, so the root acts as the
     * document container. Attributes are not written.
     */
    public String getXmlString() {
        output = "";
        this.appendChildXml(null, false);
        return XML_DECLARATION + "\n" + output;
    }


    /**
     * append xml data for print method.
     *
     * @param xmlElement target
     * @param withPath whether to append the access path of each node
     */
    private void appendChildXml(AbaronResultNode xmlElement, boolean withPath) {
        // A null target starts the walk at this node; recursion passes each child explicitly.
        if (xmlElement == null) {
            xmlElement = this;
        }
        String[] childNames = xmlElement.getChildElementNames();
        for (int i = 0; i < childNames.length; i++) {
            AbaronResultNode[] children = xmlElement.__(childNames[i]);
            for (int j = 0; j < children.length; j++) {
                AbaronResultNode childNode = children[j];
                // Assigned rather than appended, so printing the same tree again gives the same
                // indentation; each level adds two spaces to its parent's.
                childNode.indent = xmlElement.indent + INDENT_UNIT;
                // A repeated name gets an indexed path, for example .__("item")[1]. A single child
                // gets .getFirstChild("item").
                if (children.length > 1) {
                    childNode.nodePath = xmlElement.nodePath + ".__" + "(\"" + childNode.name + "\")" + "[" + j + "]";
                } else {
                    childNode.nodePath = xmlElement.nodePath + ".getFirstChild" + "(\"" + childNode.name + "\")";
                }
                // Tags are written at the parent's indent. Root, then feed, then a title with text
                // x gives "<feed>\n  <title>x</title>\n</feed>\n".
                output += xmlElement.indent + OPEN_TAG + childNode.name + CLOSE_TAG;
                if (childNode.str != null) {
                    // The ampersand is escaped first, so the ampersands of the &lt; and &gt;
                    // entities added afterwards are not escaped again.
                    output += childNode.str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
                    output += END_TAG_START + childNode.name + TAG_END;
                    if (withPath) {
                        output += "  --->  " + "result" + childNode.nodePath;
                    }
                    output += "\n";
                } else {
                    if (withPath) {
                        output += "  --->  " + "result" + childNode.nodePath;
                    }
                    output += "\n";
                    // The recursion writes the children between the opening line and the closing
                    // tag, which gets the same indent as the opening tag.
                    appendChildXml(childNode, withPath);
                    output += xmlElement.indent;
                    output += END_TAG_START + childNode.name + TAG_END + "\n";
                }
            }
        }
    }


    /**
     * Returns the first value added for key, or null when the key has none.
     */
    public String attr(String key) {
        ArrayList value = (ArrayList) this.attributes.get(key);
        String ret = null;

        if (value == null) {
            ret = null;
        } else {
            ret = (String) value.get(0);
        }
        return ret;
    }

    /**
     * Returns all values for key in the order added, or an empty array when there are none.
     */
    public String[] attrValues(String key) {
        ArrayList value = (ArrayList) this.attributes.get(key);
        String[] ret = null;

        if (value == null) {
            ret = new String[0];
        } else {
            ret = (String[]) value.toArray(new String[0]);
        }
        return ret;
    }

    /**
     * Every call appends, so a repeated key keeps all its values and attr returns the first.
     */
    public void addAttribute(String key, String attr) {
        ArrayList values = (ArrayList) this.attributes.get(key);
        if (values == null) {
            values = new ArrayList();
            this.attributes.put(key, values);
        }
        values.add(attr);
    }

    public String stringValue() {
        return this.str;
    }

    /**
     * These parsers run on str, so non-numeric text or a null str makes the call throw.
     */
    public int intValue() {
        return Integer.parseInt(this.str);
    }

    public long longValue() {
        return Long.parseLong(this.str);
    }

    public float floatValue() {
        return Float.parseFloat(this.str);
    }

    public double doubleValue() {
        return Double.parseDouble(this.str);
    }

    /**
     * Returns the node's own map, not a copy, so changes through it change the node. Its values
     * are ArrayLists of strings.
     */
    public Map getLocalAttrMap() {
        return this.attributes;
    }

    /**
     * generate java Source Code into File path
     *
     * @param path output directory
     * @param packageName prefix for generated class names
     */
    public void generateAndSaveSourceCode(String path, String packageName) {
        // The prefix goes on every nested class name through toClassName; prefix "My" turns
        // element "entry" into MyEntry.
        this.packagePrefix = packageName;
        // A fresh map, so classes from an earlier generation are not written again.
        this.nestedBuilders = new LinkedHashMap();
        generateSourceBody(null, false, null);
        // The output directory must already exist. writeFile prints any failure, and the loop
        // still writes the remaining files.
        String mainPath = path + File.separator + this.mainBuilder.getClassName() + ".java";
        String charset = "UTF-8";
        writeFile(mainPath, this.mainBuilder.getString(), charset);
        System.out.println("SouceCodeGenerated->" + mainPath);
        // Nested and attribute classes are written in the order their elements were first met.
        Collection nestedClasses = nestedBuilders.values();
        Iterator ite = nestedClasses.iterator();
        while (ite.hasNext()) {
            SourceFileBuilder builder = (SourceFileBuilder) ite.next();
            String nestedPath = path + File.separator + builder.getClassName() + ".java";
            writeFile(nestedPath, builder.getString(), charset);
            System.out.println("SouceCodeGenerated->" + nestedPath);
        }
    }

    /**
     * generate java Source Code into File path
     *
     * @param path output directory
     */
    public void generateAndSaveSourceCode(String path) {
        // Delegates with an empty prefix; the delegate sets up its own fresh map as well.
        this.nestedBuilders = new LinkedHashMap();
        generateAndSaveSourceCode(path, "");
    }

    /**
     * generate java Source Code and Print this
     */
    public void generateAndPrintSourceCode() {
        this.packagePrefix = "";
        this.nestedBuilders = new LinkedHashMap();
        System.out.println(generateAndGetSourceCodeString());
    }

    /**
     * generate java Source Code and Get as String Object
     *
     * @return java source code
     */
    public String generateAndGetSourceCodeString() {
        this.packagePrefix = "";
        this.nestedBuilders = new LinkedHashMap();
        StringBuffer buffer = new StringBuffer();
        generateSourceBody(null, false, null);
        // Each class is preceded by a marker line naming its file.
        buffer.append("//--- " + this.mainBuilder.getClassName() + ".java ---");
        buffer.append("\n");
        buffer.append(this.mainBuilder.getString());
        buffer.append("\n");
        buffer.append("\n");
        Collection nestedClasses = nestedBuilders.values();
        Iterator ite = nestedClasses.iterator();
        while (ite.hasNext()) {
            SourceFileBuilder builder = (SourceFileBuilder) ite.next();
            // No newline is needed after this marker: a nested builder's header code is empty, so
            // getString begins with the newline that ends the marker line.
            buffer.append("//--- " + builder.getClassName() + ".java ---");
            buffer.append(builder.getString());
            buffer.append("\n");
            buffer.append("\n");
        }
        return buffer.toString();
    }

    /**
     * local method for call from generate method
     *
     * @param filePath
     * @param source
     * @param charsetName
     */
    private void writeFile(String filePath, String source, String charsetName) {
        // Writes source plus one line separator in the given charset. Any exception, such as a
        // missing directory, is printed and the method returns normally.
        File sourceCode = new File(filePath);
        FileOutputStream fio = null;
        BufferedWriter bw = null;
        try {
            fio = new FileOutputStream(sourceCode);
            bw = new BufferedWriter(new OutputStreamWriter(fio, charsetName));
            bw.write(source);
            bw.newLine();
            bw.flush();
            bw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces every colon with an underscore, so a namespaced name such as media:content becomes
     * the identifier media_content. On a path such as feed.media:content, only the colon changes
     * and the dots stay.
     */
    final String escapeName(String str) {
        return str.replaceAll(":", "_");
    }

    /**
     * Walks the children of xmlElement depth first, adding assignments to mainBuilder and field
     * declarations to currentBuilder. oldBuilder is the class of xmlElement itself and is put back
     * into currentBuilder after each nested child. A null xmlElement means the root, which also
     * writes the header and the start of main.
     */
    private void generateSourceBody(AbaronResultNode xmlElement, boolean withPath, SourceFileBuilder oldBuilder) {
        // Prefix of the loop variable names in generated code, giving indexOfentry for repeated
        // entry elements.
        String indexExpr = "indexOf";
        boolean firstMain = false;
        if (xmlElement == null) {
            xmlElement = this;
            firstMain = true;
        }
        // Joins elementPath parts. It is empty at the root, so top-level names stand alone as
        // local variables (feed), and a dot below them (feed.title).
        String joinString = ".";
        if (firstMain) {
            joinString = "";
            // Matches the local variable node that the generated main declares.
            xmlElement.nodePath = "node";
            // mode 2: the result was read from a file
            if (this.client != null && this.client.getRequestMode() == AbaronRESTClient.REQUEST_MODE_FILE) {
                // The extra File import is needed because the generated main passes new File(...)
                // to doRequest.
                mainBuilder.setHeaderCode("import com.evbetra.abaron.client.*;" + "\n" + "import java.io.File;");
                mainBuilder.addString("");
            } else {
                mainBuilder.setHeaderCode("import com.evbetra.abaron.client.*;");
            }
            //adding main method
            mainBuilder.addString("public static void main(String[] args){");
            mainBuilder.addString("AbaronRESTClient client=new AbaronRESTClient();");
            mainBuilder.addString("//if you want to CDATA field, you execute client.setUseCDATA(true)");
            mainBuilder.addString("client.setUseCDATA(false);");
            mainBuilder.addString("//if you want to parse attribute only element, you execute client.setEnableAttributeOnlyElement(true)");
            mainBuilder.addString("client.setEnableAttributeOnlyElement(false);");
            // The generated main repeats the request that produced this tree: a file read, an
            // endpoint with parameters, or a direct URL.
            if (this.client != null) {
                if (this.client.getRequestMode() == AbaronRESTClient.REQUEST_MODE_FILE) {
                    mainBuilder.addString("AbaronResultNode node = client.doRequest(new File(\"" + this.client.getRequestPrimitiveInfo() + "\"));");
                }
                // mode 0: endpoint url with request parameters
                if (this.client.getRequestMode() == AbaronRESTClient.REQUEST_MODE_URL) {
                    mainBuilder.addString("client.setEndpointUrl(\"" + this.client.getRequestPrimitiveInfo() + "\");");
                    Map parameterMap = this.client.getParameterMap();
                    Set keyset = parameterMap.keySet();
                    // Each value of a multi-valued parameter becomes its own setParameter line, in
                    // key-set order; keys with null or empty value arrays produce none.
                    for (Iterator ite = keyset.iterator(); ite.hasNext(); ) {
                        String ikey = (String) ite.next();
                        String[] values = (String[]) parameterMap.get(ikey);
                        if ((values != null) && (values.length > 0)) {
                            for (int i = 0; i < values.length; i++) {
                                String ivalue = values[i];
                                mainBuilder.addString("client.setParameter(" + '"' + ikey + '"' + ", " + '"' + ivalue + '"' + ");");
                            }
                        }
                    }
                    mainBuilder.addString("AbaronResultNode node = client.doRequest();");
                } else if (this.client.getRequestMode() == AbaronRESTClient.REQUEST_MODE_DIRECT_URL) {
                    mainBuilder.addString("AbaronResultNode node = client.doRequest(\"" + this.client.getRequestPrimitiveInfo() + "\");");
                }
            } else {
                // Without a client, main starts from an empty node, so every generated lookup
                // yields empty nodes.
                mainBuilder.addString("AbaronResultNode node=new AbaronResultNode();");
            }
        }
        String[] childNames = xmlElement.getChildElementNames();
        for (int i = 0; i < childNames.length; i++) {
            AbaronResultNode[] children = xmlElement.__(childNames[i]);
            // sameNamesElements is true only when two or more siblings share the name. It selects
            // array fields and a generated loop instead of a single field.
            boolean sameNamesElements = false;
            if (children.length > 1) {
                sameNamesElements = true;
            } else if (children.length > 0) {
                sameNamesElements = false;
            }
            for (int j = 0; j < children.length; j++) {
                AbaronResultNode childNode = children[j];
                // Top-level children become local variables in the generated main method.
                // A top-level text element is a String local instead, declared where it is set.
                if (firstMain && childNode.str == null) {
                    // A top-level <feed> gives "Feed feed= new Feed();" in main, or "MyFeed feed=
                    // new MyFeed();" with prefix My.
                    mainBuilder.addString(escapeName(toClassName(childNode.name)) + " " + escapeName(childNode.name) + "= " + "new " + escapeName(toClassName(childNode.name)) + "();");
                }
                childNode.indent += xmlElement.indent + INDENT_UNIT;
                if (children.length > 1) {
                    //if this Node has one more children, you try to make array.
                    childNode.nodePath = xmlElement.nodePath + "." + "__" + "(" + '"' + childNode.name + '"' + ")" + "[" + indexExpr + escapeName(childNode.name) + "]";
                    // Example for two <entry> under a single <feed>: elementPath
                    // "feed.entry[indexOfentry]", nodePath
                    // node.getFirstChild("feed").__("entry")[indexOfentry]. The index is the
                    // variable of the generated loop.
                    childNode.elementPath = xmlElement.elementPath + joinString + childNode.name + "[" + escapeName(indexExpr) + escapeName(childNode.name) + "]";
                    // parentPath is the elementPath without the index, such as feed.category, and
                    // it names the attribute arrays below.
                    childNode.parentPath = xmlElement.elementPath + joinString + childNode.name;
                } else {
                    // A single child is reached by name, as in
                    // node.getFirstChild("feed").getFirstChild("title").
                    childNode.nodePath = xmlElement.nodePath + ".getFirstChild" + "(" + '"' + childNode.name + '"' + ")";
                    childNode.elementPath = xmlElement.elementPath + joinString + childNode.name;
                }
                if (childNode.str != null) {
                    //direct String Element(no child and has value).
                    String type = "String";
                    if (!sameNamesElements) {
                        String fieldStr = "public " + type + " " + escapeName(childNode.name) + ";";
                        // At the top level the target is declared as a local, giving String
                        // title=node.getFirstChild("title").str; //String. Below that it assigns a
                        // field path, such as
                        // feed.title=node.getFirstChild("feed").getFirstChild("title").str;
                        // //String.
                        String localType = firstMain ? type + " " : "";
                        mainBuilder.addString(localType + escapeName(childNode.elementPath) + "=" + childNode.nodePath + ".str" + "; //String");
                        // The field goes into the class of the parent element, whichever builder
                        // is current; at the top level there is none.
                        if (!firstMain) {
                            currentBuilder.addString(fieldStr);
                        }
                        // Each attribute gets a variable and a field suffixed _attr_ plus the key;
                        // lang on feed/title gives feed.title_attr_lang and the field
                        // title_attr_lang in Feed.
                        if (withAttributes) {
                            Map attributes = childNode.getLocalAttrMap();
                            Set keySet = attributes.keySet();
                            for (Iterator ite = keySet.iterator(); ite.hasNext(); ) {
                                String key = (String) ite.next();
                                mainBuilder.addString(localType + escapeName(childNode.elementPath) + "_attr_" + escapeName(key) + "=" + childNode.nodePath + ".attr(\"" + key + "\");" + " //XML Attribute for " + childNode.name + "(String Element)");
                                String attrFieldStr = "public " + type + " " + escapeName(childNode.name) + "_attr_" + escapeName(key) + ";";
                                if (!firstMain) {
                                    currentBuilder.addString(attrFieldStr);
                                }
                            }
                        }
                    } else if (sameNamesElements) {
                        // Repeated text elements become a String[] field in the parent's class.
                        String fieldStr = "public " + type + "[]" + " " + escapeName(childNode.name) + ";";
                        currentBuilder.addString(fieldStr);
                        // The length is read when the generated code runs, as in
                        // node.getFirstChild("feed").__("category").length.
                        String arrayLengthExpr = xmlElement.nodePath + ".__" + "(" + '"' + childNode.name + '"' + ").length";
                        // These lines are emitted once per sibling but are identical for each, and
                        // SourceFileBuilder.addString drops repeated lines, so the generated code
                        // holds one allocation and one loop.
                        mainBuilder.addString("// make " + childNode.name + " array object");
                        mainBuilder.addString(escapeName(xmlElement.elementPath) + joinString + escapeName(childNode.name) + "= " + "new " + type + "[" + arrayLengthExpr + "];");
                        if (withAttributes) {
                            Map attributes = childNode.getLocalAttrMap();
                            Set keySet = attributes.keySet();
                            if (attributes.size() > 0) {
                                for (Iterator ite = keySet.iterator(); ite.hasNext(); ) {
                                    String key = (String) ite.next();
                                    // One parallel String[] per attribute key, named from
                                    // parentPath (such as feed.category_attr_term) and sized like
                                    // the element array.
                                    mainBuilder.addString(escapeName(childNode.parentPath) + "_attr_" + escapeName(key) + "=" + "new " + type + "[" + arrayLengthExpr + "];");
                                }
                            }
                        }
                        // The loop variable has the same index name used in nodePath and
                        // elementPath, so the assignments emitted for these elements index the
                        // current one.
                        mainBuilder.addString("for (int " + escapeName(indexExpr + childNode.name) + "=" + 0 + ";" + escapeName(indexExpr + childNode.name) + "<" + arrayLengthExpr + ";" + indexExpr + escapeName(childNode.name) + "++){");
                        mainBuilder.addString("// make array element " + childNode.name + " object");
                        mainBuilder.addString("// if  childElement.name is innerclass, you should define as follows");
                        // This yields
                        // feed.category[indexOfcategory]=node.getFirstChild("feed").__("category")[indexOfcategory].str;
                        // //String.
                        mainBuilder.addString(escapeName(xmlElement.elementPath) + joinString + escapeName(childNode.name) + "[" + escapeName(indexExpr) + escapeName(childNode.name) + "]" + '=' + childNode.nodePath + ".str" + "; //String");
                        if (withAttributes) {
                            Map attributes = childNode.getLocalAttrMap();
                            Set keySet = attributes.keySet();
                            if (attributes.size() > 0) {
                                mainBuilder.addString("// set xml attribute values for " + childNode.name);
                                for (Iterator ite = keySet.iterator(); ite.hasNext(); ) {
                                    String key = (String) ite.next();
                                    mainBuilder.addString(escapeName(childNode.parentPath) + "_attr_" + escapeName(key) + "[" + indexExpr + escapeName(childNode.name) + "]" + "=" + childNode.nodePath + ".attr" + "(" + '"' + key + '"' + ")" + ";");
                                    String attrFieldStr = "public " + type + "[] " + escapeName(childNode.name) + "_attr_" + escapeName(key) + ";";
                                    currentBuilder.addString(attrFieldStr);
                                }
                            }
                        }
                    }
                } else {
                    //Nestted Element
                    if (!sameNamesElements) {
                        // Only non-top-level elements need a field and a new object here;
                        // top-level ones were declared as locals above.
                        if (!firstMain) {
                            String fieldStr = "public " + escapeName(toClassName(childNode.name)) + " " + escapeName(childNode.name) + ";";
                            currentBuilder.addString(fieldStr);
                            // This yields feed.author= new Author(); together with the field
                            // public Author author; in Feed.
                            mainBuilder.addString(escapeName(childNode.elementPath) + "= " + "new " + escapeName(toClassName(childNode.name)) + "();");
                        }
                        // The top-level element is created in main above; its attributes are set
                        // here too.
                        if (withAttributes) {
                            Map attributes = childNode.getLocalAttrMap();
                            Set keySet = attributes.keySet();
                            if (attributes.size() > 0) {
                                // Attributes of a nested element go into a separate Name_Attribute
                                // class held in its attr field, as in
                                // feed.link.attr.href=node.getFirstChild("feed").getFirstChild("link").attr("href");
                                String className = escapeName(toClassName(childNode.name)) + "_Attribute";
                                mainBuilder.addString(escapeName(childNode.elementPath) + ".attr= " + "new " + escapeName(className) + "();");
                                mainBuilder.addString("// set xml attribute values for " + childNode.name);
                                for (Iterator ite = keySet.iterator(); ite.hasNext(); ) {
                                    String key = (String) ite.next();
                                    mainBuilder.addString(escapeName(childNode.elementPath) + ".attr" + "." + escapeName(key) + "=" + childNode.nodePath + ".attr" + "(" + '"' + key + '"' + ")" + ";");
                                }
                            }
                        }
                    } else if (sameNamesElements) {
                        //make array of inner class.
                        String type = toClassName(childNode.name);
                        // Repeated nested elements become an array field of their class, filled
                        // inside a generated loop with one new object per index.
                        String fieldStr = "public " + escapeName(type) + "[] " + escapeName(childNode.name) + ";";
                        currentBuilder.addString(fieldStr);
                        String arrayLengthExpr = xmlElement.nodePath + ".__" + "(" + '"' + childNode.name + '"' + ").length";
                        mainBuilder.addString("// make " + childNode.name + " array object");
                        mainBuilder.addString(escapeName(xmlElement.elementPath) + joinString + escapeName(childNode.name) + "= " + "new " + escapeName(type) + "[" + arrayLengthExpr + "];");
                        mainBuilder.addString("for (int " + escapeName(indexExpr + childNode.name) + "=" + 0 + ";" + escapeName(indexExpr + childNode.name) + "<" + arrayLengthExpr + ";" + indexExpr + escapeName(childNode.name) + "++){");
                        mainBuilder.addString("// make array element " + childNode.name + " object");
                        mainBuilder.addString("// if  childElement.name is innerclass, you should define as follows");
                        mainBuilder.addString("// " + xmlElement.elementPath + joinString + childNode.name + "[i" + childNode.name + "]" + "= " + escapeName(xmlElement.elementPath) + joinString + "new " + toClassName(childNode.name) + "();");
                        // This yields feed.entry[indexOfentry]= new Entry();
                        mainBuilder.addString(escapeName(xmlElement.elementPath) + joinString + escapeName(childNode.name) + "[" + escapeName(indexExpr) + escapeName(childNode.name) + "]= " + "new " + escapeName(type) + "();");
                        if (withAttributes) {
                            Map attributes = childNode.getLocalAttrMap();
                            Set keySet = attributes.keySet();
                            if (attributes.size() > 0) {
                                String className = escapeName(toClassName(childNode.name)) + "_Attribute";
                                // The attr object is created per array element, since elementPath
                                // carries the loop index.
                                mainBuilder.addString(escapeName(childNode.elementPath) + ".attr= " + "new " + className + "();");
                                mainBuilder.addString("// set xml attribute values for " + childNode.name);
                                for (Iterator ite = keySet.iterator(); ite.hasNext(); ) {
                                    String key = (String) ite.next();
                                    mainBuilder.addString(escapeName(childNode.elementPath) + ".attr" + "." + escapeName(key) + "=" + childNode.nodePath + ".attr" + "(" + '"' + key + '"' + ")" + ";");
                                }
                            }
                        }
                    }
                    // Classes are keyed by element name, so same-named elements anywhere in the
                    // tree share one class and, through addString's duplicate check, one copy of
                    // each field line. Setting currentBuilder here sends the recursion's fields to
                    // this element's class.
                    SourceFileBuilder existingBuilder = (SourceFileBuilder) this.nestedBuilders.get(childNode.name);
                    if (existingBuilder == null) {
                        currentBuilder = new SourceFileBuilder(this, toClassName(childNode.name));
                        this.nestedBuilders.put(childNode.name, currentBuilder);
                    } else {
                        currentBuilder = existingBuilder;
                    }
                    if (withAttributes) {
                        Map attributes = childNode.getLocalAttrMap();
                        Set keySet = attributes.keySet();
                        if (attributes.size() > 0) {
                            String className = toClassName(childNode.name) + "_Attribute";
                            // The attribute class is shared the same way under the key
                            // Name_Attribute. It gains one String field per attribute key seen on
                            // any element of that name.
                            currentBuilder.addString("public " + escapeName(className) + " attr" + ";");
                            SourceFileBuilder attributeBuilder = (SourceFileBuilder) this.nestedBuilders.get(className);
                            if (attributeBuilder == null) {
                                attributeBuilder = new SourceFileBuilder(this, className);
                                this.nestedBuilders.put(className, attributeBuilder);
                            }
                            for (Iterator ite = keySet.iterator(); ite.hasNext(); ) {
                                String key = (String) ite.next();
                                attributeBuilder.addString("public String" + " " + escapeName(key) + ";");
                            }
                        }
                    }
                }
                // Text arrays have no subtree, so their loop closes right after the element.
                if (childNode.str != null) {
                    if (sameNamesElements) {
                        mainBuilder.addString("} //" + childNode.name);
                    }
                } else {
                    //Nested Element
                    generateSourceBody(childNode, withPath, this.currentBuilder);
                    // Closes the generated loop after the subtree's assignments, which sit inside
                    // it.
                    if (sameNamesElements) {
                        mainBuilder.addString("} //" + childNode.name);
                    }
                    // Restores the class of xmlElement so later siblings' fields land there; at
                    // the top level this is null.
                    this.currentBuilder = oldBuilder;
                }
                // The main method is closed only after the whole subtree of a top-level child has
                // been generated, so every assignment lands inside it.
                if (firstMain) {
                    mainBuilder.addString("//TODO");
                    mainBuilder.addString("//Write down your code here");
                    mainBuilder.addString("}//main()");
                }
            }
        }//for

    }


    /**
     * Upper-cases the first character and adds packagePrefix, so "entry" with an empty prefix
     * gives "Entry". The rest is unchanged and no escaping happens here. An empty name makes
     * substring throw.
     */
    private String toClassName(String elementName) {
        String first = elementName.substring(0, 1).toUpperCase();
        String later = elementName.substring(1, elementName.length());
        return this.packagePrefix + first + later;
    }


    /**
     * Records the client whose request mode, request info and parameters the generated main
     * repeats.
     */
    protected void setAbaronRESTClient(AbaronRESTClient client) {
        this.client = client;
    }

}
