/*
 * Fills the shared static countryList from a SAX parse of XML. A Countries element creates a new
 * list, and each Country end adds the last Name, Iso and CountryCode text seen. If a child element
 * is missing, the value from the previous country is reused.
 */
package com.privotra.thetachat.beans;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MyXMLHandler extends DefaultHandler{
	public static CountryList countryList = null;
	
	private String curText = null;
	private boolean hitElement = false;
	private String iso;
	private String name;
	private String code;

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		hitElement = true;
		if (localName.equals("Countries")) {
			countryList = new CountryList();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		hitElement = false;
		
		if (localName.equals("Name")) {
			name = curText;
		} else if (localName.equals("Iso")) {
			iso = curText;
		} else if (localName.equals("CountryCode")) {
			code = curText;
		} else if (localName.equals("Country")) {
			countryList.add(code, name, iso);
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Only the first characters callback after a start tag is kept; the flag is cleared so
		// that whitespace between tags does not overwrite the captured text.
		if (hitElement) {
			curText = new String(ch, start, length);
			hitElement = false;
		}
	}
}
