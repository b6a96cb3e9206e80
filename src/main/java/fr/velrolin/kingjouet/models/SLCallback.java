/*
 * Receives download outcomes through success, error and completion callbacks.
 */
package fr.velrolin.kingjouet.models;

public interface SLCallback {
	
	public void onSuccess();
	public void onError();
	public void onComplete();

}
