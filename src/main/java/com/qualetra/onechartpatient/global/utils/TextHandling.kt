/*
 * String helpers for display text: bolding a search match, capitalising a word and turning escaped
 * line breaks into spaces.
 */
package com.qualetra.onechartpatient.global.utils

import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan

import java.util.Locale

/**
 * Class :: Text Handling
 */
class TextHandling {
    companion object{

        fun boldText(title: CharSequence, queryString: String): CharSequence {
            val boldStyleSpan = StyleSpan(android.graphics.Typeface.BOLD)

            val s = SpannableStringBuilder(title)
            // The match ignores case and only the first one is bolded: "Family Medicine" with
            // "med" bolds indices 7 to 10, "Med".
            val boldStart = title.indexOf(queryString, 0, true)

            if (boldStart >= 0) {
                s.setSpan(boldStyleSpan, boldStart, boldStart + queryString.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }

            return s
        }

        fun firstCharacterCapital(str: String): String {
            // An empty string throws because substring(0, 1) needs one character; "dR SMITH"
            // becomes "Dr smith".
            return str.substring(0, 1).uppercase(Locale.getDefault()) + str.substring(1).lowercase(Locale.getDefault())
        }

        fun newLineReplaceWithSpace(str: String?): String? {
            // These are literal backslash sequences, not control characters; the longest pattern
            // goes first so each run becomes a single space.
            return str?.replace("\\n\\n\\n\\t", " ")?.replace("\\n\\n", " ")
                ?.replace("\\n\\t", " ")?.replace("\\n", " ")?.replace("\\t", " ")
        }
    }
}
