/*
 * SAX handler that collects one {pc, url_type, method_name} triple per entry element and stops
 * once maxLinks entries are stored. Character data accumulates until the next end tag, which trims
 * it and assigns it to the matching field.
 */
package com.lanmeno;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

class PollHandler extends DefaultHandler {
    
    private boolean entryFlag = false;
    private String  urlType   = "";
    private String  methodName  = "";
    private String  entryId   = "";
    private String tmpVal = "";
    /**
     * With maxCount 0 nothing is collected; a negative value never equals count, so there is no
     * limit.
     */
    private int maxCount = 0;
    private int count = 0;
  
    public static final String TAG_ENTRY = "entry";
    public static final String TAG_PC = "pc";
    public static final String TAG_URL_TYPE = "url_type";
    public static final String TAG_METHOD_NAME = "method_name";
    
    ArrayList<String[]> mapList;  
  
    public PollHandler (int maxLinks) {
	maxCount = maxLinks;
        mapList = new ArrayList<String[]>();
    }
  
    public ArrayList<String[]> getMapList(){
        return mapList;
    }
    
  /*
   * This method provides convenience of categorizing some url type bypassing 
   * the collision of synonyms like
   *         nativecode   ==> pc
   *         codelet      ==> codeblob
   */
    private static String getActualUrlType (String type)
    {
	// Values other than the two synonyms pass through with their original case.
	String actualUrlType = type;
	
	if (type.equalsIgnoreCase("nativecode")){
	    actualUrlType = "pc";
	}
	else if (type.equalsIgnoreCase("codelet")){
	    actualUrlType = "codeblob";
	}
	return actualUrlType;
    }
    
  @Override
  public void startElement(String uri, String localName,
            String qName, Attributes attributes) throws SAXException {
      if (count == maxCount) {
	  return;
      }
    if (qName.equalsIgnoreCase(TAG_ENTRY)) {
        entryFlag = true;
        entryId = urlType = methodName = "";
    }
  }

  @Override
  public void endElement(String uri, 
            String localName, String qName) throws SAXException {
      // Tags outside an entry still clear the buffer so their text cannot leak into the next
      // field.
      if (!entryFlag || count == maxCount) {
	  tmpVal = "";
	  return;
      }
      tmpVal = tmpVal.trim();
      if (qName.equalsIgnoreCase(TAG_PC)) {
	  entryId = tmpVal;
      } else if (qName.equalsIgnoreCase(TAG_METHOD_NAME)) {
	  methodName = tmpVal;
      } else if (qName.equalsIgnoreCase(TAG_URL_TYPE)) {
	  urlType = getActualUrlType(tmpVal);
      }
      // Fields not seen inside this entry stay empty because startElement reset them.
      if (qName.equalsIgnoreCase(TAG_ENTRY)) {
	  mapList.add(new String[] {entryId, urlType, methodName});
	  entryFlag = false;
	  count++;
      }
      tmpVal = "";
  }

  @Override
  public void characters(char ch[], int start, int length) throws SAXException {
      if (count == maxCount) {
	  return;
      }
      // A parser may deliver one text node in several chunks, so they are concatenated.
      tmpVal += new String(ch, start, length);
  }  
}
