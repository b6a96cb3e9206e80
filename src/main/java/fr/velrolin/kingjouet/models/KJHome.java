/*
 * Turns one home-screen JSON object into a background colour, a display window, an image path,
 * mobile and tablet ratios and up to four action links. The inherited constructor calls fromJSON
 * at once. isValid later tests the current time against the parsed window, and the ratio used for
 * display is picked at the end of parsing from KJHelper's device check.
 */
package fr.velrolin.kingjouet.models;

import android.content.Context;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class KJHome extends SLLiveObject {

	public KJHome(Context context, JSONObject jsonObject) {
		super(context, jsonObject);
	}

	/**
	 * None of these fields has an initializer: fromJSON runs inside the superclass constructor,
	 * and an initializer would run afterwards and overwrite the parsed value.
	 */
	private String mBackgroundColor;
	private Date mStartsOn;
	private Date mEndsOn;
	private String mImageURL;
	private float mMobileRatio, mTabletRatio, mRatio;
	private ArrayList<SLActionLink> mActionLinks;
	
	public static String backgroundColorIdentifier = "couleur";
	public static String startsOnIdentifier = "date_debut";
	public static String endsOnIdentifier = "date_fin";
	public static String mobileRatioIdentifier = "ratioMob";
	public static String tabletRatioIdentifier = "ratioTab";
	/**
	 * Key templates: #X# is replaced by the slot number, so slot 2 reads action2, titre2, blank2
	 * and authentification2.
	 */
	public static String actionIdentifier = "action#X#";
	public static String actionDigitIdentifier = "#X#";
	public static String blankIdentifier = "blank#X#";
	public static String authenticatedIdentifier = "authentification#X#";
	public static String titleIdentifier = "titre#X#";
	public static String booleanActiveIdentifier = "1";
	public static String imageURLIdentifier = "fichier";
	public static String dateFormatIdentifier = "yyyy-MM-d";

	@Override
	public void fromJSON(JSONObject jsonObject) {
		
		KJHelper helper = KJHelper.getInstance(mApplicationContext);
		
		try {
			// Only a six-character value is kept, and it gets a '#' prefix: FF8800 becomes
			// #FF8800. Any other length leaves the colour null.
			if(jsonObject.has(backgroundColorIdentifier) && jsonObject.getString(backgroundColorIdentifier).length() == 6) {
				mBackgroundColor = String.format("#%s", jsonObject.getString(backgroundColorIdentifier));
			}
			if(jsonObject.has(startsOnIdentifier)) {
				mStartsOn = helper.stringWithFormatToDate(dateFormatIdentifier, jsonObject.getString(startsOnIdentifier));
			}
			if(jsonObject.has(endsOnIdentifier)) {
				mEndsOn = helper.stringWithFormatToDate(dateFormatIdentifier, jsonObject.getString(endsOnIdentifier));
			}
			if(jsonObject.has(mobileRatioIdentifier)) {
				mMobileRatio = BigDecimal.valueOf(jsonObject.getDouble(mobileRatioIdentifier)).floatValue();
			}
			if(jsonObject.has(tabletRatioIdentifier)) {
				mTabletRatio = BigDecimal.valueOf(jsonObject.getDouble(tabletRatioIdentifier)).floatValue();
			}
			if(jsonObject.has(imageURLIdentifier) && jsonObject.getString(imageURLIdentifier).length() > 0) {
				mImageURL = helper.tailorImagePath(jsonObject.getString(imageURLIdentifier));
			}
			// A new list is built on each call; if an earlier key throws, the catch is reached
			// first and the list is left unassigned.
			mActionLinks = new ArrayList<SLActionLink>();
			for(int index = 1; index <= 4; index++) {
				String indexString = String.valueOf(index);
				String action = null;
				if(jsonObject.has(actionIdentifier.replace(actionDigitIdentifier, indexString)) && jsonObject.getString(actionIdentifier.replace(actionDigitIdentifier, indexString)).length() > 0) {
					action = jsonObject.getString(actionIdentifier.replace(actionDigitIdentifier, indexString));
				}
				String title = null;
				if(jsonObject.has(titleIdentifier.replace(actionDigitIdentifier, indexString)) && jsonObject.getString(titleIdentifier.replace(actionDigitIdentifier, indexString)).length() > 0) {
					title = jsonObject.getString(titleIdentifier.replace(actionDigitIdentifier, indexString));
				}
				boolean blank = false;
				if(jsonObject.has(blankIdentifier.replace(actionDigitIdentifier, indexString))) {
					blank = jsonObject.getString(blankIdentifier.replace(actionDigitIdentifier, indexString)).equals(booleanActiveIdentifier);
				}
				boolean authenticated = false;
				if(jsonObject.has(authenticatedIdentifier.replace(actionDigitIdentifier, indexString))) {
					authenticated = jsonObject.getString(authenticatedIdentifier.replace(actionDigitIdentifier, indexString)).equals(booleanActiveIdentifier);
				}
				// A slot yields a link only when its action is non-empty, and its title, blank and
				// authentication keys are ignored otherwise. Filling slots 1 and 3 alone gives a
				// two-element list in slot order.
				if(action != null) {
					SLActionLink actionLink = new SLActionLink(action, blank, authenticated);
					actionLink.setTitle(title);
					mActionLinks.add(actionLink);
				}
			}
			// A ratio key that was never present leaves that field at 0, so the chosen ratio is 0
			// too.
			mRatio = helper.isTabletDevice() ? mTabletRatio : mMobileRatio;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
	}
	
	public boolean isValid() {
		Date now = new Date();
		// Both bounds are exclusive: at the exact start or end instant the entry is not valid.
		return now.after(getStartsOn()) && now.before(getEndsOn());
	}

	public String getBackgroundColor() {
		return mBackgroundColor;
	}
	public Date getStartsOn() {
		return mStartsOn;
	}
	public Date getEndsOn() {
		return mEndsOn;
	}
	public String getImageURL() {
		return mImageURL;
	}
	public float getMobileRatio() {
		return mMobileRatio;
	}
	public float getTabletRatio() {
		return mTabletRatio;
	}
	public float getRatio() {
		return mRatio;
	}
	public ArrayList<SLActionLink> getActionLinks() {
		return mActionLinks;
	}
	
}
