/*
 * Simple dialog showing a title and a waiting message. newInstance stores the message under
 * ProcessingDialog's WAITING_MESSAGE_KEY, onCreate copies it into a field, and configureBuilder
 * inflates the dialog_waiting layout and sets that text on its message view.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.carrion.R;

/**
 * Waiting progress dialog.
 */
public final class WaitingDialog
    extends BaseDialogFragment {

  private String message2;

  public static WaitingDialog newInstance(
      String dialogTitle,
      String waitingMessage
  ) {
    final WaitingDialog result = new WaitingDialog();
    final Bundle bundle = new Bundle();
    bundle.putString("TitleKey", dialogTitle);
    bundle.putString(ProcessingDialog.WAITING_MESSAGE_KEY, waitingMessage);
    result.setArguments(bundle);
    return result;
  }

  @Override public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    final Bundle arguments = getArguments();
    // Arguments are null if the fragment was made without newInstance; message2 then stays null
    // and the message view gets no text.
    if (arguments != null) {
      message2 = arguments.getString(ProcessingDialog.WAITING_MESSAGE_KEY, null);
    }
  }

  @Override protected final void configureBuilder(AlertDialog.Builder builder) {
    final View customView = LayoutInflater.from(getActivity())
        .inflate(R.layout.dialog_waiting, null, false);
    final TextView waitingMessage = customView.findViewById(R.id.dialog_waiting_message);
    waitingMessage.setText(message2);
    builder.setView(customView);
  }
}
