/*
 * Builds a version-1 SQLite file by hand and leaves legacy JSON lists in SharedPreferences. It
 * then opens the app's database and checks that the file reaches version 5 with its old rows kept
 * and the JSON entries imported. createVersion1 must run before WelnoTixLocalDatabase.getInstance,
 * because the singleton opens whatever file already sits at that path. The test ends by checking
 * that clearing user data leaves a fresh instance with no rides.
 */
package com.welnotix.offerreader.data

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.google.gson.Gson
import com.welnotix.offerreader.resetAppState
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocalDatabaseUpgradeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun freshProcess() = resetAppState()

    /** The first version's tables: no payment columns on rides, no meal break or expenses on reports, no expenses table. */
    private fun createVersion1() {
        // getDatabasePath gives the same file the app's database opens. Its parent folder may not
        // exist yet in a fresh sandbox, so it is created first.
        val file = app.getDatabasePath("welnotix_local.db").apply { parentFile!!.mkdirs() }
        // use closes this raw connection before the app's helper opens the file.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL(
                """CREATE TABLE rides (id TEXT PRIMARY KEY, timestamp_ms INTEGER NOT NULL, shift_id TEXT, platform TEXT NOT NULL,
                category TEXT, screen_model_id TEXT, has_multiple_stops INTEGER NOT NULL DEFAULT 0, offer_value REAL,
                original_offer_value REAL, pickup_distance_km REAL, trip_distance_km REAL, operational_distance_km REAL,
                pickup_time_minutes INTEGER, trip_time_minutes INTEGER, total_time_minutes INTEGER, fuel_cost REAL,
                total_estimated_cost REAL, estimated_profit REAL, profit_margin_percent INTEGER, gross_earnings_per_km REAL,
                gross_earnings_per_hour REAL, net_earnings_per_km REAL, net_earnings_per_hour REAL, passenger_rating REAL,
                passenger_ratings_count INTEGER, origin TEXT, destination TEXT, classification TEXT NOT NULL,
                decision TEXT NOT NULL DEFAULT 'PENDENTE', updated_at_ms INTEGER NOT NULL, deleted INTEGER NOT NULL DEFAULT 0,
                pending_sync INTEGER NOT NULL DEFAULT 1)"""
            )
            db.execSQL(
                """CREATE TABLE shift_reports (id TEXT PRIMARY KEY, started_at_ms INTEGER NOT NULL, ended_at_ms INTEGER NOT NULL,
                total_active_ms INTEGER NOT NULL, total_km_gps REAL NOT NULL DEFAULT 0, accepted_count INTEGER NOT NULL DEFAULT 0,
                rejected_count INTEGER NOT NULL DEFAULT 0, pending_count INTEGER NOT NULL DEFAULT 0,
                rides_revenue_brl REAL NOT NULL DEFAULT 0, extra_earnings_count INTEGER NOT NULL DEFAULT 0,
                extra_earnings_brl REAL NOT NULL DEFAULT 0, total_revenue_brl REAL NOT NULL DEFAULT 0, avg_per_km REAL,
                avg_per_hour REAL, updated_at_ms INTEGER NOT NULL, deleted INTEGER NOT NULL DEFAULT 0,
                pending_sync INTEGER NOT NULL DEFAULT 1)"""
            )
            // Only the NOT NULL columns without defaults and the offer value are filled in. Every
            // other column takes its default or null, as a real version-1 row could.
            db.execSQL(
                "INSERT INTO rides (id, timestamp_ms, platform, offer_value, classification, decision, updated_at_ms) VALUES (?, ?, ?, ?, ?, ?, ?)",
                arrayOf<Any>("old-ride", 1_000L, "uber", 21.0, "VERDE", "ACEITA", 1_000L),
            )
            // The report's total of 21.0 matches the one accepted ride above.
            db.execSQL(
                "INSERT INTO shift_reports (id, started_at_ms, ended_at_ms, total_active_ms, total_revenue_brl, updated_at_ms) VALUES (?, ?, ?, ?, ?, ?)",
                arrayOf<Any>("old-shift", 500L, 5_000L, 4_500L, 21.0, 5_000L),
            )
            // Stamping version 1 makes the app's database treat the file as an old one to upgrade
            // rather than a new one to create.
            db.version = 1
        }
    }

    @Test
    fun aVersion1DatabaseUpgradesKeepingItsRowsAndTheOldJsonListsAreImportedOnce() {
        createVersion1()
        // The positional constructor fills every field of the legacy ride. It is a pending-free
        // AMARELO ride on platform 99 worth 15.0.
        val legacyRide = RideHistoryItem(
            "json-ride", 2_000L, null, "99", null, null, false, 15.0, null, 1.0, 4.0, 5.0, 3, 9, 12, null, null, null, null,
            null, null, null, null, null, null, null, null, "AMARELO",
        )
        // commit writes synchronously, so the JSON is stored before getInstance reads it during
        // the upgrade.
        app.getSharedPreferences("welnotix_ride_history", Context.MODE_PRIVATE).edit()
            .putString("history_items_json", Gson().toJson(listOf(legacyRide))).commit()
        app.getSharedPreferences("welnotix_extra_earnings_store", Context.MODE_PRIVATE).edit()
            .putString("extra_earnings_json", Gson().toJson(listOf(ExtraEarning("json-extra", 3_000L, category = "Gorjeta", amountBrl = 4.0)))).commit()

        val db = WelnoTixLocalDatabase.getInstance(app)
        // The file has been upgraded from version 1 to 5 in one open.
        assertEquals(5, db.readableDatabase.version)
        val rides = db.listActiveRides().associateBy { it.id }
        assertEquals(setOf("old-ride", "json-ride"), rides.keys)
        // The old row had no payment column, so it reads back as APP, the method an unset ride
        // gets.
        assertEquals(RidePaymentMethod.APP, rides.getValue("old-ride").paymentMethod)
        assertEquals(21.0, rides.getValue("old-ride").offerValue!!, 0.0)
        // The meal-break column added for reports is 0 on the report carried over from version 1.
        assertEquals(0L, db.listActiveShiftReports().single().totalMealBreakMs)
        assertEquals(listOf("json-extra"), db.listActiveExtras().map { it.id })
        // The expenses table exists after the upgrade but holds nothing.
        assertEquals(emptyList<DriverExpense>(), db.listActiveExpenses())

        // resetAppState drops the cached instance, so the next getInstance reads the file again.
        // Neither the cleared rows nor the legacy JSON ride come back.
        db.clearAllLocalUserData()
        resetAppState()
        assertEquals(emptyList<RideHistoryItem>(), WelnoTixLocalDatabase.getInstance(app).listActiveRides())
    }
}
