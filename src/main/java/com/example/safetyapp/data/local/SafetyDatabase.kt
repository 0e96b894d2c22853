/*
 * Defines the Room database over all seven entity tables and hands out one shared instance per
 * process. The DAO is obtained through it.
 */
package com.example.safetyapp.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Raising version without adding migrations triggers the destructive fallback below.
 */
@Database(
    entities = [
        EmergencyContactEntity::class,
        GeofenceConfigEntity::class,
        LocationPointEntity::class,
        EmergencyEventEntity::class,
        MedicationEntity::class,
        MedicationLogEntity::class,
        CognitiveCheckEntity::class
    ],
    version = 4,
    exportSchema = false
)
abstract class SafetyDatabase : RoomDatabase() {
    abstract fun safetyDao(): SafetyDao

    companion object {
        /**
         * Volatile makes a newly built instance visible to other threads at once.
         */
        @Volatile
        private var INSTANCE: SafetyDatabase? = null

        fun getInstance(context: Context): SafetyDatabase {
            // Double-checked locking: the second null check inside synchronized stops two threads
            // from each building a database.
            return INSTANCE ?: synchronized(this) {
                // Uses the application context so no Activity is retained.
                // fallbackToDestructiveMigration drops and recreates every table when the version
                // changes, erasing all stored data.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    SafetyDatabase::class.java,
                    "safety_app_database.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
        }
    }
}
