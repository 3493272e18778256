/*
 * Click listener bound to one splash screen activity, created only through create because the
 * constructor is private; each click is passed with its view to
 * SplashScreenActivity.handleSecondClick instead.
 */
package com.talrerel.osmose.android.activities;

import android.view.View;

final class SplashScreenSecondClickListener implements View.OnClickListener {

  private final SplashScreenActivity activity;

  private SplashScreenSecondClickListener(SplashScreenActivity splashScreenActivity) {
    this.activity = splashScreenActivity;
  }

  public static View.OnClickListener create(SplashScreenActivity splashScreenActivity) {
    return new SplashScreenSecondClickListener(splashScreenActivity);
  }

  @Override
  public final void onClick(View view) {
    SplashScreenActivity.handleSecondClick(this.activity, view);
  }
}
