/*
 * Holds a coded value's id and name, read from XML and carried through parcels. parse walks the
 * parser from the start tag until XmlParserUtil.isInTag reports endTag, and takes the trimmed text
 * of id and name elements. The parcel constructor reads the fields in the same order writeToParcel
 * writes them.
 */
package epic.mychart.android.library.customobjects;

import android.os.Parcel;

import epic.mychart.android.library.custominterfaces.IParcelable;
import epic.mychart.android.library.utilities.StringHelper;
import epic.mychart.android.library.utilities.XmlParserUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * A coded value sent by the server: its id and display name (e.g. a visit type).
 */
public class Category implements IParcelable {
    private String id;
    private String name;

    public Category() {
    }

    protected Category(Parcel in) {
        // The order must match writeToParcel: id, then name. Swapping one side would swap the two
        // values.
        id = in.readString();
        name = in.readString();
    }

    @Override
    public void parse(XmlPullParser parser, String endTag) throws XmlPullParserException, IOException {
        // The first next() moves off the element's own start tag, so the loop sees only what lies
        // inside it.
        int event = parser.next();
        while (XmlParserUtil.isInTag(parser, event, endTag)) {
            if (event == XmlPullParser.START_TAG) {
                // Names are lowercased, so "Id" or "NAME" match too; a tag missing from the XML
                // leaves its field null.
                String tag = StringHelper.toLowerCase(parser.getName());
                if (tag.equals("id")) {
                    // nextText reads the element's text and leaves the parser on its end tag, and
                    // the following next() moves past it.
                    id = parser.nextText().trim();
                } else if (tag.equals("name")) {
                    name = parser.nextText().trim();
                }
            }
            event = parser.next();
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
