/*
 * Adapts an Android SQLiteDatabase to the DatabaseConnection, DatabaseStatement and DatabaseCursor
 * interfaces. createStatement sends INSERT text to InsertStatement, which compiles once and binds
 * each value into the compiled statement. Any other text goes to SqlStatement, which stores
 * converted arguments and runs execSQL or rawQuery on every call. Query results come back as
 * CursorWrapper, which maps 1-based column indices to the cursor's 0-based ones and SQL NULL to
 * Java null. The inner classes share the enclosing connection's database field and its debug-gated
 * statement logging.
 */
package com.milerio.android.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.milerio.commons.database.DatabaseConnection;
import com.milerio.commons.database.DatabaseCursor;
import com.milerio.commons.database.DatabaseResultSet;
import com.milerio.commons.database.DatabaseStatement;
import com.milerio.commons.logger.Logger2;
import com.milerio.commons.logger.LoggerFactory;
import com.milerio.commons.util.ConversionException;
import com.milerio.commons.util.ValueConverter;

import java.util.Date;

/**
 * Implementation of {@link DatabaseConnection} over a {@link
 * SQLiteDatabase}.
 */
public class SQLiteConnection implements DatabaseConnection {

    /**
     * Its debug level gates all statement logging and also decides whether InsertStatement keeps a
     * copy of its parameters.
     */
    private static final Logger2 logger = LoggerFactory.getLogger("SQLiteConnection");
    private android.database.sqlite.SQLiteDatabase database;

