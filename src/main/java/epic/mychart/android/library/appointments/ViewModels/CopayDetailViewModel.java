package epic.mychart.android.library.appointments.ViewModels;

/**
 * The copay of a visit and how it is paid.
 */
public class CopayDetailViewModel {
    public enum CopayWorkflow {
        /**
         * The three ways a copay screen can run.
         */
        NATIVE,
        MOBILE_OPTIMIZED,
        CONFIRM_NATIVE
    }
}
