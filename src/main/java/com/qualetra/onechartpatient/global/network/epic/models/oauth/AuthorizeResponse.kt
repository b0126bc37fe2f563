/*
 * Holds an authorization code and its matching state value.
 */
package com.qualetra.onechartpatient.global.network.epic.models.oauth

data class AuthorizeResponse(
    val code: String,
    val state: String
)
