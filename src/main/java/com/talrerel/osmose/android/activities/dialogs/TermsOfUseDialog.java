/*
 * Shows the terms of use, read from a raw text resource, in a scrolling dialog with positive and
 * negative buttons. The factory stores the resource id in the arguments. configureBuilder reads it
 * back and loads the text into the inflated view, and the base class handles the buttons.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.activities.BaseActivity;
import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.core.app.error.ErrorReport;

/**
 * Display terms of use of software in a dialog.
 */
public final class TermsOfUseDialog
  extends BaseDialogFragment {

  public static TermsOfUseDialog newInstance(
    final String title,
    final String positiveButtonText,
    final String negativeButtonText ) {
    final TermsOfUseDialog __fragment = new TermsOfUseDialog();
    final Bundle __bundle = new Bundle();
    __bundle.putBoolean( DIALOG_DESTRUCTIVE_MODE_KEY, false );
    __bundle.putString( TITLE_KEY, title );
    // The resource id travels in the arguments so configureBuilder can read it again if the dialog
    // is rebuilt.
    __bundle.putInt( FILE_KEY, R.raw.terms_of_use );
    __bundle.putString( POSITIVE_TEXT_KEY, positiveButtonText );
    // If negativeButtonText is null, the base class falls back to the platform "Cancel" text.
    __bundle.putString( NEGATIVE_TEXT_KEY, negativeButtonText );
    __fragment.setArguments( __bundle );
    return __fragment;
  }


  @Override
  protected final void configureBuilder( final AlertDialog.Builder builder ) {
    final View __fileView = LayoutInflater.from( getActivity() ).inflate(
      R.layout.dialog_file, null, false
    );
    try {
      // Any exception while loading the text is passed to the host activity, which must be a
      // BaseActivity, and the view is still set on the builder.
      ResourceUtils.setTextFromRawResource(
        (TextView) __fileView.findViewById(
          R.id.fragment_file_dialog_text
        ), getArguments().getInt( FILE_KEY )
      );
    } catch ( final Exception e ) {
      ( (BaseActivity) getActivity() ).showError( ErrorReport.from( e ).error );
    }

    builder.setView( __fileView );
  }

  private static final String DIALOG_DESTRUCTIVE_MODE_KEY = "DestructiveModeKey";
  private static final String TITLE_KEY = "TitleKey";
  private static final String FILE_KEY = "FileKey";
  private static final String POSITIVE_TEXT_KEY = "PositiveTextKey";
  private static final String NEGATIVE_TEXT_KEY = "NegativeTextKey";
}
