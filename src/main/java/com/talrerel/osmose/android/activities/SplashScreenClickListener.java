/*
 * Click listener bound to one splash screen activity, created only through create because the
 * constructor is private; each click is passed with its view to
 * SplashScreenActivity.handleFirstClick.
 */
package com.talrerel.osmose.android.activities;

import android.view.View;

final class SplashScreenClickListener implements View.OnClickListener {

  private final SplashScreenActivity activity;

  private SplashScreenClickListener(SplashScreenActivity splashScreenActivity) {
    this.activity = splashScreenActivity;
  }

  public static View.OnClickListener create(SplashScreenActivity splashScreenActivity) {
    return new SplashScreenClickListener(splashScreenActivity);
  }

  @Override
  public final void onClick(View view) {
    SplashScreenActivity.handleFirstClick(this.activity, view);
  }
}
