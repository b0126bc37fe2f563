package epic.mychart.android.library.messages;

import android.content.Context;
import android.content.Intent;

import com.brivitra.patientengagement.core.component.IMessagingComponentAPI;

import epic.mychart.android.library.springboard.FeatureWebViewActivity;
import epic.mychart.android.library.webapp.Parameter;

/**
 * Writing a new message: the portal's compose page, to customer service or for medical advice.
 */
public class ComposeActivity extends FeatureWebViewActivity {

    /** A message answering a page's message information (recipient and subject, encoded). */
    public static Intent getIntentWithMessageInfo(Context context, String messageInfo) {
        // Always the customer service page; the message info is passed on as given.
        return makeIntent(context, ComposeActivity.class, "custsvc", new Parameter("messageinfo", messageInfo));
    }

    public static Intent getIntentForType(Context context, Message.MessageType type) {
        // Any type other than medical advice, including null, opens the customer service page.
        return makeIntent(context, ComposeActivity.class, type == Message.MessageType.kMessageTypeMedicalAdvice ? "medadvice" : "custsvc");
    }

    /** A medical advice message to a provider. */
    public static Intent makeIntent(Context context, IMessagingComponentAPI.IMessageProvider provider) {
        // Always a medical advice message.
        return getIntentForType(context, Message.MessageType.kMessageTypeMedicalAdvice);
    }
}
