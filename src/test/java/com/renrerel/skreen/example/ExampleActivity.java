package com.renrerel.skreen.example;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.renrerel.skreen.listener.SkreenMeListener;
import com.renrerel.skreen.skreenme.SkreenMe;

/**
 * An app's part in sharing its screen: its own screen, which shows SkreenMe's events, a SkreenMe
 * set up with the app's key and secret (here from the intent), and the orientation handed on when
 * it changes.
 */
public class ExampleActivity extends Activity implements SkreenMeListener {

	public static final String EXTRA_KEY = "key";
	public static final String EXTRA_SECRET = "secret";

	private SkreenMe skreenMe;
	private TextView statusView;
	/**
	 * The orientation last handed to SkreenMe, kept because changeOrientation needs both the old
	 * and the new value.
	 */
	private int orientation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		statusView = new TextView(this);
		statusView.setTextSize(40);
		statusView.setTextColor(Color.BLACK);
		statusView.setBackgroundColor(Color.WHITE);
		// Keeps the content below the status bar and any action bar.
		statusView.setFitsSystemWindows(true);
		statusView.setText("SkreenMe example");
		setContentView(statusView);
	}

	/** The window's root view is hardware-accelerated only once attached, so SkreenMe is set up here. */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		orientation = getResources().getConfiguration().orientation;
		// A missing extra gives null here; the tests show the open then failing through
		// onSkreenMeFailure rather than here.
		skreenMe = new SkreenMe(this).initSkreenMe(this, getIntent().getStringExtra(EXTRA_KEY),
				getIntent().getStringExtra(EXTRA_SECRET), orientation);
	}

	/** Shares the window once it is laid out, at its size. */
	public boolean startSharing() {
		View window = getWindow().getDecorView();
		// The decor view measures zero until layout has run, so this is only called after the
		// activity is set up.
		return skreenMe.openSkreenMeSession("SkreenMe Example", window.getWidth(), window.getHeight());
	}

	public void stopSharing() {
		skreenMe.closeSkreen();
	}

	public SkreenMe getSkreenMe() {
		return skreenMe;
	}

	/**
	 * statusView exists only after onCreate, and skreenMe only after onAttachedToWindow; the
	 * methods above need the window attached.
	 */
	public void setStatus(String text) {
		statusView.setText(text);
	}

	public String getStatus() {
		return statusView.getText().toString();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The old value is passed before it is overwritten below; swapping these two lines would
		// hand on the new orientation twice.
		skreenMe.changeOrientation(orientation, newConfig.orientation);
		orientation = newConfig.orientation;
	}

	@Override
	public void onSkreenMeSessionOpened(String skreenmeId) {
		setStatus("Sharing as " + skreenmeId);
	}

	@Override
	public void onSkreenMeSessionClosed() {
		setStatus("Sharing stopped");
	}

	@Override
	public void onSkreenMeSessionCloseError(String msg) {
		setStatus(msg);
	}

	@Override
	public void onSkreenMeFailure(String msg) {
		setStatus(msg);
	}

	@Override
	public void onArchNotSupported() {
		setStatus("Screen sharing is not supported on this device");
	}

	@Override
	public Activity getSelfActivity() {
		return this;
	}
}
