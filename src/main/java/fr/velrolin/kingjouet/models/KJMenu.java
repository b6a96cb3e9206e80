/*
 * Models a menu entry parsed from JSON, with a title, image, location, display window,
 * availability flag and at most one action link whose title copies the menu title. The static
 * helpers take the list SLLiveObjects reports as valid for this class and keep only the entries
 * whose location matches the left or bottom filter value. isValid adds the availability flag to
 * the date window check.
 */
package fr.velrolin.kingjouet.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class KJMenu extends SLLiveObject {

	/**
	 * None of these fields has an initializer, because fromJSON runs inside the superclass
	 * constructor and a later initializer would overwrite the parsed value.
	 */
	private String mTitle;
	private String mImageURL;
	private Date mStartsOn;
	private Date mEndsOn;
	private SLActionLink mActionLink;
	private boolean mAvailable;
	private String mLocation;
	
	private static String imageURLIdentifier = "image";
	private static String titleIdentifier = "titre";
	private static String locationIdentifier = "type";
	private static String actionIdentifier = "action";
	private static String blankIdentifier = "blank";
	private static String authenticatedIdentifier = "authentification";
	private static String startsOnIdentifier = "date_debut";
	private static String endsOnIdentifier = "date_fin";
	/**
	 * Availability is read from this key and is true only when its value is exactly "1".
	 */
	private static String availableIdentifier = "apple";
	private static String booleanActiveIdentifier = "1";
	private static String dateFormatIdentifier = "yyyy-MM-d";
	private static String leftPredicateFilter = "gauche";
	private static String bottomPredicateFilter = "bas";
	
	public KJMenu(Context context, JSONObject jsonObject) {
		super(context, jsonObject);
	}
	
	/**
	 * Keeps the order returned by getAllValid. The match is case-sensitive, so a location of
	 * Gauche is dropped.
	 */
	public static ArrayList<KJMenu> allValidLeft(Context context) {
		ArrayList<KJMenu> leftMenus = new ArrayList<KJMenu>();
		ArrayList<KJMenu> validMenus = SLLiveObjects.getInstance(context).getAllValid(KJMenu.class);
		for(KJMenu menu : validMenus) {
			if(menu.getLocation().equals(leftPredicateFilter)) {
				leftMenus.add(menu);
			}
		}
		return leftMenus;
	}
	public static ArrayList<KJMenu> allValidBottom(Context context) {
		ArrayList<KJMenu> bottomMenus = new ArrayList<KJMenu>();
		ArrayList<KJMenu> validMenus = SLLiveObjects.getInstance(context).getAllValid(KJMenu.class);
		for(KJMenu menu : validMenus) {
			if(menu.getLocation().equals(bottomPredicateFilter)) {
				bottomMenus.add(menu);
			}
		}
		return bottomMenus;
	}

	@Override
	public void fromJSON(JSONObject jsonObject) {
		
		KJHelper helper = KJHelper.getInstance(mApplicationContext);
		
		try {
			if(jsonObject.has(startsOnIdentifier)) {
				mStartsOn = helper.stringWithFormatToDate(dateFormatIdentifier, jsonObject.getString(startsOnIdentifier));
			}
			if(jsonObject.has(endsOnIdentifier)) {
				mEndsOn = helper.stringWithFormatToDate(dateFormatIdentifier, jsonObject.getString(endsOnIdentifier));
			}
			if(jsonObject.has(imageURLIdentifier) && jsonObject.getString(imageURLIdentifier).length() > 0) {
				// Unlike KJHome, this tailors the image path with a second argument of false.
				mImageURL = helper.tailorImagePath(jsonObject.getString(imageURLIdentifier), false);
			}
			if(jsonObject.has(availableIdentifier)) {
				mAvailable = jsonObject.getString(availableIdentifier).equals(booleanActiveIdentifier);
			}
			if(jsonObject.has(titleIdentifier)) {
				mTitle = jsonObject.getString(titleIdentifier);
			}
			if(jsonObject.has(locationIdentifier)) {
				mLocation = jsonObject.getString(locationIdentifier);
			}
			String action = null;
			if(jsonObject.has(actionIdentifier) && jsonObject.getString(actionIdentifier).length() > 0) {
				action = jsonObject.getString(actionIdentifier);
			}
			boolean blank = false;
			if(jsonObject.has(blankIdentifier)) {
				blank = jsonObject.getString(blankIdentifier).equals(booleanActiveIdentifier);
			}
			// When the key is absent, authentication defaults to true here, while blank defaults
			// to false.
			boolean authenticated = true;
			if(jsonObject.has(authenticatedIdentifier)) {
				authenticated = jsonObject.getString(authenticatedIdentifier).equals(booleanActiveIdentifier);
			}
			// The link is built after mTitle is read, so its title follows the JSON title. With no
			// action, mActionLink stays null.
			if(action != null) {
				mActionLink = new SLActionLink(action, blank, authenticated);
				mActionLink.setTitle(mTitle);
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
	}
	
	public boolean isValid() {
		Date now = new Date();
		// isAvailable is checked first, so an unavailable menu returns false without reading the
		// dates.
		return isAvailable() && now.after(getStartsOn()) && now.before(getEndsOn());
	}

	public String getTitle() {
		return mTitle;
	}
	/**
	 * Setters change only this instance; the action link keeps the title it copied during parsing.
	 */
	public void setTitle(String title) {
		mTitle = title;
	}
	public String getImageURL() {
		return mImageURL;
	}
	public void setImageURL(String imageURL) {
		mImageURL = imageURL;
	}
	public Date getStartsOn() {
		return mStartsOn;
	}
	public void setStartsOn(Date startsOn) {
		mStartsOn = startsOn;
	}
	public Date getEndsOn() {
		return mEndsOn;
	}
	public void setEndsOn(Date endsOn) {
		mEndsOn = endsOn;
	}
	public boolean isAvailable() {
		return mAvailable;
	}
	public void setAvailable(boolean available) {
		mAvailable = available;
	}
	public String getLocation() {
		return mLocation;
	}
	public void setLocation(String location) {
		mLocation = location;
	}
	public SLActionLink getActionLink() {
		return mActionLink;
	}

}
