/*
 * Summarizes one SOS dispatch: how many SMS messages were sent, whether a call started, and
 * coordinates that may be null.
 */
package com.example.safetyapp.domain.model

data class SosDispatchResult(
    val smsSentCount: Int,
    val callInitiated: Boolean,
    val latitude: Double?,
    val longitude: Double?
)
