package com.ElmeRen.util;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads markup: parse builds the element tree of an XML document (web.xml, TLDs, the server's
 * own configuration files), and parseAttributes reads the name="value" list of one tag for the
 * JSP translator.
 */
public final class AttributeParser {
    private final MarkupScanner scanner;
    private final SourceLocation location;
    /**
     * true keeps element text exactly as written; false trims the white space around it.
     */
    private final boolean keepWhitespace;

    public AttributeParser(Reader in, String sourceName, boolean keepWhitespace) {
        this.location = new NamedSourceLocation(sourceName);
        this.scanner = new MarkupScanner(in, location);
        this.keepWhitespace = keepWhitespace;
    }

    /**
     * Reads the whole document. The returned node is the document itself: its children are the
     * top-level elements, so a web.xml gives root.getNode("web-app"). Each element's text becomes
     * its label (entities decoded, CDATA kept), and its description names the file and line it
     * starts on. Attributes, comments, processing instructions and DOCTYPE are skipped.
     */
    public final NodeMap parse() throws IOException {
        ConfigNode root = new ConfigNode(new ConstructorTag());
        ConfigNode.tableOf(root).description = location.describe();
        readContent(root, null);
        return ConfigNode.tableOf(root);
    }

    /**
     * Reads the children and text of node up to its close tag (or to the end of input for the
     * document, where endName is null) and stores the text as the node's label.
     */
    private final void readContent(ConfigNode node, String endName) throws IOException {
        StringBuffer text = new StringBuffer();
        while (true) {
            int ch = scanner.nextChar();
            if (ch == -1) {
                if (endName != null) {
                    throw new ReadFailure("unexpected end of file, missing </" + endName + ">" + location.describe());
                }
                break;
            }
            if (ch != '<') {
                text.append((char) ch);
                continue;
            }
            ch = scanner.readChar();
            if (ch == '/') {
                StringBuffer name = new StringBuffer();
                ch = scanner.readName(name);
                while (Character.isWhitespace((char) ch)) {
                    ch = scanner.readChar();
                }
                if (ch != '>' || endName == null || !endName.equals(name.toString())) {
                    throw new ReadFailure("expecting </" + endName + "> but got </" + name + (char) ch + location.describe());
                }
                break;
            } else if (ch == '?') {
                scanner.readUntil("?>");
            } else if (ch == '!') {
                if (scanner.matchAhead("--")) {
                    scanner.readUntil("-->");
                } else if (scanner.matchAhead("[CDATA[")) {
                    text.append(String.valueOf(scanner.readUntil("]]>")).replace("&", "&amp;"));
                } else {
                    skipDeclaration();
                }
            } else {
                readElement(node, ch);
            }
        }
        String label = decode(text.toString());
        NodeMap.setLabel(ConfigNode.tableOf(node), keepWhitespace ? label : label.trim());
    }

    /**
     * Reads one element whose name starts with first, already read after '<'.
     */
    private final void readElement(ConfigNode parent, int first) throws IOException {
        if (!isNameChar(first)) {
            throw new MarkupException("bad tag start '<" + (char) first + "'" + location.describe());
        }
        StringBuffer name = new StringBuffer();
        name.append((char) first);
        int ch = scanner.readChar();
        while (isNameChar(ch)) {
            name.append((char) ch);
            ch = scanner.readChar();
        }
        ConfigNode child = ConfigNode.childOf(parent, name.toString());
        ConfigNode.tableOf(child).description = location.describe();
        // attributes are read past (a quoted value may hold '>') and not kept
        while (true) {
            if (ch == '>') {
                readContent(child, name.toString());
                return;
            }
            if (ch == '/') {
                ch = scanner.readChar();
                if (ch != '>') {
                    throw new MarkupException("expecting '>' after '/' in <" + name + location.describe());
                }
                NodeMap.setLabel(ConfigNode.tableOf(child), "");
                return;
            }
            if (ch == '"' || ch == '\'') {
                scanner.readUntil(String.valueOf((char) ch));
            }
            ch = scanner.readChar();
        }
    }

