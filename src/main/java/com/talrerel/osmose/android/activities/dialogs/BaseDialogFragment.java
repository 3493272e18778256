/*
 * Builds an AlertDialog from values that onCreate reads out of the fragment arguments, so
 * onCreateDialog only uses fields filled earlier. Subclasses add their own content through
 * configureBuilder and can hold the positive button back through validate. Buttons get null
 * listeners here. Once the dialog is shown, DialogShowListener clears the not-focusable flag and
 * attaches click listeners that call validate, clickListener and dismiss. Subscriptions in the
 * registry are disposed at every onStop.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.core.configurator2.SubscriptionRegistry;

/**
 * Base fragment for dialogs built from their arguments (title, message and button texts).
 */
public abstract class BaseDialogFragment
  extends DialogFragment {

  @Override
  public final Dialog onCreateDialog( final Bundle savedInstanceState ) {
    final AlertDialog.Builder __builder;
    // A true destructive flag only swaps the theme; the buttons and content are built the same
    // way.
    if ( destructiveMode ) {
      __builder = new AlertDialog.Builder( getActivity(), R.style.TalrerelDestructiveDialog );
    } else {
      __builder = new AlertDialog.Builder( getActivity() );
    }

    __builder.setTitle( title );
    __builder.setMessage( message );

    // Negative and neutral buttons are added only when a positive text exists, so a dialog without
    // positive text has no buttons at all.
    if ( positiveText != null ) {
      __builder.setPositiveButton( positiveText, null );

      // showCancelButton is true unless the arguments set it false, as InfoDialog does.
      if ( showCancelButton ) {
        __builder.setNegativeButton( negativeText, null );
      }

      if ( neutralText != null ) {
        __builder.setNeutralButton( neutralText, null );
      }
    }

    // Runs before create() so that views a subclass sets on the builder become part of the dialog.
    configureBuilder( __builder );
    final AlertDialog __dialog = __builder.create();
    // Not focusable until shown, the show listener clears the flag
    __dialog.getWindow().setFlags( WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE );
    // Get screen settings from parent window.
    final View __decorView = __dialog.getWindow().getDecorView();
    final Activity __activity = getActivity();
    final View __activityDecorView = __activity.getWindow().getDecorView();
    // Copies the activity's system UI visibility flags so the dialog window hides or shows system
    // bars the same way as the screen behind it.
    __decorView.setSystemUiVisibility( __activityDecorView.getSystemUiVisibility() );

    __dialog.setOnShowListener( DialogShowListener.create( this, __dialog ) );

    return __dialog;
  }


  @Override
  public void onStop() {
    super.onStop();
    // Every stop disposes all registered subscriptions, so anything a subclass needs after a
    // restart has to be subscribed again.
    subscriptions.disposeAll();
  }


  @Override
  public void onCreate( final Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    final Bundle __args = getArguments();
    if ( __args != null ) {
      destructiveMode = __args.getBoolean( DIALOG_DESTRUCTIVE_MODE_KEY, false );
      showCancelButton = __args.getBoolean( CANCEL_BUTTON_KEY, true );
      title = __args.getString( TITLE_KEY, null );
      message = __args.getString( MESSAGE_KEY, null );
      positiveText = __args.getString( POSITIVE_TEXT_KEY, null );
      // Bundle.getString falls back to the platform "Cancel" text both when the key is missing and
      // when it holds null; the branch without arguments uses the same default.
      negativeText = __args.getString( NEGATIVE_TEXT_KEY, getString( android.R.string.cancel ) );
      neutralText = __args.getString( NEUTRAL_TEXT_KEY, null );
    } else {
      negativeText = getString( android.R.string.cancel );
    }
  }


  @Override
  public void onCancel( final DialogInterface dialog ) {
    super.onCancel( dialog );
    if ( cancelListener != null ) {
      cancelListener.onCancel( dialog );
    }
  }


  /**
   * Hook called once per onCreateDialog, before the dialog is created; it does nothing by default.
   */
  protected void configureBuilder( final AlertDialog.Builder builder ) {}


  /**
   * Only the positive button consults this; returning false skips clickListener and dismiss().
   */
  protected boolean validate() { return true; }


  public final Object getDialogKey() {
    // Needs arguments to be set; returns null for dialogs whose factory stored no key, such as
    // MessageDialog or TermsOfUseDialog.
    return getArguments().getSerializable( DIALOG_KEY_KEY );
  }


  /**
   * Clear the click and cancel listeners.
   */
  public void clearListeners() {
    cancelListener = null;
    clickListener = null;
  }

  /**
   * Subclasses declare their own private copies of these keys, and those strings must stay equal
   * to these for onCreate to find the values.
   */
  protected static final String DIALOG_KEY_KEY = "DialogKey";
  private static final String TITLE_KEY = "TitleKey";
  private static final String MESSAGE_KEY = "MessageKey";
  private static final String POSITIVE_TEXT_KEY = "PositiveTextKey";
  private static final String NEGATIVE_TEXT_KEY = "NegativeTextKey";
  private static final String NEUTRAL_TEXT_KEY = "NeutralTextKey";
  private static final String CANCEL_BUTTON_KEY = "CancelButtonKey";
  private static final String DIALOG_DESTRUCTIVE_MODE_KEY = "DestructiveModeKey";

  /** Listener for action clicks. */
  public DialogInterface.OnClickListener clickListener;
  /** Listener for user quitting. */
  public DialogInterface.OnCancelListener cancelListener;

  private boolean showCancelButton = true;
  private String title;
  private String message;
  private String positiveText;
  private String negativeText;
  private String neutralText;
  private boolean destructiveMode;
  protected final SubscriptionRegistry subscriptions = new SubscriptionRegistry();
}
