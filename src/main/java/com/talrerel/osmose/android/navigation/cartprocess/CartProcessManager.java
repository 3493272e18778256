package com.talrerel.osmose.android.navigation.cartprocess;

import com.talrerel.osmose.android.activities.cart.CartFragment;
import com.talrerel.osmose.android.ui.screen.ScreenFragment;
import com.talrerel.osmose.android.util.ProjectOpener;
import com.talrerel.osmose.core.e.function.ActionCallback;

/**
 * Manage the steps of a cart process.
 */
public final class CartProcessManager {

    /**
     * These arrays are shared by every manager. DIRECT_STEPS equals MAIL_STEPS and CONNECTOR_STEPS
     * equals QUOTE_STEPS. Every array is non-empty, which start() depends on. END appears in none
     * of them.
     */
    private static final ProcessStep[] CONNECTOR_STEPS = new ProcessStep[]{ProcessStep.CONNECTOR};
    private static final ProcessStep[] DEFAULT_STEPS = new ProcessStep[]{ProcessStep.PASSWORD_POPUP, ProcessStep.CLIENT_EMAIL_POPUP, ProcessStep.SEND_MAIL_TO_CLIENT};
    private static final ProcessStep[] DIRECT_STEPS = new ProcessStep[]{ProcessStep.CLIENT_EMAIL_POPUP, ProcessStep.SEND_MAIL_TO_CLIENT};
    private static final ProcessStep[] PROJECT_STEPS = new ProcessStep[]{ProcessStep.PHONE_AND_STORE_POPUP, ProcessStep.SEND_MAIL_TO_STORE};
    private static final ProcessStep[] MAIL_STEPS = new ProcessStep[]{ProcessStep.CLIENT_EMAIL_POPUP, ProcessStep.SEND_MAIL_TO_CLIENT};
    private static final ProcessStep[] QUOTE_STEPS = new ProcessStep[]{ProcessStep.CONNECTOR};

    public final String stepIndexKey;
    public final String emptyCartPendingKey;
    public final String userEmailKey;
    public final String storeEmailKey;
    public final String quoteIdKey;
    public boolean processing;
    /** The e-mail of the store (phone and store popup) and of the client; the quote's id once sent. */
    public String storeEmail;
    public String userEmail;
    public String password;
    public String quoteId;
    /** Whether the cart is still to be emptied once the process ends. */
    public boolean emptyCartPending;

    private final ProcessStep[] steps;
    private final CartFragment.SendTarget sendTarget;

    public ActionCallback onFailure;
    public ActionCallback onSuccess;
    public int stepIndex;

    /**
     * Create a new process manager.
     * @param cartVersion Cart buisness version.
     * @param type Screen type, used as prefix of the tags.
     * @param sendTarget Send target (cart, mail or quote).
     */
    public CartProcessManager(ProjectOpener.CartVersion cartVersion, ScreenFragment.ScreenType type, CartFragment.SendTarget sendTarget) {
        this.sendTarget = sendTarget;
        // Tags are prefixed with the screen type's string form, e.g.
        // "<type>CartProcessManagerStep", so managers on different screens get distinct tags.
        stepIndexKey = type + "CartProcessManagerStep";
        emptyCartPendingKey = type + "CartProcessManagerCartEmptying";
        userEmailKey = type + "CartProcessManagerEmail";
        storeEmailKey = type + "CartProcessManagerPhone";
        quoteIdKey = type + "CartProcessManagerQuoteIdentified";

        // The step list is chosen once here; cartVersion is read only when the target is CART.
        switch (this.sendTarget) {
            case QUOTE: {
                steps = QUOTE_STEPS;
                break;
            }
            case MAIL: {
                steps = MAIL_STEPS;
                break;
            }
            case CART: {
                switch (cartVersion){
                    case DIRECT: {
                        steps = DIRECT_STEPS;
                        break;
                    }
                    case PROJECT: {
                        steps = PROJECT_STEPS;
                        break;
                    }
                    case DEFAULT: {
                        steps = DEFAULT_STEPS;
                        break;
                    }
                    case CONNECTOR: {
                        steps = CONNECTOR_STEPS;
                        break;
                    }
                    default:
                        throw new IllegalArgumentException("Unsuported cart version : " + cartVersion.name());
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unsuported process manager key : " + sendTarget.name());

        }

    }

    /**
     * Start the process. Returned step must be executed.
     * @param onConfirm Callback on confirmation.
     * @param onCancel Callback on cancel.
     * @return The expected step.
     */
    public final ProcessStep start(ActionCallback onConfirm, ActionCallback onCancel) {
        // Restarting resets the index and replaces both callbacks from any earlier run.
        this.stepIndex = 0;
        this.onSuccess = onConfirm;
        this.onFailure = onCancel;

        // Index 0 is always valid because no step array is empty.
        return steps[this.stepIndex];
    }

    /**
     * Go to the next step in the process or trigger {@link ProcessStep#END}.
     * If there is no more step, then {@link CartProcessManager#stepIndex} will be reset.
     * @return The expected step.
     */
    public final ProcessStep nextStep() {
        // With DEFAULT_STEPS, start() gives PASSWORD_POPUP. Later calls give CLIENT_EMAIL_POPUP,
        // then SEND_MAIL_TO_CLIENT, then END with the index back at 0. Because the increment comes
        // before the check, calling nextStep again after END returns steps[1], not steps[0]. Call
        // start() to begin a new run.
        this.stepIndex++;

        if (this.steps.length > this.stepIndex) {
            return steps[this.stepIndex];
        } else {
            this.stepIndex = 0;
            return ProcessStep.END;
        }
    }

    /**
     * Step in the cart process.
     */
    public enum ProcessStep {
        CLIENT_EMAIL_POPUP, CONNECTOR, END, PASSWORD_POPUP, PHONE_AND_STORE_POPUP, SEND_MAIL_TO_CLIENT, SEND_MAIL_TO_STORE
    }

}
