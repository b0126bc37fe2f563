/*
 * Serializes a request body into an in-memory string, with every element in the service's
 * namespace bound to the default prefix, so no tags carry a prefix. Calls must go in order:
 * startDocument, then balanced startTag/endTag or writeElement calls, then endDocument, and only
 * then toString.
 */
package epic.mychart.android.library.utilities;

import android.util.Xml;

import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;
import java.io.StringWriter;

/**
 * Writes a web-service request body in the namespace of the service it is sent to.
 */
public final class XmlBuilder {
    private final XmlSerializer serializer = Xml.newSerializer();
    private final StringWriter writer = new StringWriter();
    private final String namespace;

    public XmlBuilder(CustomAsyncTask.Namespace namespace) throws IOException {
        this.namespace = namespace.getXmlNamespace();
        serializer.setOutput(writer);
    }

    public void startDocument() throws IOException {
        serializer.startDocument("UTF-8", null);
        // Binding the prefix before the first start tag puts the namespace declaration on the root
        // element.
        serializer.setPrefix("", namespace);
    }

    public void startTag(String name) throws IOException {
        serializer.startTag(namespace, name);
    }

    public void endTag(String name) throws IOException {
        serializer.endTag(namespace, name);
    }

    /**
     * An element holding text; a null value gives an empty element.
     */
    public void writeElement(String name, String value) throws IOException {
        serializer.startTag(namespace, name);
        if (value != null) {
            serializer.text(value);
        }
        serializer.endTag(namespace, name);
    }

    public void endDocument() throws IOException {
        serializer.endDocument();
        // Flushing pushes buffered output into the writer; text read before this may be
        // incomplete.
        serializer.flush();
    }

    @Override
    public String toString() {
        return writer.toString();
    }
}
