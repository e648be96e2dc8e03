package com.quanotro.ia.prodversion;

import java.text.ParseException;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that turns each ComponentVersion element into a Hashtable of its child elements'
 * text, collected in document order.
 */
public class VersionFileReader extends DefaultHandler implements
                                                     ProdVersionConstants {

    private static Logger log = Logger.getLogger(ProductVersion.class);

    // This will accumulate a list of hashtables.
    // Each hashtable will contain information about a release.
    private Vector data = null;

    // This will be a Hashtable for a single product release
    private Hashtable htable;

    private String value = null;
    private String elementName;
    private boolean addFlag = false;

    // Accessor method to get the data after the parse
    public Vector getVersionInfo() {
        // Null until startDocument has run.
        return data;
    }

    // Initialize processing
    public void startDocument() {
        log.debug("Start document");
        data = new Vector();
    }

    public void endDocument() {
        log.debug("End document");
    }

    public void startElement(String uri, String name, String qName,
            Attributes atts) {
        if ("".equals(uri)) {
            log.debug("Start element: " + qName);
        } else {
            log.debug("Start element: {" + uri + "}" + name);
        }

        // addFlag limits storage to elements inside a ComponentVersion; text from elements outside
        // one is dropped.
        if (qName.equals(COMPONENT_VERSION)) {
            htable = new Hashtable();
            addFlag = true;
        }

        elementName = qName;
        // Reset for each element because characters may be called several times per element and
        // appends to value.
        value = null;
    }

    public void endElement(String uri, String name, String qName) {
        if ("".equals(uri)) {
            log.debug("End element: " + qName);
        } else {
            log.debug("End element:   {" + uri + "}" + name);
        }

        if (qName.equals(COMPONENT_VERSION)) {
            this.data.add(htable);
            addFlag = false;
        } else if (qName.equals(elementName) && addFlag) {
            if (qName.equals(START_INSTALL_TIME) ||
                    qName.equals(END_INSTALL_TIME)) {
                try {
                    // The text "null", as SoftwareVersion writes for a missing end time, or an
                    // empty element leaves the key out. An unparsable date is also left out.
                    if (this.value != null && !this.value.equals("null")) {
                        htable.put(this.elementName, dateFormat.parse(this.value));
                    }
                } catch (ParseException e) {
                    log.debug("Date parsing error...");
                }
            } else {
                // An empty element gives no character data; it is stored as empty text.
                htable.put(this.elementName, this.value == null ? "" : this.value);
            }
        }
    }

    public void characters(char ch[], int start, int length) {
        // Backslash, quote, newline, CR and tab are stored as two-character escapes. For example,
        // text a"b is stored as a\"b, not as the original characters.
        StringBuffer sb = new StringBuffer();

        // Make character data suitable for printing
        for (int i = start; i < start + length; i++) {
            switch (ch[i]) {
            case '\\':
                sb.append("\\\\");
                break;
            case '"':
                sb.append("\\\"");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            default:
                sb.append(ch[i]);
                break;
            }
        }

        if (this.value == null) {
            this.value = sb.toString();
        } else {
            this.value = this.value + sb.toString();
        }
        log.debug("Characters:  \"" + value + "\"");
    }
}
