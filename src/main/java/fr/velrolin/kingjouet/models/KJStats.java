/*
 * Keeps a single instance that holds remote content hashes for the home, menu and config classes
 * and uses them to decide what to download again. Construction and each successful update re-read
 * the stored stats object. Each remote hash is then compared with the local one from
 * SLLiveObjects, and a download starts for every class whose hash is missing or different.
 */
package fr.velrolin.kingjouet.models;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

public class KJStats extends SLLiveObject {

	private static KJStats sInstance;
	/**
	 * Guards update against overlapping downloads and is reset only in onComplete.
	 */
	private boolean mUpdating = false;
	private String mRemoteHomeHash;
	private String mRemoteMenuHash;
	private String mRemoteConfigHash;
	
	private static String homeHashIdentifier = "Home";
	private static String menuHashIdentifier = "Menu";
	private static String configHashIdentifier = "Config";
	
	/**
	 * The context from the first call is the one kept.
	 */
	public static KJStats getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new KJStats(context);
		}
		return sInstance;
	}
	
	public KJStats(Context context) {
		super(context);
		invalidateCachedObjects();
	}
	
	public void fromJSON(JSONObject jsonObject) {

		try {
			if(jsonObject.has(homeHashIdentifier)) {
				mRemoteHomeHash = jsonObject.getString(homeHashIdentifier);
			}
			if(jsonObject.has(menuHashIdentifier)) {
				mRemoteMenuHash = jsonObject.getString(menuHashIdentifier);
			}
			if(jsonObject.has(configHashIdentifier)) {
				mRemoteConfigHash = jsonObject.getString(configHashIdentifier);
			}
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}

	}
	
	public void update() {
		if(!mUpdating) {
			mUpdating = true;
			SLLiveObjects.getInstance(mApplicationContext).downloadForClass(KJStats.class, new SLCallback() {

				@Override
				public void onSuccess() {
					invalidateCachedObjects();
				}

				@Override
				public void onError() {
				}

				@Override
				public void onComplete() {
					mUpdating = false;
				}
				
			});
		}
	}
	
	private void invalidateCachedObjects() {
		try {
			String kjStatsObjectJSON = SLLiveObjects.getInstance(mApplicationContext).toJSONForClass(KJStats.class);
			JSONArray kjStatsObjectsJSON = new JSONArray(kjStatsObjectJSON);
			// Only the first stored object is read. An empty array throws here, and the catch then
			// skips every hash check.
			JSONObject kjStatsObjectJSONObject = kjStatsObjectsJSON.getJSONObject(0);
			fromJSON(kjStatsObjectJSONObject);
			SLLiveObjects liveObjectService = SLLiveObjects.getInstance(mApplicationContext);
			String localHomeHash = liveObjectService.getLocalSHA1ForClass(KJHome.class);
			// A null local hash forces a download, and so does a missing remote hash, since
			// equals(null) is false.
			if(localHomeHash == null || !localHomeHash.equals(mRemoteHomeHash)) {
				liveObjectService.downloadForClass(KJHome.class);
			}
			String localMenuHash = SLLiveObjects.getInstance(mApplicationContext).getLocalSHA1ForClass(KJMenu.class);
			if(localMenuHash == null || !localMenuHash.equals(mRemoteMenuHash)) {
				liveObjectService.downloadForClass(KJMenu.class);
			}
			String localConfigHash = SLLiveObjects.getInstance(mApplicationContext).getLocalSHA1ForClass(KJConfig.class);
			if(localConfigHash == null || !localConfigHash.equals(mRemoteConfigHash)) {
				liveObjectService.downloadForClass(KJConfig.class, new SLCallback() {
					
					@Override
					public void onSuccess() {
						// Only a config download that succeeds refreshes KJConfig; the home and
						// menu downloads are started without a callback.
						KJConfig.getInstance(mApplicationContext).refresh();
					}
					
					@Override
					public void onError() {
						
					}

					@Override
					public void onComplete() {
						
					}
					
				});
			}
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}
	}

}
