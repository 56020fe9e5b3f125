package com.game;

/**
 * Completion hook passed with the display to the page controller's start2.
 */
public interface Callback {
  void onComplete();
}
