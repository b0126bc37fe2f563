package epic.mychart.android.library.customobjects;

import android.content.Context;

import epic.mychart.android.library.general.CustomStrings;

/**
 * Abstract class derived with concrete inner classes to handle different
 * cases of localization in-app (plain text, resource text from the local
 * Strings.xml, and string type text from CustomStrings).  The concrete classes
 * override the resolveText method to get a text to display.
 */
public abstract class LocalizedText
{

    /**
     * Vanilla plain text
     */
    public static class PlainText extends LocalizedText{

        private String text;     //the text

        public PlainText(String text)
        {
            this.text = text;
        }

        @Override
        public String resolveText(Context context) { return this.text; }
    }
    /**
     * Text that is provided by the app's localized Strings.xml (resources)
     */
    public static class ResourceText extends LocalizedText{

        private int resId;                  //resource identification number
        private Object[] formatArgs;        //format string arguments

        public ResourceText(int resId)
        {
            this.resId = resId;
        }

        public ResourceText(int resId, Object... formatArgs)
        {
            this.resId = resId;
            this.formatArgs = formatArgs;
        }

        @Override
        public String resolveText(Context context)
        {
            // handle an unpopulated resId, return null
            if (this.resId == 0)
            {
                // A resId of 0 means the resource id was never set, so null is returned instead of
                // calling getString.
                return null;
            }
            // if formatArgs are populated, return the formatted string
            else if (this.formatArgs != null && this.formatArgs.length != 0)
            {
                // When format arguments are given, the string resource is treated as a format
                // string.
                return context.getString(this.resId, this.formatArgs);
            }
            // else just return the text
            else
            {
                return context.getString(this.resId);
            }
        }
    }

    /**
     * Text close to resources, except the resource id can be specified through types defined in the StringType enum found in the CustomStrings class
     */
    public static class StringTypeText extends LocalizedText{

        private CustomStrings.StringType type;   //string type identifier

        public StringTypeText(CustomStrings.StringType type)
        {
            this.type = type;
        }

        @Override
        public String resolveText(Context context){ return CustomStrings.getString(context, this.type); }
    }

    /**
     * Text that is provided by a {@link StringProvider string provider}
     */
    public static class StringProviderText extends LocalizedText
    {
        public interface StringProvider
        {
            String provide(Context context);
        }
        
        private StringProvider provider;     //the text provider

        public StringProviderText(StringProvider provider)
        {
            this.provider = provider;
        }

        @Override
        public String resolveText(Context context)
        {
            return this.provider.provide(context);
        }
    }
    /**
     * Text that is controlled by a {@link CharSequenceProvider CharSequence provider} and should yield a CharSequence
     */
    public static class CharSequenceText extends LocalizedText
    {
        public interface CharSequenceProvider
        {
            CharSequence provide(Context context);
        }
        
        private CharSequenceProvider provider;     //the text provider
    
        public CharSequenceText(CharSequenceProvider provider)
        {
            this.provider = provider;
        }
    
        @Override
        public CharSequence resolveCharSequence(Context context)
        {
            // Returns the provider's text as it is, so any styled spans are kept, unlike
            // resolveText.
            return this.provider.provide(context);
        }
    
        @Override
        public String resolveText(Context context)
        {
            CharSequence chars = this.provider.provide(context);
            // A null from the provider stays null instead of failing on toString.
            return chars == null ? null : chars.toString();
        }
    }

    /**
     * Get the text regardless of implementation (see description above).
     * @param context The app context.
     * @return The localized text.
     */
    public abstract String resolveText(Context context);
    
    public CharSequence resolveCharSequence(Context context)
    {
        // By default the plain string is returned; only CharSequenceText overrides this to keep
        // styled text.
        return resolveText(context);
    }
}
