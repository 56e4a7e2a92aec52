/*
 * Declares the call Hilt_MainActivity.inject uses to inject a MainActivity.
 */
package com.talsano.shortcut;

public interface MainActivityInjector {
  void injectMainActivity(MainActivity mainActivity);
}
