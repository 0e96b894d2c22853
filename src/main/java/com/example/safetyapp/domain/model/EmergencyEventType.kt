/*
 * Kinds of emergency an EmergencyEvent records: SOS triggers, falls, geofence crossings, missed
 * medication, radio.
 */
package com.example.safetyapp.domain.model

enum class EmergencyEventType {
    SOS_MANUAL,
    SOS_VOLUME_BUTTON,
    SOS_VOICE,
    FALL_DETECTED,
    GEOFENCE_EXIT,
    GEOFENCE_ENTER,
    MEDICATION_MISSED,
    RADIO_URGENT
}
