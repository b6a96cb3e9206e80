/*
 * Holds the minimum and latest app version strings from stored JSON, plus the installed version
 * name from the package manager. The shared instance loads every stored version object when it is
 * built, and later reloads merge over the current values.
 */
package fr.velrolin.kingjouet.models;

import android.content.Context;
import android.content.pm.PackageInfo;

import org.json.JSONArray;
import org.json.JSONObject;

public class KJVersion extends SLLiveObject {

	private String mMinimumVersion;
	private String mLastVersion;
	
	private static String minimumVersionIdentifier = "version_minimum";
	private static String lastVersionIdentifier = "derniere_version";
	
	private static KJVersion sInstance;
	
	/**
	 * Created from the first context passed and reused after that. It does not reload on its own.
	 */
	public static KJVersion getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new KJVersion(context);
		}
		return sInstance;
	}
	
	public KJVersion(Context context, JSONObject jsonObject) {
		super(context, jsonObject);
	}
	
	public KJVersion(Context context) {
		super(context);
		reloadVersionInformation();
	}

	@Override
	public void fromJSON(JSONObject jsonObject) {
		
		try {
			// An empty or absent value leaves the previous value in place, so reloading never
			// clears a version.
			if(jsonObject.has(minimumVersionIdentifier) && jsonObject.getString(minimumVersionIdentifier).length() > 0) {
				mMinimumVersion = jsonObject.getString(minimumVersionIdentifier);
			}
			if(jsonObject.has(lastVersionIdentifier) && jsonObject.getString(lastVersionIdentifier).length() > 0) {
				mLastVersion = jsonObject.getString(lastVersionIdentifier);
			}
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}
		
	}
	
	public void reloadVersionInformation() {
		try {
			JSONArray allVersionObjectsJSON = new JSONArray(SLLiveObjects.getInstance(mApplicationContext).toJSONForClass(KJVersion.class));
			// Objects are applied in array order, so for each key the last non-empty value wins.
			for(int index = 0; index < allVersionObjectsJSON.length(); index++) {
				JSONObject objectJSON = allVersionObjectsJSON.getJSONObject(index);
				fromJSON(objectJSON);
			}
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}
	}
	
	public String getMinimumVersion() {
		return mMinimumVersion;
	}
	public String getLastVersion() {
		return mLastVersion;
	}
	
	public String getCurrentVersion() {
		String versionName = null;
		try {
			// Flags of 0 request no extra package data; any failure makes this return null.
			PackageInfo packageInfo = mApplicationContext.getPackageManager().getPackageInfo(mApplicationContext.getPackageName(), 0);
			versionName = packageInfo.versionName;
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}
		return versionName;
	}

}
