package com.qualetra.onechartpatient.global.utils

class Validation {
    companion object {
        /**
         * \p{L} and \p{N} take letters and digits of any script. "Café 24" passes; "a-b" does not.
         */
        private val alphaNumeric = Regex("^[\\p{L}\\p{N} ]*$")

        /**
         * True when the text holds only letters, digits and spaces; an empty text passes, null does
         * not.
         */
        fun validationAlphaNumeric(query: String?): Boolean {
            return query != null && alphaNumeric.matches(query)
        }

        fun notNullCheck(value: String?): String {
            return value ?: ""
        }
    }
}
