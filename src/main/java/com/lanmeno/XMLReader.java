package com.lanmeno;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * Static helpers that parse saved pages and trim names taken from them.
 */
public class XMLReader {

	@SuppressWarnings("unused")
	private static final String copyrightString = "Copyright 2013, 2014 Example Vendor. All Rights Reserved.";
	
	/**
	 * Element names that open an entry in TickHandler. Tags are compared case-insensitively.
	 */
	public static final String PC_REF                  = "pc_ref";
	public static final String CODEBLOB_REF            = "codeblob_ref";
	public static final String STUBCODE_REF            = "stubcode_ref";
	public static final String INTERPRETERCODELET_REF  = "interpreter_codelet_ref";

	/**
	 * Parses a saved ticks/profile page and gives back its entries
	 * as {tag name, id, method name}.
	 * @param filepath the full path file.
	 * @param count the maximum number of entries to collect
	 */
	public static ArrayList<String[]> getTickProfilePageParsed(String filepath, int count) {

		ArrayList<String[]> mapList = new ArrayList<String[]>();

		// Any exception leaves mapList as the empty list, even if entries were collected before
		// the failure.
		try {

			//get a factory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// keep external entities and DTDs of the fetched page from being loaded
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// setFeature throws for a parser that does not recognise a feature, and the catch then
			// returns an empty list.
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			//get a new instance of parser
			SAXParser sp = spf.newSAXParser();

			TickHandler handler = new TickHandler(count);
			//parse the file with the handler receiving the callbacks
			sp.parse(filepath, handler);

			//the handler has collected the entries
			mapList = handler.getMapList();

		} catch(Exception e) {
		}
		return mapList;
	}
	
	/**
	 * Parses a saved poll_ops page and gives back the entries collected by the handler.
	 * @param filepath the full path file.
	 * @param count the maximum number of entries to collect
	 */
	public static ArrayList<String[]> getPollOpsPageParsed(String filepath, int count) {

		ArrayList<String[]> mapList = new ArrayList<String[]>();

		// Same failure rule as getTickProfilePageParsed: any exception gives an empty list.
		try {

			//get a factory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// keep external entities and DTDs of the fetched page from being loaded
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			//get a new instance of parser
			SAXParser sp = spf.newSAXParser();

			PollHandler handler = new PollHandler(count);
			//parse the file with the handler receiving the callbacks
			sp.parse(filepath, handler);

			//the handler has collected the entries
			mapList = handler.getMapList();

		} catch(Exception e) {
		}
		return mapList;
	}

	/**
	 * This method will strip the parenthesis from the xml name
	 * @param qName the string
	 * @return the new string
	 */
	public static String nameOfTheMethod(String qName) {

		// The greedy first group cuts at the last "(". "a.b(int)" gives "a.b", and "f(x)(y)" gives
		// "f(x)". A name without "(" is returned unchanged.
		Matcher m = Pattern.compile("(.*)(\\(.*)").matcher(qName);    
		if (m.find()) {
			return m.group(1);
		}

		return qName;
	}

	/**
	 * This method will strip unwanted chars from the tag name
	 * @param tagName the string
	 * @return the new string
	 */
	public static String getTagName(String tagName) {

		// Keeps everything before the first underscore, but the first character is always kept:
		// "codeblob_ref" gives "codeblob", and "_x_y" gives "_x". A name without an underscore is
		// unchanged.
		Matcher m = Pattern.compile("(.[^_]*)(_+(.*)*)").matcher(tagName);    
		if (m.find()) {
			return m.group(1);
		}
		return tagName;
	}

	/*
	 * Testing the class.
	 */
	public static void main(String... args) {

		// args[0] is the file path and args[1] the maximum entry count. Missing or non-numeric
		// arguments throw inside the try and print nothing.
		try {
			//get a factory
			SAXParserFactory spf = SAXParserFactory.newInstance();
			//get a new instance of parser
			SAXParser sp = spf.newSAXParser();

			//for main method: First get the full path, then provide how many entity you want to show.
			PollHandler handler = new PollHandler(Integer.parseInt(args[1]));
			//parse the file with the handler receiving the callbacks
			sp.parse(args[0], handler);

			//the handler has collected the entries
			ArrayList<String[]> mapList = handler.getMapList();

			for(String[] elements : mapList) {

				for(String val : elements) {
					System.out.println("Vals: "+ val);
				}
				System.out.println();
			}			

		} catch(Exception e) {
		}
	}
}
