package epic.mychart.android.library.general;

/**
 * The session's audit record; kept in the session for the whole login.
 */
public class AuditLog {
}