    /**
     * Skips a "<!...>" declaration such as DOCTYPE, including an internal subset in brackets.
     */
    private final void skipDeclaration() throws IOException {
        int depth = 0;
        while (true) {
            int ch = scanner.readChar();
            if (ch == '[') {
                depth++;
            } else if (ch == ']') {
                depth--;
            } else if (ch == '"' || ch == '\'') {
                scanner.readUntil(String.valueOf((char) ch));
            } else if (ch == '>' && depth <= 0) {
                return;
            }
        }
    }

    private static final boolean isNameChar(int ch) {
        return ch != -1 && (Character.isLetterOrDigit((char) ch) || ch == '-' || ch == '_' || ch == ':' || ch == '.');
    }

    /**
     * Replaces the predefined entities and numeric character references. An unknown entity is
     * kept as written.
     */
    static final String decode(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        StringBuffer out = new StringBuffer(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            int semi;
            if (c != '&' || (semi = text.indexOf(';', i)) < 0) {
                out.append(c);
                i++;
                continue;
            }
            String entity = text.substring(i + 1, semi);
            String value = null;
            if (entity.equals("lt")) value = "<";
            else if (entity.equals("gt")) value = ">";
            else if (entity.equals("amp")) value = "&";
            else if (entity.equals("quot")) value = "\"";
            else if (entity.equals("apos")) value = "'";
            else if (entity.startsWith("#")) {
                try {
                    int code = entity.startsWith("#x") || entity.startsWith("#X")
                            ? Integer.parseInt(entity.substring(2), 16)
                            : Integer.parseInt(entity.substring(1));
                    value = new String(Character.toChars(code));
                } catch (IllegalArgumentException e) {
                }
            }
            if (value == null) {
                out.append(c);
                i++;
            } else {
                out.append(value);
                i = semi + 1;
            }
        }
        return out.toString();
    }

    /**
     * Reads name="value" pairs up to the end of a tag and returns the character that ended them:
     * '>' , one of the characters in terminators (which must then be followed by '>', consumed
     * here), or -1 at end of input. first is a character already read, or -1 to start reading
     * fresh; buffer is scratch space. Every value is stored in values; a name given more than
     * once collects all its values in order in one LineList.
     */
    public static final int parseAttributes(MarkupScanner scanner, boolean shortDelimiters, int first,
            StringBuffer buffer, ValueStore values, String terminators) throws IOException {
        SourceLocation where = scanner.getListener();
        int ch = first < 0 ? scanner.nextChar() : first;
        while (true) {
            while (ch != -1 && Character.isWhitespace((char) ch)) {
                ch = scanner.nextChar();
            }
            if (ch == -1 || ch == '>') {
                return ch;
            }
            if (terminators.indexOf((char) ch) >= 0) {
                int next = scanner.nextChar();
                if (next != '>') {
                    throw new MarkupException("expecting '>' after '" + (char) ch + "' but found '" + (char) next + "'"
                            + (where == null ? "" : where.describe()));
                }
                return ch;
            }
            if (!isNameChar(ch)) {
                throw new MarkupException("bad character '" + (char) ch + "' in attribute list"
                        + (where == null ? "" : where.describe()));
            }
            buffer.setLength(0);
            while (isNameChar(ch)) {
                buffer.append((char) ch);
                ch = scanner.nextChar();
            }
            String name = buffer.toString();
            while (ch != -1 && Character.isWhitespace((char) ch)) {
                ch = scanner.nextChar();
            }
            if (ch != '=') {
                throw new MarkupException("attribute " + name + " needs '=' and a value"
                        + (where == null ? "" : where.describe()));
            }
            ch = scanner.readChar();
            while (Character.isWhitespace((char) ch)) {
                ch = scanner.readChar();
            }
            buffer.setLength(0);
            scanner.readQuoted((char) ch, buffer, shortDelimiters);
            String value = buffer.toString();
            LineList list = values.getValue(name);
            if (list == null) {
                values.setValue(name, new LineList(value, where));
            } else {
                list.addLine(value);
            }
            ch = scanner.nextChar();
        }
    }
}
