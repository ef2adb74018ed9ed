/*
 * Holds one schedule row's column texts and whether it is drawn grayed.
 */
package com.mirario.tv

data class ScheduleItem(
    val startTime: String,
    val endTime: String,
    val groupName: String,
    val remarks: String,
    val col5: String = "",
    val col6: String = "",
    val isGray: Boolean
)