    /**
     * Creates a connection over the specified {@code database}.
     *
     * @param database
     */
    public SQLiteConnection(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    @Override
    public DatabaseStatement createStatement(String sql, int parameterCount) {
        // Only text longer than six characters whose first six characters are "INSERT" in any case
        // gets a compiled InsertStatement. Leading whitespace, or exactly "INSERT" with nothing
        // after it, falls back to SqlStatement. parameterCount is the number of bind parameters.
        final String cmd = sql.length() > 6 ? sql.substring(0, 6) : null;
        // For example, "insert into t values(?)" becomes an InsertStatement, while "SELECT * FROM
        // t" becomes an SqlStatement.
        return (cmd != null && cmd.equalsIgnoreCase("INSERT")) ? new InsertStatement(sql, parameterCount)
                : new SqlStatement(sql, parameterCount);
    }

    @Override
    public int executeUpdate(String sql) {
        logStatement(sql, null);

        // This check is case-sensitive. For "DELETE FROM items WHERE id=5", the table is the text
        // from index 12 up to " WHERE " ("items") and the clause is what follows it ("id=5").
        // delete then returns the number of affected rows.
        if (sql.startsWith("DELETE FROM ")) {
            int i = sql.indexOf(" WHERE ");
            if (i > 0) {
                String table = sql.substring(12, i);
                String where = sql.substring(i + 7);
                return database.delete(table, where, null);
            }

        }
        database.execSQL(sql);

        // execSQL reports no row count, so every statement other than the DELETE shortcut returns
        // 0.
        return 0;
    }

    @Override
    public DatabaseResultSet executeQuery(String sql) {
        logStatement(sql, null);
        final Cursor cursor = database.rawQuery(sql, null);
        // The caller owns the returned wrapper and must close it to release the cursor.
        return new CursorWrapper(cursor, sql);
    }

    @Override
    public void execute(String sql) {
        logStatement(sql, null);
        database.execSQL(sql);
    }

    @Override
    public void commitTransaction() {
        // The call order matters. Marking the transaction successful before ending it makes it
        // commit, while endTransaction alone at 303 rolls back.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    @Override
    public void endTransaction() {
        database.endTransaction();
    }

    @Override
    public void close() {
        // Only the reference is dropped. The SQLiteDatabase itself is not closed here, so whoever
        // opened it stays responsible for it.
        database = null;
    }

    /**
     * Returns the {@link Cursor} of the specified object.
     *
     * @param cursor
     * @return the {@link Cursor}
     */
    public Cursor unwrapCursor(DatabaseResultSet cursor) {
        // Only result sets created by this connection are CursorWrapper instances; any other
        // implementation fails the cast.
        return ((CursorWrapper) cursor).cursor;
    }

    /**
     * Returns whether anything was logged; the string is built only at debug level. Parameters
     * follow " -- " and are separated by "|", as in "UPDATE t SET a=? WHERE b=? -- 5|x".
     */
    private boolean logStatement(String sStatement, Object[] params) {
        if (!logger.isDebugEnabled()) {
            return false;
        }

        final StringBuilder sb = new StringBuilder();
        sb.append(sStatement);
        for (int i = 0; params != null && i < params.length; i++) {
            sb.append(i == 0 ? " -- " : "|");
            sb.append(params[i]);
        }
        logger.debug(sb.toString());

        return true;
    }

    /**
     * Column indices are 1-based, so each getter subtracts one before calling the Cursor.
     */
    public class CursorWrapper implements DatabaseCursor {

        private Cursor cursor;

        public CursorWrapper(Cursor cursor, String sSql) {
            this.cursor = cursor;
            logStatement("Cursor created " + this.cursor + ": " + sSql, null);
        }

        @Override
        public DatabaseConnection getConnection() {
            return SQLiteConnection.this;
        }

        @Override
        public boolean next() {
            return cursor.moveToNext();
        }

        @Override
        public Number getFloat(int columnIndex) {
            // A SQL NULL yields null instead of a number, so callers can tell a missing value from
            // 0.
            if (cursor.isNull(columnIndex - 1)) {
                return null;
            }
            return cursor.getDouble(columnIndex - 1);

        }

        @Override
        public Number getInteger(int columnIndex) {
            if (cursor.isNull(columnIndex - 1)) {
                return null;
            }
            return cursor.getLong(columnIndex - 1);
        }

        @Override
        public Boolean getBoolean(int columnIndex) {
            if (cursor.isNull(columnIndex - 1)) {
                return null;
            }
            // Only a stored 1 reads as true; 0, 2 or -1 all read as false.
            return cursor.getShort(columnIndex - 1) == 1;
        }

        @Override
        public String getString(int columnIndex) {
            return cursor.getString(columnIndex - 1);
        }

        @Override
        public Date getDate(int columnIndex) {
            if (cursor.isNull(columnIndex - 1)) {
                return null;
            }
            // The column holds a long that becomes the Date's epoch milliseconds.
            long tms = cursor.getLong(columnIndex - 1);

            return new Date(tms);
        }

        @Override
        public byte[] getBytes(int columnIndex) {
            if (cursor.isNull(columnIndex - 1)) {
                return null;
            }
            return cursor.getBlob(columnIndex - 1);
        }

        @Override
        public int getRowCount() {
            return cursor.getCount();
        }

        @Override
        public void close() {
            // Nulling the cursor makes a second close call do nothing.
            if (cursor != null) {
                logStatement("Cursor closed " + cursor, null);
                cursor.close();
                cursor = null;
            }
        }
    }

    public class SqlStatement implements DatabaseStatement {

        private String sql;
        private Object[] args;

        public SqlStatement(String sql, int parameterCount) {
            this.sql = sql;
            // With fewer than one parameter, args stays null and the no-argument paths below are
            // taken; no setter may then be called.
            args = parameterCount < 1 ? null : new Object[parameterCount];
        }

        @Override
        public void execute() {
            executeUpdate();
        }

        @Override
        public int executeUpdate() {
            if (args == null) {
                SQLiteConnection.this.logStatement(this.sql, null);
                SQLiteConnection.this.database.execSQL(this.sql);
            } else {
                SQLiteConnection.this.logStatement(this.sql, this.args);
                SQLiteConnection.this.database.execSQL(this.sql, this.args);
            }

            return 0;
        }

        @Override
        public DatabaseResultSet executeQuery() {
            Cursor cursor;
            if (args == null) {
                SQLiteConnection.this.logStatement(this.sql, null);
                cursor = SQLiteConnection.this.database.rawQuery(this.sql, null);
            } else {
                SQLiteConnection.this.logStatement(this.sql, this.args);
                // rawQuery accepts only strings, so each argument is passed as its toString(). For
                // example, Long 5 becomes "5", and a boolean stored as 1L becomes "1".
                String[] params = new String[args.length];

                for (int i = 0; i < params.length; i++) {
                    params[i] = args[i] == null ? null : args[i].toString();
                }
                cursor = SQLiteConnection.this.database.rawQuery(this.sql, params);
            }

            return new CursorWrapper(cursor, this.sql);
        }

        @Override
        public long executeInsert() throws Exception {
            // Inserts are never routed here, because createStatement sends INSERT text to
            // InsertStatement.
            throw new Exception("No insert statement!");
        }

        // Type codes: 1 string, 2 integer, 3 float, 4-6 time, 7 boolean, 8 binary
        @Override
        public void setValue(int index, int type, Object value) throws Exception {
            // Codes 4, 5 and 6 are all stored the same way, as a timestamp long.
            switch (type) {
                case 1:
                    setString(index, value);
                    break;
                case 2:
                    setInteger(index, value);
                    break;
                case 3:
                    setFloat(index, value);
                    break;
                case 4:
                case 5:
                case 6:
                    setTime(index, value);
                    break;
                case 7:
                    setBoolean(index, value);
                    break;
                case 8:
                    setBytes(index, value);
                    break;
                default:
                    throw new Exception("Unsupported type " + type);
            }
        }

        @Override
        public void setBoolean(int index, Object value) {
            // Stored as 1/0, like InsertStatement binds booleans.
            args[index - 1] = value == null ? null : (ValueConverter.toBoolean(value) ? 1L : 0L);
        }

        public void setBytes(int index, Object value) {
            args[index - 1] = ValueConverter.toBytes(value);
        }

        @Override
        public void close() {
            // Do nothing here!
        }

        @Override
        public void setString(int index, Object value) {
            // The value is stored unconverted, so execSQL receives whatever object the caller
            // passed.
            args[index - 1] = value;
        }

        @Override
        public void setFloat(int index, Object value) throws ConversionException {
            args[index - 1] = ValueConverter.toDouble(value);
        }

        @Override
        public void setInteger(int index, Object value) {
            args[index - 1] = ValueConverter.toLong(value);
        }

        @Override
        public void setTime(int index, Object value) {
            args[index - 1] = ValueConverter.toTimestamp(value);
        }
    }

    /**
     * The SQL is compiled once, at construction, and values are bound into that compiled
     * statement. The sql text and the params copy exist only for logging and are set only when
     * debug logging is on.
     */
    public class InsertStatement implements DatabaseStatement {

        private String sql;
        private SQLiteStatement statement;
        private Object[] params;

        public InsertStatement(String sql, int parameterCount) {
            if (SQLiteConnection.logger.isDebugEnabled()) {
                this.sql = sql;
                params = new Object[parameterCount];
            }
            // The statement is compiled against the connection's database as it is at construction
            // time.
            statement = database.compileStatement(sql);
        }

        @Override
        public void execute() {
            executeInsert();
        }

        @Override
        public DatabaseResultSet executeQuery() {
            // rethrowUnchecked always throws itself; the outer throw only satisfies the compiler's
            // need for a return or throw.
            throw rethrowUnchecked(new Exception("No query statement"));
        }

        @Override
        public int executeUpdate() {
            throw rethrowUnchecked(new Exception("No delete/update statement"));
        }

        @Override
        public long executeInsert() {
            logStatement(this.sql, params);

            // Returns the row ID that SQLiteStatement.executeInsert reports for the inserted row.
            return statement.executeInsert();
        }

        // Type codes: 1 string, 2 integer, 3 float, 4-6 time, 7 boolean, 8 binary
        @Override
        public void setValue(int index, int type, Object rawValue) {
            try {
                if (params != null) {
                    // The log copy holds the raw, unconverted value in a 0-based array.
                    // SQLiteStatement bind indices are 1-based, so index is passed to them unchanged.
                    params[index - 1] = rawValue;
                }

                // In each case a null value binds SQL NULL at the given position instead of a
                // converted value.
                switch (type) {
                    case 1:
                        if (rawValue == null) {
                            statement.bindNull(index);
                        } else {
                            statement.bindString(index, rawValue.toString());
                        }
                        break;
                    case 2: {
                        Long value = ValueConverter.toLong(rawValue);
                        if (value == null) {
                            statement.bindNull(index);
                        } else {
                            statement.bindLong(index, value);
                        }
                        break;
                    }
                    case 3: {
                        Double value = ValueConverter.toDouble(rawValue);
                        if (value == null) {
                            statement.bindNull(index);
                        } else {
                            statement.bindDouble(index, value);
                        }
                        break;
                    }
                    case 4:
                    case 5:
                    case 6: {
                        Long value = ValueConverter.toTimestamp(rawValue);
                        if (value == null) {
                            statement.bindNull(index);
                        } else {
                            statement.bindLong(index, value);
                        }
                        break;
                    }
                    case 7: {
                        Boolean value = ValueConverter.toBoolean(rawValue);

                        if (rawValue == null) {
                            statement.bindNull(index);
                        } else {
                            // Booleans are bound as 1 or 0, the same encoding that
                            // SqlStatement.setBoolean stores.
                            statement.bindLong(index, value ? 1 : 0);
                        }
                        break;
                    }
                    case 8: {
                        byte[] value = ValueConverter.toBytes(rawValue);

                        if (rawValue == null) {
                            statement.bindNull(index);
                        } else {
                            statement.bindBlob(index, value);
                        }
                        break;
                    }
                    default:
                        throw new Exception("Unsupported type " + type);
                }
            } catch (Throwable t) {
                // Every failure, including the unsupported-type Exception, leaves the method
                // unwrapped as an undeclared throwable.
                throw rethrowUnchecked(t);
            }
        }

        @Override
        public void close() {
            // After close the statement is null, and a second close does nothing.
            if (statement != null) {
                statement.close();
                statement = null;
            }
        }

        @Override
        public void setBoolean(int index, Object value) {
            setValue(index, 7, value);

        }

        @Override
        public void setString(int index, Object value) {
            setValue(index, 1, value);
        }

        @Override
        public void setFloat(int index, Object value) {
            setValue(index, 3, value);
        }

        @Override
        public void setInteger(int index, Object value) {
            setValue(index, 2, value);
        }

        @Override
        public void setTime(int index, Object value) {
            // Code 6 is used, which binds exactly as codes 4 and 5 do.
            setValue(index, 6, value);
        }

        /**
         * Rethrows the given throwable without declaring it as checked.
         */
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            // The cast to T is erased, so a checked throwable escapes without being declared, and
            // the method never returns normally.
            throw (T) thrown;
        }
    }
}
