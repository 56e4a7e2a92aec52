/*
 * Declares the call ShortCutBaseApplication.onCreate makes to inject the application.
 */
package com.talsano.shortcut;

public interface ApplicationInjector {
    void injectApplication();
}
