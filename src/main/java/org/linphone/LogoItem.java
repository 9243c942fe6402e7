/*
 * Holds the main-screen settings that LogoHandler parses. All of them are stored as given strings
 * except the tab button image. setTabButtonImage fetches that image from the given URL and decodes
 * it into a Drawable straight away, so the getter returns the image rather than its address.
 */
package org.linphone;

import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.net.URL;

public class LogoItem {
	private String logoUrl;
	private String backgroundImage;
	private Drawable tabButtonImage;
	private String tabButtonText;
	private String tabButtonUrl;
	public String getBackgroundImage() {
		return backgroundImage;
	}
	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}
	public String getLogoUrl() {
		return logoUrl;
	}
	public void setLogo(String logo) {
		this.logoUrl = logo;
	}

	public Drawable getTabButtonImage() {
		return tabButtonImage;
	}
	public void setTabButtonImage(String tabButtonImage) {
		this.tabButtonImage = LoadImageFromWebOperations(tabButtonImage);
	}
	public String getTabButtonText() {
		return tabButtonText;
	}
	public void setTabButtonText(String tabButtonText) {
		this.tabButtonText = tabButtonText;
	}
	public String getTabButtonUrl() {
		return tabButtonUrl;
	}
	public void setTabButtonUrl(String tabButtonUrl) {
		this.tabButtonUrl = tabButtonUrl;
	}
	/**
	 * Reads the URL's content as a stream and decodes it with Drawable.createFromStream. Any
	 * exception, such as a malformed URL or a failed download, is printed and returns null.
	 * Drawable.createFromStream can also return null for undecodable data, so callers of
	 * getTabButtonImage must accept null.
	 */
	private  Drawable LoadImageFromWebOperations(String url)
	{		  
		try {
			InputStream is = (InputStream) new URL(url).getContent();
			Drawable d = Drawable.createFromStream(is, "src name");
			is.close();

			return d ;
		} catch (Exception e) {
			System.out.println("Exc="+e);
			return null;
		}
	}
	
}
