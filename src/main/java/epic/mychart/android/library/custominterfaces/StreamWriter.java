package epic.mychart.android.library.custominterfaces;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes a request body straight to the connection.
 */
public interface StreamWriter {
    /**
     * Writes the whole body to the given stream. An IOException goes to the caller.
     */
    void write(DataOutputStream stream) throws IOException;
}
