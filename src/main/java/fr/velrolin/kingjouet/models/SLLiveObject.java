/*
 * Base for JSON-backed models that keeps the application context. The JSON constructor calls the
 * subclass fromJSON before subclass field initializers run, and isValid defaults to true.
 */
package fr.velrolin.kingjouet.models;

import android.content.Context;

import org.json.JSONObject;

public abstract class SLLiveObject {

	protected Context mApplicationContext;

	public SLLiveObject(Context context) {
		mApplicationContext = context.getApplicationContext();
	}

	public SLLiveObject(Context context, JSONObject jsonObject) {
		this(context);
		fromJSON(jsonObject);
	}

	public abstract void fromJSON(JSONObject jsonObject);

	public boolean isValid() {
		return true;
	}

}
