/*
 * Exposes UnityPlayerNativeActivity under this package with no added behaviour.
 */
package com.tw.teltavel.three.android;

public class UnityPlayerActivity extends UnityPlayerNativeActivity{}
