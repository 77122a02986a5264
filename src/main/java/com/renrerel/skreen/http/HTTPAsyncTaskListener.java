package com.renrerel.skreen.http;

import android.graphics.drawable.Drawable;

/**
 * The type parameters are not used by either method. The arguments are fixed to String, int and
 * Drawable.
 */
public interface HTTPAsyncTaskListener<S,R,D> {

	/**
	 * This is the callback function of the HttpAsyncClient once the request is successful.
	 * @param refStr - This is the reference identifier string set by the user when the HttpAsyncClient is created.
	 * @param resStr - This is the result string returned by the server.
	 * @param resDrawable - This is the native drawable object converted by the Inputstream response returned by the server.
	 */
	void onHTTPAsyncResSuccess(String refStr, String resStr, Drawable resDrawable);
	
	/**
	 * This is the callback function of the HttpAsyncClient once the request is failed.
	 * @param refStr - This is the reference identifier string set by the user when the HttpAsyncClient is created.
	 * @param errCode - The integer value of the HTTP error code.
	 * @param errMsg - The string value that describes the error message.
	 */
	void onHTTPAsyncResError(String refStr, int errCode, String errMsg);
}
