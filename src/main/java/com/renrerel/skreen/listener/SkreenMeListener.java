package com.renrerel.skreen.listener;

import android.app.Activity;

/**
 * Called back by SkreenMe. getSelfActivity must return a live activity, because its window's root
 * view is both captured and switched to a software layer.
 */
public interface SkreenMeListener {
  
  /**
   * skreenmeId needed for sharing the url
   * session will be in connected state
   * @param skreenmeId 
   */
  void onSkreenMeSessionOpened(String skreenmeId);

  /**
   * session will be in disconnect state
   */
  void onSkreenMeSessionClosed();
  
  /**
   * in case of error closing the session
   * @param msg
   */
  void onSkreenMeSessionCloseError(String msg);
  
  /**
   * in case there is error while opening or connecting session
   */
	void onSkreenMeFailure(String msg);
	
	void onArchNotSupported();
	
	Activity getSelfActivity();
}
