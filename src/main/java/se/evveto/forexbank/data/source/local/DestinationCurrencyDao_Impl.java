/*
 * Stores and reads destination_currency rows in an Android SQLite database through Room. Each of
 * the row's nineteen columns maps to a DestinationCurrency object and back. Every write runs
 * inside a database transaction on the calling thread, either through one insert adapter or
 * through one of three shared update and delete statements. Every read binds its arguments when
 * the method is called but touches the database only when the returned RxJava Single is
 * subscribed, then walks a cursor to build a fresh list. A row with a popularity_rank belongs to a
 * separate ranked set that can be deleted on its own and filled with country data, while the two
 * pattern searches return only unranked rows.
 */
package se.evveto.forexbank.data.source.local;

import android.database.Cursor;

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

import se.evveto.forexbank.typeconverters.RoomConverters;

/**
 * Implements DestinationCurrencyDao on top of one RoomDatabase. The unchecked suppression covers
 * calls made through the raw EntityInsertionAdapter field, which declares no element type.
 */
@SuppressWarnings("unchecked")
public final class DestinationCurrencyDao_Impl implements DestinationCurrencyDao {
  /**
   * Database that every method works through; its transactions, statement pool and query helpers
   * are shared by all the methods below. A beginTransaction made on a thread that already has a
   * transaction open nests inside that transaction instead of starting a separate one.
   */
  private final RoomDatabase __db;

  /**
   * Binds one DestinationCurrency to the INSERT OR IGNORE text built in the constructor; the
   * single-row insert and the list insert both use this one adapter.
   */
  private final EntityInsertionAdapter __insertionAdapterOfDestinationCurrency;

  /**
   * Holds the UPDATE that copies country columns into ranked rows; it is acquired and released
   * around each call of setCountryDataOfPopular.
   */
  private final SharedSQLiteStatement __preparedStmtOfSetCountryDataOfPopular;

