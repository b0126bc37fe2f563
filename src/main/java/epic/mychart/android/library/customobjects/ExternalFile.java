package epic.mychart.android.library.customobjects;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.InputStream;

/**
 * A file the user picked or took to attach to a portal page.
 */
public class ExternalFile {

    public enum FileType {
        TEMPORARY,
        PERMANENT
    }

    private final Uri uri;
    private final boolean valid;

    private ExternalFile(Uri uri, boolean valid) {
        this.uri = uri;
        this.valid = valid;
    }

    /** The file at the URI; it is valid when it can be read and is not empty. */
    public static ExternalFile create(Context context, FileType type, Uri uri) {
        // A null URI gives no object at all, not an invalid one.
        if (uri == null) {
            return null;
        }
        boolean valid;
        if ("file".equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            // Valid only for an existing regular file with at least one byte.
            valid = file.isFile() && file.length() > 0;
        } else {
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                // Valid when at least one byte can be read; read() gives -1 on an empty stream.
                // Any failure to open or read marks the file invalid instead of throwing, and the
                // stream is closed either way.
                valid = in != null && in.read() >= 0;
            } catch (Exception e) {
                valid = false;
            }
        }
        return new ExternalFile(uri, valid);
    }

    public boolean isValid() {
        return valid;
    }

    public Uri getUri(Context context) {
        return uri;
    }
}
