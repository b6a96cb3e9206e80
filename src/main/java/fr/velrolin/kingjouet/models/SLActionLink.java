/*
 * Describes a navigation target: a URL, an optional title and four flags. The flags say whether
 * the link opens blank, needs authentication, starts from the root, and animates that start.
 * Instances are copied with clone and can be serialized.
 */
package fr.velrolin.kingjouet.models;

import java.io.Serializable;

public class SLActionLink implements Cloneable, Serializable {

	private String mURL;
	private String mTitle;
	private boolean mBlank;
	private boolean mAuthenticated;
	/**
	 * Both root flags start true, and the three-argument constructor leaves them that way.
	 */
	private boolean mFromRoot = true;
	private boolean mFromRootAnimated = true;
	
	public SLActionLink() {
		
	}
	
	public SLActionLink(String URL, boolean blank, boolean authenticated) {
		this();
		mURL = URL;
		mBlank = blank;
		mAuthenticated = authenticated;
	}
	
	public String getURL() {
		return mURL;
	}
	public void setURL(String URL) {
		mURL = URL;
	}
	public String getTitle() {
		return mTitle;
	}
	public void setTitle(String title) {
		mTitle = title;
	}
	public boolean isBlank() {
		return mBlank;
	}
	public void setBlank(boolean blank) {
		mBlank = blank;
	}
	public boolean isAuthenticated() {
		return mAuthenticated;
	}
	public void setAuthenticated(boolean authenticated) {
		mAuthenticated = authenticated;
	}
	public boolean isFromRoot() {
		return mFromRoot;
	}
	public void setFromRoot(boolean fromRoot) {
		mFromRoot = fromRoot;
	}
	public boolean isFromRootAnimated() {
		return mFromRootAnimated;
	}
	public void setFromRootAnimated(boolean animated) {
		mFromRootAnimated = animated;
	}
	
	@Override
	public SLActionLink clone() {
		// Copies field by field into a new instance instead of using Object.clone, so any new
		// field must be added here.
		SLActionLink clone = new SLActionLink();
		clone.setURL(getURL());
		clone.setTitle(getTitle());
		clone.setBlank(isBlank());
		clone.setAuthenticated(isAuthenticated());
		clone.setFromRoot(isFromRoot());
		clone.setFromRootAnimated(isFromRootAnimated());
		return clone;
	}
	
	@Override
	public String toString() {
		// Booleans print as 1 or 0; fromRootAnimated is not shown.
		return String.format("%s blank:%d authenticated:%d fromRoot:%d\ntitle: %s", mURL, mBlank ? 1 : 0, mAuthenticated ? 1 : 0, mFromRoot ? 1 : 0, mTitle);
	}

}