  /**
   * Holds the unconditional DELETE used by deleteAll.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  /**
   * Holds the DELETE limited to rows that have a popularity_rank, used by
   * deleteAllPopularCurrencies; unranked rows survive it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAllPopularCurrencies;

  /**
   * Builds the insert adapter and the three shared statements against the given database. No SQL
   * runs here, and each holder compiles its text only when a statement is first acquired from it.
   */
  public DestinationCurrencyDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The anonymous adapter supplies the SQL text and the binding of one entity; the inherited
    // insert methods prepare, bind and execute the statement for each entity.
    this.__insertionAdapterOfDestinationCurrency = new EntityInsertionAdapter<DestinationCurrency>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE makes SQLite skip a row that would break a primary-key or unique constraint,
        // so inserting a row that already exists leaves the stored row unchanged and raises no
        // error. The nineteen placeholders follow the order of the column list, and bind below
        // must match it index for index.
        return "INSERT OR IGNORE INTO `destination_currency`(`destination_name`,`country_code`,`country_name`,`country_flag_code`,`currency_flag_code`,`currency_code`,`currency_name`,`popularity_rank`,`denominations`,`restaurant_min`,`restaurant_max`,`taxi_min`,`taxi_max`,`drink_min`,`drink_max`,`cafe_min`,`cafe_max`,`is_primary`,`is_scarce`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DestinationCurrency value) {
        // A nullable string is bound as SQL NULL when absent, because bindString does not accept
        // null. The position numbers are the placeholder positions from the column list above.
        if (value.getDestinationName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getDestinationName());
        }
        if (value.getCountryCode() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getCountryCode());
        }
        if (value.getCountryName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getCountryName());
        }
        if (value.getCountryFlagCode() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getCountryFlagCode());
        }
        if (value.getCurrencyFlagCode() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getCurrencyFlagCode());
        }
        if (value.getCurrencyCode() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getCurrencyCode());
        }
        if (value.getCurrencyName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getCurrencyName());
        }
        // popularity_rank is an Integer, so an absent rank stays NULL in the table. That NULL is
        // what every query in this class uses to tell unranked rows from ranked ones.
        if (value.getPopularityRank() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getPopularityRank());
        }
        final String _tmp;
        // The int array is stored as one string made by RoomConverters, and the column is NULL
        // when the converter returns null. Reads turn it back with RoomConverters.toIntArray, so
        // the two converters must remain inverses of each other for denominations to round-trip.
        _tmp = RoomConverters.fromIntArray(value.getDenominations());
        if (_tmp == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, _tmp);
        }
        // The price bounds are Doubles. A null bound is stored as NULL, not as 0, and the reads
        // test isNull so that it comes back as null.
        if (value.getRestaurantMin() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindDouble(10, value.getRestaurantMin());
        }
        if (value.getRestaurantMax() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindDouble(11, value.getRestaurantMax());
        }
        if (value.getTaxiMin() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindDouble(12, value.getTaxiMin());
        }
        if (value.getTaxiMax() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindDouble(13, value.getTaxiMax());
        }
        if (value.getDrinkMin() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindDouble(14, value.getDrinkMin());
        }
        if (value.getDrinkMax() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindDouble(15, value.getDrinkMax());
        }
        if (value.getCafeMin() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindDouble(16, value.getCafeMin());
        }
        if (value.getCafeMax() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindDouble(17, value.getCafeMax());
        }
        final int _tmp_1;
        // SQLite has no boolean type, so both flags are stored as 1 or 0 and are never written as
        // NULL here. The reads treat any nonzero value as true.
        _tmp_1 = value.isPrimary() ? 1 : 0;
        stmt.bindLong(18, _tmp_1);
        final int _tmp_2;
        _tmp_2 = value.isScarce() ? 1 : 0;
        stmt.bindLong(19, _tmp_2);
      }
    };
    // Statement behind setCountryDataOfPopular. Its query assigns nine columns, country_name and
    // the eight price bounds, each through its own correlated subquery on the same table.
    this.__preparedStmtOfSetCountryDataOfPopular = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Each correlated subquery copies a column from a row that shares this row's
        // country_flag_code, and only rows with a popularity_rank are rewritten. Unranked rows are
        // ordered first, so a popular row never copies itself or another popular row while a
        // country row shares its flag; among several unranked rows SQLite takes the first its scan
        // finds. If the only match is the row itself, the update leaves its values as they were.
        final String _query = "update destination_currency set country_name = ( select o.country_name from destination_currency o where destination_currency.country_flag_code = o.country_flag_code order by o.popularity_rank is not null ), restaurant_min = ( select o.restaurant_min from destination_currency o where destination_currency.country_flag_code = o.country_flag_code order by o.popularity_rank is not null ), restaurant_max = ( select o.restaurant_max from destination_currency o where destination_currency.country_flag_code = o.country_flag_code order by o.popularity_rank is not null ), taxi_min = ( select o.taxi_min from destination_currency o where destination_currency.country_flag_code = o.country_flag_code order by o.popularity_rank is not null ), taxi_max = ( select o.taxi_max from destination_currency o where destination_currency.country_flag_code = o.country_flag_code order by o.popularity_rank is not null ), drink_min = ( select o.drink_min from destination_currency o where destination_currency.country_flag_code = o.country_flag_code order by o.popularity_rank is not null ), drink_max = ( select o.drink_max from destination_currency o where destination_currency.country_flag_code = o.country_flag_code order by o.popularity_rank is not null ), cafe_min = ( select o.cafe_min from destination_currency o where destination_currency.country_flag_code = o.country_flag_code order by o.popularity_rank is not null ), cafe_max = ( select o.cafe_max from destination_currency o where destination_currency.country_flag_code = o.country_flag_code order by o.popularity_rank is not null ) where popularity_rank is not null";
        // For a ranked row whose country_flag_code is NULL, the equality test in each subquery
        // matches nothing, so every subquery yields NULL and all nine columns are set to NULL. A
        // NULL held by the matched unranked row is copied as it stands.
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so ranked and unranked rows alike are removed.
        final String _query = "delete from destination_currency";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAllPopularCurrencies = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Rows with a NULL rank are kept, so the unranked rows that setCountryDataOfPopular copies
        // from outlive this delete.
        final String _query = "delete from destination_currency where popularity_rank is not null";
        return _query;
      }
    };
  }

  /**
   * Inserts one row inside its own transaction. A row that collides with an existing key is
   * dropped by OR IGNORE, and no row id is returned, so the caller cannot tell whether the row was
   * stored.
   */
  @Override
  public void insertDestinationCurrency(final DestinationCurrency destinationCurrency) {
    // Room's check on the calling context runs before any transaction is opened; when it fails it
    // throws, and nothing is written.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If binding or execution throws, control jumps to finally without marking success.
      __insertionAdapterOfDestinationCurrency.insert(destinationCurrency);
      // Success is marked only after the insert has returned. If the insert throws, this line is
      // skipped and endTransaction rolls the write back.
      __db.setTransactionSuccessful();
    } finally {
      // This runs in finally, so the transaction is always closed: it commits when marked
      // successful and rolls back otherwise.
      __db.endTransaction();
    }
  }

  /**
   * Inserts the whole list in one transaction, so an exception on any element rolls back the rows
   * inserted before it. Duplicates, whether within the list or against stored rows, are skipped
   * one at a time by OR IGNORE and do not fail the batch. An empty list commits an empty
   * transaction.
   */
  @Override
  public void insertAllDestinationCurrencies(final List<DestinationCurrency> currencies) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The adapter reuses one compiled statement for every element of the list, rebinding it for
      // each entity in turn.
      __insertionAdapterOfDestinationCurrency.insert(currencies);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the interface's own replaceAll body inside one transaction opened here. An exception
   * thrown from that body skips setTransactionSuccessful, so everything it wrote is rolled back
   * together. Any DAO write it calls opens a transaction that nests inside this one.
   */
  @Override
  public void replaceAll(final List<DestinationCurrency> currencies) {
    __db.beginTransaction();
    try {
      // The body lives in DestinationCurrencyDao.DefaultImpls and receives this DAO as its first
      // argument, so its calls to other DAO methods reach the implementations in this class.
      DestinationCurrencyDao.DefaultImpls.replaceAll(DestinationCurrencyDao_Impl.this, currencies);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Uses the same wrapping as replaceAll, here for the interface's replaceAllPopularCurrencies
   * body. The list is handed over unchanged, and whatever that body does commits or rolls back as
   * one unit.
   */
  @Override
  public void replaceAllPopularCurrencies(final List<DestinationCurrency> currencies) {
    __db.beginTransaction();
    try {
      // No check is made on currencies here; how a null or empty list is handled depends on the
      // called body.
      DestinationCurrencyDao.DefaultImpls.replaceAllPopularCurrencies(DestinationCurrencyDao_Impl.this, currencies);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the single UPDATE that rewrites only ranked rows, in its own transaction. It copies from
   * unranked rows already in the table, so those rows must be inserted before this runs for ranked
   * rows to receive their values. Running it twice gives the same table as running it once,
   * because the unranked source rows are never changed by it.
   */
  @Override
  public void setCountryDataOfPopular() {
    __db.assertNotSuspendingTransaction();
    // The statement is taken from the shared holder before the transaction opens and is handed
    // back in finally after the transaction closes, so the holder can give it out again on the
    // next call.
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetCountryDataOfPopular.acquire();
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows changed, and that count is dropped.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release comes after endTransaction and also runs when the update throws, so a failure does
      // not leave the statement held.
      __preparedStmtOfSetCountryDataOfPopular.release(_stmt);
    }
  }

  /**
   * Empties the table with one statement in one transaction. On an empty table it changes nothing
   * and still commits.
   */
  @Override
  public void deleteAll() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      // The number of deleted rows returned here is not passed back to the caller.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  /**
   * Removes only rows with a popularity_rank. Rows whose rank is NULL remain, and the queries
   * below use that same split between the ranked list and the searchable unranked rows.
   */
  @Override
  public void deleteAllPopularCurrencies() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAllPopularCurrencies.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released in finally, after the transaction has ended, as with the other
      // shared statements.
      __preparedStmtOfDeleteAllPopularCurrencies.release(_stmt);
    }
  }

  /**
   * Looks up rows matching currency, destination and country together and returns them in a
   * Single. All three values are bound now, but the SELECT runs only when the Single is
   * subscribed, on the subscribing thread. The result is always a list, which is empty when
   * nothing matches.
   */
  @Override
  public Single<List<DestinationCurrency>> getDestinationCurrencyByPrimaryKey(
      final String currencyCode, final String countryCode, final String destinationName) {
    // The placeholders run currency, destination, country, which differs from the parameter order
    // currency, country, destination. The binds below follow the SQL, so slot 2 receives
    // destinationName and slot 3 receives countryCode; swapping them would silently match no rows.
    final String _sql = "select * from destination_currency where currency_code = ? and destination_name = ? and country_code = ?";
    final int _argCount = 3;
    // The query object comes from Room's pool keyed by argument count. It goes back to the pool in
    // finalize below, not after the query runs, so the Single can be subscribed again and rerun
    // with the same bound values.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // A null argument is bound as NULL, and currency_code = NULL is never true, so a null code
    // yields an empty list rather than an exception.
    if (currencyCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, currencyCode);
    }
    _argIndex = 2;
    if (destinationName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, destinationName);
    }
    _argIndex = 3;
    if (countryCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, countryCode);
    }
    // fromCallable defers the work: call runs once for each subscription, and any exception it
    // throws reaches the subscriber as an error signal.
    return Single.fromCallable(new Callable<List<DestinationCurrency>>() {
      @Override
      public List<DestinationCurrency> call() throws Exception {
        // Runs the bound SELECT on the shared database and returns a cursor that must be closed,
        // which the finally below does.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // Column positions are resolved by name once, before the loop, so the column order that
          // select * produces is not relied on. A missing column makes getColumnIndexOrThrow
          // throw, which fails the Single.
          final int _cursorIndexOfDestinationName = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_name");
          final int _cursorIndexOfCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_code");
          final int _cursorIndexOfCountryName = CursorUtil.getColumnIndexOrThrow(_cursor, "country_name");
          final int _cursorIndexOfCountryFlagCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_flag_code");
          final int _cursorIndexOfCurrencyFlagCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_flag_code");
          final int _cursorIndexOfCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_code");
          final int _cursorIndexOfCurrencyName = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_name");
          final int _cursorIndexOfPopularityRank = CursorUtil.getColumnIndexOrThrow(_cursor, "popularity_rank");
          final int _cursorIndexOfDenominations = CursorUtil.getColumnIndexOrThrow(_cursor, "denominations");
          final int _cursorIndexOfRestaurantMin = CursorUtil.getColumnIndexOrThrow(_cursor, "restaurant_min");
          final int _cursorIndexOfRestaurantMax = CursorUtil.getColumnIndexOrThrow(_cursor, "restaurant_max");
          final int _cursorIndexOfTaxiMin = CursorUtil.getColumnIndexOrThrow(_cursor, "taxi_min");
          final int _cursorIndexOfTaxiMax = CursorUtil.getColumnIndexOrThrow(_cursor, "taxi_max");
          final int _cursorIndexOfDrinkMin = CursorUtil.getColumnIndexOrThrow(_cursor, "drink_min");
          final int _cursorIndexOfDrinkMax = CursorUtil.getColumnIndexOrThrow(_cursor, "drink_max");
          final int _cursorIndexOfCafeMin = CursorUtil.getColumnIndexOrThrow(_cursor, "cafe_min");
          final int _cursorIndexOfCafeMax = CursorUtil.getColumnIndexOrThrow(_cursor, "cafe_max");
          final int _cursorIndexOfIsPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "is_primary");
          final int _cursorIndexOfIsScarce = CursorUtil.getColumnIndexOrThrow(_cursor, "is_scarce");
          // getCount sizes the list up front to the number of rows the cursor holds.
          final List<DestinationCurrency> _result = new ArrayList<DestinationCurrency>(_cursor.getCount());
          // The cursor starts before the first row, so an empty result skips the loop and returns
          // an empty list.
          while(_cursor.moveToNext()) {
            final DestinationCurrency _item;
            final String _tmpDestinationName;
            // Text columns are read with getString, which gives null for a NULL cell, so these
            // fields need no isNull test.
            _tmpDestinationName = _cursor.getString(_cursorIndexOfDestinationName);
            final String _tmpCountryCode;
            _tmpCountryCode = _cursor.getString(_cursorIndexOfCountryCode);
            final String _tmpCountryName;
            _tmpCountryName = _cursor.getString(_cursorIndexOfCountryName);
            final String _tmpCountryFlagCode;
            _tmpCountryFlagCode = _cursor.getString(_cursorIndexOfCountryFlagCode);
            final String _tmpCurrencyFlagCode;
            _tmpCurrencyFlagCode = _cursor.getString(_cursorIndexOfCurrencyFlagCode);
            final String _tmpCurrencyCode;
            _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
            final String _tmpCurrencyName;
            _tmpCurrencyName = _cursor.getString(_cursorIndexOfCurrencyName);
            final Integer _tmpPopularityRank;
            // Numeric columns are tested with isNull first because getInt and getDouble cannot
            // return null. The test keeps an absent rank null instead of turning it into a number.
            if (_cursor.isNull(_cursorIndexOfPopularityRank)) {
              _tmpPopularityRank = null;
            } else {
              _tmpPopularityRank = _cursor.getInt(_cursorIndexOfPopularityRank);
            }
            final int[] _tmpDenominations;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDenominations);
            // The stored string goes back through the converter matching the one bind used to
            // write it; the result for a NULL cell is whatever RoomConverters.toIntArray returns
            // for null.
            _tmpDenominations = RoomConverters.toIntArray(_tmp);
            final Double _tmpRestaurantMin;
            if (_cursor.isNull(_cursorIndexOfRestaurantMin)) {
              _tmpRestaurantMin = null;
            } else {
              _tmpRestaurantMin = _cursor.getDouble(_cursorIndexOfRestaurantMin);
            }
            final Double _tmpRestaurantMax;
            if (_cursor.isNull(_cursorIndexOfRestaurantMax)) {
              _tmpRestaurantMax = null;
            } else {
              _tmpRestaurantMax = _cursor.getDouble(_cursorIndexOfRestaurantMax);
            }
            final Double _tmpTaxiMin;
            if (_cursor.isNull(_cursorIndexOfTaxiMin)) {
              _tmpTaxiMin = null;
            } else {
              _tmpTaxiMin = _cursor.getDouble(_cursorIndexOfTaxiMin);
            }
            final Double _tmpTaxiMax;
            if (_cursor.isNull(_cursorIndexOfTaxiMax)) {
              _tmpTaxiMax = null;
            } else {
              _tmpTaxiMax = _cursor.getDouble(_cursorIndexOfTaxiMax);
            }
            final Double _tmpDrinkMin;
            if (_cursor.isNull(_cursorIndexOfDrinkMin)) {
              _tmpDrinkMin = null;
            } else {
              _tmpDrinkMin = _cursor.getDouble(_cursorIndexOfDrinkMin);
            }
            final Double _tmpDrinkMax;
            if (_cursor.isNull(_cursorIndexOfDrinkMax)) {
              _tmpDrinkMax = null;
            } else {
              _tmpDrinkMax = _cursor.getDouble(_cursorIndexOfDrinkMax);
            }
            final Double _tmpCafeMin;
            if (_cursor.isNull(_cursorIndexOfCafeMin)) {
              _tmpCafeMin = null;
            } else {
              _tmpCafeMin = _cursor.getDouble(_cursorIndexOfCafeMin);
            }
            final Double _tmpCafeMax;
            if (_cursor.isNull(_cursorIndexOfCafeMax)) {
              _tmpCafeMax = null;
            } else {
              _tmpCafeMax = _cursor.getDouble(_cursorIndexOfCafeMax);
            }
            final boolean _tmpIsPrimary;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsPrimary);
            // Any nonzero stored value reads as true, so the 1 written by bind comes back as true
            // and the 0 as false.
            _tmpIsPrimary = _tmp_1 != 0;
            final boolean _tmpIsScarce;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsScarce);
            _tmpIsScarce = _tmp_2 != 0;
            // Arguments reach the constructor by position in column-list order. Adding or moving a
            // column means changing this call, the bind method and the INSERT text together.
            _item = new DestinationCurrency(_tmpDestinationName,_tmpCountryCode,_tmpCountryName,_tmpCountryFlagCode,_tmpCurrencyFlagCode,_tmpCurrencyCode,_tmpCurrencyName,_tmpPopularityRank,_tmpDenominations,_tmpRestaurantMin,_tmpRestaurantMax,_tmpTaxiMin,_tmpTaxiMax,_tmpDrinkMin,_tmpDrinkMax,_tmpCafeMin,_tmpCafeMax,_tmpIsPrimary,_tmpIsScarce);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even when mapping throws; the pooled query itself stays held
          // until finalize.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the query to Room's pool when the callable is garbage collected; until then
        // every subscription reuses the same bound arguments.
        _statement.release();
      }
    });
  }

  /**
   * A variant of the three-argument lookup in which the destination test is fixed in the SQL text,
   * leaving the caller to supply only the currency and the country.
   */
  @Override
  public Single<List<DestinationCurrency>> getDestinationCurrencyByPrimaryKey(
      final String currencyCode, final String countryCode) {
    // "destination_name = ''" selects the rows that have no destination, which are stored with an
    // empty destination_name. A null currencyCode or countryCode is bound as NULL, and "= NULL" is
    // never true in SQL, so the list comes back empty.
    final String _sql = "select * from destination_currency where currency_code = ? and destination_name = '' and country_code = ?";
    final int _argCount = 2;
    // Two placeholders are used, because the destination test has its empty string in the SQL text
    // and needs no bound value.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // Slot 1 takes currencyCode and slot 2 takes countryCode. That order matches both the SQL and
    // the parameter list here, unlike the three-argument form.
    int _argIndex = 1;
    if (currencyCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, currencyCode);
    }
    _argIndex = 2;
    if (countryCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, countryCode);
    }
    // Nothing is read until subscription, and each subscriber gets its own freshly built list of
    // new objects.
    return Single.fromCallable(new Callable<List<DestinationCurrency>>() {
      @Override
      public List<DestinationCurrency> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          // The row mapping below is the same, column for column, as in every other read of this
          // class; a schema change has to be applied to each copy.
          final int _cursorIndexOfDestinationName = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_name");
          final int _cursorIndexOfCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_code");
          final int _cursorIndexOfCountryName = CursorUtil.getColumnIndexOrThrow(_cursor, "country_name");
          final int _cursorIndexOfCountryFlagCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_flag_code");
          final int _cursorIndexOfCurrencyFlagCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_flag_code");
          final int _cursorIndexOfCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_code");
          final int _cursorIndexOfCurrencyName = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_name");
          final int _cursorIndexOfPopularityRank = CursorUtil.getColumnIndexOrThrow(_cursor, "popularity_rank");
          final int _cursorIndexOfDenominations = CursorUtil.getColumnIndexOrThrow(_cursor, "denominations");
          final int _cursorIndexOfRestaurantMin = CursorUtil.getColumnIndexOrThrow(_cursor, "restaurant_min");
          final int _cursorIndexOfRestaurantMax = CursorUtil.getColumnIndexOrThrow(_cursor, "restaurant_max");
          final int _cursorIndexOfTaxiMin = CursorUtil.getColumnIndexOrThrow(_cursor, "taxi_min");
          final int _cursorIndexOfTaxiMax = CursorUtil.getColumnIndexOrThrow(_cursor, "taxi_max");
          final int _cursorIndexOfDrinkMin = CursorUtil.getColumnIndexOrThrow(_cursor, "drink_min");
          final int _cursorIndexOfDrinkMax = CursorUtil.getColumnIndexOrThrow(_cursor, "drink_max");
          final int _cursorIndexOfCafeMin = CursorUtil.getColumnIndexOrThrow(_cursor, "cafe_min");
          final int _cursorIndexOfCafeMax = CursorUtil.getColumnIndexOrThrow(_cursor, "cafe_max");
          final int _cursorIndexOfIsPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "is_primary");
          final int _cursorIndexOfIsScarce = CursorUtil.getColumnIndexOrThrow(_cursor, "is_scarce");
          final List<DestinationCurrency> _result = new ArrayList<DestinationCurrency>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DestinationCurrency _item;
            final String _tmpDestinationName;
            _tmpDestinationName = _cursor.getString(_cursorIndexOfDestinationName);
            final String _tmpCountryCode;
            _tmpCountryCode = _cursor.getString(_cursorIndexOfCountryCode);
            final String _tmpCountryName;
            _tmpCountryName = _cursor.getString(_cursorIndexOfCountryName);
            final String _tmpCountryFlagCode;
            _tmpCountryFlagCode = _cursor.getString(_cursorIndexOfCountryFlagCode);
            final String _tmpCurrencyFlagCode;
            _tmpCurrencyFlagCode = _cursor.getString(_cursorIndexOfCurrencyFlagCode);
            final String _tmpCurrencyCode;
            _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
            final String _tmpCurrencyName;
            _tmpCurrencyName = _cursor.getString(_cursorIndexOfCurrencyName);
            // popularity_rank is read even though the WHERE clause does not test it, so ranked and
            // unranked rows with an empty destination both come back.
            final Integer _tmpPopularityRank;
            if (_cursor.isNull(_cursorIndexOfPopularityRank)) {
              _tmpPopularityRank = null;
            } else {
              _tmpPopularityRank = _cursor.getInt(_cursorIndexOfPopularityRank);
            }
            final int[] _tmpDenominations;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDenominations);
            // The denominations are decoded row by row; if the converter throws, the exception
            // leaves call and fails the whole Single, not only this row.
            _tmpDenominations = RoomConverters.toIntArray(_tmp);
            final Double _tmpRestaurantMin;
            if (_cursor.isNull(_cursorIndexOfRestaurantMin)) {
              _tmpRestaurantMin = null;
            } else {
              _tmpRestaurantMin = _cursor.getDouble(_cursorIndexOfRestaurantMin);
            }
            final Double _tmpRestaurantMax;
            if (_cursor.isNull(_cursorIndexOfRestaurantMax)) {
              _tmpRestaurantMax = null;
            } else {
              _tmpRestaurantMax = _cursor.getDouble(_cursorIndexOfRestaurantMax);
            }
            final Double _tmpTaxiMin;
            if (_cursor.isNull(_cursorIndexOfTaxiMin)) {
              _tmpTaxiMin = null;
            } else {
              _tmpTaxiMin = _cursor.getDouble(_cursorIndexOfTaxiMin);
            }
            final Double _tmpTaxiMax;
            if (_cursor.isNull(_cursorIndexOfTaxiMax)) {
              _tmpTaxiMax = null;
            } else {
              _tmpTaxiMax = _cursor.getDouble(_cursorIndexOfTaxiMax);
            }
            final Double _tmpDrinkMin;
            if (_cursor.isNull(_cursorIndexOfDrinkMin)) {
              _tmpDrinkMin = null;
            } else {
              _tmpDrinkMin = _cursor.getDouble(_cursorIndexOfDrinkMin);
            }
            final Double _tmpDrinkMax;
            if (_cursor.isNull(_cursorIndexOfDrinkMax)) {
              _tmpDrinkMax = null;
            } else {
              _tmpDrinkMax = _cursor.getDouble(_cursorIndexOfDrinkMax);
            }
            final Double _tmpCafeMin;
            if (_cursor.isNull(_cursorIndexOfCafeMin)) {
              _tmpCafeMin = null;
            } else {
              _tmpCafeMin = _cursor.getDouble(_cursorIndexOfCafeMin);
            }
            final Double _tmpCafeMax;
            if (_cursor.isNull(_cursorIndexOfCafeMax)) {
              _tmpCafeMax = null;
            } else {
              _tmpCafeMax = _cursor.getDouble(_cursorIndexOfCafeMax);
            }
            final boolean _tmpIsPrimary;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsPrimary);
            _tmpIsPrimary = _tmp_1 != 0;
            final boolean _tmpIsScarce;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsScarce);
            _tmpIsScarce = _tmp_2 != 0;
            // Each row becomes a new DestinationCurrency, so later changes to one object are not
            // written back to the table.
            _item = new DestinationCurrency(_tmpDestinationName,_tmpCountryCode,_tmpCountryName,_tmpCountryFlagCode,_tmpCurrencyFlagCode,_tmpCurrencyCode,_tmpCurrencyName,_tmpPopularityRank,_tmpDenominations,_tmpRestaurantMin,_tmpRestaurantMax,_tmpTaxiMin,_tmpTaxiMax,_tmpDrinkMin,_tmpDrinkMax,_tmpCafeMin,_tmpCafeMax,_tmpIsPrimary,_tmpIsScarce);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing here releases the cursor window whether the loop finished or threw.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Hands the two-argument query back to Room's pool once the callable is collected.
        _statement.release();
      }
    });
  }

  /**
   * Returns the country's rows without a destination whose is_primary flag equals the given
   * boolean, so passing false lists the non-primary currencies instead.
   */
  @Override
  public Single<List<DestinationCurrency>> getPrimaryCurrencyForCountry(final String countryCode,
      final boolean isPrimary) {
    // This matches only rows whose destination_name is the empty string. Rows stored with a NULL
    // destination_name are not returned, because NULL = '' is never true in SQL. The two-argument
    // getDestinationCurrencyByPrimaryKey tests destination_name the same way.
    final String _sql = "select * from destination_currency where destination_name = '' and country_code = ? and is_primary = ?";
    final int _argCount = 2;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (countryCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, countryCode);
    }
    _argIndex = 2;
    // The boolean is bound as 1 or 0, the same encoding bind writes, so is_primary = ? compares
    // integers. Rows written by the insert adapter always hold 0 or 1 in this column.
    final int _tmp;
    _tmp = isPrimary ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    // As in the other reads, the two values bound above are fixed for every subscription of this
    // Single.
    return Single.fromCallable(new Callable<List<DestinationCurrency>>() {
      @Override
      public List<DestinationCurrency> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfDestinationName = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_name");
          final int _cursorIndexOfCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_code");
          final int _cursorIndexOfCountryName = CursorUtil.getColumnIndexOrThrow(_cursor, "country_name");
          final int _cursorIndexOfCountryFlagCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_flag_code");
          final int _cursorIndexOfCurrencyFlagCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_flag_code");
          final int _cursorIndexOfCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_code");
          final int _cursorIndexOfCurrencyName = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_name");
          final int _cursorIndexOfPopularityRank = CursorUtil.getColumnIndexOrThrow(_cursor, "popularity_rank");
          final int _cursorIndexOfDenominations = CursorUtil.getColumnIndexOrThrow(_cursor, "denominations");
          final int _cursorIndexOfRestaurantMin = CursorUtil.getColumnIndexOrThrow(_cursor, "restaurant_min");
          final int _cursorIndexOfRestaurantMax = CursorUtil.getColumnIndexOrThrow(_cursor, "restaurant_max");
          final int _cursorIndexOfTaxiMin = CursorUtil.getColumnIndexOrThrow(_cursor, "taxi_min");
          final int _cursorIndexOfTaxiMax = CursorUtil.getColumnIndexOrThrow(_cursor, "taxi_max");
          final int _cursorIndexOfDrinkMin = CursorUtil.getColumnIndexOrThrow(_cursor, "drink_min");
          final int _cursorIndexOfDrinkMax = CursorUtil.getColumnIndexOrThrow(_cursor, "drink_max");
          final int _cursorIndexOfCafeMin = CursorUtil.getColumnIndexOrThrow(_cursor, "cafe_min");
          final int _cursorIndexOfCafeMax = CursorUtil.getColumnIndexOrThrow(_cursor, "cafe_max");
          final int _cursorIndexOfIsPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "is_primary");
          final int _cursorIndexOfIsScarce = CursorUtil.getColumnIndexOrThrow(_cursor, "is_scarce");
          // The list capacity equals the number of matching rows, which is often one or zero for a
          // single country.
          final List<DestinationCurrency> _result = new ArrayList<DestinationCurrency>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DestinationCurrency _item;
            final String _tmpDestinationName;
            _tmpDestinationName = _cursor.getString(_cursorIndexOfDestinationName);
            final String _tmpCountryCode;
            _tmpCountryCode = _cursor.getString(_cursorIndexOfCountryCode);
            final String _tmpCountryName;
            _tmpCountryName = _cursor.getString(_cursorIndexOfCountryName);
            final String _tmpCountryFlagCode;
            _tmpCountryFlagCode = _cursor.getString(_cursorIndexOfCountryFlagCode);
            final String _tmpCurrencyFlagCode;
            _tmpCurrencyFlagCode = _cursor.getString(_cursorIndexOfCurrencyFlagCode);
            final String _tmpCurrencyCode;
            _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
            final String _tmpCurrencyName;
            _tmpCurrencyName = _cursor.getString(_cursorIndexOfCurrencyName);
            final Integer _tmpPopularityRank;
            if (_cursor.isNull(_cursorIndexOfPopularityRank)) {
              _tmpPopularityRank = null;
            } else {
              _tmpPopularityRank = _cursor.getInt(_cursorIndexOfPopularityRank);
            }
            final int[] _tmpDenominations;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfDenominations);
            _tmpDenominations = RoomConverters.toIntArray(_tmp_1);
            final Double _tmpRestaurantMin;
            if (_cursor.isNull(_cursorIndexOfRestaurantMin)) {
              _tmpRestaurantMin = null;
            } else {
              _tmpRestaurantMin = _cursor.getDouble(_cursorIndexOfRestaurantMin);
            }
            final Double _tmpRestaurantMax;
            if (_cursor.isNull(_cursorIndexOfRestaurantMax)) {
              _tmpRestaurantMax = null;
            } else {
              _tmpRestaurantMax = _cursor.getDouble(_cursorIndexOfRestaurantMax);
            }
            final Double _tmpTaxiMin;
            if (_cursor.isNull(_cursorIndexOfTaxiMin)) {
              _tmpTaxiMin = null;
            } else {
              _tmpTaxiMin = _cursor.getDouble(_cursorIndexOfTaxiMin);
            }
            final Double _tmpTaxiMax;
            if (_cursor.isNull(_cursorIndexOfTaxiMax)) {
              _tmpTaxiMax = null;
            } else {
              _tmpTaxiMax = _cursor.getDouble(_cursorIndexOfTaxiMax);
            }
            final Double _tmpDrinkMin;
            if (_cursor.isNull(_cursorIndexOfDrinkMin)) {
              _tmpDrinkMin = null;
            } else {
              _tmpDrinkMin = _cursor.getDouble(_cursorIndexOfDrinkMin);
            }
            final Double _tmpDrinkMax;
            if (_cursor.isNull(_cursorIndexOfDrinkMax)) {
              _tmpDrinkMax = null;
            } else {
              _tmpDrinkMax = _cursor.getDouble(_cursorIndexOfDrinkMax);
            }
            final Double _tmpCafeMin;
            if (_cursor.isNull(_cursorIndexOfCafeMin)) {
              _tmpCafeMin = null;
            } else {
              _tmpCafeMin = _cursor.getDouble(_cursorIndexOfCafeMin);
            }
            final Double _tmpCafeMax;
            if (_cursor.isNull(_cursorIndexOfCafeMax)) {
              _tmpCafeMax = null;
            } else {
              _tmpCafeMax = _cursor.getDouble(_cursorIndexOfCafeMax);
            }
            final boolean _tmpIsPrimary;
            final int _tmp_2;
            // is_primary is read back from the row instead of copied from the argument; for rows
            // holding 0 or 1, the WHERE clause makes the two equal.
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsPrimary);
            _tmpIsPrimary = _tmp_2 != 0;
            final boolean _tmpIsScarce;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfIsScarce);
            _tmpIsScarce = _tmp_3 != 0;
            _item = new DestinationCurrency(_tmpDestinationName,_tmpCountryCode,_tmpCountryName,_tmpCountryFlagCode,_tmpCurrencyFlagCode,_tmpCurrencyCode,_tmpCurrencyName,_tmpPopularityRank,_tmpDenominations,_tmpRestaurantMin,_tmpRestaurantMax,_tmpTaxiMin,_tmpTaxiMax,_tmpDrinkMin,_tmpDrinkMax,_tmpCafeMin,_tmpCafeMax,_tmpIsPrimary,_tmpIsScarce);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before call returns or throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releases the pooled query only when the callable is garbage collected, so a Single kept
        // alive keeps its query out of the pool.
        _statement.release();
      }
    });
  }

  /**
   * Lists every row whose currency code differs from the given one, ranked and unranked alike.
   * Because <> with NULL is never true, rows with a NULL currency_code are dropped, and a null
   * argument returns an empty list.
   */
  @Override
  public Single<List<DestinationCurrency>> allDestinationCurrencies(final String currencyCode) {
    // There is no ORDER BY, so rows arrive in whatever order SQLite's scan produces; a caller that
    // needs a stable order must sort the list.
    final String _sql = "select * from destination_currency where currency_code <> ? ";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // A null code binds NULL, which no comparison with <> can satisfy.
    if (currencyCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, currencyCode);
    }
    // The work is deferred until subscription, like every read in this class.
    return Single.fromCallable(new Callable<List<DestinationCurrency>>() {
      @Override
      public List<DestinationCurrency> call() throws Exception {
        // The query runs against whatever the table holds at subscription time, not at the moment
        // this method was called.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfDestinationName = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_name");
          final int _cursorIndexOfCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_code");
          final int _cursorIndexOfCountryName = CursorUtil.getColumnIndexOrThrow(_cursor, "country_name");
          final int _cursorIndexOfCountryFlagCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_flag_code");
          final int _cursorIndexOfCurrencyFlagCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_flag_code");
          final int _cursorIndexOfCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_code");
          final int _cursorIndexOfCurrencyName = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_name");
          final int _cursorIndexOfPopularityRank = CursorUtil.getColumnIndexOrThrow(_cursor, "popularity_rank");
          final int _cursorIndexOfDenominations = CursorUtil.getColumnIndexOrThrow(_cursor, "denominations");
          final int _cursorIndexOfRestaurantMin = CursorUtil.getColumnIndexOrThrow(_cursor, "restaurant_min");
          final int _cursorIndexOfRestaurantMax = CursorUtil.getColumnIndexOrThrow(_cursor, "restaurant_max");
          final int _cursorIndexOfTaxiMin = CursorUtil.getColumnIndexOrThrow(_cursor, "taxi_min");
          final int _cursorIndexOfTaxiMax = CursorUtil.getColumnIndexOrThrow(_cursor, "taxi_max");
          final int _cursorIndexOfDrinkMin = CursorUtil.getColumnIndexOrThrow(_cursor, "drink_min");
          final int _cursorIndexOfDrinkMax = CursorUtil.getColumnIndexOrThrow(_cursor, "drink_max");
          final int _cursorIndexOfCafeMin = CursorUtil.getColumnIndexOrThrow(_cursor, "cafe_min");
          final int _cursorIndexOfCafeMax = CursorUtil.getColumnIndexOrThrow(_cursor, "cafe_max");
          final int _cursorIndexOfIsPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "is_primary");
          final int _cursorIndexOfIsScarce = CursorUtil.getColumnIndexOrThrow(_cursor, "is_scarce");
          // Row count is read once to presize the result list.
          final List<DestinationCurrency> _result = new ArrayList<DestinationCurrency>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DestinationCurrency _item;
            final String _tmpDestinationName;
            _tmpDestinationName = _cursor.getString(_cursorIndexOfDestinationName);
            final String _tmpCountryCode;
            _tmpCountryCode = _cursor.getString(_cursorIndexOfCountryCode);
            final String _tmpCountryName;
            _tmpCountryName = _cursor.getString(_cursorIndexOfCountryName);
            final String _tmpCountryFlagCode;
            _tmpCountryFlagCode = _cursor.getString(_cursorIndexOfCountryFlagCode);
            final String _tmpCurrencyFlagCode;
            _tmpCurrencyFlagCode = _cursor.getString(_cursorIndexOfCurrencyFlagCode);
            final String _tmpCurrencyCode;
            _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
            final String _tmpCurrencyName;
            _tmpCurrencyName = _cursor.getString(_cursorIndexOfCurrencyName);
            final Integer _tmpPopularityRank;
            // An absent rank comes back as null, which lets a caller tell ranked entries from
            // unranked ones in this unsorted list.
            if (_cursor.isNull(_cursorIndexOfPopularityRank)) {
              _tmpPopularityRank = null;
            } else {
              _tmpPopularityRank = _cursor.getInt(_cursorIndexOfPopularityRank);
            }
            final int[] _tmpDenominations;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDenominations);
            _tmpDenominations = RoomConverters.toIntArray(_tmp);
            final Double _tmpRestaurantMin;
            if (_cursor.isNull(_cursorIndexOfRestaurantMin)) {
              _tmpRestaurantMin = null;
            } else {
              _tmpRestaurantMin = _cursor.getDouble(_cursorIndexOfRestaurantMin);
            }
            final Double _tmpRestaurantMax;
            if (_cursor.isNull(_cursorIndexOfRestaurantMax)) {
              _tmpRestaurantMax = null;
            } else {
              _tmpRestaurantMax = _cursor.getDouble(_cursorIndexOfRestaurantMax);
            }
            final Double _tmpTaxiMin;
            if (_cursor.isNull(_cursorIndexOfTaxiMin)) {
              _tmpTaxiMin = null;
            } else {
              _tmpTaxiMin = _cursor.getDouble(_cursorIndexOfTaxiMin);
            }
            final Double _tmpTaxiMax;
            if (_cursor.isNull(_cursorIndexOfTaxiMax)) {
              _tmpTaxiMax = null;
            } else {
              _tmpTaxiMax = _cursor.getDouble(_cursorIndexOfTaxiMax);
            }
            final Double _tmpDrinkMin;
            if (_cursor.isNull(_cursorIndexOfDrinkMin)) {
              _tmpDrinkMin = null;
            } else {
              _tmpDrinkMin = _cursor.getDouble(_cursorIndexOfDrinkMin);
            }
            final Double _tmpDrinkMax;
            if (_cursor.isNull(_cursorIndexOfDrinkMax)) {
              _tmpDrinkMax = null;
            } else {
              _tmpDrinkMax = _cursor.getDouble(_cursorIndexOfDrinkMax);
            }
            final Double _tmpCafeMin;
            if (_cursor.isNull(_cursorIndexOfCafeMin)) {
              _tmpCafeMin = null;
            } else {
              _tmpCafeMin = _cursor.getDouble(_cursorIndexOfCafeMin);
            }
            final Double _tmpCafeMax;
            if (_cursor.isNull(_cursorIndexOfCafeMax)) {
              _tmpCafeMax = null;
            } else {
              _tmpCafeMax = _cursor.getDouble(_cursorIndexOfCafeMax);
            }
            final boolean _tmpIsPrimary;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsPrimary);
            _tmpIsPrimary = _tmp_1 != 0;
            final boolean _tmpIsScarce;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsScarce);
            _tmpIsScarce = _tmp_2 != 0;
            // The object's fields follow the same positional order as the INSERT column list.
            _item = new DestinationCurrency(_tmpDestinationName,_tmpCountryCode,_tmpCountryName,_tmpCountryFlagCode,_tmpCurrencyFlagCode,_tmpCurrencyCode,_tmpCurrencyName,_tmpPopularityRank,_tmpDenominations,_tmpRestaurantMin,_tmpRestaurantMax,_tmpTaxiMin,_tmpTaxiMax,_tmpDrinkMin,_tmpDrinkMax,_tmpCafeMin,_tmpCafeMax,_tmpIsPrimary,_tmpIsScarce);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closes the cursor on both the normal and the exceptional path.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Gives the one-argument query back to the pool when the callable is collected.
        _statement.release();
      }
    });
  }

  /**
   * Returns the same rows as allDestinationCurrencies, but sorted: ranked rows come first by rank,
   * then the unranked ones. Unranked rows are not dropped; they follow the ranked ones.
   */
  @Override
  public Single<List<DestinationCurrency>> getPopularCurrencies(final String currencyCode) {
    // The CASE term puts rows with a rank (0) before rows without one (1). popularity_rank then
    // orders the ranked rows ascending, and country_name breaks ties and orders the unranked
    // group. For example, rank 2, NULL with Chile, rank 1 and NULL with Austria come back as rank
    // 1, rank 2, Austria, Chile. Without the CASE, SQLite would sort NULL ranks first, since it
    // treats NULL as the smallest value.
    final String _sql = "select * from destination_currency where currency_code <> ? order by case when popularity_rank is null then 1 else 0 end, popularity_rank, country_name";
    final int _argCount = 1;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // A null code makes <> never true, so the sorted list comes back empty.
    if (currencyCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, currencyCode);
    }
    return Single.fromCallable(new Callable<List<DestinationCurrency>>() {
      @Override
      public List<DestinationCurrency> call() throws Exception {
        // The ORDER BY is applied by SQLite, so the cursor already yields rows in their final
        // order and the loop only appends.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfDestinationName = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_name");
          final int _cursorIndexOfCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_code");
          final int _cursorIndexOfCountryName = CursorUtil.getColumnIndexOrThrow(_cursor, "country_name");
          final int _cursorIndexOfCountryFlagCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_flag_code");
          final int _cursorIndexOfCurrencyFlagCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_flag_code");
          final int _cursorIndexOfCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_code");
          final int _cursorIndexOfCurrencyName = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_name");
          final int _cursorIndexOfPopularityRank = CursorUtil.getColumnIndexOrThrow(_cursor, "popularity_rank");
          final int _cursorIndexOfDenominations = CursorUtil.getColumnIndexOrThrow(_cursor, "denominations");
          final int _cursorIndexOfRestaurantMin = CursorUtil.getColumnIndexOrThrow(_cursor, "restaurant_min");
          final int _cursorIndexOfRestaurantMax = CursorUtil.getColumnIndexOrThrow(_cursor, "restaurant_max");
          final int _cursorIndexOfTaxiMin = CursorUtil.getColumnIndexOrThrow(_cursor, "taxi_min");
          final int _cursorIndexOfTaxiMax = CursorUtil.getColumnIndexOrThrow(_cursor, "taxi_max");
          final int _cursorIndexOfDrinkMin = CursorUtil.getColumnIndexOrThrow(_cursor, "drink_min");
          final int _cursorIndexOfDrinkMax = CursorUtil.getColumnIndexOrThrow(_cursor, "drink_max");
          final int _cursorIndexOfCafeMin = CursorUtil.getColumnIndexOrThrow(_cursor, "cafe_min");
          final int _cursorIndexOfCafeMax = CursorUtil.getColumnIndexOrThrow(_cursor, "cafe_max");
          final int _cursorIndexOfIsPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "is_primary");
          final int _cursorIndexOfIsScarce = CursorUtil.getColumnIndexOrThrow(_cursor, "is_scarce");
          // Presized to the full row count, which includes the unranked rows placed after the
          // ranked ones.
          final List<DestinationCurrency> _result = new ArrayList<DestinationCurrency>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DestinationCurrency _item;
            final String _tmpDestinationName;
            _tmpDestinationName = _cursor.getString(_cursorIndexOfDestinationName);
            final String _tmpCountryCode;
            _tmpCountryCode = _cursor.getString(_cursorIndexOfCountryCode);
            final String _tmpCountryName;
            _tmpCountryName = _cursor.getString(_cursorIndexOfCountryName);
            final String _tmpCountryFlagCode;
            _tmpCountryFlagCode = _cursor.getString(_cursorIndexOfCountryFlagCode);
            final String _tmpCurrencyFlagCode;
            _tmpCurrencyFlagCode = _cursor.getString(_cursorIndexOfCurrencyFlagCode);
            final String _tmpCurrencyCode;
            _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
            final String _tmpCurrencyName;
            _tmpCurrencyName = _cursor.getString(_cursorIndexOfCurrencyName);
            final Integer _tmpPopularityRank;
            // The isNull test matters here because the sort puts unranked rows last, and callers
            // can only find where that group starts from the null rank.
            if (_cursor.isNull(_cursorIndexOfPopularityRank)) {
              _tmpPopularityRank = null;
            } else {
              _tmpPopularityRank = _cursor.getInt(_cursorIndexOfPopularityRank);
            }
            final int[] _tmpDenominations;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDenominations);
            _tmpDenominations = RoomConverters.toIntArray(_tmp);
            final Double _tmpRestaurantMin;
            if (_cursor.isNull(_cursorIndexOfRestaurantMin)) {
              _tmpRestaurantMin = null;
            } else {
              _tmpRestaurantMin = _cursor.getDouble(_cursorIndexOfRestaurantMin);
            }
            final Double _tmpRestaurantMax;
            if (_cursor.isNull(_cursorIndexOfRestaurantMax)) {
              _tmpRestaurantMax = null;
            } else {
              _tmpRestaurantMax = _cursor.getDouble(_cursorIndexOfRestaurantMax);
            }
            final Double _tmpTaxiMin;
            if (_cursor.isNull(_cursorIndexOfTaxiMin)) {
              _tmpTaxiMin = null;
            } else {
              _tmpTaxiMin = _cursor.getDouble(_cursorIndexOfTaxiMin);
            }
            final Double _tmpTaxiMax;
            if (_cursor.isNull(_cursorIndexOfTaxiMax)) {
              _tmpTaxiMax = null;
            } else {
              _tmpTaxiMax = _cursor.getDouble(_cursorIndexOfTaxiMax);
            }
            final Double _tmpDrinkMin;
            if (_cursor.isNull(_cursorIndexOfDrinkMin)) {
              _tmpDrinkMin = null;
            } else {
              _tmpDrinkMin = _cursor.getDouble(_cursorIndexOfDrinkMin);
            }
            final Double _tmpDrinkMax;
            if (_cursor.isNull(_cursorIndexOfDrinkMax)) {
              _tmpDrinkMax = null;
            } else {
              _tmpDrinkMax = _cursor.getDouble(_cursorIndexOfDrinkMax);
            }
            final Double _tmpCafeMin;
            if (_cursor.isNull(_cursorIndexOfCafeMin)) {
              _tmpCafeMin = null;
            } else {
              _tmpCafeMin = _cursor.getDouble(_cursorIndexOfCafeMin);
            }
            final Double _tmpCafeMax;
            if (_cursor.isNull(_cursorIndexOfCafeMax)) {
              _tmpCafeMax = null;
            } else {
              _tmpCafeMax = _cursor.getDouble(_cursorIndexOfCafeMax);
            }
            final boolean _tmpIsPrimary;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsPrimary);
            _tmpIsPrimary = _tmp_1 != 0;
            final boolean _tmpIsScarce;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsScarce);
            _tmpIsScarce = _tmp_2 != 0;
            // Items are appended in cursor order, which keeps the sorted order.
            _item = new DestinationCurrency(_tmpDestinationName,_tmpCountryCode,_tmpCountryName,_tmpCountryFlagCode,_tmpCurrencyFlagCode,_tmpCurrencyCode,_tmpCurrencyName,_tmpPopularityRank,_tmpDenominations,_tmpRestaurantMin,_tmpRestaurantMax,_tmpTaxiMin,_tmpTaxiMax,_tmpDrinkMin,_tmpDrinkMax,_tmpCafeMin,_tmpCafeMax,_tmpIsPrimary,_tmpIsScarce);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even if a converter or constructor throws mid-list.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the query to Room's pool once the callable is collected.
        _statement.release();
      }
    });
  }

  /**
   * Lists rows whose currency appears at least once as a target in currency_rate, in the same
   * order as getPopularCurrencies. No currency is excluded and no argument is bound.
   */
  @Override
  public Single<List<DestinationCurrency>> getSellableCurrencies() {
    // EXISTS keeps a row once however many rate rows match, so duplicates in currency_rate do not
    // duplicate results. A row whose currency_code is NULL never matches, and an empty
    // currency_rate table gives an empty list.
    final String _sql = "select * from destination_currency where exists (select * from currency_rate where currency_rate.target_currency_code = destination_currency.currency_code) order by case when popularity_rank is null then 1 else 0 end, popularity_rank, country_name";
    final int _argCount = 0;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // With zero placeholders nothing is bound between acquire and fromCallable, but the query
    // still comes from the pool and is released in finalize.
    return Single.fromCallable(new Callable<List<DestinationCurrency>>() {
      @Override
      public List<DestinationCurrency> call() throws Exception {
        // The subquery reads currency_rate at subscription time, so rates written after this
        // method returns but before subscription are taken into account.
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfDestinationName = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_name");
          final int _cursorIndexOfCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_code");
          final int _cursorIndexOfCountryName = CursorUtil.getColumnIndexOrThrow(_cursor, "country_name");
          final int _cursorIndexOfCountryFlagCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_flag_code");
          final int _cursorIndexOfCurrencyFlagCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_flag_code");
          final int _cursorIndexOfCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_code");
          final int _cursorIndexOfCurrencyName = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_name");
          final int _cursorIndexOfPopularityRank = CursorUtil.getColumnIndexOrThrow(_cursor, "popularity_rank");
          final int _cursorIndexOfDenominations = CursorUtil.getColumnIndexOrThrow(_cursor, "denominations");
          final int _cursorIndexOfRestaurantMin = CursorUtil.getColumnIndexOrThrow(_cursor, "restaurant_min");
          final int _cursorIndexOfRestaurantMax = CursorUtil.getColumnIndexOrThrow(_cursor, "restaurant_max");
          final int _cursorIndexOfTaxiMin = CursorUtil.getColumnIndexOrThrow(_cursor, "taxi_min");
          final int _cursorIndexOfTaxiMax = CursorUtil.getColumnIndexOrThrow(_cursor, "taxi_max");
          final int _cursorIndexOfDrinkMin = CursorUtil.getColumnIndexOrThrow(_cursor, "drink_min");
          final int _cursorIndexOfDrinkMax = CursorUtil.getColumnIndexOrThrow(_cursor, "drink_max");
          final int _cursorIndexOfCafeMin = CursorUtil.getColumnIndexOrThrow(_cursor, "cafe_min");
          final int _cursorIndexOfCafeMax = CursorUtil.getColumnIndexOrThrow(_cursor, "cafe_max");
          final int _cursorIndexOfIsPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "is_primary");
          final int _cursorIndexOfIsScarce = CursorUtil.getColumnIndexOrThrow(_cursor, "is_scarce");
          // The capacity equals the number of rows that have at least one rate.
          final List<DestinationCurrency> _result = new ArrayList<DestinationCurrency>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DestinationCurrency _item;
            final String _tmpDestinationName;
            _tmpDestinationName = _cursor.getString(_cursorIndexOfDestinationName);
            final String _tmpCountryCode;
            _tmpCountryCode = _cursor.getString(_cursorIndexOfCountryCode);
            final String _tmpCountryName;
            _tmpCountryName = _cursor.getString(_cursorIndexOfCountryName);
            final String _tmpCountryFlagCode;
            _tmpCountryFlagCode = _cursor.getString(_cursorIndexOfCountryFlagCode);
            final String _tmpCurrencyFlagCode;
            _tmpCurrencyFlagCode = _cursor.getString(_cursorIndexOfCurrencyFlagCode);
            final String _tmpCurrencyCode;
            _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
            final String _tmpCurrencyName;
            _tmpCurrencyName = _cursor.getString(_cursorIndexOfCurrencyName);
            final Integer _tmpPopularityRank;
            if (_cursor.isNull(_cursorIndexOfPopularityRank)) {
              _tmpPopularityRank = null;
            } else {
              _tmpPopularityRank = _cursor.getInt(_cursorIndexOfPopularityRank);
            }
            final int[] _tmpDenominations;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDenominations);
            // The denominations are decoded from the same string format the insert adapter writes.
            _tmpDenominations = RoomConverters.toIntArray(_tmp);
            final Double _tmpRestaurantMin;
            if (_cursor.isNull(_cursorIndexOfRestaurantMin)) {
              _tmpRestaurantMin = null;
            } else {
              _tmpRestaurantMin = _cursor.getDouble(_cursorIndexOfRestaurantMin);
            }
            final Double _tmpRestaurantMax;
            if (_cursor.isNull(_cursorIndexOfRestaurantMax)) {
              _tmpRestaurantMax = null;
            } else {
              _tmpRestaurantMax = _cursor.getDouble(_cursorIndexOfRestaurantMax);
            }
            final Double _tmpTaxiMin;
            if (_cursor.isNull(_cursorIndexOfTaxiMin)) {
              _tmpTaxiMin = null;
            } else {
              _tmpTaxiMin = _cursor.getDouble(_cursorIndexOfTaxiMin);
            }
            final Double _tmpTaxiMax;
            if (_cursor.isNull(_cursorIndexOfTaxiMax)) {
              _tmpTaxiMax = null;
            } else {
              _tmpTaxiMax = _cursor.getDouble(_cursorIndexOfTaxiMax);
            }
            final Double _tmpDrinkMin;
            if (_cursor.isNull(_cursorIndexOfDrinkMin)) {
              _tmpDrinkMin = null;
            } else {
              _tmpDrinkMin = _cursor.getDouble(_cursorIndexOfDrinkMin);
            }
            final Double _tmpDrinkMax;
            if (_cursor.isNull(_cursorIndexOfDrinkMax)) {
              _tmpDrinkMax = null;
            } else {
              _tmpDrinkMax = _cursor.getDouble(_cursorIndexOfDrinkMax);
            }
            final Double _tmpCafeMin;
            if (_cursor.isNull(_cursorIndexOfCafeMin)) {
              _tmpCafeMin = null;
            } else {
              _tmpCafeMin = _cursor.getDouble(_cursorIndexOfCafeMin);
            }
            final Double _tmpCafeMax;
            if (_cursor.isNull(_cursorIndexOfCafeMax)) {
              _tmpCafeMax = null;
            } else {
              _tmpCafeMax = _cursor.getDouble(_cursorIndexOfCafeMax);
            }
            final boolean _tmpIsPrimary;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsPrimary);
            _tmpIsPrimary = _tmp_1 != 0;
            final boolean _tmpIsScarce;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsScarce);
            _tmpIsScarce = _tmp_2 != 0;
            _item = new DestinationCurrency(_tmpDestinationName,_tmpCountryCode,_tmpCountryName,_tmpCountryFlagCode,_tmpCurrencyFlagCode,_tmpCurrencyCode,_tmpCurrencyName,_tmpPopularityRank,_tmpDenominations,_tmpRestaurantMin,_tmpRestaurantMax,_tmpTaxiMin,_tmpTaxiMax,_tmpDrinkMin,_tmpDrinkMax,_tmpCafeMin,_tmpCafeMax,_tmpIsPrimary,_tmpIsScarce);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed on every path out of call.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Releases the zero-argument query back to the pool when the callable is collected.
        _statement.release();
      }
    });
  }

  /**
   * Finds unranked rows whose currency code, currency name, country name or destination name
   * matches a LIKE pattern, excluding the given currency code and sorting by country name.
   */
  @Override
  public Single<List<DestinationCurrency>> fuzzySearchDestinationCurrencies(final String pattern,
      final String currencyCode) {
    // The pattern is used exactly as given, with no % added: eu matches only values equal to eu,
    // ignoring ASCII case, while eu% also matches longer values starting with it. SQLite's LIKE
    // ignores case only for ASCII letters by default, and any % or _ in the input act as
    // wildcards. Ranked rows never appear in the result, because popularity_rank is null is
    // required.
    final String _sql = "select * from destination_currency where ((currency_code like ?) or (currency_name like ?) or (country_name like ?) or (destination_name like ?)) and popularity_rank is null and currency_code <> ? order by country_name";
    // There are five placeholders: the same pattern fills the first four, and currencyCode fills
    // the fifth.
    final int _argCount = 5;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // A null pattern binds NULL to all four LIKE tests, each of which is then NULL, so the search
    // returns nothing.
    if (pattern == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pattern);
    }
    _argIndex = 2;
    if (pattern == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pattern);
    }
    _argIndex = 3;
    if (pattern == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pattern);
    }
    _argIndex = 4;
    if (pattern == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pattern);
    }
    _argIndex = 5;
    // Rows with the excluded currency are dropped after matching. With a null currencyCode the <>
    // test is never true, so the list is empty even for a matching pattern.
    if (currencyCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, currencyCode);
    }
    // The SELECT runs at subscription, so repeated subscriptions repeat the search with the same
    // pattern.
    return Single.fromCallable(new Callable<List<DestinationCurrency>>() {
      @Override
      public List<DestinationCurrency> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfDestinationName = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_name");
          final int _cursorIndexOfCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_code");
          final int _cursorIndexOfCountryName = CursorUtil.getColumnIndexOrThrow(_cursor, "country_name");
          final int _cursorIndexOfCountryFlagCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_flag_code");
          final int _cursorIndexOfCurrencyFlagCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_flag_code");
          final int _cursorIndexOfCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_code");
          final int _cursorIndexOfCurrencyName = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_name");
          final int _cursorIndexOfPopularityRank = CursorUtil.getColumnIndexOrThrow(_cursor, "popularity_rank");
          final int _cursorIndexOfDenominations = CursorUtil.getColumnIndexOrThrow(_cursor, "denominations");
          final int _cursorIndexOfRestaurantMin = CursorUtil.getColumnIndexOrThrow(_cursor, "restaurant_min");
          final int _cursorIndexOfRestaurantMax = CursorUtil.getColumnIndexOrThrow(_cursor, "restaurant_max");
          final int _cursorIndexOfTaxiMin = CursorUtil.getColumnIndexOrThrow(_cursor, "taxi_min");
          final int _cursorIndexOfTaxiMax = CursorUtil.getColumnIndexOrThrow(_cursor, "taxi_max");
          final int _cursorIndexOfDrinkMin = CursorUtil.getColumnIndexOrThrow(_cursor, "drink_min");
          final int _cursorIndexOfDrinkMax = CursorUtil.getColumnIndexOrThrow(_cursor, "drink_max");
          final int _cursorIndexOfCafeMin = CursorUtil.getColumnIndexOrThrow(_cursor, "cafe_min");
          final int _cursorIndexOfCafeMax = CursorUtil.getColumnIndexOrThrow(_cursor, "cafe_max");
          final int _cursorIndexOfIsPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "is_primary");
          final int _cursorIndexOfIsScarce = CursorUtil.getColumnIndexOrThrow(_cursor, "is_scarce");
          // Presized to the number of matches, which can be every unranked row when the pattern is
          // a bare %.
          final List<DestinationCurrency> _result = new ArrayList<DestinationCurrency>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DestinationCurrency _item;
            final String _tmpDestinationName;
            _tmpDestinationName = _cursor.getString(_cursorIndexOfDestinationName);
            final String _tmpCountryCode;
            _tmpCountryCode = _cursor.getString(_cursorIndexOfCountryCode);
            final String _tmpCountryName;
            _tmpCountryName = _cursor.getString(_cursorIndexOfCountryName);
            final String _tmpCountryFlagCode;
            _tmpCountryFlagCode = _cursor.getString(_cursorIndexOfCountryFlagCode);
            final String _tmpCurrencyFlagCode;
            _tmpCurrencyFlagCode = _cursor.getString(_cursorIndexOfCurrencyFlagCode);
            final String _tmpCurrencyCode;
            _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
            final String _tmpCurrencyName;
            _tmpCurrencyName = _cursor.getString(_cursorIndexOfCurrencyName);
            final Integer _tmpPopularityRank;
            // Every row reaching this point has a NULL rank because of the WHERE clause, so this
            // branch yields null in this query.
            if (_cursor.isNull(_cursorIndexOfPopularityRank)) {
              _tmpPopularityRank = null;
            } else {
              _tmpPopularityRank = _cursor.getInt(_cursorIndexOfPopularityRank);
            }
            final int[] _tmpDenominations;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDenominations);
            _tmpDenominations = RoomConverters.toIntArray(_tmp);
            final Double _tmpRestaurantMin;
            if (_cursor.isNull(_cursorIndexOfRestaurantMin)) {
              _tmpRestaurantMin = null;
            } else {
              _tmpRestaurantMin = _cursor.getDouble(_cursorIndexOfRestaurantMin);
            }
            final Double _tmpRestaurantMax;
            if (_cursor.isNull(_cursorIndexOfRestaurantMax)) {
              _tmpRestaurantMax = null;
            } else {
              _tmpRestaurantMax = _cursor.getDouble(_cursorIndexOfRestaurantMax);
            }
            final Double _tmpTaxiMin;
            if (_cursor.isNull(_cursorIndexOfTaxiMin)) {
              _tmpTaxiMin = null;
            } else {
              _tmpTaxiMin = _cursor.getDouble(_cursorIndexOfTaxiMin);
            }
            final Double _tmpTaxiMax;
            if (_cursor.isNull(_cursorIndexOfTaxiMax)) {
              _tmpTaxiMax = null;
            } else {
              _tmpTaxiMax = _cursor.getDouble(_cursorIndexOfTaxiMax);
            }
            final Double _tmpDrinkMin;
            if (_cursor.isNull(_cursorIndexOfDrinkMin)) {
              _tmpDrinkMin = null;
            } else {
              _tmpDrinkMin = _cursor.getDouble(_cursorIndexOfDrinkMin);
            }
            final Double _tmpDrinkMax;
            if (_cursor.isNull(_cursorIndexOfDrinkMax)) {
              _tmpDrinkMax = null;
            } else {
              _tmpDrinkMax = _cursor.getDouble(_cursorIndexOfDrinkMax);
            }
            final Double _tmpCafeMin;
            if (_cursor.isNull(_cursorIndexOfCafeMin)) {
              _tmpCafeMin = null;
            } else {
              _tmpCafeMin = _cursor.getDouble(_cursorIndexOfCafeMin);
            }
            final Double _tmpCafeMax;
            if (_cursor.isNull(_cursorIndexOfCafeMax)) {
              _tmpCafeMax = null;
            } else {
              _tmpCafeMax = _cursor.getDouble(_cursorIndexOfCafeMax);
            }
            final boolean _tmpIsPrimary;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsPrimary);
            _tmpIsPrimary = _tmp_1 != 0;
            final boolean _tmpIsScarce;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsScarce);
            _tmpIsScarce = _tmp_2 != 0;
            // The object is built with the row's actual names, not the pattern that matched them.
            _item = new DestinationCurrency(_tmpDestinationName,_tmpCountryCode,_tmpCountryName,_tmpCountryFlagCode,_tmpCurrencyFlagCode,_tmpCurrencyCode,_tmpCurrencyName,_tmpPopularityRank,_tmpDenominations,_tmpRestaurantMin,_tmpRestaurantMax,_tmpTaxiMin,_tmpTaxiMax,_tmpDrinkMin,_tmpDrinkMax,_tmpCafeMin,_tmpCafeMax,_tmpIsPrimary,_tmpIsScarce);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed even when the search result is empty.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns the five-argument query to Room's pool once the callable is collected.
        _statement.release();
      }
    });
  }

  /**
   * Combines the fuzzy search with the sellable test: the same pattern, rank and currency filters
   * and the same country_name order, plus the requirement that currency_rate lists the currency as
   * a target.
   */
  @Override
  public Single<List<DestinationCurrency>> searchSellableCurrencies(final String pattern,
      final String currencyCode) {
    // A row must pass every filter, so an empty currency_rate table makes every search return an
    // empty list, whatever the pattern.
    final String _sql = "select * from destination_currency where ((currency_code like ?) or (currency_name like ?) or (country_name like ?) or (destination_name like ?)) and popularity_rank is null and currency_code <> ? and exists (select * from currency_rate where currency_rate.target_currency_code = destination_currency.currency_code) order by country_name";
    final int _argCount = 5;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // The binding is identical to fuzzySearchDestinationCurrencies: the pattern goes to slots 1 to
    // 4, with NULL for each when it is null.
    if (pattern == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pattern);
    }
    _argIndex = 2;
    if (pattern == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pattern);
    }
    _argIndex = 3;
    if (pattern == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pattern);
    }
    _argIndex = 4;
    if (pattern == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, pattern);
    }
    _argIndex = 5;
    // Slot 5 holds the excluded currency; the EXISTS subquery adds no placeholder of its own.
    if (currencyCode == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, currencyCode);
    }
    // Deferred like the other reads; both the pattern filters and the rate check are evaluated
    // when the Single is subscribed.
    return Single.fromCallable(new Callable<List<DestinationCurrency>>() {
      @Override
      public List<DestinationCurrency> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false);
        try {
          final int _cursorIndexOfDestinationName = CursorUtil.getColumnIndexOrThrow(_cursor, "destination_name");
          final int _cursorIndexOfCountryCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_code");
          final int _cursorIndexOfCountryName = CursorUtil.getColumnIndexOrThrow(_cursor, "country_name");
          final int _cursorIndexOfCountryFlagCode = CursorUtil.getColumnIndexOrThrow(_cursor, "country_flag_code");
          final int _cursorIndexOfCurrencyFlagCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_flag_code");
          final int _cursorIndexOfCurrencyCode = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_code");
          final int _cursorIndexOfCurrencyName = CursorUtil.getColumnIndexOrThrow(_cursor, "currency_name");
          final int _cursorIndexOfPopularityRank = CursorUtil.getColumnIndexOrThrow(_cursor, "popularity_rank");
          final int _cursorIndexOfDenominations = CursorUtil.getColumnIndexOrThrow(_cursor, "denominations");
          final int _cursorIndexOfRestaurantMin = CursorUtil.getColumnIndexOrThrow(_cursor, "restaurant_min");
          final int _cursorIndexOfRestaurantMax = CursorUtil.getColumnIndexOrThrow(_cursor, "restaurant_max");
          final int _cursorIndexOfTaxiMin = CursorUtil.getColumnIndexOrThrow(_cursor, "taxi_min");
          final int _cursorIndexOfTaxiMax = CursorUtil.getColumnIndexOrThrow(_cursor, "taxi_max");
          final int _cursorIndexOfDrinkMin = CursorUtil.getColumnIndexOrThrow(_cursor, "drink_min");
          final int _cursorIndexOfDrinkMax = CursorUtil.getColumnIndexOrThrow(_cursor, "drink_max");
          final int _cursorIndexOfCafeMin = CursorUtil.getColumnIndexOrThrow(_cursor, "cafe_min");
          final int _cursorIndexOfCafeMax = CursorUtil.getColumnIndexOrThrow(_cursor, "cafe_max");
          final int _cursorIndexOfIsPrimary = CursorUtil.getColumnIndexOrThrow(_cursor, "is_primary");
          final int _cursorIndexOfIsScarce = CursorUtil.getColumnIndexOrThrow(_cursor, "is_scarce");
          // The capacity is the number of rows that passed the pattern, rank, currency and rate
          // filters.
          final List<DestinationCurrency> _result = new ArrayList<DestinationCurrency>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final DestinationCurrency _item;
            final String _tmpDestinationName;
            _tmpDestinationName = _cursor.getString(_cursorIndexOfDestinationName);
            final String _tmpCountryCode;
            _tmpCountryCode = _cursor.getString(_cursorIndexOfCountryCode);
            final String _tmpCountryName;
            _tmpCountryName = _cursor.getString(_cursorIndexOfCountryName);
            final String _tmpCountryFlagCode;
            _tmpCountryFlagCode = _cursor.getString(_cursorIndexOfCountryFlagCode);
            final String _tmpCurrencyFlagCode;
            _tmpCurrencyFlagCode = _cursor.getString(_cursorIndexOfCurrencyFlagCode);
            final String _tmpCurrencyCode;
            _tmpCurrencyCode = _cursor.getString(_cursorIndexOfCurrencyCode);
            final String _tmpCurrencyName;
            _tmpCurrencyName = _cursor.getString(_cursorIndexOfCurrencyName);
            final Integer _tmpPopularityRank;
            if (_cursor.isNull(_cursorIndexOfPopularityRank)) {
              _tmpPopularityRank = null;
            } else {
              _tmpPopularityRank = _cursor.getInt(_cursorIndexOfPopularityRank);
            }
            final int[] _tmpDenominations;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfDenominations);
            // The denominations are decoded with the same converter as in every other read.
            _tmpDenominations = RoomConverters.toIntArray(_tmp);
            final Double _tmpRestaurantMin;
            if (_cursor.isNull(_cursorIndexOfRestaurantMin)) {
              _tmpRestaurantMin = null;
            } else {
              _tmpRestaurantMin = _cursor.getDouble(_cursorIndexOfRestaurantMin);
            }
            final Double _tmpRestaurantMax;
            if (_cursor.isNull(_cursorIndexOfRestaurantMax)) {
              _tmpRestaurantMax = null;
            } else {
              _tmpRestaurantMax = _cursor.getDouble(_cursorIndexOfRestaurantMax);
            }
            final Double _tmpTaxiMin;
            if (_cursor.isNull(_cursorIndexOfTaxiMin)) {
              _tmpTaxiMin = null;
            } else {
              _tmpTaxiMin = _cursor.getDouble(_cursorIndexOfTaxiMin);
            }
            final Double _tmpTaxiMax;
            if (_cursor.isNull(_cursorIndexOfTaxiMax)) {
              _tmpTaxiMax = null;
            } else {
              _tmpTaxiMax = _cursor.getDouble(_cursorIndexOfTaxiMax);
            }
            final Double _tmpDrinkMin;
            if (_cursor.isNull(_cursorIndexOfDrinkMin)) {
              _tmpDrinkMin = null;
            } else {
              _tmpDrinkMin = _cursor.getDouble(_cursorIndexOfDrinkMin);
            }
            final Double _tmpDrinkMax;
            if (_cursor.isNull(_cursorIndexOfDrinkMax)) {
              _tmpDrinkMax = null;
            } else {
              _tmpDrinkMax = _cursor.getDouble(_cursorIndexOfDrinkMax);
            }
            final Double _tmpCafeMin;
            if (_cursor.isNull(_cursorIndexOfCafeMin)) {
              _tmpCafeMin = null;
            } else {
              _tmpCafeMin = _cursor.getDouble(_cursorIndexOfCafeMin);
            }
            final Double _tmpCafeMax;
            if (_cursor.isNull(_cursorIndexOfCafeMax)) {
              _tmpCafeMax = null;
            } else {
              _tmpCafeMax = _cursor.getDouble(_cursorIndexOfCafeMax);
            }
            final boolean _tmpIsPrimary;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsPrimary);
            _tmpIsPrimary = _tmp_1 != 0;
            final boolean _tmpIsScarce;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIsScarce);
            _tmpIsScarce = _tmp_2 != 0;
            // Each matching row becomes a new object in country_name order.
            _item = new DestinationCurrency(_tmpDestinationName,_tmpCountryCode,_tmpCountryName,_tmpCountryFlagCode,_tmpCurrencyFlagCode,_tmpCurrencyCode,_tmpCurrencyName,_tmpPopularityRank,_tmpDenominations,_tmpRestaurantMin,_tmpRestaurantMax,_tmpTaxiMin,_tmpTaxiMax,_tmpDrinkMin,_tmpDrinkMax,_tmpCafeMin,_tmpCafeMax,_tmpIsPrimary,_tmpIsScarce);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed before call completes, whether it returns or throws.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Returns this search's pooled query to Room when the callable is garbage collected.
        _statement.release();
      }
    });
  }
}
