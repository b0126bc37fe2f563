package com.qualetra.onechartpatient.scenes.findcare.models

data class SuggestionList(
    var response: Array<String>
) {
    var suggestionRow: MutableList<SuggestionRow>? = mutableListOf()

    /**
     * Arrays compare by identity in generated equals, so contents are compared explicitly.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as SuggestionList

        if (!response.contentEquals(other.response)) return false
        if (suggestionRow != other.suggestionRow) return false

        return true
    }

    /**
     * Uses contentHashCode to stay consistent with equals; a null suggestionRow hashes as 0.
     */
    override fun hashCode(): Int {
        var result = response.contentHashCode()
        result = 31 * result + (suggestionRow?.hashCode() ?: 0)
        return result
    }
}
