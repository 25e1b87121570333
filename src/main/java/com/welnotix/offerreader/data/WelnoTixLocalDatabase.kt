/*
 * Stores a driver's rides, extra earnings, expenses and shift reports in one on-device SQLite
 * database that also serves as a sync queue. Every write stamps the row with updated_at_ms and a
 * pending_sync flag. The upload side reads flagged rows with the getPending methods, sends them,
 * then clears the flags with the matching markSynced method. Downloaded rows go through the
 * mergeRemote methods, which keep whichever copy has the later updated_at_ms. Deletions are soft:
 * a row gets deleted = 1 and stays as a tombstone so the deletion can be uploaded, and list and
 * find queries skip it. All public methods synchronize on the single shared instance, whose first
 * construction also imports lists once kept as JSON in SharedPreferences.
 */
package com.welnotix.offerreader.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class WelnoTixLocalDatabase private constructor(private val appContext: Context) :
    SQLiteOpenHelper(appContext, DB_NAME, null, DB_VERSION) {

    /**
     * Runs once per instance. The import reads writableDatabase, which opens the file and runs
     * onCreate or onUpgrade first, so the tables exist before any legacy row is inserted.
     */
    init {
        // Turns on SQLite write-ahead logging for this database, so readers are not blocked by an
        // in-progress write at the file level.
        setWriteAheadLoggingEnabled(true)
        migrateLegacySharedPrefsIfNeeded()
    }

    /**
     * Builds the full current schema. Every statement uses IF NOT EXISTS, so onUpgrade can run it
     * again on an existing file to add any table or index that file lacks without touching ones
     * already there. Every table carries the same three sync columns: updated_at_ms for
     * last-writer-wins, deleted for tombstones, and pending_sync. pending_sync defaults to 1, so a
     * row inserted without it is queued for upload.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS rides (
                id TEXT PRIMARY KEY,
                timestamp_ms INTEGER NOT NULL,
                shift_id TEXT,
                platform TEXT NOT NULL,
                category TEXT,
                screen_model_id TEXT,
                has_multiple_stops INTEGER NOT NULL DEFAULT 0,
                offer_value REAL,
                original_offer_value REAL,
                pickup_distance_km REAL,
                trip_distance_km REAL,
                operational_distance_km REAL,
                pickup_time_minutes INTEGER,
                trip_time_minutes INTEGER,
                total_time_minutes INTEGER,
                fuel_cost REAL,
                total_estimated_cost REAL,
                estimated_profit REAL,
                profit_margin_percent INTEGER,
                gross_earnings_per_km REAL,
                gross_earnings_per_hour REAL,
                net_earnings_per_km REAL,
                net_earnings_per_hour REAL,
                passenger_rating REAL,
                passenger_ratings_count INTEGER,
                origin TEXT,
                destination TEXT,
                classification TEXT NOT NULL,
                decision TEXT NOT NULL DEFAULT 'PENDENTE',
                payment_method TEXT NOT NULL DEFAULT 'APP',
                split_first_method TEXT,
                split_first_amount REAL,
                split_second_method TEXT,
                split_second_amount REAL,
                updated_at_ms INTEGER NOT NULL,
                deleted INTEGER NOT NULL DEFAULT 0,
                pending_sync INTEGER NOT NULL DEFAULT 1
            )
            """.trimIndent()
        )
        // Leads with deleted and then timestamp descending, matching listActiveRides, which
        // filters on deleted = 0 and orders newest first.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_rides_ts ON rides(deleted, timestamp_ms DESC)")
        // Serves getPendingRides and countPendingChanges, which both select on pending_sync = 1.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_rides_pending ON rides(pending_sync)")

        // Extra earnings and driver expenses share one shape. amount_brl is required, and
        // description defaults to an empty string, which is also what the cursor mappers
        // substitute when the column reads as NULL.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS extra_earnings (
                id TEXT PRIMARY KEY,
                timestamp_ms INTEGER NOT NULL,
                shift_id TEXT,
                category TEXT NOT NULL,
                description TEXT NOT NULL DEFAULT '',
                amount_brl REAL NOT NULL,
                updated_at_ms INTEGER NOT NULL,
                deleted INTEGER NOT NULL DEFAULT 0,
                pending_sync INTEGER NOT NULL DEFAULT 1
            )
            """.trimIndent()
        )
        // Same index pair as rides: active rows by newest timestamp, and the pending flag for
        // upload.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_extras_ts ON extra_earnings(deleted, timestamp_ms DESC)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_extras_pending ON extra_earnings(pending_sync)")

        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS driver_expenses (
                id TEXT PRIMARY KEY,
                timestamp_ms INTEGER NOT NULL,
                shift_id TEXT,
                category TEXT NOT NULL,
                description TEXT NOT NULL DEFAULT '',
                amount_brl REAL NOT NULL,
                updated_at_ms INTEGER NOT NULL,
                deleted INTEGER NOT NULL DEFAULT 0,
                pending_sync INTEGER NOT NULL DEFAULT 1
            )
            """.trimIndent()
        )
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_expenses_ts ON driver_expenses(deleted, timestamp_ms DESC)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_expenses_pending ON driver_expenses(pending_sync)")

        // Shift reports are ordered by ended_at_ms instead of a timestamp_ms column. Their
        // counters and money totals default to 0, so a row that omits them still satisfies NOT
        // NULL.
        db.execSQL(
            """
            CREATE TABLE IF NOT EXISTS shift_reports (
                id TEXT PRIMARY KEY,
                started_at_ms INTEGER NOT NULL,
                ended_at_ms INTEGER NOT NULL,
                total_active_ms INTEGER NOT NULL,
                total_meal_break_ms INTEGER NOT NULL DEFAULT 0,
                total_km_gps REAL NOT NULL DEFAULT 0,
                accepted_count INTEGER NOT NULL DEFAULT 0,
                rejected_count INTEGER NOT NULL DEFAULT 0,
                pending_count INTEGER NOT NULL DEFAULT 0,
                rides_revenue_brl REAL NOT NULL DEFAULT 0,
                extra_earnings_count INTEGER NOT NULL DEFAULT 0,
                extra_earnings_brl REAL NOT NULL DEFAULT 0,
                expenses_count INTEGER NOT NULL DEFAULT 0,
                expenses_brl REAL NOT NULL DEFAULT 0,
                total_revenue_brl REAL NOT NULL DEFAULT 0,
                avg_per_km REAL,
                avg_per_hour REAL,
                updated_at_ms INTEGER NOT NULL,
                deleted INTEGER NOT NULL DEFAULT 0,
                pending_sync INTEGER NOT NULL DEFAULT 1
            )
            """.trimIndent()
        )
        // Ordered on ended_at_ms descending to match listActiveShiftReports.
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_shifts_end ON shift_reports(deleted, ended_at_ms DESC)")
        db.execSQL("CREATE INDEX IF NOT EXISTS idx_shifts_pending ON shift_reports(pending_sync)")
    }

    /**
     * Applies each step whose version is above oldVersion, in order. A version 1 file runs all
     * three blocks, while a version 4 file runs only the version 5 block. SQLite requires a
     * non-null DEFAULT when ALTER TABLE adds a NOT NULL column, and each such column here has one,
     * so existing rows get 0 or 'APP'.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Column additions may already exist; failures are ignored on purpose.
        if (oldVersion < 2) {
            runCatching {
                db.execSQL("ALTER TABLE shift_reports ADD COLUMN total_meal_break_ms INTEGER NOT NULL DEFAULT 0")
            }
        }
        if (oldVersion < 4) {
            // Each column has its own runCatching, so one column that is already present does not
            // stop the remaining ones from being added.
            runCatching { db.execSQL("ALTER TABLE rides ADD COLUMN payment_method TEXT NOT NULL DEFAULT 'APP'") }
            runCatching { db.execSQL("ALTER TABLE rides ADD COLUMN split_first_method TEXT") }
            runCatching { db.execSQL("ALTER TABLE rides ADD COLUMN split_first_amount REAL") }
            runCatching { db.execSQL("ALTER TABLE rides ADD COLUMN split_second_method TEXT") }
            runCatching { db.execSQL("ALTER TABLE rides ADD COLUMN split_second_amount REAL") }
        }
        if (oldVersion < 5) {
            runCatching { db.execSQL("ALTER TABLE shift_reports ADD COLUMN expenses_count INTEGER NOT NULL DEFAULT 0") }
            runCatching { db.execSQL("ALTER TABLE shift_reports ADD COLUMN expenses_brl REAL NOT NULL DEFAULT 0") }
        }
        // Running the create script again after the ALTERs adds any table or index an older file
        // did not have. Existing tables are left untouched because of IF NOT EXISTS, which is why
        // new columns must come from the ALTER steps above.
        onCreate(db)
    }

    /**
     * Returns a newest-first page of non-deleted rides, so tombstones never appear. limit caps the
     * rows, at 1000 by default, and an empty table gives an empty list.
     */
    @Synchronized
    fun listActiveRides(limit: Int = 1000): List<RideHistoryItem> {
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM rides WHERE deleted = 0 ORDER BY timestamp_ms DESC LIMIT ?",
            arrayOf(limit.toString())
        )
        val out = mutableListOf<RideHistoryItem>()
        cursor.use { c ->
            while (c.moveToNext()) out.add(cursorToRide(c))
        }
        return out
    }

    /**
     * Returns null both for an unknown id and for a soft-deleted one, so a caller cannot tell
     * those two cases apart with this method.
     */
    @Synchronized
    fun findRideById(id: String): RideHistoryItem? {
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM rides WHERE id = ? AND deleted = 0 LIMIT 1", arrayOf(id))
        // Returning from inside use still closes the cursor, because use closes it in a finally
        // block.
        cursor.use { c -> if (c.moveToFirst()) return cursorToRide(c) }
        return null
    }

    /**
     * Writes the whole row with CONFLICT_REPLACE, so any existing row with the same id is removed
     * and replaced. rideToValues supplies every column, so nothing falls back to a schema default.
     * With the default arguments, a local edit is stamped with the current time and pending_sync =
     * 1, which queues it for upload. Passing deleted = true writes a tombstone the same way.
     */
    @Synchronized
    fun upsertRide(item: RideHistoryItem, updatedAtMs: Long = System.currentTimeMillis(), deleted: Boolean = false, pendingSync: Boolean = true) {
        val values = rideToValues(item, updatedAtMs, deleted, pendingSync)
        writableDatabase.insertWithOnConflict("rides", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Marks every active ride deleted in one UPDATE, stamps the same nowMs on each, and queues all
     * of them for upload. Rides that were already deleted keep their older updated_at_ms.
     */
    @Synchronized
    fun softDeleteAllRides(nowMs: Long = System.currentTimeMillis()) {
        val v = ContentValues().apply {
            put("deleted", 1)
            put("updated_at_ms", nowMs)
            put("pending_sync", 1)
        }
        writableDatabase.update("rides", v, "deleted = 0", null)
    }

    /**
     * Returns the upload queue for rides, oldest change first, with at most limit rows per call.
     * Tombstones are included, and each record carries its deleted flag so the remote side can
     * apply the deletion. Rows stay pending until markRidesSynced clears them, so a result of
     * exactly limit rows may mean more are waiting.
     */
    @Synchronized
    fun getPendingRides(limit: Int = 200): List<SyncableRideRecord> {
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM rides WHERE pending_sync = 1 ORDER BY updated_at_ms ASC LIMIT ?",
            arrayOf(limit.toString())
        )
        val out = mutableListOf<SyncableRideRecord>()
        cursor.use { c ->
            while (c.moveToNext()) {
                out.add(
                    SyncableRideRecord(
                        item = cursorToRide(c),
                        updatedAtMs = c.getLong(c.getColumnIndexOrThrow("updated_at_ms")),
                        deleted = c.getInt(c.getColumnIndexOrThrow("deleted")) == 1
                    )
                )
            }
        }
        return out
    }

    /**
     * Clears pending_sync for the sent rows inside one transaction, so all of the updates commit
     * together. A row whose updated_at_ms changed since it was read, or that no longer exists,
     * updates nothing, so a later edit stays pending. All other columns, including
     * updated_at_ms and deleted, are left as they were.
     */
    @Synchronized
    fun markRidesSynced(sent: List<SyncableRideRecord>) {
        if (sent.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            val v = ContentValues().apply { put("pending_sync", 0) }
            sent.forEach { r -> db.update("rides", v, "id = ? AND updated_at_ms = ?", arrayOf(r.item.id, r.updatedAtMs.toString())) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Applies downloaded rides using last-writer-wins on updated_at_ms and returns how many were
     * written. A record is skipped only when a local row exists and is strictly newer. With a
     * local value of 5000, a remote 4999 is skipped, while a remote 5000 or 5001 replaces the row.
     * Applied rows get the remote timestamp and pending_sync = 0, so they are not queued to go
     * back up.
     */
    @Synchronized
    fun mergeRemoteRides(records: List<SyncableRideRecord>): Int {
        if (records.isEmpty()) return 0
        var applied = 0
        val db = writableDatabase
        db.beginTransaction()
        try {
            records.forEach { r ->
                val local = getLocalUpdatedAtMs(db, "rides", r.item.id)
                if (local != null && r.updatedAtMs < local) return@forEach
                val v = rideToValues(r.item, r.updatedAtMs, r.deleted, false)
                db.insertWithOnConflict("rides", null, v, SQLiteDatabase.CONFLICT_REPLACE)
                applied++
            }
            // Reached only if the loop finished without an exception. endTransaction then commits
            // the whole batch; otherwise it rolls every record in the batch back.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return applied
    }

    /**
     * Same newest-first active listing as listActiveRides, applied to extra_earnings.
     */
    @Synchronized
    fun listActiveExtras(limit: Int = 1000): List<ExtraEarning> {
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM extra_earnings WHERE deleted = 0 ORDER BY timestamp_ms DESC LIMIT ?",
            arrayOf(limit.toString())
        )
        val out = mutableListOf<ExtraEarning>()
        cursor.use { c ->
            while (c.moveToNext()) out.add(cursorToExtra(c))
        }
        return out
    }

    /**
     * Returns null for an unknown id and for a soft-deleted one alike.
     */
    @Synchronized
    fun findExtraById(id: String): ExtraEarning? {
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM extra_earnings WHERE id = ? AND deleted = 0 LIMIT 1", arrayOf(id))
        cursor.use { c -> if (c.moveToFirst()) return cursorToExtra(c) }
        return null
    }

    /**
     * Replaces the whole row by id. With the default arguments the row is stamped with the current
     * time and queued for upload.
     */
    @Synchronized
    fun upsertExtra(item: ExtraEarning, updatedAtMs: Long = System.currentTimeMillis(), deleted: Boolean = false, pendingSync: Boolean = true) {
        val values = extraToValues(item, updatedAtMs, deleted, pendingSync)
        writableDatabase.insertWithOnConflict("extra_earnings", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Soft-deletes one extra earning and queues the tombstone. Because of the deleted = 0 filter,
     * a second call for the same id changes nothing and returns false, so the tombstone keeps its
     * first deletion time. An unknown id also returns false.
     */
    @Synchronized
    fun softDeleteExtra(id: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        val v = ContentValues().apply {
            put("deleted", 1)
            put("updated_at_ms", nowMs)
            put("pending_sync", 1)
        }
        val affected = writableDatabase.update("extra_earnings", v, "id = ? AND deleted = 0", arrayOf(id))
        return affected > 0
    }

    /**
     * Upload queue for extras, oldest change first and tombstones included, in the same way as
     * getPendingRides.
     */
    @Synchronized
    fun getPendingExtras(limit: Int = 200): List<SyncableExtraRecord> {
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM extra_earnings WHERE pending_sync = 1 ORDER BY updated_at_ms ASC LIMIT ?",
            arrayOf(limit.toString())
        )
        val out = mutableListOf<SyncableExtraRecord>()
        cursor.use { c ->
            while (c.moveToNext()) {
                out.add(
                    SyncableExtraRecord(
                        item = cursorToExtra(c),
                        updatedAtMs = c.getLong(c.getColumnIndexOrThrow("updated_at_ms")),
                        deleted = c.getInt(c.getColumnIndexOrThrow("deleted")) == 1
                    )
                )
            }
        }
        return out
    }

    /**
     * Clears the pending flag for the sent extras that are unchanged since they were read, in one
     * transaction. An empty list returns before the database is opened.
     */
    @Synchronized
    fun markExtrasSynced(sent: List<SyncableExtraRecord>) {
        if (sent.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            val v = ContentValues().apply { put("pending_sync", 0) }
            sent.forEach { r -> db.update("extra_earnings", v, "id = ? AND updated_at_ms = ?", arrayOf(r.item.id, r.updatedAtMs.toString())) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Same last-writer-wins merge as mergeRemoteRides: a record is skipped only if the local copy
     * is strictly newer, and applied rows are stored as not pending.
     */
    @Synchronized
    fun mergeRemoteExtras(records: List<SyncableExtraRecord>): Int {
        if (records.isEmpty()) return 0
        var applied = 0
        val db = writableDatabase
        db.beginTransaction()
        try {
            records.forEach { r ->
                val local = getLocalUpdatedAtMs(db, "extra_earnings", r.item.id)
                if (local != null && r.updatedAtMs < local) return@forEach
                val v = extraToValues(r.item, r.updatedAtMs, r.deleted, false)
                db.insertWithOnConflict("extra_earnings", null, v, SQLiteDatabase.CONFLICT_REPLACE)
                applied++
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return applied
    }

    /**
     * Same active, newest-first listing, applied to driver_expenses.
     */
    @Synchronized
    fun listActiveExpenses(limit: Int = 1000): List<DriverExpense> {
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM driver_expenses WHERE deleted = 0 ORDER BY timestamp_ms DESC LIMIT ?",
            arrayOf(limit.toString())
        )
        val out = mutableListOf<DriverExpense>()
        cursor.use { c ->
            while (c.moveToNext()) out.add(cursorToExpense(c))
        }
        return out
    }

    /**
     * Returns null when the expense is missing or soft-deleted.
     */
    @Synchronized
    fun findExpenseById(id: String): DriverExpense? {
        val db = readableDatabase
        val cursor = db.rawQuery("SELECT * FROM driver_expenses WHERE id = ? AND deleted = 0 LIMIT 1", arrayOf(id))
        cursor.use { c -> if (c.moveToFirst()) return cursorToExpense(c) }
        return null
    }

    /**
     * Full-row replace by id, queued for upload by default, following the same pattern as
     * upsertRide.
     */
    @Synchronized
    fun upsertExpense(
        item: DriverExpense,
        updatedAtMs: Long = System.currentTimeMillis(),
        deleted: Boolean = false,
        pendingSync: Boolean = true
    ) {
        val values = expenseToValues(item, updatedAtMs, deleted, pendingSync)
        writableDatabase.insertWithOnConflict("driver_expenses", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Returns true only when an active expense was marked deleted. Repeated calls, or calls with
     * an unknown id, return false and leave the row's timestamp unchanged.
     */
    @Synchronized
    fun softDeleteExpense(id: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        val v = ContentValues().apply {
            put("deleted", 1)
            put("updated_at_ms", nowMs)
            put("pending_sync", 1)
        }
        val affected = writableDatabase.update("driver_expenses", v, "id = ? AND deleted = 0", arrayOf(id))
        return affected > 0
    }

    /**
     * Pending expenses, oldest change first, each paired with its deleted flag and stored
     * updated_at_ms.
     */
    @Synchronized
    fun getPendingExpenses(limit: Int = 200): List<SyncableExpenseRecord> {
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM driver_expenses WHERE pending_sync = 1 ORDER BY updated_at_ms ASC LIMIT ?",
            arrayOf(limit.toString())
        )
        val out = mutableListOf<SyncableExpenseRecord>()
        cursor.use { c ->
            while (c.moveToNext()) {
                out.add(
                    SyncableExpenseRecord(
                        item = cursorToExpense(c),
                        updatedAtMs = c.getLong(c.getColumnIndexOrThrow("updated_at_ms")),
                        deleted = c.getInt(c.getColumnIndexOrThrow("deleted")) == 1
                    )
                )
            }
        }
        return out
    }

    /**
     * Transactional clear of pending_sync for the sent expenses that are unchanged since read.
     */
    @Synchronized
    fun markExpensesSynced(sent: List<SyncableExpenseRecord>) {
        if (sent.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            val v = ContentValues().apply { put("pending_sync", 0) }
            sent.forEach { r -> db.update("driver_expenses", v, "id = ? AND updated_at_ms = ?", arrayOf(r.item.id, r.updatedAtMs.toString())) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Merges downloaded expenses. Equal timestamps favor the remote copy, and a strictly newer
     * local row is kept.
     */
    @Synchronized
    fun mergeRemoteExpenses(records: List<SyncableExpenseRecord>): Int {
        if (records.isEmpty()) return 0
        var applied = 0
        val db = writableDatabase
        db.beginTransaction()
        try {
            records.forEach { r ->
                val local = getLocalUpdatedAtMs(db, "driver_expenses", r.item.id)
                if (local != null && r.updatedAtMs < local) return@forEach
                val v = expenseToValues(r.item, r.updatedAtMs, r.deleted, false)
                db.insertWithOnConflict("driver_expenses", null, v, SQLiteDatabase.CONFLICT_REPLACE)
                applied++
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return applied
    }

    /**
     * Lists reports newest first by when the shift ended, with at most 300 by default.
     */
    @Synchronized
    fun listActiveShiftReports(limit: Int = 300): List<ShiftReport> {
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM shift_reports WHERE deleted = 0 ORDER BY ended_at_ms DESC LIMIT ?",
            arrayOf(limit.toString())
        )
        val out = mutableListOf<ShiftReport>()
        cursor.use { c ->
            while (c.moveToNext()) out.add(cursorToShiftReport(c))
        }
        return out
    }

    /**
     * Replaces the whole report row, so a report recomputed for the same id overwrites the earlier
     * totals instead of adding to them.
     */
    @Synchronized
    fun upsertShiftReport(report: ShiftReport, updatedAtMs: Long = System.currentTimeMillis(), deleted: Boolean = false, pendingSync: Boolean = true) {
        val values = shiftReportToValues(report, updatedAtMs, deleted, pendingSync)
        writableDatabase.insertWithOnConflict("shift_reports", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    /**
     * Soft-deletes one report. The method returns false if the report is already deleted or does
     * not exist.
     */
    @Synchronized
    fun softDeleteShiftReport(id: String, nowMs: Long = System.currentTimeMillis()): Boolean {
        val v = ContentValues().apply {
            put("deleted", 1)
            put("updated_at_ms", nowMs)
            put("pending_sync", 1)
        }
        val affected = writableDatabase.update("shift_reports", v, "id = ? AND deleted = 0", arrayOf(id))
        return affected > 0
    }

    /**
     * Pending shift reports, oldest change first, tombstones included.
     */
    @Synchronized
    fun getPendingShiftReports(limit: Int = 200): List<SyncableShiftReportRecord> {
        val db = readableDatabase
        val cursor = db.rawQuery(
            "SELECT * FROM shift_reports WHERE pending_sync = 1 ORDER BY updated_at_ms ASC LIMIT ?",
            arrayOf(limit.toString())
        )
        val out = mutableListOf<SyncableShiftReportRecord>()
        cursor.use { c ->
            while (c.moveToNext()) {
                out.add(
                    SyncableShiftReportRecord(
                        item = cursorToShiftReport(c),
                        updatedAtMs = c.getLong(c.getColumnIndexOrThrow("updated_at_ms")),
                        deleted = c.getInt(c.getColumnIndexOrThrow("deleted")) == 1
                    )
                )
            }
        }
        return out
    }

    /**
     * Transactional clear of pending_sync for the sent reports that are unchanged since read.
     */
    @Synchronized
    fun markShiftReportsSynced(sent: List<SyncableShiftReportRecord>) {
        if (sent.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            val v = ContentValues().apply { put("pending_sync", 0) }
            sent.forEach { r -> db.update("shift_reports", v, "id = ? AND updated_at_ms = ?", arrayOf(r.item.id, r.updatedAtMs.toString())) }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Last-writer-wins merge for shift reports, following the same rules as the other mergeRemote
     * methods.
     */
    @Synchronized
    fun mergeRemoteShiftReports(records: List<SyncableShiftReportRecord>): Int {
        if (records.isEmpty()) return 0
        var applied = 0
        val db = writableDatabase
        db.beginTransaction()
        try {
            records.forEach { r ->
                val local = getLocalUpdatedAtMs(db, "shift_reports", r.item.id)
                if (local != null && r.updatedAtMs < local) return@forEach
                val v = shiftReportToValues(r.item, r.updatedAtMs, r.deleted, false)
                db.insertWithOnConflict("shift_reports", null, v, SQLiteDatabase.CONFLICT_REPLACE)
                applied++
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        return applied
    }

    /**
     * Sets pending_sync = 1 on every active row in all four tables, so the next upload sends the
     * full current data set rather than only recent changes. Tombstones keep whatever flag they
     * already have. updated_at_ms is not changed, so later merges compare against the same
     * timestamps as before.
     */
    @Synchronized
    fun markAllActivePendingForUpload() {
        val db = writableDatabase
        val v = ContentValues().apply { put("pending_sync", 1) }
        db.update("rides", v, "deleted = 0", null)
        db.update("extra_earnings", v, "deleted = 0", null)
        db.update("driver_expenses", v, "deleted = 0", null)
        db.update("shift_reports", v, "deleted = 0", null)
    }

    /**
     * Hard-deletes every row in all four tables inside one transaction, so no tombstones remain
     * and nothing is left pending. The migration flag in SharedPreferences is not reset, so the
     * legacy import does not run again afterwards.
     */
    @Synchronized
    fun clearAllLocalUserData() {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("rides", null, null)
            db.delete("extra_earnings", null, null)
            db.delete("driver_expenses", null, null)
            db.delete("shift_reports", null, null)
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Adds up rows with pending_sync = 1 across all four tables, tombstones included, so a soft
     * delete counts as a pending change. For example, 2 pending rides and 1 deleted expense not
     * yet uploaded give 3.
     */
    @Synchronized
    fun countPendingChanges(): Int {
        val tables = listOf("rides", "extra_earnings", "driver_expenses", "shift_reports")
        var total = 0
        tables.forEach { t ->
            readableDatabase.rawQuery("SELECT COUNT(*) FROM $t WHERE pending_sync = 1", null).use { c ->
                if (c.moveToFirst()) total += c.getInt(0)
            }
        }
        return total
    }

    // One-time import of the JSON lists previously kept in SharedPreferences.
    private fun migrateLegacySharedPrefsIfNeeded() {
        // The import flag lives in its own preferences file. Once it is true, every later
        // construction skips the import entirely.
        val meta = appContext.getSharedPreferences(META_PREFS, Context.MODE_PRIVATE)
        if (meta.getBoolean(KEY_MIGRATED_V1, false)) return

        val gson = Gson()
        val now = System.currentTimeMillis()
        // Reading writableDatabase here runs onCreate or onUpgrade first. All three imports share
        // one transaction, so an exception part-way through leaves no partial import.
        val db = writableDatabase
        db.beginTransaction()
        try {
            val ridePrefs = appContext.getSharedPreferences("welnotix_ride_history", Context.MODE_PRIVATE)
            val rideJson = ridePrefs.getString("history_items_json", null)
            if (!rideJson.isNullOrBlank()) {
                val type = object : TypeToken<MutableList<RideHistoryItem>>() {}.type
                // Malformed JSON becomes an empty list instead of an exception, so a bad ride list
                // imports nothing but does not stop the extras and shifts below. The TypeToken
                // keeps the list's element type for Gson.
                val items = runCatching { gson.fromJson<MutableList<RideHistoryItem>>(rideJson, type) }.getOrElse { mutableListOf() }
                // CONFLICT_IGNORE keeps any row already stored under the same id. updated_at_ms is
                // set to the larger of the item's timestamp and now minus 1000. For example, with
                // now = 1,700,000 and timestampMs = 1,000 it becomes 1,699,000, so a later edit
                // stamped with the current time compares as newer. Every imported row is marked
                // pending so it gets uploaded.
                items.forEach { item ->
                    db.insertWithOnConflict(
                        "rides",
                        null,
                        rideToValues(item, item.timestampMs.coerceAtLeast(now - 1000L), deleted = false, pendingSync = true),
                        SQLiteDatabase.CONFLICT_IGNORE
                    )
                }
            }

            val extraPrefs = appContext.getSharedPreferences("welnotix_extra_earnings_store", Context.MODE_PRIVATE)
            val extraJson = extraPrefs.getString("extra_earnings_json", null)
            if (!extraJson.isNullOrBlank()) {
                val type = object : TypeToken<MutableList<ExtraEarning>>() {}.type
                val items = runCatching { gson.fromJson<MutableList<ExtraEarning>>(extraJson, type) }.getOrElse { mutableListOf() }
                items.forEach { item ->
                    db.insertWithOnConflict(
                        "extra_earnings",
                        null,
                        extraToValues(item, item.timestampMs.coerceAtLeast(now - 1000L), deleted = false, pendingSync = true),
                        SQLiteDatabase.CONFLICT_IGNORE
                    )
                }
            }

            // Shift reports use endedAtMs instead of a timestamp as the base value for
            // updated_at_ms.
            val shiftPrefs = appContext.getSharedPreferences("welnotix_shift_store", Context.MODE_PRIVATE)
            val shiftJson = shiftPrefs.getString("shift_reports_json", null)
            if (!shiftJson.isNullOrBlank()) {
                val type = object : TypeToken<MutableList<ShiftReport>>() {}.type
                val items = runCatching { gson.fromJson<MutableList<ShiftReport>>(shiftJson, type) }.getOrElse { mutableListOf() }
                items.forEach { item ->
                    db.insertWithOnConflict(
                        "shift_reports",
                        null,
                        shiftReportToValues(item, item.endedAtMs.coerceAtLeast(now - 1000L), deleted = false, pendingSync = true),
                        SQLiteDatabase.CONFLICT_IGNORE
                    )
                }
            }

            // The flag is written only after the transaction has been marked successful. An
            // exception at any earlier point skips it, and the import then runs again on the next
            // construction. apply writes the flag asynchronously.
            db.setTransactionSuccessful()
            meta.edit().putBoolean(KEY_MIGRATED_V1, true).apply()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Returns the stored updated_at_ms for id whether or not the row is deleted, or null when no
     * row exists. table is inserted into the SQL text while only id is bound as an argument, so
     * callers pass one of this class's own table names. It uses the handle it is given, so it
     * stays inside the caller's transaction.
     */
    private fun getLocalUpdatedAtMs(db: SQLiteDatabase, table: String, id: String): Long? {
        val cursor = db.rawQuery("SELECT updated_at_ms FROM $table WHERE id = ? LIMIT 1", arrayOf(id))
        cursor.use { c -> if (c.moveToFirst()) return c.getLong(0) }
        return null
    }

    /**
     * Maps every rides column. The three sync columns come from the arguments rather than from the
     * item, which lets the same mapper serve local writes, merges and the import.
     */
    private fun rideToValues(item: RideHistoryItem, updatedAtMs: Long, deleted: Boolean, pendingSync: Boolean): ContentValues = ContentValues().apply {
        put("id", item.id)
        put("timestamp_ms", item.timestampMs)
        put("shift_id", item.shiftId)
        put("platform", item.platform)
        put("category", item.category)
        put("screen_model_id", item.screenModelId)
        // Booleans are stored as 0 or 1, and cursorToRide treats only 1 as true.
        put("has_multiple_stops", if (item.hasMultipleStops) 1 else 0)
        putNullableDouble("offer_value", item.offerValue)
        putNullableDouble("original_offer_value", item.originalOfferValue)
        putNullableDouble("pickup_distance_km", item.pickupDistanceKm)
        putNullableDouble("trip_distance_km", item.tripDistanceKm)
        putNullableDouble("operational_distance_km", item.operationalDistanceKm)
        putNullableInt("pickup_time_minutes", item.pickupTimeMinutes)
        putNullableInt("trip_time_minutes", item.tripTimeMinutes)
        putNullableInt("total_time_minutes", item.totalTimeMinutes)
        putNullableDouble("fuel_cost", item.fuelCost)
        putNullableDouble("total_estimated_cost", item.totalEstimatedCost)
        putNullableDouble("estimated_profit", item.estimatedProfit)
        putNullableInt("profit_margin_percent", item.profitMarginPercent)
        putNullableDouble("gross_earnings_per_km", item.grossEarningsPerKm)
        putNullableDouble("gross_earnings_per_hour", item.grossEarningsPerHour)
        putNullableDouble("net_earnings_per_km", item.netEarningsPerKm)
        putNullableDouble("net_earnings_per_hour", item.netEarningsPerHour)
        putNullableDouble("passenger_rating", item.passengerRating)
        putNullableInt("passenger_ratings_count", item.passengerRatingsCount)
        put("origin", item.origin)
        put("destination", item.destination)
        put("classification", item.classification)
        put("decision", item.decision)
        // Normalized on write, and normalized again on read in cursorToRide.
        put("payment_method", RidePaymentMethod.normalize(item.paymentMethod))
        put("split_first_method", item.splitFirstMethod)
        putNullableDouble("split_first_amount", item.splitFirstAmountBrl)
        put("split_second_method", item.splitSecondMethod)
        putNullableDouble("split_second_amount", item.splitSecondAmountBrl)
        put("updated_at_ms", updatedAtMs)
        put("deleted", if (deleted) 1 else 0)
        put("pending_sync", if (pendingSync) 1 else 0)
    }

    // Columns added by later schema versions are looked up leniently.
    private fun cursorToRide(c: Cursor): RideHistoryItem = RideHistoryItem(
        id = c.getString(c.getColumnIndexOrThrow("id")),
        timestampMs = c.getLong(c.getColumnIndexOrThrow("timestamp_ms")),
        shiftId = c.getNullableString("shift_id"),
        platform = c.getString(c.getColumnIndexOrThrow("platform")),
        category = c.getNullableString("category"),
        screenModelId = c.getNullableString("screen_model_id"),
        hasMultipleStops = c.getInt(c.getColumnIndexOrThrow("has_multiple_stops")) == 1,
        offerValue = c.getNullableDouble("offer_value"),
        originalOfferValue = c.getNullableDouble("original_offer_value"),
        pickupDistanceKm = c.getNullableDouble("pickup_distance_km"),
        tripDistanceKm = c.getNullableDouble("trip_distance_km"),
        operationalDistanceKm = c.getNullableDouble("operational_distance_km"),
        pickupTimeMinutes = c.getNullableInt("pickup_time_minutes"),
        tripTimeMinutes = c.getNullableInt("trip_time_minutes"),
        totalTimeMinutes = c.getNullableInt("total_time_minutes"),
        fuelCost = c.getNullableDouble("fuel_cost"),
        totalEstimatedCost = c.getNullableDouble("total_estimated_cost"),
        estimatedProfit = c.getNullableDouble("estimated_profit"),
        profitMarginPercent = c.getNullableInt("profit_margin_percent"),
        grossEarningsPerKm = c.getNullableDouble("gross_earnings_per_km"),
        grossEarningsPerHour = c.getNullableDouble("gross_earnings_per_hour"),
        netEarningsPerKm = c.getNullableDouble("net_earnings_per_km"),
        netEarningsPerHour = c.getNullableDouble("net_earnings_per_hour"),
        passengerRating = c.getNullableDouble("passenger_rating"),
        passengerRatingsCount = c.getNullableInt("passenger_ratings_count"),
        origin = c.getNullableString("origin"),
        destination = c.getNullableString("destination"),
        classification = c.getString(c.getColumnIndexOrThrow("classification")),
        decision = c.getString(c.getColumnIndexOrThrow("decision")),
        paymentMethod = run {
            // A missing column, a SQL NULL, or a value for which normalize returns null all read
            // as 'APP', the same default the schema gives the column.
            val idx = c.getColumnIndex("payment_method")
            if (idx < 0) "APP"
            else if (c.isNull(idx)) "APP"
            else RidePaymentMethod.normalize(c.getString(idx)) ?: "APP"
        },
        splitFirstMethod = run {
            // The split columns use getColumnIndex, which returns -1 for an absent column, instead
            // of getNullableString, which would throw. An absent or NULL column reads as null.
            val idx = c.getColumnIndex("split_first_method")
            if (idx < 0 || c.isNull(idx)) null else c.getString(idx)
        },
        splitFirstAmountBrl = run {
            val idx = c.getColumnIndex("split_first_amount")
            if (idx < 0 || c.isNull(idx)) null else c.getDouble(idx)
        },
        splitSecondMethod = run {
            val idx = c.getColumnIndex("split_second_method")
            if (idx < 0 || c.isNull(idx)) null else c.getString(idx)
        },
        splitSecondAmountBrl = run {
            val idx = c.getColumnIndex("split_second_amount")
            if (idx < 0 || c.isNull(idx)) null else c.getDouble(idx)
        }
    )

    /**
     * Extras and expenses map the same six item fields plus the three sync columns, through the
     * same column names.
     */
    private fun extraToValues(item: ExtraEarning, updatedAtMs: Long, deleted: Boolean, pendingSync: Boolean): ContentValues = ContentValues().apply {
        put("id", item.id)
        put("timestamp_ms", item.timestampMs)
        put("shift_id", item.shiftId)
        put("category", item.category)
        put("description", item.description)
        put("amount_brl", item.amountBrl)
        put("updated_at_ms", updatedAtMs)
        put("deleted", if (deleted) 1 else 0)
        put("pending_sync", if (pendingSync) 1 else 0)
    }

    /**
     * description is read as nullable and then given an empty-string default, so the item never
     * holds null there even if the row does.
     */
    private fun cursorToExtra(c: Cursor): ExtraEarning = ExtraEarning(
        id = c.getString(c.getColumnIndexOrThrow("id")),
        timestampMs = c.getLong(c.getColumnIndexOrThrow("timestamp_ms")),
        shiftId = c.getNullableString("shift_id"),
        category = c.getString(c.getColumnIndexOrThrow("category")),
        description = c.getNullableString("description") ?: "",
        amountBrl = c.getDouble(c.getColumnIndexOrThrow("amount_brl"))
    )

    private fun expenseToValues(item: DriverExpense, updatedAtMs: Long, deleted: Boolean, pendingSync: Boolean): ContentValues = ContentValues().apply {
        put("id", item.id)
        put("timestamp_ms", item.timestampMs)
        put("shift_id", item.shiftId)
        put("category", item.category)
        put("description", item.description)
        put("amount_brl", item.amountBrl)
        put("updated_at_ms", updatedAtMs)
        put("deleted", if (deleted) 1 else 0)
        put("pending_sync", if (pendingSync) 1 else 0)
    }

    private fun cursorToExpense(c: Cursor): DriverExpense = DriverExpense(
        id = c.getString(c.getColumnIndexOrThrow("id")),
        timestampMs = c.getLong(c.getColumnIndexOrThrow("timestamp_ms")),
        shiftId = c.getNullableString("shift_id"),
        category = c.getString(c.getColumnIndexOrThrow("category")),
        description = c.getNullableString("description") ?: "",
        amountBrl = c.getDouble(c.getColumnIndexOrThrow("amount_brl"))
    )

    private fun shiftReportToValues(r: ShiftReport, updatedAtMs: Long, deleted: Boolean, pendingSync: Boolean): ContentValues = ContentValues().apply {
        put("id", r.id)
        put("started_at_ms", r.startedAtMs)
        put("ended_at_ms", r.endedAtMs)
        put("total_active_ms", r.totalActiveMs)
        put("total_meal_break_ms", r.totalMealBreakMs)
        put("total_km_gps", r.totalKmGps)
        put("accepted_count", r.acceptedCount)
        put("rejected_count", r.rejectedCount)
        put("pending_count", r.pendingCount)
        put("rides_revenue_brl", r.ridesRevenueBrl)
        put("extra_earnings_count", r.extraEarningsCount)
        put("extra_earnings_brl", r.extraEarningsBrl)
        put("expenses_count", r.expensesCount)
        put("expenses_brl", r.expensesBrl)
        put("total_revenue_brl", r.totalRevenueBrl)
        putNullableDouble("avg_per_km", r.avgPerKm)
        putNullableDouble("avg_per_hour", r.avgPerHour)
        put("updated_at_ms", updatedAtMs)
        put("deleted", if (deleted) 1 else 0)
        put("pending_sync", if (pendingSync) 1 else 0)
    }

    /**
     * Core columns are looked up strictly and throw if absent. The three columns added by upgrades
     * are looked up leniently below.
     */
    private fun cursorToShiftReport(c: Cursor): ShiftReport = ShiftReport(
        id = c.getString(c.getColumnIndexOrThrow("id")),
        startedAtMs = c.getLong(c.getColumnIndexOrThrow("started_at_ms")),
        endedAtMs = c.getLong(c.getColumnIndexOrThrow("ended_at_ms")),
        totalActiveMs = c.getLong(c.getColumnIndexOrThrow("total_active_ms")),
        totalKmGps = c.getDouble(c.getColumnIndexOrThrow("total_km_gps")),
        acceptedCount = c.getInt(c.getColumnIndexOrThrow("accepted_count")),
        rejectedCount = c.getInt(c.getColumnIndexOrThrow("rejected_count")),
        pendingCount = c.getInt(c.getColumnIndexOrThrow("pending_count")),
        totalRevenueBrl = c.getDouble(c.getColumnIndexOrThrow("total_revenue_brl")),
        avgPerKm = c.getNullableDouble("avg_per_km"),
        avgPerHour = c.getNullableDouble("avg_per_hour"),
        ridesRevenueBrl = c.getDouble(c.getColumnIndexOrThrow("rides_revenue_brl")),
        extraEarningsCount = c.getInt(c.getColumnIndexOrThrow("extra_earnings_count")),
        extraEarningsBrl = c.getDouble(c.getColumnIndexOrThrow("extra_earnings_brl")),
        totalMealBreakMs = run {
            // A column added by onUpgrade reads as 0 when the cursor lacks it. When present it is
            // read directly, which relies on its NOT NULL DEFAULT 0.
            val idx = c.getColumnIndex("total_meal_break_ms")
            if (idx >= 0) c.getLong(idx) else 0L
        },
        expensesCount = run {
            val idx = c.getColumnIndex("expenses_count")
            if (idx >= 0) c.getInt(idx) else 0
        },
        expensesBrl = run {
            val idx = c.getColumnIndex("expenses_brl")
            if (idx >= 0) c.getDouble(idx) else 0.0
        }
    )

    /**
     * Writes SQL NULL for a null value and the number otherwise. The key is set in both branches,
     * so the column is always written explicitly.
     */
    private fun ContentValues.putNullableDouble(key: String, value: Double?) {
        if (value == null) putNull(key) else put(key, value)
    }

    private fun ContentValues.putNullableInt(key: String, value: Int?) {
        if (value == null) putNull(key) else put(key, value)
    }

    /**
     * These three helpers throw IllegalArgumentException through getColumnIndexOrThrow when the
     * column is absent, unlike the lenient lookups in cursorToRide and cursorToShiftReport. A
     * present column holding NULL gives null.
     */
    private fun Cursor.getNullableString(col: String): String? {
        val i = getColumnIndexOrThrow(col)
        return if (isNull(i)) null else getString(i)
    }

    private fun Cursor.getNullableDouble(col: String): Double? {
        val i = getColumnIndexOrThrow(col)
        return if (isNull(i)) null else getDouble(i)
    }

    private fun Cursor.getNullableInt(col: String): Int? {
        val i = getColumnIndexOrThrow(col)
        return if (isNull(i)) null else getInt(i)
    }

    companion object {
        private const val DB_NAME = "welnotix_local.db"
        /**
         * Raising this triggers onUpgrade on existing files. Each new step there needs an
         * oldVersion guard and must tolerate columns that already exist.
         */
        private const val DB_VERSION = 5
        private const val META_PREFS = "welnotix_local_db_meta"
        /**
         * The import runs once per key value. A different key name would start false on every
         * device and import the legacy lists again.
         */
        private const val KEY_MIGRATED_V1 = "migrated_legacy_prefs_v1"

        /**
         * Volatile, so a thread reading INSTANCE outside the lock sees a fully constructed helper.
         */
        @Volatile
        private var INSTANCE: WelnoTixLocalDatabase? = null

        /**
         * Uses double-checked locking. The fast path returns the existing instance without
         * locking, and the second check inside synchronized stops two threads that both saw null
         * from building two helpers. Only the application context is kept, so the helper holds no
         * reference to the Activity or Service that was passed in.
         */
        fun getInstance(context: Context): WelnoTixLocalDatabase {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: WelnoTixLocalDatabase(context.applicationContext).also { INSTANCE = it }
            }
        }
    }
}
