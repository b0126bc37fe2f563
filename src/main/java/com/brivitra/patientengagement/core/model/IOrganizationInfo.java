package com.brivitra.patientengagement.core.model;

/**
 * An organization that data comes from.
 */
public interface IOrganizationInfo {
    /** One of the {@link PEOrganizationInfo.OrganizationLinkType} values. */
    int getOrganizationLinkType();
}
