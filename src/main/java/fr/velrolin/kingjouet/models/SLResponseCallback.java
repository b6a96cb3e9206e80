package fr.velrolin.kingjouet.models;

/**
 * Callback of the API calls that hand on the HTTP status and, on success, the response body.
 */
public interface SLResponseCallback {

	public void onSuccess(int statusCode, String responseBody);
	public void onError(int statusCode);
	public void onComplete();

}
