/*
 * Stores and reads currency rates in the currency_rate table through Room. Writes run
 * synchronously on the caller's thread, each in its own transaction. They use either the insertion
 * adapter or one of two reusable shared statements, which is acquired, bound, executed and then
 * released. Reads return RxJava Singles whose query runs only when subscribed. The two
 * single-value queries fail with EmptyResultSetException instead of emitting null. replaceAll
 * wraps the interface's default body in one outer transaction so that its steps commit together.
 */
package se.evveto.forexbank.data.source.local;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class CurrencyRateDao_Impl implements CurrencyRateDao {
    private final RoomDatabase __db;
    // Holds the insert statement and binds each CurrencyRate into it. Both the single insert and
    // the list insert use it.
    private final EntityInsertionAdapter __insertionAdapterOfCurrencyRate;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;
    private final SharedSQLiteStatement __preparedStmtOfPushBackRates;

    public CurrencyRateDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfCurrencyRate = new EntityInsertionAdapter<CurrencyRate>(__db) {
            public String createQuery() {
                // INSERT OR REPLACE removes any row that conflicts on a key or unique constraint
                // and then writes the new row. Inserting the same rate again therefore overwrites
                // it instead of failing.
                return "INSERT OR REPLACE INTO `currency_rate`(`source_currency_code`,`target_currency_code`,`remote_timestamp`,`local_timestamp`,`rate`,`rate_id`) VALUES (?,?,?,?,?,?)";
            }

            public void bind(SupportSQLiteStatement stmt, CurrencyRate value) {
                // Nullable strings are bound with bindNull so that the column stores SQL NULL. The
                // timestamps and the rate are primitives and are bound directly. Parameter indexes
                // 1 to 6 follow the column list in createQuery.
                if (value.getSourceCurrencyCode() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getSourceCurrencyCode());
                }

                if (value.getTargetCurrencyCode() == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTargetCurrencyCode());
                }

                stmt.bindLong(3, value.getRemoteTimeStamp());
                stmt.bindLong(4, value.getLocalTimeStamp());
                stmt.bindDouble(5, value.getRate());
                if (value.getRate_id() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getRate_id());
                }

            }
        };
        // A shared statement holds one compiled statement. acquire hands it out and release must
        // return it after use.
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                return "delete from currency_rate";
            }
        };
        this.__preparedStmtOfPushBackRates = new SharedSQLiteStatement(__db) {
            public String createQuery() {
                // There is no WHERE clause, so every row receives the same remote_timestamp.
                return "update currency_rate set remote_timestamp = ?";
            }
        };
    }

    public void insertCurrencyRate(CurrencyRate currencyRate) {
        // Room's check that this blocking call is not made from inside a suspending transaction.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();

        try {
            // If insert throws, setTransactionSuccessful is skipped, and endTransaction in the
            // finally block rolls the insert back.
            this.__insertionAdapterOfCurrencyRate.insert(currencyRate);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    public void insertAllCurrencyRates(List<CurrencyRate> rates) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();

        try {
            // The whole list goes into one transaction, so either all rates are stored or, on any
            // failure, none are.
            this.__insertionAdapterOfCurrencyRate.insert(rates);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    // Runs CurrencyRateDao's default replaceAll inside one outer transaction. The transactions
    // opened by the DAO methods it calls nest inside this one, so their writes commit only if the
    // default body returns normally.
    public void replaceAll(List<CurrencyRate> rates) {
        this.__db.beginTransaction();

        try {
            CurrencyRateDao.DefaultImpls.replaceAll(this, rates);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }

    }

    public void deleteAll() {
        this.__db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released in the finally block after
        // endTransaction. It therefore returns to the shared statement even when the delete
        // throws.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteAll.acquire();
        this.__db.beginTransaction();

        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteAll.release(_stmt);
        }

    }

    // Overwrites remote_timestamp on every row with the given value. For example, after
    // pushBackRates(0), getOldestUpdated emits 0 as long as the table has rows.
    public void pushBackRates(long timestamp) {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfPushBackRates.acquire();
        _stmt.bindLong(1, timestamp);
        this.__db.beginTransaction();

        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfPushBackRates.release(_stmt);
        }

    }

    public Single<List<CurrencyRate>> allCurrencyRates() {
        // The query object is acquired when this method is called, but the query only runs when
        // the Single is subscribed. Each subscription runs it again against the current table.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from currency_rate", 0);
        return Single.fromCallable(new Callable<List<CurrencyRate>>() {
            // The pooled query is given back only when this callable is garbage collected. The
            // Single may be subscribed more than once and needs the statement for every run.
            protected void finalize() {
                _statement.release();
            }

            public List<CurrencyRate> call() throws Exception {
                Cursor _cursor = DBUtil.query(CurrencyRateDao_Impl.this.__db, _statement, false);

                List<CurrencyRate> _output;
                try {
                    // Column positions are looked up by name on each run. A missing column throws
                    // instead of reading from a wrong index.
                    int _cursorIndexOfSourceCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "source_currency_code");
                    int _cursorIndexOfTargetCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "target_currency_code");
                    int _cursorIndexOfRemoteTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_timestamp");
                    int _cursorIndexOfLocalTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "local_timestamp");
                    int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
                    int _cursorIndexOfRateId = CursorUtil.getColumnIndexOrThrow(_cursor, "rate_id");
                    // The list is sized from the row count. An empty table yields an empty list,
                    // not an error.
                    List<CurrencyRate> _result = new ArrayList<>(_cursor.getCount());

                    while(_cursor.moveToNext()) {
                        String _item_sourceCurrencyCode = _cursor.getString(_cursorIndexOfSourceCurrencyCode);
                        String _item_targetCurrencyCode = _cursor.getString(_cursorIndexOfTargetCurrencyCode);
                        long _item_remoteTimeStamp = _cursor.getLong(_cursorIndexOfRemoteTimeStamp);
                        long _item_localTimeStamp = _cursor.getLong(_cursorIndexOfLocalTimeStamp);
                        double _item_rate = _cursor.getDouble(_cursorIndexOfRate);
                        String _item_rateId = _cursor.getString(_cursorIndexOfRateId);
                        CurrencyRate _item = new CurrencyRate(_item_sourceCurrencyCode, _item_targetCurrencyCode, _item_remoteTimeStamp, _item_localTimeStamp, _item_rate, _item_rateId);
                        _result.add(_item);
                    }

                    _output = _result;
                } finally {
                    _cursor.close();
                }

                return _output;
            }
        });
    }

    public Single<CurrencyRate> getCurrencyRateByPrimaryKey(String sourceCurrency, String targetCurrency) {
        // The two placeholders are bound in order: the source code first and the target code
        // second.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select * from currency_rate where source_currency_code = ? and target_currency_code = ?", 2);
        // A null argument is bound as SQL NULL. Because "column = NULL" is not true for any row in
        // SQL, such a lookup matches nothing and the Single fails.
        if (sourceCurrency == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, sourceCurrency);
        }

        if (targetCurrency == null) {
            _statement.bindNull(2);
        } else {
            _statement.bindString(2, targetCurrency);
        }

        return Single.fromCallable(new Callable<CurrencyRate>() {
            protected void finalize() {
                _statement.release();
            }

            public CurrencyRate call() throws Exception {
                Cursor _cursor = DBUtil.query(CurrencyRateDao_Impl.this.__db, _statement, false);

                CurrencyRate _output;
                try {
                    int _cursorIndexOfSourceCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "source_currency_code");
                    int _cursorIndexOfTargetCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "target_currency_code");
                    int _cursorIndexOfRemoteTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "remote_timestamp");
                    int _cursorIndexOfLocalTimeStamp = CursorUtil.getColumnIndexOrThrow(_cursor, "local_timestamp");
                    int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
                    int _cursorIndexOfRateId = CursorUtil.getColumnIndexOrThrow(_cursor, "rate_id");
                    CurrencyRate _result = null;
                    // Only the first row is read; if more rows matched, the rest are ignored.
                    if (_cursor.moveToFirst()) {
                        String _tmpSourceCurrencyCode = _cursor.getString(_cursorIndexOfSourceCurrencyCode);
                        String _tmpTargetCurrencyCode = _cursor.getString(_cursorIndexOfTargetCurrencyCode);
                        long _tmpRemoteTimeStamp = _cursor.getLong(_cursorIndexOfRemoteTimeStamp);
                        long _tmpLocalTimeStamp = _cursor.getLong(_cursorIndexOfLocalTimeStamp);
                        double _tmpRate = _cursor.getDouble(_cursorIndexOfRate);
                        String _tmpRateId = _cursor.getString(_cursorIndexOfRateId);
                        _result = new CurrencyRate(_tmpSourceCurrencyCode, _tmpTargetCurrencyCode, _tmpRemoteTimeStamp, _tmpLocalTimeStamp, _tmpRate, _tmpRateId);
                    }

                    // A lookup that finds no row is reported as an EmptyResultSetException on the
                    // Single rather than as a null value.
                    if (_result == null) {
                        throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                    }

                    _output = _result;
                } finally {
                    _cursor.close();
                }

                return _output;
            }
        });
    }

    public Single<Long> getOldestUpdated() {
        // min over an empty table still returns one row, holding NULL, which is why the isNull
        // check below is needed.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("select min(remote_timestamp) from currency_rate", 0);
        return Single.fromCallable(new Callable<Long>() {
            protected void finalize() {
                _statement.release();
            }

            public Long call() throws Exception {
                Cursor _cursor = DBUtil.query(CurrencyRateDao_Impl.this.__db, _statement, false);

                Long _output;
                try {
                    Long _result;
                    // For example, rows with remote_timestamp 100 and 50 give 50. An empty table
                    // gives NULL, so _result stays null and the Single fails below.
                    if (_cursor.moveToFirst()) {
                        if (_cursor.isNull(0)) {
                            _result = null;
                        } else {
                            _result = _cursor.getLong(0);
                        }
                    } else {
                        _result = null;
                    }

                    // Both a NULL minimum and a missing row end in this error, so subscribers must
                    // treat an empty table as an error case.
                    if (_result == null) {
                        throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
                    }

                    _output = _result;
                } finally {
                    _cursor.close();
                }

                return _output;
            }
        });
    }
}
