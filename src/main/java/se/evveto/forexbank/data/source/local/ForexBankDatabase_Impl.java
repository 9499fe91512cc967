/*
 * Opens the SQLite database behind ForexBankDatabase with two tables, destination_currency and
 * currency_rate, and hands out one shared DAO per table. createOpenHelper puts a RoomOpenHelper
 * delegate into the configured open-helper factory. That delegate creates or drops the tables and
 * stores the connection on open, and it starts change tracking before user callbacks run. After a
 * migration it also checks that each table's real schema matches the expected one. The
 * invalidation tracker watches the same two table names, and clearAllTables empties both in one
 * transaction. Each DAO getter builds its instance on first call and returns that same instance
 * afterwards.
 */
package se.evveto.forexbank.data.source.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Impl class that Room generates for ForexBankDatabase
 *
 */
public final class ForexBankDatabase_Impl extends ForexBankDatabase {
    /**
     * Holds the DAO built on the first destinationCurrencyDao call. It is volatile so that a
     * thread reading it without the lock sees a fully built instance.
     */
    private volatile DestinationCurrencyDao _destinationCurrencyDao;

    /**
     * Holds the DAO built on the first currencyRateDao call, with the same lazy caching as the
     * field above.
     */
    private volatile CurrencyRateDao _currencyRateDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // Version 7 is the schema version that the helper compares with the stored one to choose
        // between create, migrate and plain open. The identity hash passed after the delegate must
        // equal the one that createAllTables writes into room_master_table.
        final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // Primary key is destination_name, country_code and currency_code together, so one
                // destination may have several currencies but a row repeating all three conflicts.
                // Each column's type and nullability here must match its entry in
                // validateMigration.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `destination_currency` (`destination_name` TEXT NOT NULL, `country_code` TEXT NOT NULL, `country_name` TEXT, `country_flag_code` TEXT NOT NULL, `currency_flag_code` TEXT NOT NULL, `currency_code` TEXT NOT NULL, `currency_name` TEXT, `popularity_rank` INTEGER, `denominations` TEXT NOT NULL, `restaurant_min` REAL, `restaurant_max` REAL, `taxi_min` REAL, `taxi_max` REAL, `drink_min` REAL, `drink_max` REAL, `cafe_min` REAL, `cafe_max` REAL, `is_primary` INTEGER NOT NULL, `is_scarce` INTEGER NOT NULL, PRIMARY KEY(`destination_name`, `country_code`, `currency_code`))");
                // Keyed by the source and target currency pair, so the table holds at most one
                // rate row per pair.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `currency_rate` (`source_currency_code` TEXT NOT NULL, `target_currency_code` TEXT NOT NULL, `remote_timestamp` INTEGER NOT NULL, `local_timestamp` INTEGER NOT NULL, `rate` REAL NOT NULL, `rate_id` TEXT NOT NULL, PRIMARY KEY(`source_currency_code`, `target_currency_code`))");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // Row 42 holds the schema's identity hash. INSERT OR REPLACE keeps a single such
                // row however often this runs.
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '02c5657b2dc87ca90bb8018875109bff')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Only the two entity tables are dropped. room_master_table stays and is
                // overwritten by the INSERT OR REPLACE when the tables are created again.
                _db.execSQL("DROP TABLE IF EXISTS `destination_currency`");
                _db.execSQL("DROP TABLE IF EXISTS `currency_rate`");
            }

            @Override
            protected void onCreate(SupportSQLiteDatabase _db) {
                // mCallbacks is null when no callbacks were registered. Otherwise each one sees
                // the new database, in list order.
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onCreate(_db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // The connection is stored and the invalidation tracker is set up before any user
                // callback runs, so the tracker is in place before a callback touches the
                // database.
                mDatabase = _db;
                internalInitInvalidationTracker(_db);
                if (mCallbacks != null) {
                    for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
                        mCallbacks.get(_i).onOpen(_db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
                // Runs before migrations so that they work on tables without leftover FTS sync
                // triggers.
                DBUtil.dropFtsSyncTriggers(_db);
            }

            // Left empty because nothing needs restoring after a migration here.
            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
            }

            // Reads each table's actual schema and compares it with the expected one. It throws
            // IllegalStateException with both descriptions if any column's name, type, not-null
            // flag or primary-key position differs, or if the foreign keys or indices differ; both
            // of those are expected to be empty.
            @Override
            protected void validateMigration(SupportSQLiteDatabase _db) {
                final HashMap<String, TableInfo.Column> _columnsDestinationCurrency = new HashMap<String, TableInfo.Column>(19);
                // The last argument is the column's 1-based place in the primary key, or 0 if the
                // column is not part of it. Here destination_name is 1, country_code is 2 and
                // currency_code is 3, which matches the PRIMARY KEY order in createAllTables.
                _columnsDestinationCurrency.put("destination_name", new TableInfo.Column("destination_name", "TEXT", true, 1));
                _columnsDestinationCurrency.put("country_code", new TableInfo.Column("country_code", "TEXT", true, 2));
                _columnsDestinationCurrency.put("country_name", new TableInfo.Column("country_name", "TEXT", false, 0));
                _columnsDestinationCurrency.put("country_flag_code", new TableInfo.Column("country_flag_code", "TEXT", true, 0));
                _columnsDestinationCurrency.put("currency_flag_code", new TableInfo.Column("currency_flag_code", "TEXT", true, 0));
                _columnsDestinationCurrency.put("currency_code", new TableInfo.Column("currency_code", "TEXT", true, 3));
                _columnsDestinationCurrency.put("currency_name", new TableInfo.Column("currency_name", "TEXT", false, 0));
                _columnsDestinationCurrency.put("popularity_rank", new TableInfo.Column("popularity_rank", "INTEGER", false, 0));
                _columnsDestinationCurrency.put("denominations", new TableInfo.Column("denominations", "TEXT", true, 0));
                _columnsDestinationCurrency.put("restaurant_min", new TableInfo.Column("restaurant_min", "REAL", false, 0));
                _columnsDestinationCurrency.put("restaurant_max", new TableInfo.Column("restaurant_max", "REAL", false, 0));
                _columnsDestinationCurrency.put("taxi_min", new TableInfo.Column("taxi_min", "REAL", false, 0));
                _columnsDestinationCurrency.put("taxi_max", new TableInfo.Column("taxi_max", "REAL", false, 0));
                _columnsDestinationCurrency.put("drink_min", new TableInfo.Column("drink_min", "REAL", false, 0));
                _columnsDestinationCurrency.put("drink_max", new TableInfo.Column("drink_max", "REAL", false, 0));
                _columnsDestinationCurrency.put("cafe_min", new TableInfo.Column("cafe_min", "REAL", false, 0));
                _columnsDestinationCurrency.put("cafe_max", new TableInfo.Column("cafe_max", "REAL", false, 0));
                _columnsDestinationCurrency.put("is_primary", new TableInfo.Column("is_primary", "INTEGER", true, 0));
                _columnsDestinationCurrency.put("is_scarce", new TableInfo.Column("is_scarce", "INTEGER", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysDestinationCurrency = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesDestinationCurrency = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoDestinationCurrency = new TableInfo("destination_currency", _columnsDestinationCurrency, _foreignKeysDestinationCurrency, _indicesDestinationCurrency);
                final TableInfo _existingDestinationCurrency = TableInfo.read(_db, "destination_currency");
                if (!_infoDestinationCurrency.equals(_existingDestinationCurrency)) {
                    throw new IllegalStateException("Migration didn't properly handle destination_currency(se.evveto.forexbank.data.source.local.DestinationCurrency).\n"
                            + " Expected:\n" + _infoDestinationCurrency + "\n"
                            + " Found:\n" + _existingDestinationCurrency);
                }
                // currency_rate is checked only after destination_currency passes, so a mismatch
                // in the first table stops the check before the second is read.
                final HashMap<String, TableInfo.Column> _columnsCurrencyRate = new HashMap<String, TableInfo.Column>(6);
                _columnsCurrencyRate.put("source_currency_code", new TableInfo.Column("source_currency_code", "TEXT", true, 1));
                _columnsCurrencyRate.put("target_currency_code", new TableInfo.Column("target_currency_code", "TEXT", true, 2));
                _columnsCurrencyRate.put("remote_timestamp", new TableInfo.Column("remote_timestamp", "INTEGER", true, 0));
                _columnsCurrencyRate.put("local_timestamp", new TableInfo.Column("local_timestamp", "INTEGER", true, 0));
                _columnsCurrencyRate.put("rate", new TableInfo.Column("rate", "REAL", true, 0));
                _columnsCurrencyRate.put("rate_id", new TableInfo.Column("rate_id", "TEXT", true, 0));
                final HashSet<TableInfo.ForeignKey> _foreignKeysCurrencyRate = new HashSet<TableInfo.ForeignKey>(0);
                final HashSet<TableInfo.Index> _indicesCurrencyRate = new HashSet<TableInfo.Index>(0);
                final TableInfo _infoCurrencyRate = new TableInfo("currency_rate", _columnsCurrencyRate, _foreignKeysCurrencyRate, _indicesCurrencyRate);
                final TableInfo _existingCurrencyRate = TableInfo.read(_db, "currency_rate");
                if (!_infoCurrencyRate.equals(_existingCurrencyRate)) {
                    throw new IllegalStateException("Migration didn't properly handle currency_rate(se.evveto.forexbank.data.source.local.CurrencyRate).\n"
                            + " Expected:\n" + _infoCurrencyRate + "\n"
                            + " Found:\n" + _existingCurrencyRate);
                }
            }
        }, "02c5657b2dc87ca90bb8018875109bff", "7aa60669d1c427025f449244e5133dac");
        // The helper uses the Room configuration's context and database name, so the name chosen
        // on the builder decides which database file is opened.
        final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                .name(configuration.name)
                .callback(_openCallback)
                .build();
        final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
        return _helper;
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // Both maps are empty because there are no FTS shadow tables or views. The table names
        // passed after them must list every table whose changes observers should receive.
        final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
        HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
        return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "destination_currency","currency_rate");
    }

    @Override
    public void clearAllTables() {
        // Throws when called on the main thread unless the builder allowed main-thread queries,
        // since the deletes and VACUUM below block.
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            // Both deletes share one transaction, so if either statement throws before
            // setTransactionSuccessful, neither deletion is kept.
            super.beginTransaction();
            _db.execSQL("DELETE FROM `destination_currency`");
            _db.execSQL("DELETE FROM `currency_rate`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs in finally, after the transaction has ended either way. The full WAL checkpoint
            // is done first, and its cursor is closed at once because only the side effect
            // matters. VACUUM is skipped while an outer transaction is still open, because it
            // cannot run inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    public DestinationCurrencyDao destinationCurrencyDao() {
        // Double-checked locking. The unlocked read serves every call after the first, and the
        // second null check inside the lock stops two threads that both saw null from building two
        // DAOs.
        if (_destinationCurrencyDao != null) {
            return _destinationCurrencyDao;
        } else {
            synchronized(this) {
                if(_destinationCurrencyDao == null) {
                    _destinationCurrencyDao = new DestinationCurrencyDao_Impl(this);
                }
                return _destinationCurrencyDao;
            }
        }
    }

    @Override
    public CurrencyRateDao currencyRateDao() {
        // Same double-checked lazy creation as destinationCurrencyDao, guarded by the same lock on
        // this database object.
        if (_currencyRateDao != null) {
            return _currencyRateDao;
        } else {
            synchronized(this) {
                if(_currencyRateDao == null) {
                    _currencyRateDao = new CurrencyRateDao_Impl(this);
                }
                return _currencyRateDao;
            }
        }
    }
}
