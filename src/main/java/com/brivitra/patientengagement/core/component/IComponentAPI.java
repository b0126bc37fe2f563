package com.brivitra.patientengagement.core.component;

/**
 * A component's API, registered in the {@link ComponentAPIProvider}.
 */
public interface IComponentAPI {
}
