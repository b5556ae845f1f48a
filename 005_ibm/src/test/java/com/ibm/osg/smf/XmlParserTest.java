/*
 * Feeds XML strings to XmlParser with a callback object that records each event as text, then
 * compares the lists; it also tests the escape helpers and the error for mismatched tags.
 */
package com.ibm.osg.smf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.ibm.pvc.picoxml.Application;
import com.ibm.pvc.picoxml.XmlDocumentElement;
import com.ibm.pvc.picoxml.XmlNotWellFormedException;
import com.ibm.pvc.picoxml.XmlParser;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.Test;

public class XmlParserTest {

    /**
     * Attributes are copied into a TreeMap so they print in key order, an element reported as
     * empty gets a trailing slash, and text is quoted.
     */
    static List<String> parse(String xml) throws Exception {
        List<String> events = new ArrayList<>();
        new XmlParser(new Application() {
            public void beginDocument() {
                events.add("doc");
            }

            public void endDocument() {
                events.add("/doc");
            }

            public void beginElement(XmlDocumentElement e) {
                events.add(e.getName() + new TreeMap<Object, Object>(e.getAttributes()) + (e.isEmpty() ? "/" : ""));
            }

            public void endElement(XmlDocumentElement e) {
                events.add("/" + e.getName());
            }

            public void cdata(String text) {
                events.add("'" + text + "'");
            }
        }).parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        return events;
    }

    /** Callbacks in document order; text keeps its entities; escaping round-trips. */
    @Test
    public void parsesAndEscapes() throws Exception {
        // The declaration and comment produce no events, the entity in the text stays escaped, and
        // the text after the empty element keeps its leading space.
        assertEquals("[doc, a{x=1, y=two words}, 't&amp;u', b{}/, /b, ' v = w', /a, /doc]",
                parse("<?xml version=\"1.0\"?>\n<!-- c --><a x=\"1\" y='two words'>t&amp;u<b/> v = w</a>").toString());
        // in text a quote is a character; in a tag it quotes a value
        assertEquals("[doc, p{q=it\"s}, 'say \"hi\" to the cat's toy', /p, /doc]",
                parse("<p q='it\"s'>say \"hi\" to the cat's toy</p>").toString());
        // a CDATA section is text, escaped as PCDATA; a DOCTYPE's subset is skipped whole
        assertEquals("[doc, a{}, 'x&lt;y&gt;[1]', ' z', /a, /doc]",
                parse("<!DOCTYPE a [ <!ELEMENT a ANY> ]><a><![CDATA[x<y>[1]]]> z</a>").toString());
        String s = "a<b> & \"c\" 'd'";
        // All five characters are escaped, and pcdataToString turns the result back into the
        // original string.
        assertEquals("a&lt;b&gt; &amp; &quot;c&quot; &apos;d&apos;", XmlParser.stringToPcdata(s));
        assertEquals(s, XmlParser.pcdataToString(XmlParser.stringToPcdata(s)));
        try {
            // Closing a while b is still open must throw with this message.
            parse("<a><b></a></b>");
            fail("mismatched tags parsed");
        } catch (XmlNotWellFormedException e) {
            assertEquals("Start and end tag names don't match", e.getMessage());
        }
    }
}
