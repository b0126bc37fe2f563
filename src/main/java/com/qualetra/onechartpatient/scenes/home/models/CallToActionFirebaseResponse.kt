/*
 * Holds a list of call-to-action entries. Each entry carries title and subtitle text, an enabled
 * flag, an optional link, separate Android and iOS settings, and four red-green-blue colour
 * triples.
 */
package com.qualetra.onechartpatient.scenes.home.models

data class CallToActionFirebaseResponse(
    val all: List<CTA>
){
    /**
     * Only link and Android.feature may be null. Every other field must be given when an entry is
     * built.
     */
    data class CTA(
        val android: Android,
        val backgroundColor: BackgroundColor,
        val disclosureColor: DisclosureColor,
        val enabled: Boolean,
        val hasCustomColors: Boolean,
        val ios: Ios,
        val isLink: Boolean,
        val link: String?,
        val subtitle: String,
        val subtitleColor: SubtitleColor,
        val title: String,
        val titleColor: TitleColor
    ) {
        /**
         * Here feature is a nullable String, while Ios.feature is a non-null Int.
         */
        data class Android(
            val feature: String?
        )

        data class BackgroundColor(
            val blue: Int,
            val green: Int,
            val red: Int
        )

        data class DisclosureColor(
            val blue: Int,
            val green: Int,
            val red: Int
        )

        data class Ios(
            val feature: Int,
            val selector: String
        )

        data class SubtitleColor(
            val blue: Int,
            val green: Int,
            val red: Int
        )

        data class TitleColor(
            val blue: Int,
            val green: Int,
            val red: Int
        )
    }
}
