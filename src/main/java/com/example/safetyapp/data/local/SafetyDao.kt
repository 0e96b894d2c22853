/*
 * Declares every Room query the app uses over contacts, the home geofence, location history,
 * emergency events, medications, their logs and cognitive checks. Each table usually has two
 * readers. The observe functions return a Flow that emits again whenever the table changes, which
 * suits screens. The Once functions are suspend calls that return a single snapshot, which suits
 * one-off background work. Writes are suspend functions, so they must be called from a coroutine.
 */
package com.example.safetyapp.data.local

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SafetyDao {
    /**
     * REPLACE deletes any existing row with the same primary key and inserts the new one. The
     * returned Long is the row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertContact(contact: EmergencyContactEntity): Long

    @Delete
    suspend fun deleteContact(contact: EmergencyContactEntity)

    /**
     * Lower priority values come first, and names break ties alphabetically.
     */
    @Query("SELECT * FROM emergency_contacts ORDER BY priority ASC, name ASC")
    fun observeContacts(): Flow<List<EmergencyContactEntity>>

    @Query("SELECT * FROM emergency_contacts ORDER BY priority ASC, name ASC")
    suspend fun getContactsOnce(): List<EmergencyContactEntity>

    /**
     * Combined with the HOME_SAFE_ZONE queries, this keeps the home geofence as a single row. Saving a
     * config with the same key overwrites the old one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertGeofence(config: GeofenceConfigEntity)

    /**
     * Only the row whose id is HOME_SAFE_ZONE is read. The Flow emits null when no such row exists.
     */
    @Query("SELECT * FROM geofence_config WHERE id = 'HOME_SAFE_ZONE'")
    fun observeHomeGeofence(): Flow<GeofenceConfigEntity?>

    @Query("SELECT * FROM geofence_config WHERE id = 'HOME_SAFE_ZONE'")
    suspend fun getHomeGeofenceOnce(): GeofenceConfigEntity?

    @Insert
    suspend fun insertLocation(point: LocationPointEntity): Long

    @Query("SELECT * FROM location_history ORDER BY timestampMillis DESC")
    fun observeLocationHistory(): Flow<List<LocationPointEntity>>

    @Query("SELECT * FROM location_history ORDER BY timestampMillis DESC")
    suspend fun getRecentLocationsOnce(): List<LocationPointEntity>

    /**
     * The newest point by timestampMillis is returned, or null when history is empty.
     */
    @Query("SELECT * FROM location_history ORDER BY timestampMillis DESC LIMIT 1")
    suspend fun getLatestLocationOnce(): LocationPointEntity?

    @Insert
    suspend fun insertEmergencyEvent(event: EmergencyEventEntity): Long

    @Query("SELECT * FROM emergency_events ORDER BY timestampMillis DESC")
    fun observeEmergencyEvents(): Flow<List<EmergencyEventEntity>>

    @Query("SELECT * FROM emergency_events ORDER BY timestampMillis DESC")
    suspend fun getEmergencyEventsOnce(): List<EmergencyEventEntity>

    /**
     * Deleting an id that does not exist changes nothing and raises no error.
     */
    @Query("DELETE FROM emergency_events WHERE id = :eventId")
    suspend fun deleteEmergencyEvent(eventId: Long)

    @Query("DELETE FROM emergency_events")
    suspend fun clearEmergencyEvents()

    /**
     * Sets the event's resolved flag; an unknown id changes nothing.
     */
    @Query("UPDATE emergency_events SET resolved = 1 WHERE id = :eventId")
    suspend fun markEventResolved(eventId: Long)

    /**
     * An entity with id 0 counts as unset under autoGenerate, so it gets a new id. A nonzero
     * existing id replaces that row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertMedication(medication: MedicationEntity): Long

    /**
     * Rows are matched by primary key. An entity whose id is not stored updates nothing.
     */
    @Update
    suspend fun updateMedication(medication: MedicationEntity)

    @Delete
    suspend fun deleteMedication(medication: MedicationEntity)

    /**
     * Room stores Boolean as 0 or 1, so inactive medications are hidden from both readers. Results
     * run in daily clock order, for example 08:30 before 20:00.
     */
    @Query("SELECT * FROM medications WHERE isActive = 1 ORDER BY hour ASC, minute ASC")
    fun observeMedications(): Flow<List<MedicationEntity>>

    @Query("SELECT * FROM medications WHERE isActive = 1 ORDER BY hour ASC, minute ASC")
    suspend fun getActiveMedicationsOnce(): List<MedicationEntity>

    @Insert
    suspend fun insertMedicationLog(log: MedicationLogEntity): Long

    /**
     * Newest action first, ordered by when it was taken rather than when it was scheduled.
     */
    @Query("SELECT * FROM medication_logs ORDER BY actionTimeMillis DESC")
    fun observeMedicationLogs(): Flow<List<MedicationLogEntity>>

    @Query("SELECT * FROM medication_logs ORDER BY actionTimeMillis DESC")
    suspend fun getMedicationLogsOnce(): List<MedicationLogEntity>

    @Query("SELECT * FROM medications WHERE id = :id LIMIT 1")
    suspend fun getMedicationById(id: Long): MedicationEntity?

    @Insert
    suspend fun insertCognitiveCheck(record: CognitiveCheckEntity): Long

    @Query("SELECT * FROM cognitive_checks ORDER BY timestampMillis DESC")
    fun observeCognitiveChecks(): Flow<List<CognitiveCheckEntity>>

    @Query("SELECT * FROM cognitive_checks ORDER BY timestampMillis DESC")
    suspend fun getCognitiveChecksOnce(): List<CognitiveCheckEntity>
}
