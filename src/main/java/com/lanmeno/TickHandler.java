/*
 * Collects reference entries from a SAX parse as rows of {shortened tag, id, method name}, and
 * stops once maxCount rows exist. startElement raises a flag for whichever of the four reference
 * elements opens and remembers its tag. characters appends text to tmpVal. endElement stores that
 * text, while a flag is up, as the name (from name or pretty_name, with the parentheses part cut
 * off) or as the id (address for pc_ref, id for the others). When the remembered tag closes, it
 * adds the row and drops every flag.
 */
package com.lanmeno;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class TickHandler extends DefaultHandler {

	/**
	 * Rows in the order their reference elements close; getMapList returns this same list object.
	 */
	ArrayList<String[]> mapList;
	private boolean pcRef = false;
	private boolean codeBlobRef = false;
	private boolean stubCodeRef = false;
	private boolean interpreterCodeletRef = false;
	private String tagName = "";
	private String actualName = "";
	private String tagId = "";
	private String tmpVal = "";
	/**
	 * Row limit: at 0 every callback returns at once and nothing is collected, and a negative
	 * value never equals count, so every entry is kept.
	 */
	private int maxCount = 0;
	private int count = 0;

	public TickHandler(int maxCount) {

		this.maxCount = maxCount;
		mapList = new ArrayList<String[]>();
	}

	public ArrayList<String[]> getMapList() {
		return mapList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {

		// Once the limit is reached the parser still reads the whole document, but each callback
		// returns here.
		if (count == maxCount) {
			return;
		}

		if (qName.equalsIgnoreCase(XMLReader.PC_REF)) {
			pcRef = true;
			tagName = XMLReader.PC_REF;
		}
		if (qName.equalsIgnoreCase(XMLReader.CODEBLOB_REF)) {
			codeBlobRef = true;
			tagName = XMLReader.CODEBLOB_REF;
		}
		if (qName.equalsIgnoreCase(XMLReader.STUBCODE_REF)) {
			stubCodeRef = true;
			tagName = XMLReader.STUBCODE_REF;
		}
		if (qName.equalsIgnoreCase(XMLReader.INTERPRETERCODELET_REF)) {
			interpreterCodeletRef = true;
			tagName = XMLReader.INTERPRETERCODELET_REF;
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		if (count == maxCount) {
			return;
		}

		// tmpVal holds all text since the previous end tag, so surrounding whitespace is trimmed
		// first.
		tmpVal = tmpVal.trim();
		if (qName.equalsIgnoreCase("name")
				|| qName.equalsIgnoreCase("pretty_name")) {
			if (pcRef) {
				actualName = XMLReader.nameOfTheMethod(tmpVal);
			}
		} else if (qName.equalsIgnoreCase("address") && pcRef) {
			tagId = tmpVal;
		}

		if (qName.equalsIgnoreCase("name") && stubCodeRef) {
			actualName = XMLReader.nameOfTheMethod(tmpVal);
		} else if (qName.equalsIgnoreCase("id") && stubCodeRef) {
			tagId = tmpVal;
		}

		if (qName.equalsIgnoreCase("name") && codeBlobRef) {
			actualName = XMLReader.nameOfTheMethod(tmpVal);
		} else if (qName.equalsIgnoreCase("id") && codeBlobRef) {
			tagId = tmpVal;
		}

		if (qName.equalsIgnoreCase("name") && interpreterCodeletRef) {
			actualName = XMLReader.nameOfTheMethod(tmpVal);
		} else if (qName.equalsIgnoreCase("id") && interpreterCodeletRef) {
			tagId = tmpVal;
		}

		// tagId and actualName are not cleared between rows, so a reference without its own id or
		// name reuses the previous row's value.
		if (qName.equalsIgnoreCase(tagName)) {

			// Keeps the part before the first underscore: "interpreter_codelet_ref" becomes
			// "interpreter" and "pc_ref" becomes "pc".
			tagName = XMLReader.getTagName(tagName);
			mapList.add(new String[] { tagName, tagId, actualName });

			pcRef = false;
			codeBlobRef = false;
			stubCodeRef = false;
			interpreterCodeletRef = false;

			++count;
		}
		// Cleared at every end tag so the next element's text starts empty.
		tmpVal = "";
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {

		if (count == maxCount) {
			return;
		}

		tmpVal += new String(ch, start, length);
	} // characters
}
