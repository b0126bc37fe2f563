package epic.mychart.android.library.custominterfaces;

import android.os.Parcelable;

/**
 * A model read from XML that also travels in intents and bundles.
 */
public interface IParcelable extends Parcelable, XmlParsable {
}
