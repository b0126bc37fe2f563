package epic.mychart.android.library.prelogin;

import epic.mychart.android.library.general.TermsConditionsEnum;
import epic.mychart.android.library.utilities.AppSession;

/**
 * State of the login workflow in progress.
 */
final class LoginSession {
    /**
     * Static, so it lasts for the process. clearSession puts it back to NONE.
     */
    private static LoginActivity.SecondaryLoginMethod secondaryLoginMethod = LoginActivity.SecondaryLoginMethod.NONE;

    private LoginSession() {
    }

    static LoginActivity.SecondaryLoginMethod getSecondaryLoginMethod() {
        return secondaryLoginMethod;
    }

    static void setSecondaryLoginMethod(LoginActivity.SecondaryLoginMethod method) {
        secondaryLoginMethod = method;
    }

    /** True while the login reply asked for terms the user has not yet accepted. */
    static boolean isTermsConditionsPending() {
        Object terms = AppSession.getValue("keep_login_termsconditions");
        // Comparing references is enough for enum constants. A missing value counts as nothing
        // pending.
        return terms != null && terms != TermsConditionsEnum.NONE;
    }

    static void clearSession() {
        secondaryLoginMethod = LoginActivity.SecondaryLoginMethod.NONE;
    }
}
