/*
 * Seven weekday constants, starting with Sunday, so SUN has ordinal zero.
 */
package com.qualetra.onechartpatient.scenes.findcare.models

enum class WeekDay {
    SUN,MON,TUE,WED,THU,FRI,SAT
}
