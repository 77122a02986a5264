/*
 * Runs one HTTP GET or POST on a background thread and reports the outcome to a listener. Callers
 * set up the request with the constructor, setters and add methods, then start the task.
 * doInBackground picks a handler by method, and that handler builds the URL, headers and body,
 * then calls executeRequest, which sends the request and stores the status, the text or image, and
 * any failure in fields. onPostExecute then checks isSuccess and calls either the success or the
 * error method of the listener with the caller's refStr. The getters read those same fields, so
 * they hold results only after the task has run.
 */
package com.renrerel.skreen.http;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class HTTPAsyncClient extends AsyncTask<Void, Void, Void>{

	private static final String TAG = HTTPAsyncClient.class.getSimpleName()+":";
	
	/**
	 * Starts true and is set false only by an exception, a missing appContext for an image, or a
	 * failed image decode, so an error status with a text body such as 404 still reaches the
	 * success callback.
	 */
	private boolean isSuccess;
	private HTTPAsyncTaskListener<Boolean, String, Drawable> callback;
	/**
	 * Passed back unchanged to both listener methods so one listener can tell several requests
	 * apart.
	 */
	private String refStr;
	private String reqURL;
	private HttpRequestMethod reqMethod;
	private ArrayList<NameValuePair> reqParams;
	private ArrayList<NameValuePair> reqHeaders;
	private ArrayList<NameValuePair> queryStringParams;
	private String responseString;
	private Drawable responseDrawable;
	/**
	 * Holds the HTTP status, or 1000 for SSL errors, 1001 for other I/O errors, 1002 for any other
	 * exception and 1003 when closing the stream fails; stays 0 if no response arrived.
	 */
	private int responseCode;
	private String errorMsg;
	/**
	 * Kept as a field so getResponseInputstream can return it, but executeRequest closes it before
	 * the task ends.
	 */
	private InputStream instream;
	private String bodyStr;
	/**
	 * In a POST each later entity replaces the earlier one: the byte array wins over the text
	 * body, which wins over form params.
	 */
	private byte[] bodyByteArray;
	
	private Context appContext;
	private Bitmap mBitmap;
	
	/**
	 * cancel(true) may interrupt the worker thread if the task is running; a null argument does
	 * nothing.
	 */
	public static void resetHTTPAsyncClient(HTTPAsyncClient httpClient) {
		if (httpClient != null){
			httpClient.cancel(true);
			httpClient = null;
		}
	}
	
	public HTTPAsyncClient(String refStr, String reqURL, HTTPAsyncTaskListener<Boolean, String, Drawable> callback) {
		this.isSuccess = true;
		this.refStr = refStr;
		// Trimmed once here; a null URL throws at this line.
		this.reqURL = reqURL.trim();
		this.callback = callback;
		this.reqMethod = HttpRequestMethod.GET;
		this.reqParams = new ArrayList<NameValuePair>();
		this.reqHeaders = new ArrayList<NameValuePair>();
		this.queryStringParams = new ArrayList<NameValuePair>();
	}
	
	public void setRequestMethod(HttpRequestMethod reqMethod){
		this.reqMethod = reqMethod;
	}
	
	public void setAppContext(Context appContext){
		this.appContext = appContext;
	}
	
	/**
	 * For GET these go into the query string ahead of queryStringParams; for POST they become the
	 * form body. Duplicate names are kept and sent twice.
	 */
	public void addParam(String name, String value) {
		reqParams.add(new BasicNameValuePair(name, value));
	}

	public void addQueryStringParam(String name, String value) {
		queryStringParams.add(new BasicNameValuePair(name, value));
	}
	
	public void addHeader(String name, String value) {
		reqHeaders.add(new BasicNameValuePair(name, value));
	}
	
	/**
	 * Used only by POST, where it is sent as application/json; GET ignores it.
	 */
	public void addBodyText(String bodyStr){
		this.bodyStr = bodyStr;
	}
	
	public void addBodyByteArray(byte[] bodyByteArray){
		this.bodyByteArray = bodyByteArray;
	}
	
	/**
	 * Runs on the worker thread; it leaves its results in fields rather than returning them.
	 */
	protected Void doInBackground(Void... params) {
		switch (reqMethod) {
		case GET:
			handleGetRequestMethod();
			break;
		case POST:
			handlePostRequestMethod();
			break;
		default:
			break;
		}
		return null;
	}

	/**
	 * Runs on the UI thread after doInBackground, so listener methods are called there.
	 */
	protected void onPostExecute(Void result) {
		if (isSuccess) {
			callbackSuccess();
		} else {
			callbackFailure();
		}
    }
	
	private void handleGetRequestMethod() {
		String combinedParams = "";
		ArrayList<NameValuePair> allParams = new ArrayList<NameValuePair>();
		allParams.addAll(reqParams);
		allParams.addAll(queryStringParams);
		// Example: reqParams a=1 and query param b="x y" give "?a=1&b=x+y". Values are URL encoded
		// but names are not.
		if (allParams.size() > 0) {
			combinedParams += "?";
			for (NameValuePair p : allParams) {
				String paramString = "";
				try {
					paramString = p.getName() + "="
							+ URLEncoder.encode(p.getValue(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "handleGetRequestMethod(): " + e.getMessage());
					errorMsg = e.getMessage();
					callbackFailure();
					return;
				}
				// A length above 1 means a pair already follows the "?", so an ampersand is needed
				// before the next one.
				if (combinedParams.length() > 1) {
					combinedParams += "&" + paramString;
				} else {
					combinedParams += paramString;
				}
			}
		}

		// Changes reqURL itself, so getRequestURL and the log lines show the full URL with the
		// query.
		reqURL += combinedParams;
		HttpGet request = new HttpGet(reqURL);

		for (NameValuePair h : reqHeaders) {
			Log.i(TAG, "! addHeader getName" + h.getName());
			request.addHeader(h.getName(), h.getValue());
		}

		Log.i(TAG, "URL request with GET");
		Log.i(TAG, "URL: " + reqURL);
		Log.i(TAG, "reqParams: " + reqParams);
		Log.i(TAG, "reqHeaders: " + reqHeaders.size());

		executeRequest(request, reqURL);
	}

	private void handlePostRequestMethod() {
		// Built from the bare URL first; setURI below points it at the URL with the query string.
		HttpPost request = new HttpPost(reqURL);
		for (NameValuePair h : reqHeaders) {
			request.addHeader(h.getName(), h.getValue());
		}
		
		String combinedParams = "";
		if (queryStringParams.size() > 0) {
			combinedParams += "?";
			for (NameValuePair p : queryStringParams) {
				String paramString = "";
				try {
					paramString = p.getName() + "="
							+ URLEncoder.encode(p.getValue(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "handlePostRequestMethod(): " + e.getMessage());
					errorMsg = e.getMessage();
					callbackFailure();
					return;
				}
				if (combinedParams.length() > 1) {
					combinedParams += "&" + paramString;
				} else {
					combinedParams += paramString;
				}
			}
		}
		
		// The query string is appended to reqURL, so the request is sent to the final URL.
		reqURL += combinedParams;
		request.setURI(URI.create(reqURL));
		if (!reqParams.isEmpty()) {
			try {
				// Sends reqParams as an application/x-www-form-urlencoded body in UTF-8.
				request.setEntity(new UrlEncodedFormEntity(reqParams, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "handlePostRequestMethod(): " + e.getMessage());
				errorMsg = e.getMessage();
				callbackFailure();
				return;
			}
		}
		
		if(bodyStr != null){
			StringEntity entity = null;
			try {
				entity = new StringEntity(bodyStr, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "handlePostRequestMethod(): " + e.getMessage());
				errorMsg = e.getMessage();
				callbackFailure();
				return;
			}
			if(entity != null){
				entity.setContentType("application/json");
				request.setEntity(entity);
			}
		}
		
		// Sent as image/jpeg whatever the bytes are, replacing any form or text entity set above.
		if(bodyByteArray != null){
			ByteArrayEntity entity = new ByteArrayEntity(bodyByteArray);
			entity.setContentType("image/jpeg");
			request.setEntity(entity);
		}
		
		Log.i(TAG, "URL request with POST");
		Log.i(TAG, "URL: " + reqURL);
		Log.i(TAG, "reqParams: " + reqParams);
		Log.i(TAG, "reqHeaders: " + reqHeaders.size());
		executeRequest(request, reqURL);
	}
	
	private void executeRequest(HttpUriRequest request, String url) {
		
		HttpParams httpParameters = new BasicHttpParams();
		// Set the timeout in milliseconds until a connection is established.
		int timeoutConnection = 30000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		
		// A new client is made for each request and shut down in the finally block below.
		HttpClient client = new DefaultHttpClient(httpParameters);

		try {
			HttpResponse httpResponse = client.execute(request);
			// The reason phrase is stored even on success, so errorMsg holds text such as "OK"
			// after a good request.
			responseCode = httpResponse.getStatusLine().getStatusCode();
			errorMsg = httpResponse.getStatusLine().getReasonPhrase();
			
			HttpEntity entity = httpResponse.getEntity();

			if (entity != null) {
				// The check matches any content type containing "image". A response with no
				// Content-Type header is read as text.
				if (entity.getContentType() != null && (entity.getContentType().getValue().contains("image")
						|| entity.getContentType().getValue()
								.contains("image/png"))) {
					// Without a context no BitmapDrawable can be made, so the call fails with
					// responseCode still set to the HTTP status.
					if (appContext == null){
						responseString = null;
						responseDrawable = null;
						isSuccess = false;
						return;
					}
					// Reads the whole image into memory so the decoder gets a repeatable stream.
					BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(
							entity);
					instream = bufHttpEntity.getContent();

					Bitmap bitmap = BitmapFactory.decodeStream(instream);
					// A failed decode is reported once, as a failure, from onPostExecute.
					if(bitmap == null){
						isSuccess = false;
					} else {
						responseString = null;
						responseDrawable = new BitmapDrawable(appContext.getResources(), bitmap);
					}
				} else {
					// A text body is read fully and the stream closed inside
					// convertStreamToString.
					instream = entity.getContent();
					responseString = convertStreamToString(instream);
					responseDrawable = null;
				}
				instream.close();
			}
		}catch(SSLPeerUnverifiedException sslException){
			// SSLPeerUnverifiedException must be caught before SSLException, and both before
			// IOException, because each one extends the next.
			responseCode = 1000;
			Log.w(TAG, "executeRequest(): SSLPeerUnverifiedException: " + responseCode );
			Log.w(TAG, "executeRequest(): SslException:" + sslException.getMessage());
			errorMsg = sslException.getMessage();
			isSuccess = false;
		}catch(SSLException sslException){
			responseCode = 1000;
			Log.w(TAG, "executeRequest(): sslException " + responseCode );
			Log.w(TAG, "executeRequest(): SslException" + sslException.getMessage());
			errorMsg = sslException.getMessage();
			isSuccess = false;
		}
		catch (IOException e) {
			Log.i(getClass().getSimpleName(), "ioException");
			errorMsg = e.getMessage();
			responseCode = 1001;
			isSuccess = false;
		} catch (Exception e) {
			Log.e(TAG, "executeRequest(): Exception:" + e.getMessage());
			errorMsg = e.getMessage();
			responseCode = 1002;
			isSuccess = false;
		} finally {
			// On the normal path the stream is already closed, so this second close covers the
			// paths where an exception skipped the close above.
			if (instream != null) {
				try {
					instream.close();
				} catch (Exception e) {
					Log.e(TAG, "executeRequest(): Exception:" + e.getMessage());
					errorMsg = e.getMessage();
					responseCode = 1003;
					isSuccess = false;
				}
			}
			// Every path, failed or not, releases the client's connections here.
			client.getConnectionManager().shutdown();
		}
	}
			
	/**
	 * Reads the text with the platform default charset and drops the line breaks, so "a\nb"
	 * becomes "ab". A read error is thrown to the caller.
	 */
	private static String convertStreamToString(InputStream is) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}

	/**
	 * For a text reply the drawable is null, for an image the string is null, and with no body
	 * both are null.
	 */
	private void callbackSuccess() {
		if (callback == null) {
			Log.e(TAG, "callbackSuccess(): callback not set");
			return;
		}
		Log.i(TAG, "Response Successful(URL): " + reqURL);
		Log.i(TAG, "RefStr: " + refStr);
		Log.i(TAG, "ResponseCode: " + responseCode);
		Log.i(TAG, "ResponseString: " + responseString);
		Log.i(TAG, "Drawable: " + responseDrawable);
		callback.onHTTPAsyncResSuccess(refStr, responseString, responseDrawable);
	}

	/**
	 * errMsg may be an exception message or the HTTP reason phrase, and either can be null.
	 */
	private void callbackFailure() {
		if (callback == null) {
			Log.e(TAG, "callbackFailure(): callback not set");
			return;
		}
		Log.i(TAG, "Response Failed(URL): " + reqURL);
		Log.i(TAG, "RefStr: " + refStr);
		Log.i(TAG, "ResponseCode: " + responseCode);
		Log.i(TAG, "Error: " + errorMsg);
		callback.onHTTPAsyncResError(refStr, responseCode, errorMsg);
	}

	public enum HttpRequestMethod {
		GET, POST
	}
	
	/**
	 * Written on the worker thread; read it only after onPostExecute has run.
	 */
	public String getResponseString() {
		return this.responseString;
	}
	
	public Drawable getResponseDrawable() {
		return this.responseDrawable;
	}

	public String getErrorMessage() {
		return this.errorMsg;
	}
	
	public int getResponseCode() {
		return this.responseCode;
	}

	/**
	 * The stream has been closed by the time the task finishes, so it gives no further data.
	 */
	public InputStream getResponseInputstream(){
		return instream;
	}
	
	public String getRequestURL(){
		return reqURL;
	}
	
	/**
	 * The bounds options o are never used for decoding, so outHeight and outWidth stay 0 and scale
	 * is always 1. The image is re-encoded as JPEG at quality 100 and decoded again. Any failure
	 * returns null.
	 */
	public Bitmap decodeUri(InputStream instream) {
		try {
			 // The cast below needs a BitmapDrawable; any other result throws, and the catch
			 // returns null.
			 Drawable d=Drawable.createFromStream(instream,null);
				BitmapFactory.Options o = new BitmapFactory.Options();
				o.inJustDecodeBounds = true;
			     final int REQUIRED_SIZE = 500;
			     int scale = 1;
			     if (o.outHeight > REQUIRED_SIZE || o.outWidth > REQUIRED_SIZE) {
			      scale = (int)Math.pow(2, Math.round(Math.log(REQUIRED_SIZE / 
			         (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			     }

			     BitmapFactory.Options o2 = new BitmapFactory.Options();
			     o2.inSampleSize = scale;
			     mBitmap = ((BitmapDrawable)d).getBitmap();
			    ByteArrayOutputStream os = new ByteArrayOutputStream();
			    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100,
			                    new ByteArrayOutputStream());
			    // Compresses into os, whose bytes are decoded back into mBitmap on the next line.
			    mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
			    mBitmap= BitmapFactory.decodeByteArray(os.toByteArray(), 0, os.toByteArray().length);
		} catch (Exception e) {
			e.printStackTrace();
			mBitmap = null;
		}
		return mBitmap;
	}
	
}
