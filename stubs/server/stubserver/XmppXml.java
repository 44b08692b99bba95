package stubserver;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Stand-in XMPP server (see XmppServer): cuts a client's stream into stanzas and reads and writes
 * them as DOM elements.
 */
final class XmppXml {
    private static final DocumentBuilderFactory FACTORY = DocumentBuilderFactory.newInstance();

    static {
        FACTORY.setNamespaceAware(true);
    }

    private XmppXml() {
    }

    /**
     * The next whole element at the top of the stream, the stream's own start tag, or null when
     * the stream ends. Text between stanzas (keep-alive spaces) is dropped.
     */
    static String next(Reader in) throws IOException {
        StringBuilder buf = new StringBuilder();
        int depth = 0;
        while (true) {
            int c = in.read();
            if (c < 0) {
                return null;
            }
            if (c != '<') {
                if (depth > 0) {
                    buf.append((char) c);
                }
                continue;
            }
            StringBuilder tag = new StringBuilder("<");
            char quote = 0;
            while (true) {
                int t = in.read();
                if (t < 0) {
                    throw new EOFException("Stream ended inside a tag");
                }
                tag.append((char) t);
                if (quote != 0) {
                    if (t == quote) {
                        quote = 0;
                    }
                } else if (t == '"' || t == '\'') {
                    quote = (char) t;
                } else if (t == '>') {
                    break;
                }
            }
            String s = tag.toString();
            if (s.startsWith("<?") || s.startsWith("<!")) {
                continue;
            }
            if (s.startsWith("<stream:stream")) {
                return s;
            }
            if (s.startsWith("</stream:stream")) {
                return null;
            }
            buf.append(s);
            if (s.startsWith("</")) {
                depth--;
            } else if (!s.endsWith("/>")) {
                depth++;
            }
            if (depth == 0) {
                return buf.toString();
            }
        }
    }

    static Element parse(String xml) throws Exception {
        return FACTORY.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    static String write(Element element) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(element), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String esc(String s) {
        if (s == null) {
            return "";
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /** An element with that text, or nothing when the text is null. */
    static String el(String name, String text) {
        return text == null ? "" : "<" + name + ">" + esc(text) + "</" + name + ">";
    }

    static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(n.getLocalName()))) {
                list.add((Element) n);
            }
        }
        return list;
    }

    static Element child(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The trimmed text of the first child of that name, or null when there is none. */
    static String text(Element parent, String name) {
        Element c = child(parent, name);
        return c == null ? null : c.getTextContent().trim();
    }

    /** The attribute, or null when it is missing. */
    static String attr(Element e, String name) {
        return e.hasAttribute(name) ? e.getAttribute(name) : null;
    }
}
