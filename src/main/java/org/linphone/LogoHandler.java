/*
 * A SAX handler that fills one LogoItem per parsed document. startDocument creates the item, then
 * each MainScreenItem element supplies a setting name and value. That value is routed to the
 * matching LogoItem setter. After parsing, getLogoItem returns the filled item.
 */
package org.linphone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class LogoHandler extends DefaultHandler {
	private final String MAIN_SCREEN = "MainScreen";
	private final String MAIN_SCREEN_ITEM = "MainScreenItem";
	private final String BACKGROUND_IMAGE = "BackGroundImage";
	private final String LOGO= "Logo";
	private final String TAB_BUTTON_IMAGE = "TabButtonImage";
	private final String TAB_BUTTON_TEXT = "TabButtonText";
	private final String TAB_BUTTON_URL = "TabButtonUrl";
	private String tempVal;
	private LogoItem item;
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		tempVal = new String(ch, start, length);
	}
	@Override
	public void startDocument() throws SAXException {

		super.startDocument();
		item = new LogoItem();
	}
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

	}
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// The attributes are read by position, not by attribute name: index 0 is the setting name
		// and index 1 its value. A name matching none of the five constants leaves the item
		// unchanged.
		if(qName.equals(MAIN_SCREEN_ITEM)){
			String attName = attributes.getValue(0);
			String attVal = attributes.getValue(1);
			
			if(attName.equals(BACKGROUND_IMAGE)){
				item.setBackgroundImage(attVal);
			}
			else if(attName.equals(LOGO)){
				item.setLogo(attVal);
			}else if(attName.equals(TAB_BUTTON_IMAGE)){
				item.setTabButtonImage(attVal);
			}else if(attName.equals(TAB_BUTTON_TEXT)){
				item.setTabButtonText(attVal);
			}else if(attName.equals(TAB_BUTTON_URL)){
				item.setTabButtonUrl(attVal);
			}
		}
	}
	
	
	/**
	 * Returns null until a parse has started. Each new document replaces the previous item.
	 */
	public LogoItem getLogoItem(){
		return this.item;
	}
}
