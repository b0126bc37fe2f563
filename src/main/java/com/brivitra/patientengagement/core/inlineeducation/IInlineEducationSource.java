package com.brivitra.patientengagement.core.inlineeducation;

/**
 * Something (an immunization, say) that patient education can be looked up for.
 */
public interface IInlineEducationSource {
    /**
     * The kind of record, which InlineEducationContextProvider.isContextAvailable checks against
     * the organization's features.
     */
    InlineEducationContextProvider.InlineEducationType getInlineEducationContext();

    /** The record's id to look education up by; empty when the search term is to be used. */
    String getInlineEducationContextID();

    String getInlineEducationSearchTerm();

    boolean hasEducationSource();
}
