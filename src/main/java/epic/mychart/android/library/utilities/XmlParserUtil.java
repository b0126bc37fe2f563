package epic.mychart.android.library.utilities;

import android.util.Xml;

import epic.mychart.android.library.custominterfaces.XmlParsable;
import epic.mychart.android.library.customobjects.ServiceResponse;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

/**
 * Reads the web services' XML replies into the library's objects.
 */
public final class XmlParserUtil {

    private XmlParserUtil() {
    }

    public static XmlPullParser createParser(String xml) throws XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces processed, getName gives the local name without its prefix, so the tag
        // comparisons below match any prefix.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        return parser;
    }

    public static String getNamespaceUrl(CustomAsyncTask.Namespace namespace) {
        return namespace.getXmlNamespace();
    }

    public static String getTagName(XmlPullParser parser) {
        return parser.getName();
    }

    /**
     * True while the parser has not reached the end of the element named tag (or the document).
     */
    public static boolean isInTag(XmlPullParser parser, int event, String tag) {
        if (event == XmlPullParser.END_DOCUMENT) {
            return false;
        }
        // Names compare ignoring case. END_DOCUMENT also stops the loops, so a cut-off reply
        // cannot keep them running.
        return !(event == XmlPullParser.END_TAG && parser.getName().equalsIgnoreCase(tag));
    }

    /** isInTag under the name some parsers use. */
    public static boolean shouldContinueParsing(XmlPullParser parser, int event, String tag) {
        return isInTag(parser, event, tag);
    }

    public static boolean isNil(XmlPullParser parser) {
        // On any event but START_TAG the attribute count is -1, so the answer is false there.
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if ("nil".equalsIgnoreCase(parser.getAttributeName(i)) && "true".equalsIgnoreCase(parser.getAttributeValue(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Moves the parser to the next start tag named tag; false at the end of the document.
     */
    private static boolean seek(XmlPullParser parser, String tag) throws XmlPullParserException, IOException {
        // Starts at the current event, so a parser already on a matching start tag does not move.
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase(tag)) {
                return true;
            }
            event = parser.next();
        }
        return false;
    }

    private static <T extends XmlParsable> T newItem(Class<T> type, XmlPullParser parser, String tag)
            throws XmlPullParserException, IOException {
        T item;
        try {
            // A type without a public no-argument constructor gets an IllegalArgumentException,
            // which parse and parseList do not catch.
            item = type.newInstance();
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalArgumentException(type.getName() + " needs a public no-argument constructor", e);
        }
        // Receives the name as written in the document, which may differ in case from the one
        // asked for.
        item.parse(parser, tag);
        return item;
    }

    /**
     * Parses the first element named rootTag of the document; null when there is none or the XML
     * is not well formed.
     */
    public static <T extends XmlParsable> T parse(String xml, String rootTag, Class<T> type) {
        try {
            XmlPullParser parser = createParser(xml);
            return seek(parser, rootTag) ? newItem(type, parser, parser.getName()) : null;
        } catch (XmlPullParserException | IOException e) {
            // Only parser and I/O faults give null; exceptions thrown by the item's own parse pass
            // through.
            return null;
        }
    }

    /**
     * Every element named itemTag in the document.
     */
    public static <T extends XmlParsable> ServiceResponse<T> parseList(String xml, String itemTag, Class<T> type) {
        ServiceResponse<T> response = new ServiceResponse<>();
        try {
            XmlPullParser parser = createParser(xml);
            while (seek(parser, itemTag)) {
                response.getItems().add(newItem(type, parser, parser.getName()));
                // Steps past the item. If parse left the parser on its start tag, seek would
                // otherwise find that same tag again and never finish.
                parser.next();
            }
        } catch (XmlPullParserException | IOException e) {
            // what was read before the fault is kept
        }
        return response;
    }

    /**
     * The elements named itemTag read from the parser's position until the element endTag ends.
     */
    public static <T extends XmlParsable> ServiceResponse<T> parseList(XmlPullParser parser, String itemTag, String endTag, Class<T> type)
            throws XmlPullParserException, IOException {
        return parseArray(parser, itemTag, endTag, type);
    }

    /**
     * Like parseList, and keeps the text of the other simple child elements as the values.
     */
    public static <T extends XmlParsable> ServiceResponse<T> parseArray(XmlPullParser parser, String itemTag, String endTag, Class<T> type)
            throws XmlPullParserException {
        ServiceResponse<T> response = new ServiceResponse<>();
        try {
            int event = parser.getEventType();
            // From the document start, the reader first finds endTag; without one the loop is
            // skipped and the response is empty.
            if (event == XmlPullParser.START_DOCUMENT) {
                seek(parser, endTag);
                event = parser.getEventType();
            }
            // Steps inside the container. Otherwise its own start tag would be stored as a value,
            // and readText would consume all its children.
            if (event == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase(endTag)) {
                event = parser.next();
            }
            while (isInTag(parser, event, endTag)) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if (name.equalsIgnoreCase(itemTag)) {
                        response.getItems().add(newItem(type, parser, name));
                    } else {
                        // readText leaves the parser on the child's end tag. A repeated name keeps
                        // only the last text.
                        response.getValues().put(name, readText(parser));
                    }
                }
                event = parser.next();
            }
        } catch (IOException e) {
            // Wrapped so that callers need to handle only XmlPullParserException.
            throw new XmlPullParserException(e.toString());
        }
        return response;
    }

    /**
     * The text of the current element; nested elements are skipped.
     */
    private static String readText(XmlPullParser parser) throws XmlPullParserException, IOException {
        StringBuilder text = new StringBuilder();
        // The parser sits on the element's start tag. Only direct text is kept: <a>x<b>y</b>z</a>
        // gives "xz". The parser ends on the element's end tag.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.TEXT && depth == 1) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
        }
        return text.toString();
    }

    /**
     * The text of the first element named tag; null when there is none.
     */
    public static String getElementText(String xml, String tag) {
        try {
            XmlPullParser parser = createParser(xml);
            // An empty element gives "", not null.
            return seek(parser, tag) ? readText(parser) : null;
        } catch (XmlPullParserException | IOException e) {
            return null;
        }
    }

    /**
     * Reads a list of strings (each child element's text) until the element endTag ends.
     */
    public static void parseStringList(XmlPullParser parser, int event, List<String> values, String endTag)
            throws XmlPullParserException, IOException {
        // Any child's text is added whatever its name. Grandchildren are skipped by readText.
        if (event == XmlPullParser.START_TAG && parser.getName().equalsIgnoreCase(endTag)) {
            event = parser.next();
        }
        while (isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                values.add(readText(parser));
            }
            event = parser.next();
        }
    }

    /**
     * Reads key/value pairs, each a keyTag element followed by a valueTag element, until the
     * element endTag ends.
     */
    public static void readKeyValueArray(String endTag, String keyTag, String valueTag, XmlPullParser parser, Map<String, String> values)
            throws XmlPullParserException, IOException {
        String key = null;
        // The first next() steps past endTag's start tag, so the parser must be on it. A key with
        // no value is replaced by the next key. A value with no key is dropped. A repeated key
        // keeps its last value.
        int event = parser.next();
        while (isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                if (parser.getName().equalsIgnoreCase(keyTag)) {
                    key = readText(parser);
                } else if (parser.getName().equalsIgnoreCase(valueTag) && key != null) {
                    values.put(key, readText(parser));
                    key = null;
                }
            }
            event = parser.next();
        }
    }

    /**
     * Reads a dictionary document (dictTag holding keyTag/valueTag pairs) into values.
     */
    public static void parseDictionary(String dictTag, String keyTag, String valueTag, String xml, Map<String, String> values) {
        try {
            XmlPullParser parser = createParser(xml);
            // Only the first dictTag in the document is read.
            if (seek(parser, dictTag)) {
                readKeyValueArray(dictTag, keyTag, valueTag, parser, values);
            }
        } catch (XmlPullParserException | IOException e) {
            // the pairs read before the fault are kept
        }
    }
}
