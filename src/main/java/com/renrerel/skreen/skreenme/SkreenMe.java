/*
 * Shares the host activity's screen with a remote server. An open request signed with an HMAC
 * token returns a session id; after that, a one-second timer repeatedly captures the root view on
 * the UI thread, turns the bitmap into little-endian pixel bytes, encodes them through the native
 * ScreenShareApi (a full frame first, then differences) and posts the result to the session's send
 * URL. Results of the open, send and close requests come back through the HTTPAsyncTaskListener
 * callbacks, which are routed by a reference string and drive the SessionState field. Callers must
 * call initSkreenMe before openSkreenMeSession, and closeSkreen only proceeds once the open
 * response has set the state to connected.
 */
package com.renrerel.skreen.skreenme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.renrerel.skreen.http.HTTPAsyncClient;
import com.renrerel.skreen.http.HTTPAsyncTaskListener;
import com.renrerel.skreen.listener.SkreenMeListener;
import com.renrerel.skreen.skreenme.jni.ScreenShareApi;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class SkreenMe implements HTTPAsyncTaskListener<Boolean, String, Drawable> {
	/**
	 * INIT after init or a failed open, CONNECTING while the open request is in flight, CONNECTED
	 * once the server returns an id, DISCONNECTING only briefly inside closeSkreen, and
	 * DISCONNECTED once the close request has been issued.
	 */
	public enum SessionState {
		INIT_SKREENME,
		CONNECTING_SKREENME,
		CONNECTED_SKREENME,
		DISCONNECTING_SKREENME,
    DISCONNECTED_SKREENME
	};

	private static final String TAG = SkreenMe.class.getSimpleName() + ":";
	
	/** screen-share server, read once from the system property skreenme.server **/
	private static final String SkreenServer = System.getProperty("skreenme.server", "https://go.screenshare.example");
	/**
	 * The open URL is used as is, while the send and close URLs get the session id appended, so a
	 * session "abc" posts frames to SendSkreenUrl + "abc".
	 */
	private static final String openSkreenUrl = SkreenServer + "/api/v1/open/";
	private static final String SendSkreenUrl = SkreenServer + "/api/v1/send/";
	private static final String CloseSkreenUrl = SkreenServer + "/api/v1/close/";
	/**
	 * Each request carries one of these reference strings, and the callbacks compare against them
	 * to tell which request finished.
	 */
	private static final String OpenSkreenReq = "OpenSkreenReq";
	private static final String SendSkreenReq = "SendSkreenReq";
	private static final String CloseSkreenReq = "CloseSkreenReq";
  private static final String SkreenMeCloseError = "Could not close screen sharing. Please try again.";
  
  // skreen me library process the capture image
  private ScreenShareApi screenShareApi;
  /**
   * Set by openSkreenMeSession, passed to the native encoder and included in the signed open
   * token.
   */
  private int screenWidth;
  private int screenHeight;
  
	/**
	 * Degrees sent as the rotation query parameter with every frame: 180 for landscape, 90 for
	 * portrait, and 0 until an orientation has been given.
	 */
	private int rotation;

  /** skreen me session state **/
  private SessionState sessionState;

  /** skreen me app key and app secret **/
	private String skreenMeAppKey;
	private String skreenMeAppSecret;
	
	/** listener **/
	private SkreenMeListener skreenMeListener;
	
  /** skreen me unique id for the sharing session **/
	private String mSkreenMeId;
  private Context mContext;

	/**
	 * Volatile because kaptureScreen writes these on the UI thread while processBitmap and
	 * sendSkreen read them on the timer thread.
	 */
	private volatile Bitmap mCurrentSkreen;
  /**
   * Holds the encoded output of the latest frame; both send callbacks clear it, whether the send
   * succeeded or failed.
   */
  private volatile byte[] mDiffImage;
  private volatile byte[] currentImage;
  private Timer timer;

  /**
   * Chooses encodeFrame for the first frame of a session and encodeFrameDifference after that;
   * closeSkreen sets it back to true so the next session starts with a full frame.
   */
  private AtomicBoolean mFirst = new AtomicBoolean(true);
  /**
   * Timer period in milliseconds: 1*1000 gives one capture attempt per second.
   */
  private static final int CAPTURE_SKREEN_DELAY = 1*1000;

  /**
   * Last old and new orientation values passed to changeOrientation.
   */
  private int mPreviousConfig;
  private int mCurrentConfig;
  
  /**
   * Set to false by the static block when either native library fails to load, and reported to the
   * listener by initSkreenMe.
   */
  private static Boolean sArchSupported = true;
  
  static {
    // The libraries load once per class load, in this order; an UnsatisfiedLinkError from either
    // one is caught, so the class still loads.
    try {
      System.loadLibrary("stlport_shared");
      System.loadLibrary("skreenme");
    } catch (UnsatisfiedLinkError ule) {
      Log.e(TAG, "lib not supported on this arch");
      sArchSupported = false;
    }
  }

  /**
   * constructor
   * @param context
   */
  public SkreenMe(Context context) {
    // sendScreenUpdate casts this context to Activity, so screen capture needs an Activity here.
    mContext = context;
    mSkreenMeId = null;
  }

  /**
   * init skreen me
   * @param listener -- callback to send back events
   * @param skreenMeAppKey 
   * @param skreenMeAppSecret
   */
  public SkreenMe initSkreenMe(SkreenMeListener listener, String skreenMeAppKey, String skreenMeAppSecret) {
    // Resets the state to INIT and clears any session id so that an open is accepted, and returns
    // this so calls can be chained.
    this.skreenMeListener = listener;
    this.sessionState = SessionState.INIT_SKREENME;
    this.mSkreenMeId = null;
    this.skreenMeAppKey = skreenMeAppKey;
    this.skreenMeAppSecret = skreenMeAppSecret;

    // The unsupported-arch event is only reported and does not return, so the rest of init still
    // runs.
    if (!sArchSupported) {
      skreenMeListener.onArchNotSupported();
    }
    
    // getSelfActivity must return an activity with a window. A hardware-accelerated root view is
    // switched to a software layer; this is the same view kaptureScreen later reads through its
    // drawing cache.
    View rootView = skreenMeListener.getSelfActivity().getWindow().getDecorView().getRootView();
    if (rootView.isHardwareAccelerated()) {
      Log.v(TAG, "initSkreenMe#hardwareAccelerated");
      rootView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    return this;
  }
 
  /**
   * init skreen me
   * @param listener -- callback to send back events
   * @param skreenMeAppKey 
   * @param skreenMeAppSecret
   * @param currentOrientation
   */
  public SkreenMe initSkreenMe(SkreenMeListener listener, 
                                   String skreenMeAppKey, String skreenMeAppSecret, 
                                   int currentOrientation) {
    initSkreenMe(listener, skreenMeAppKey, skreenMeAppSecret);
    
    // Orientation values other than landscape or portrait leave rotation at its previous value.
    if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
      rotation = 180;
    } else if (currentOrientation== Configuration.ORIENTATION_PORTRAIT) {
      rotation = 90;
    }

    return this;
  }
 
  /**
   * start session to share the screen
   * @param contentName - mirror application name
   * @param screenWidth - width of the phone screen
   * @param screenHeight - height of the phone screen
   */
  public boolean openSkreenMeSession(String contentName, final int screenWidth, final int screenHeight) {
    // With no listener there is nowhere to report, so this check only logs; the later checks
    // report through onSkreenMeFailure.
    if (skreenMeListener == null) {
      Log.e(TAG, "openSkreenMeSession: listener not set");
      return false;
    }
  
    if (skreenMeAppKey == null ||
        skreenMeAppSecret == null) {
      Log.e(TAG, "openSkreenMeSession: skreen me app key/secret is nil");
      skreenMeListener.onSkreenMeFailure("openSkreenMeSession: skreen me app key/secret is null..");
      return false;
    }

    // Rejects an open while a session is connecting, connected or disconnecting.
    if (this.sessionState != SessionState.INIT_SKREENME &&
        this.sessionState != SessionState.DISCONNECTED_SKREENME) {
      Log.e(TAG, "openSkreenMeSession: invalid session state to begin");
      skreenMeListener.onSkreenMeFailure("Error: openSkreenMeSession: invalid session state to begin..");
      return false;
    }
  
    // Set before the native start, and each failure path below that resets it goes back to INIT.
    this.sessionState = SessionState.CONNECTING_SKREENME;

    this.screenWidth = screenWidth;
    this.screenHeight = screenHeight; 

    try {
      this.screenShareApi = new ScreenShareApi();
      // If this fails, the state goes back to INIT, so the user can open again.
      this.screenShareApi.StarScreenShare(this.screenWidth, this.screenHeight);
    } catch (Exception e) {
      Log.e(TAG, "openSkreenMeSession: error creating screen share obj. msg:" + e.getMessage());
      this.sessionState = SessionState.INIT_SKREENME;
      skreenMeListener.onSkreenMeFailure("Error: openSkreenMeSession: error creating screen share obj. msg:" + e.getMessage());
      return false;
    }

    try {
      // Whole seconds since the epoch, so a clock reading of 12345 ms gives 12.
      Long time = new Date().getTime() / 1000;
      // The signed text repeats the body fields joined by colons, with the name URL-encoded as in
      // the body, e.g. 720:1280:My+App:12:key.
      String keyText = "" + screenWidth + ":" + 
                      screenHeight + ":" + 
                      URLEncoder.encode(contentName, "utf-8") + ":" + 
                      time + ":" + 
                      skreenMeAppKey;
      String auth_token = getHMACToken(keyText);
      if (auth_token == null) {
        skreenMeListener.onSkreenMeFailure("error generating auth token");
        return false;
      }
      String body = "width=" + screenWidth + "&height=" + screenHeight + 
                    "&name=" + URLEncoder.encode(contentName, "utf-8") + 
                    "&time=" + time + 
                    "&app_key=" +  skreenMeAppKey + 
                    "&auth_token=" + auth_token;

      // execute starts the request asynchronously, so true only means it was sent; the session
      // opens later in onHTTPAsyncResSuccess.
      HTTPAsyncClient httpReq = new HTTPAsyncClient(OpenSkreenReq, openSkreenUrl, this);
      httpReq.addHeader("content-type", "application/x-www-form-urlencoded");
      httpReq.addBodyText(body);
      httpReq.setRequestMethod(HTTPAsyncClient.HttpRequestMethod.POST);
      httpReq.execute();

      return true;

    } catch (Exception e) {
      Log.e(TAG, "openSkreenMeSession: error while initializing skreen " + e.getMessage());
      this.sessionState = SessionState.INIT_SKREENME;
      skreenMeListener.onSkreenMeFailure("Error: openSkreenMeSession: error while initializing skreen " + e.getMessage());
      return false;

    }
  }


  /**
   * start async task to send data to the server
   * @param diffBytes
   */
  private void sendSkreen(final byte[] diffBytes) {
    // Skips null or empty encoder output, so a tick that produced no frame sends nothing.
    if(diffBytes == null || diffBytes.length == 0) {
      return;
    }

    Log.i(TAG, "sendSkreen: sending data of length: " + diffBytes.length + " bytes");

    // Relies on mSkreenMeId having been set by a successful open response.
    final String reqURL = SendSkreenUrl + mSkreenMeId;
    
    final HTTPAsyncClient httpReq = new HTTPAsyncClient(SendSkreenReq, reqURL, this);
    // rotation is read at send time, so an orientation change applies from the next frame.
    httpReq.addQueryStringParam("rotation", String.valueOf(rotation));
    httpReq.addBodyByteArray(diffBytes);
    httpReq.setRequestMethod(HTTPAsyncClient.HttpRequestMethod.POST);
    httpReq.execute();
  } 

  /**
   * current session state
   * @return session state
   */
  public SessionState getCurrentSessionState() {
    return this.sessionState;
  }

  /**
   * close skreen me session
   */
  public void closeSkreen() {
    // Only a connected session is closed; any other state reports the fixed close error message.
    if (this.sessionState != SessionState.CONNECTED_SKREENME) {
      Log.w(TAG, "closeSkreen: session is not connected, so not going ahead with close procedure");
      skreenMeListener.onSkreenMeSessionCloseError(SkreenMeCloseError);
      return;
    }
   
    this.sessionState = SessionState.DISCONNECTING_SKREENME;
    // The timer exists here, because the open response that set CONNECTED also created it.
    timer.cancel();
    timer = null;
    // Frees the encoder; a capture that is still running then finds it closed and sends nothing.
    screenShareApi.closeScreenShare();

    Long time = new Date().getTime() / 1000;
    // The close token signs id:time:app_key with the same time that is sent in the body.
    String keyText = "" + mSkreenMeId + ":" + time + ":" + skreenMeAppKey;
    String auth_token = getHMACToken(keyText);
    if (auth_token == null) {
      skreenMeListener.onSkreenMeFailure("error generating auth token");
      return;
    }
    String body = "time=" + time + 
                  "&app_key=" + skreenMeAppKey + 
                  "&auth_token=" + auth_token;

    String reqURL = CloseSkreenUrl + mSkreenMeId;
    HTTPAsyncClient httpReq = new HTTPAsyncClient(CloseSkreenReq, reqURL, this);
    httpReq.addHeader("content-type", "application/x-www-form-urlencoded");
    httpReq.addBodyText(body);
    httpReq.setRequestMethod(HTTPAsyncClient.HttpRequestMethod.POST);
    httpReq.execute();
  
    // The state becomes DISCONNECTED as soon as the request is issued, so a new open is accepted
    // at once, while onSkreenMeSessionClosed arrives later through the success callback.
    mSkreenMeId = null;
    mFirst.set(true);
    this.sessionState = SessionState.DISCONNECTED_SKREENME;

  }
  
  /**
   * check orientation and set rotation angle
   * 
   * @param aOldConfiguration
   * @param aNewConfiguration
   */
  public void changeOrientation(int aOldConfiguration, int aNewConfiguration) {
    // Uses the same orientation-to-degrees mapping as initSkreenMe.
    if (aNewConfiguration == Configuration.ORIENTATION_LANDSCAPE) {
      rotation = 180;
    } else if (aNewConfiguration == Configuration.ORIENTATION_PORTRAIT) {
      rotation = 90;
    }

    mPreviousConfig = aOldConfiguration;
    mCurrentConfig = aNewConfiguration;
  }

  @Override
  public void onHTTPAsyncResSuccess(String refStr, String responseString, Drawable data) {
    // Routes by the reference string that was given to each HTTPAsyncClient.
    if (refStr == null) return;
    if (refStr.equals(OpenSkreenReq)) {
      Log.i(TAG, responseString);
      // A null body counts as a failed open, and the state goes back to INIT so the caller can
      // retry.
      if (responseString == null) {
        this.sessionState = SessionState.INIT_SKREENME;
        skreenMeListener.onSkreenMeFailure("Could not start skreen me session.\nPlease try again later.");
        return;
      }

      try {
        JSONObject respJson = new JSONObject(responseString);
        // Expects a body such as {"result":"success","data":"<id>"}; getString throws
        // JSONException for a missing key, which the catch below treats as a failed open.
        String result = respJson.getString("result");
        if (!result.equals("success")) {
          this.sessionState = SessionState.INIT_SKREENME;
          skreenMeListener.onSkreenMeFailure("Could not start skreen me session.\nPlease try again later.");
          return;
        }

        mSkreenMeId = respJson.getString("data");
        if (mSkreenMeId == null || mSkreenMeId.length() == 0) {
          this.sessionState = SessionState.INIT_SKREENME;
          skreenMeListener.onSkreenMeFailure("Could not start skreen me session.\nPlease try again later.");
          return;
        }

        // The listener is called before the state becomes CONNECTED, so a closeSkreen made from
        // inside onSkreenMeSessionOpened still sees CONNECTING.
        skreenMeListener.onSkreenMeSessionOpened(mSkreenMeId);
        this.sessionState = SessionState.CONNECTED_SKREENME;

        // The timer is reused if one exists; its first tick runs with no delay, and later ticks
        // run every CAPTURE_SKREEN_DELAY ms.
        if (timer == null) {
          timer = new Timer();
        }

        timer.scheduleAtFixedRate(new TimerTask() {
          @Override
          public void run() {
            Log.v(TAG, "onHTTPAsyncResSuccess#timer running");
            // Each tick checks the state, so ticks that run outside the connected state do no
            // capture.
            if (sessionState == SessionState.CONNECTED_SKREENME) {
              sendScreenUpdate();
            }
          }
        }, 0, CAPTURE_SKREEN_DELAY);



      } catch (JSONException e) {
        Log.e(TAG, "onHTTPAsyncResSuccess#e: " + e.getLocalizedMessage());
        this.sessionState = SessionState.INIT_SKREENME;
        skreenMeListener.onSkreenMeFailure("Could not start skreen me session.\nPlease try again later.");
        return;
      }

    } else if (refStr.equals(SendSkreenReq)) {
      Log.i(TAG, "onHTTPAsyncResSuccess: send skreen success");
      // Clearing here drops the reference to the frame that was just sent.
      mDiffImage = null;
    } else if (refStr.equals(CloseSkreenReq)) {
      Log.i(TAG, "onHTTPAsyncResSuccess: close skreen success");
      mDiffImage = null;
      skreenMeListener.onSkreenMeSessionClosed();     
    }
  }

  @Override
  public void onHTTPAsyncResError(String refStr, int errorCode, String errorMsg) {
    // Open errors reset the state to INIT; send errors drop the frame without telling the
    // listener; close errors are passed on through onSkreenMeFailure.
    if (refStr.equals(OpenSkreenReq)) {
      this.sessionState = SessionState.INIT_SKREENME;
      skreenMeListener.onSkreenMeFailure("Problem with screenshare.example server.\nPlease try again later.");
    } else if (refStr.equals(SendSkreenReq)) {
      mDiffImage = null;
      Log.i(TAG, "Inside onHTTPAsyncResError : sending...");
    } else if (refStr.equals(CloseSkreenReq)) {
      mDiffImage = null;
      Log.i(TAG, "Inside onHTTPAsyncResError : Closing..");
      // By this time closeSkreen has already set the state to DISCONNECTED.
      skreenMeListener.onSkreenMeFailure(errorMsg);
    }
  }
  
  /**
   * Runs on the timer thread after kaptureScreen and leaves the encoded frame in mDiffImage for
   * sendSkreen.
   */
  private void processBitmap() {
    if (mCurrentSkreen == null) {
      return;
    }

    Log.i(TAG, "processBitmap#image" + " width: " + mCurrentSkreen.getWidth() + 
            " height: " + mCurrentSkreen.getHeight() + " bytes: " + mCurrentSkreen.getByteCount());

    // One int per pixel, each a packed ARGB color, read row by row.
    int[] elements = new int[mCurrentSkreen.getHeight() * mCurrentSkreen.getWidth()];
    mCurrentSkreen.getPixels(elements, 0, mCurrentSkreen.getWidth(), 0, 0, mCurrentSkreen.getWidth(), mCurrentSkreen.getHeight()); 

    // Four bytes per pixel in little-endian order, so 0xAARRGGBB is stored as BB GG RR AA; a
    // 720x1280 screen gives 921600 ints, or 3686400 bytes.
    ByteBuffer byteBuffer = ByteBuffer.allocate(elements.length * 4);
    byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
    IntBuffer intBuffer = byteBuffer.asIntBuffer();
    intBuffer.put(elements);

    byte[] imgData = byteBuffer.array();
    if (imgData != null) {
      currentImage = imgData.clone();
    } else {
      currentImage = null;
    }

    if (currentImage == null || currentImage.length == 0) {
      Log.i(TAG, "sendScreenUpdate: image is null or empty");
      return;
    }

    Log.i(TAG, "sendScreenUpdate: currentImage:" + currentImage.length);

    mDiffImage = null;
    // The first frame after an open is encoded whole, and later frames are encoded as differences
    // by the native encoder.
    if (mFirst.get() == true) {
      mFirst.set(false);
      Log.v(TAG, "processBitmap#encodeFrame");
      mDiffImage = screenShareApi.encodeFrame(currentImage);
    } else {
      Log.v(TAG, "processBitmap#encodeFrameDifference");
      mDiffImage = screenShareApi.encodeFrameDifference(currentImage);
    }

    if (mDiffImage != null) {
      Log.i(TAG, "sendScreenUpdate: diffImage: " + mDiffImage.length);
    }
  }

  /**
   * The capture is posted to the UI thread, while encoding and sending run on the calling timer
   * thread once that capture has run.
   */
  private synchronized void sendScreenUpdate() {
    // Synchronized, so ticks never overlap; the latch makes this timer thread wait until the UI
    // thread has finished the capture.
    final CountDownLatch kaptured = new CountDownLatch(1);
    // take screen shot and put on the ui thread
    ((Activity)mContext).runOnUiThread(
      new Runnable() {
        public void run() {
          Log.v(TAG, "sendScreenUpdate#thread: " + Thread.currentThread().getId());
          try {
            Log.v(TAG, "sendScreenUpdate#mfirst: " + mFirst.get());
            kaptureScreen();
          } catch (Exception e) {
            Log.e(TAG, "sendScreenUpdate: error occured while getting app image");
          }
          // The countdown runs after the try/catch, so await returns even when the capture throws.
          kaptured.countDown();
        }
      }
    );

    try {
      kaptured.await();
    } catch (InterruptedException e) {
      return;
    }
    processBitmap();
    sendSkreen(mDiffImage);
    // Drops the raw pixel copy once the frame has been encoded and handed to sendSkreen.
    currentImage = null;
  }
  
  private void kaptureScreen() {
    Log.v(TAG, "kaptureScreen#called");

    // Must run on the UI thread; the drawing cache is enabled only long enough to copy it into a
    // new bitmap.
    View rootView = skreenMeListener.getSelfActivity().getWindow().getDecorView().getRootView();
    rootView.setDrawingCacheEnabled(true);
    mCurrentSkreen = Bitmap.createBitmap(rootView.getDrawingCache());
    rootView.setDrawingCacheEnabled(false);
  }

  /**
   * Computes HMAC-MD5 of keyText, keyed with the app secret, using getBytes() in the platform
   * default charset; it returns null on any exception, and both callers treat that as a failure.
   */
  private String getHMACToken(String keyText) {
    String b64Token = null;

    try{
      SecretKeySpec secretKey = new SecretKeySpec(skreenMeAppSecret.getBytes(), "HmacMD5");
      Mac mac = Mac.getInstance("HmacMD5");
      mac.init(secretKey);
      byte[] hmac = mac.doFinal(keyText.getBytes());
      // An MD5 digest is 16 bytes, which encodes to 24 characters ending in "==".
      b64Token = Base64.encodeToString(hmac, Base64.URL_SAFE | Base64.NO_WRAP);
      // Encoding is URL-safe with no line wraps, so the token can go into the form body without
      // further encoding once the "==" padding is stripped.
      b64Token = b64Token.replace("==", "");

    } catch (Exception e){
      Log.v(TAG, "getHMACToken: unable to generate Hmac token", e);
    }
    return b64Token;
  }

}
