/*
 * Stand-in for React Native's ViewManager (a host runtime, not served here): named by
 * ReactPackage.createViewManagers only.
 */
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
