/*
 * Dialog that shows one of three containers at a time (confirmation, waiting, result), chosen by
 * the public state field. newInstance packs the texts into arguments, and configureBuilder
 * inflates the layout, fills the texts and wires the three buttons to DismissClickListener,
 * ConfirmClickListener and CloseClickListener. Confirming sets PROCESSING and calls the listener.
 * Outside code then sets state, resultMessage and resultValue and calls showState, directly or
 * through the runnables. State and result texts are saved in onSaveInstanceState and restored in
 * onCreate, and onStart redraws them. showState relies on configureBuilder having already set the
 * container fields.
 */
package com.talrerel.osmose.android.activities.dialogs;

import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.talrerel.osmose.android.carrion.R;
import com.talrerel.osmose.android.util.ResourceUtils;
import com.talrerel.osmose.android.util.ViewUtils;

import java.io.Serializable;

/**
 * Confirm / Waiting / Error / Results dialog.
 */
public final class ProcessingDialog
    extends BaseDialogFragment {

  public static final String CONFIRMATION_MESSAGE_KEY = "ConfirmationMessageKey";
  public static final String CONFIRMATION_NEGATIVE_KEY = "ConfirmationNegativeKey";
  public static final String CONFIRMATION_POSITIVE_KEY = "ConfirmationPositiveKey";
  /**
   * This key and the two RESULT_*_SAVING_KEY keys are used only in the saved-instance bundle,
   * never in the arguments.
   */
  public static final String CURRENT_STATE_SAVING_KEY = "CURRENT_STATE_SAVING_KEY";
  public static final String IS_PROCESSING_DESTRUCTIVE_KEY = "IS_PROCESSING_DESTRUCTIVE_KEY";
  public static final String PROCESSING_IDENTIFIER_KEY = "ProcessingIdentifierKey";
  private static final String RESULT_CLOSE_KEY = "RESULT_CLOSE_KEY";
  public static final String RESULT_MESSAGE_SAVING_KEY = "RESULT_MESSAGE_SAVING_KEY";
  public static final String RESULT_VALUE_SAVING_KEY = "RESULT_VALUE_SAVING_KEY";
  public static final String WAITING_MESSAGE_KEY = "WaitingMessageKey";
  /**
   * The container and result view fields are null until configureBuilder runs. showState
   * dereferences them, so it must not be called before that.
   */
  private View confirmationContainer;
  /**
   * Set by the caller and nulled by clearListeners. ConfirmClickListener checks it for null, but
   * onPause and CloseClickListener do not, so it must be set whenever state can be PROCESSING or
   * the close button can be pressed.
   */
  public ProcessingListener listener;
  private View resultContainer;
  private TextView resultMessageView;
  private TextView resultValueView;
  /**
   * Written by onCreate, ConfirmClickListener, onPause and outside code. showState reads it to
   * pick which container is visible.
   */
  public ProcessingState state = ProcessingState.START;
  /**
   * Shown only in RESULTS (message and value) and ERROR (message only). Both default to empty
   * strings rather than null.
   */
  public String resultMessage = "";
  public String resultValue = "";
  private View waitingContainer;

  /**
   * processingDialogKey is stored under PROCESSING_IDENTIFIER_KEY and handed back to
   * startProcessing and stopProcessing. isDestructive is passed to startProcessing and
   * dismissProcessing.
   */
  public static ProcessingDialog newInstance(
      Serializable dialogKey,
      String processingDialogKey,
      boolean isDestructive,
      String dialogTitle,
      String confirmationMessage,
      String confirmationPositive,
      String confirmationNegative,
      String waitingMessage,
      String resultClose
  ) {
    final ProcessingDialog result = new ProcessingDialog();
    final Bundle bundle = new Bundle();

    bundle.putSerializable("DialogKey", dialogKey);
    bundle.putString("TitleKey", dialogTitle);
    bundle.putString(CONFIRMATION_MESSAGE_KEY, confirmationMessage);
    bundle.putString(CONFIRMATION_POSITIVE_KEY, confirmationPositive);
    bundle.putString(CONFIRMATION_NEGATIVE_KEY, confirmationNegative);
    bundle.putString(WAITING_MESSAGE_KEY, waitingMessage);
    bundle.putString(RESULT_CLOSE_KEY, resultClose);
    bundle.putString(PROCESSING_IDENTIFIER_KEY, processingDialogKey);
    bundle.putBoolean(IS_PROCESSING_DESTRUCTIVE_KEY, isDestructive);
    result.setArguments(bundle);

    return result;
  }

  @Override public final void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // With no saved bundle (first creation) or a missing key, each value falls back to START or an
    // empty string. This means a recreated dialog resumes the state it was in when saved.
    state = savedInstanceState != null && savedInstanceState.containsKey(CURRENT_STATE_SAVING_KEY) ?
        (ProcessingState) savedInstanceState.getSerializable(CURRENT_STATE_SAVING_KEY) :
        ProcessingState.START;
    resultMessage =
        savedInstanceState != null && savedInstanceState.containsKey(RESULT_MESSAGE_SAVING_KEY) ?
            savedInstanceState.getString(RESULT_MESSAGE_SAVING_KEY) :
            "";
    resultValue =
        savedInstanceState != null && savedInstanceState.containsKey(RESULT_VALUE_SAVING_KEY) ?
            savedInstanceState.getString(RESULT_VALUE_SAVING_KEY) :
            "";
  }

  @Override protected final void configureBuilder(AlertDialog.Builder builder) {
    // The view is inflated with no parent, and the builder takes ownership of it through setView.
    final View customView = LayoutInflater.from(getActivity())
        .inflate(R.layout.dialog_processing, null, false);
    final Bundle arguments = getArguments();

    confirmationContainer = customView.findViewById(R.id.dialog_processing_confirmation_container);

    final TextView confirmationMessage =
        customView.findViewById(R.id.dialog_processing_confirm_message);
    confirmationMessage.setText(arguments.getString(CONFIRMATION_MESSAGE_KEY, null));
    final TextView confirmationNegative =
        customView.findViewById(R.id.dialog_processing_confirm_negative);
    confirmationNegative.setText(arguments.getString(CONFIRMATION_NEGATIVE_KEY, null));
    // The negative button closes the dialog without calling any listener method.
    confirmationNegative.setOnClickListener(DismissClickListener.create(this));

    final TextView confirmationPositive =
        customView.findViewById(R.id.dialog_processing_confirm_positive);
    confirmationPositive.setText(arguments.getString(CONFIRMATION_POSITIVE_KEY, null));
    // The positive button triggers startProcessing; see ConfirmClickListener.
    confirmationPositive.setOnClickListener(ConfirmClickListener.create(this));

    waitingContainer = customView.findViewById(R.id.dialog_processing_waiting_container);
    final TextView waitingMessage = customView.findViewById(R.id.dialog_processing_waiting_message);
    waitingMessage.setText(arguments.getString(WAITING_MESSAGE_KEY, null));

    resultContainer = customView.findViewById(R.id.dialog_processing_result_container);
    resultMessageView = customView.findViewById(R.id.dialog_processing_result_message);
    resultValueView = customView.findViewById(R.id.dialog_processing_result_value);
    final TextView resultClose = customView.findViewById(R.id.dialog_processing_result_button_close);
    resultClose.setText(arguments.getString(RESULT_CLOSE_KEY, null));
    // CloseClickListener calls dismissProcessing unless state is ERROR, then dismisses the dialog
    // in every case.
    resultClose.setOnClickListener(CloseClickListener.create(this));

    builder.setView(customView);
  }

  @Override public final void clearListeners() {
    super.clearListeners();
    listener = null;
  }

  /**
   * Hide all views but the one representing the current state.
   */
  final void showState() {
    // An unknown state falls through to START. Every branch makes exactly one container fade in
    // and fades the other two out (ALPHA_OUT leaves them gone).
    switch (state) {
      default:
      case START: {
        // Views.
        setCancelable(true);
        final ViewUtils.AlphaTransition confirmationAnimation =
            ViewUtils.AlphaTransition.create(confirmationContainer, ViewUtils.AnimationType.ALPHA_IN);
        // A zero duration makes the START layout snap into place instead of fading, for example
        // when onStart first shows it. The other states keep whatever duration
        // AlphaTransition.create sets.
        confirmationAnimation.duration = 0L;
        confirmationAnimation.start();
        final ViewUtils.AlphaTransition waitingAnimation =
            ViewUtils.AlphaTransition.create(waitingContainer, ViewUtils.AnimationType.ALPHA_OUT);
        waitingAnimation.duration = 0L;
        waitingAnimation.start();
        final ViewUtils.AlphaTransition resultAnimation =
            ViewUtils.AlphaTransition.create(resultContainer, ViewUtils.AnimationType.ALPHA_OUT);
        resultAnimation.duration = 0L;
        resultAnimation.start();
      }
      break;
      case PROCESSING: {
        // Views.
        setCancelable(false);
        // PROCESSING turns off cancelling so back or an outside touch can't close the dialog
        // mid-work. Every other state turns it back on.
        final ViewUtils.AlphaTransition confirmationAnimation =
            ViewUtils.AlphaTransition.create(confirmationContainer, ViewUtils.AnimationType.ALPHA_OUT);
        confirmationAnimation.start();
        ViewUtils.AlphaTransition.create(waitingContainer, ViewUtils.AnimationType.ALPHA_IN).start();
        final ViewUtils.AlphaTransition resultAnimation =
            ViewUtils.AlphaTransition.create(resultContainer, ViewUtils.AnimationType.ALPHA_OUT);
        resultAnimation.start();
      }
      break;
      case RESULTS: {
        // Views.
        setCancelable(true);
        // RESULTS shows both the message, in the primary text colour, and the value, and makes the
        // value view visible again after a possible earlier ERROR.
        resultMessageView.setText(resultMessage);
        resultMessageView.setTextColor(ResourceUtils.getColor(getContext(), R.color.primaryTextColor));
        resultValueView.setText(resultValue);
        resultValueView.setVisibility(View.VISIBLE);
        final ViewUtils.AlphaTransition confirmationAnimation =
            ViewUtils.AlphaTransition.create(confirmationContainer, ViewUtils.AnimationType.ALPHA_OUT);
        confirmationAnimation.start();
        final ViewUtils.AlphaTransition waitingAnimation =
            ViewUtils.AlphaTransition.create(waitingContainer, ViewUtils.AnimationType.ALPHA_OUT);
        waitingAnimation.start();
        ViewUtils.AlphaTransition.create(resultContainer, ViewUtils.AnimationType.ALPHA_IN).start();
      }
      break;
      case ERROR: {
        // Views.
        setCancelable(true);
        resultMessageView.setText(resultMessage);
        // ERROR colours the message red and sets the value view to GONE, so it takes no space
        // inside the result container.
        resultMessageView.setTextColor(ResourceUtils.getColor(getContext(), R.color.red_400));
        resultValueView.setVisibility(View.GONE);
        final ViewUtils.AlphaTransition confirmationAnimation =
            ViewUtils.AlphaTransition.create(confirmationContainer, ViewUtils.AnimationType.ALPHA_OUT);
        confirmationAnimation.start();
        final ViewUtils.AlphaTransition waitingAnimation =
            ViewUtils.AlphaTransition.create(waitingContainer, ViewUtils.AnimationType.ALPHA_OUT);
        waitingAnimation.start();
        ViewUtils.AlphaTransition.create(resultContainer, ViewUtils.AnimationType.ALPHA_IN).start();
      }
      break;
    }
  }

  /**
   * Redraws the current state on every start, so a state restored in onCreate or changed while
   * stopped is what appears.
   */
  @Override public final void onStart() {
    super.onStart();
    showState();
  }

  /**
   * If work is running when the dialog pauses, the listener is told to stop, and state goes back
   * to START. The next onStart then shows the confirmation again instead of a waiting view for
   * work that no longer runs.
   */
  @Override public final void onPause() {
    super.onPause();
    // If processing, we should stop processing.
    if (state == ProcessingState.PROCESSING) {
      listener.stopProcessing(
          getDialogKey(), getArguments().getString(PROCESSING_IDENTIFIER_KEY)
      );
      state = ProcessingState.START;
    }
  }

  /**
   * The values select which container showState displays. Any value showState does not handle is
   * drawn like START.
   */
  public static enum ProcessingState {
    ERROR, PROCESSING, RESULTS, START
  }

  /**
   * Stores the three values that onCreate reads back on recreation.
   */
  @Override public final void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable(CURRENT_STATE_SAVING_KEY, state);
    outState.putString(RESULT_MESSAGE_SAVING_KEY, resultMessage);
    outState.putString(RESULT_VALUE_SAVING_KEY, resultValue);
  }

  /**
   * Callbacks the host gets: start on confirm, dismiss on close (except after ERROR), and stop
   * when the dialog pauses mid-processing.
   */
  public interface ProcessingListener {
    void startProcessing(
        Object dialogKey, String processingIdentifier, boolean isProcessingDestructive
    );

    void dismissProcessing(
        Object dialogKey, boolean isProcessingDestructive
    );

    void stopProcessing(
        Object dialogKey, String processingIdentifier
    );
  }
}
