/*
 * Wraps one KXmlParser per instance. open sets its input, and callers then step with next and read
 * names and attributes through currentName, attrCount, attrName and attrValue. Every call to next,
 * readText or skip ends with update, so those fields describe the tag the parser stands on. Before
 * the first next, currentName is still null.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Tag-level XML reader over kXML's pull parser. next() moves from tag to tag (2 = start, 3 = end),
 * passing over text, comments and the prolog; currentName and attrCount describe the tag it
 * stopped on. readText() and skip() start on a start tag and leave the reader on its end tag.
 */
public final class ResponseReader {

    public String currentName;
    /** Attributes of the current start tag; 0 on an end tag. */
    public int attrCount;

    private final KXmlParser parser = new KXmlParser();

    public ResponseReader() {
    }

    public void open(InputStream is, String encoding) throws XmlPullParserException {
        parser.setInput(is, encoding);
    }

    /** Advances to the next start or end tag; throws at the end of the document. */
    public int next() throws XmlPullParserException, IOException {
        int type;
        // Loops past text, comments and other events. Reaching END_DOCUMENT throws an IOException
        // instead of returning, so a caller reading past the root element ends in an exception.
        do {
            type = parser.next();
            if (type == XmlPullParser.END_DOCUMENT) {
                throw new IOException("end of document");
            }
        } while (type != XmlPullParser.START_TAG && type != XmlPullParser.END_TAG);
        update(type);
        return type;
    }

    /**
     * Valid only on a start tag, for an i below attrCount.
     */
    public String attrName(int i) {
        return parser.getAttributeName(i);
    }

    public String attrValue(int i) {
        return parser.getAttributeValue(i);
    }

    /** Text of the current element ("" when empty); throws if it has a child element. */
    public String readText() throws XmlPullParserException, IOException {
        // nextText needs the parser on a START_TAG and leaves it on the matching END_TAG, whose
        // name update then records.
        String text = parser.nextText();
        update(XmlPullParser.END_TAG);
        return text;
    }

    /** Consumes the current element with everything inside it. */
    public void skip() throws XmlPullParserException, IOException {
        // skipSubTree also starts on a START_TAG and stops on its matching END_TAG, so nested
        // elements go by unread.
        parser.skipSubTree();
        update(XmlPullParser.END_TAG);
    }

    private void update(int type) {
        currentName = parser.getName();
        attrCount = type == XmlPullParser.START_TAG ? parser.getAttributeCount() : 0;
    }
}
