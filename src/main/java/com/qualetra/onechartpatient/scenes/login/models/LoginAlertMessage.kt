/*
 * Immutable model of a list of alerts, each with an enabled flag, a background colour, and an icon
 * and a message that carry their own colours as strings.
 */
package com.qualetra.onechartpatient.scenes.login.models

data class LoginAlertMessage (
    val alerts : List<Alert>
) {
    data class Alert (
        val backgroundColor : String,
        val enabled : Boolean,
        val icon : Icon,
        val message : Message
    ) {
        data class Icon (
            val name : String,
            val color : String
        )
        data class Message (
            val text : String,
            val color : String
        )
    }
}
