package com.game;

/**
 * Completion hook passed with the display to the page controller's start.
 */
public interface Callback {
  void onComplete();
}
