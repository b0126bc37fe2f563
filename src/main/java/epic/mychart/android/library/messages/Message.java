package epic.mychart.android.library.messages;

/**
 * A portal message.
 */
public class Message {

    /** Who a new message goes to. */
    public enum MessageType {
        /**
         * Anything but kMessageTypeMedicalAdvice opens the customer service page in
         * ComposeActivity.
         */
        kMessageTypeCustomerService,
        kMessageTypeMedicalAdvice
    }
}
