package fr.velrolin.kingjouet.models;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import fr.velrolin.kingjouet.config.KJConstants;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton keeping the live classes (Home, Menu, Config, Stats, Version, PushMessage) as the back
 * office serves them: a JSON array each, downloaded from the base URL plus the class name less its
 * "KJ" prefix and kept as it came in a file of its own. Callbacks and the
 * "<class name>.new_data_available" broadcasts run on the main thread.
 */
public class SLLiveObjects {
	private static SLLiveObjects sInstance;
	private Context mApplicationContext;
	private Handler mMainHandler;
	private Map<Class, String> mCustomURLs;

	public static SLLiveObjects getInstance(Context context) {
		if(sInstance == null) {
			sInstance = new SLLiveObjects(context);
		}
		return sInstance;
	}

	private SLLiveObjects(Context context) {
		mApplicationContext = context.getApplicationContext();
		mMainHandler = new Handler(Looper.getMainLooper());
		mCustomURLs = new HashMap<>();
	}

	/**
	 * Replaces the default URL of a class, as KJApplication does for the push messages of a
	 * signed-in customer.
	 */
	public void setURLForClass(Class liveClass, String URL) {
		mCustomURLs.put(liveClass, URL);
	}

	private String getURLForClass(Class liveClass) {
		if(mCustomURLs.containsKey(liveClass)) {
			return mCustomURLs.get(liveClass);
		}
		String name = liveClass.getSimpleName().replaceFirst("^KJ", "");
		return Uri.parse(KJConstants.getInstance(mApplicationContext).getBaseURL()).buildUpon().appendPath(name).build().toString();
	}

	private File getFileForClass(Class liveClass) {
		return new File(mApplicationContext.getFilesDir(), liveClass.getName() + ".json");
	}

	public void downloadForClass(Class liveClass) {
		downloadForClass(liveClass, null);
	}

	public void downloadForClass(final Class liveClass, final SLCallback callback) {
		Request request = new Request.Builder()
				.cacheControl(CacheControl.FORCE_NETWORK)
				.url(getURLForClass(liveClass))
				.build();

		new OkHttpClient().newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				finishDownload(liveClass, false, callback);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				String body = response.body().string();
				boolean success = false;
				if(response.code() == 200) {
					try {
						new JSONArray(body);
						// Written aside, then renamed, so a reader never sees half a file.
						File file = getFileForClass(liveClass);
						File newFile = new File(file.getPath() + ".new");
						OutputStream outputStream = new FileOutputStream(newFile);
						outputStream.write(body.getBytes("UTF-8"));
						outputStream.close();
						success = newFile.renameTo(file);
					}
					catch(Exception exception) {
						exception.printStackTrace();
					}
				}
				finishDownload(liveClass, success, callback);
			}
		});
	}

	private void finishDownload(final Class liveClass, final boolean success, final SLCallback callback) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				if(success) {
					LocalBroadcastManager.getInstance(mApplicationContext).sendBroadcast(new Intent(liveClass.getName() + ".new_data_available"));
				}
				if(callback != null) {
					if(success) {
						callback.onSuccess();
					}
					else {
						callback.onError();
					}
					callback.onComplete();
				}
			}
		});
	}

	private byte[] readBytesForClass(Class liveClass) {
		File file = getFileForClass(liveClass);
		if(!file.exists()) {
			return null;
		}
		try {
			DataInputStream inputStream = new DataInputStream(new FileInputStream(file));
			byte[] buffer = new byte[(int) file.length()];
			inputStream.readFully(buffer);
			inputStream.close();
			return buffer;
		}
		catch(Exception exception) {
			exception.printStackTrace();
			return null;
		}
	}

	/**
	 * The kept JSON text, "[]" when there is none.
	 */
	public String toJSONForClass(Class liveClass) {
		byte[] bytes = readBytesForClass(liveClass);
		try {
			return bytes == null ? "[]" : new String(bytes, "UTF-8");
		}
		catch(Exception exception) {
			return "[]";
		}
	}

	/**
	 * Lowercase hex SHA-1 of the kept text, as the back office's Stats gives it; null when there is
	 * none.
	 */
	public String getLocalSHA1ForClass(Class liveClass) {
		byte[] bytes = readBytesForClass(liveClass);
		if(bytes == null) {
			return null;
		}
		try {
			StringBuilder hash = new StringBuilder();
			for(byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
				hash.append(String.format("%02x", b));
			}
			return hash.toString();
		}
		catch(Exception exception) {
			exception.printStackTrace();
			return null;
		}
	}

	/**
	 * Each kept object built through the class's (Context, JSONObject) constructor, in order,
	 * holding those that are valid.
	 */
	public <T extends SLLiveObject> ArrayList<T> getAllValid(Class<T> liveClass) {
		ArrayList<T> objects = new ArrayList<T>();
		try {
			JSONArray array = new JSONArray(toJSONForClass(liveClass));
			Constructor<T> constructor = liveClass.getConstructor(Context.class, JSONObject.class);
			for(int index = 0; index < array.length(); index++) {
				try {
					T object = constructor.newInstance(mApplicationContext, array.getJSONObject(index));
					if(object.isValid()) {
						objects.add(object);
					}
				}
				catch(Exception exception) {
					// An entry that can't be read or judged (a missing date) is left out.
					exception.printStackTrace();
				}
			}
		}
		catch(Exception exception) {
			exception.printStackTrace();
		}
		return objects;
	}

}
