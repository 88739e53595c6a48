/*
 * Converts between XML strings and JDOM elements. Each thread lazily gets its own SAXBuilder and
 * XMLOutputter from a ThreadLocal, so repeated calls on that thread reuse the same instances and
 * no instance is shared between threads. Parsing returns the document's root element, and
 * serialization uses the outputter's default format.
 */
package com.galvitix.mbilliard.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.XMLOutputter;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class XMLUtil
{
    private static final ThreadLocal SAX_BUILDER_THREAD_LOCAL = new ThreadLocal()
    {
        @Override
        protected Object initialValue()
        {
            // Passing false makes the builder non-validating, so a DTD is not checked against the
            // content.
            SAXBuilder builder = new SAXBuilder(false);
            // external entities resolve to empty content instead of being loaded
            builder.setEntityResolver(new EntityResolver()
            {
                @Override
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    return new InputSource(new StringReader(""));
                }
            });
            return builder;
        }
    };

    private static final ThreadLocal XML_OUTPUTER_THREAD_LOCAL = new ThreadLocal()
    {
        @Override
        protected Object initialValue()
        {
            return new XMLOutputter();
        }
    };

    public static Element stringToXMLElement(String xml) throws JDOMException, IOException
    {
        StringReader strReader = new StringReader(xml);
        // A malformed string makes build throw JDOMException before the reader is closed.
        Document indoc = ((SAXBuilder)SAX_BUILDER_THREAD_LOCAL.get()).build(strReader);
        strReader.close();
        Element el = indoc.getRootElement();
        return el;
    }

	public static String xmlElementToString(Element el)
	{
		XMLOutputter output = (XMLOutputter) XMLUtil.XML_OUTPUTER_THREAD_LOCAL.get();
		String resp = output.outputString(el);
		return resp;
	}

	public static Element createElement(String tagName, String value)
	{
		Element retval = new Element(tagName);
		// A null value leaves the element with no text content instead of setting it.
		if(value != null)
			retval.setText(value);
		return retval;
	}

    public static Element getFirstChild(Element parent)
    {
        List<Element> children = parent.getChildren();
        // getChildren lists only child elements and skips text, so the result is null when the
        // parent has text but no element children.
        return children.size() > 0 ? children.get(0) : null;
    }
}
