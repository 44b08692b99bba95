/*
 * Wraps a native encrypted-SQLite library, loaded as secsqlite3, behind an object that keeps one
 * connection handle in dbHandle, where 0 means not open. Every database method returns
 * SQLITE_NO_OPEN while dbHandle is 0, so open or reopen must succeed first. Each statement is
 * registered in statements under the calling thread's id, stepped, and finalized by
 * finishStatement, which finds it by that same id. Queries are assembled as SQL text, then
 * rawQueryArgs prepares them, binds one or more argument sets, and has fillCursor step the
 * statement and copy every row into a RowVectorCursor, whose state carries the result code.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public class sqlite3sec {

	public final static int ET_PASSWORD = 1;
	public final static int ET_GESTURE = 2;
	public final static int ET_TIME = 3;

	/**
	 * Result codes with the same values as SQLite's primary result codes; SQLITE_ROW and
	 * SQLITE_DONE are the two non-error outcomes of a step.
	 */
	public final static int SQLITE_OK = 0;
	public final static int SQLITE_ERROR = 1;
	public final static int SQLITE_INTERNAL = 2;
	public final static int SQLITE_PERM = 3;
	public final static int SQLITE_ABORT = 4;
	public final static int SQLITE_BUSY = 5;
	public final static int SQLITE_LOCKED = 6;
	public final static int SQLITE_NOMEM = 7;
	public final static int SQLITE_READONLY = 8;
	public final static int SQLITE_INTERRUPT = 9;
	public final static int SQLITE_IOERR = 10;
	public final static int SQLITE_CORRUPT = 11;
	public final static int SQLITE_NOTFOUND = 12;
	public final static int SQLITE_FULL = 13;
	public final static int SQLITE_CANTOPEN = 14;
	public final static int SQLITE_PROTOCOL = 15;
	public final static int SQLITE_EMPTY = 16;
	public final static int SQLITE_SCHEMA = 17;
	public final static int SQLITE_TOOBIG = 18;
	public final static int SQLITE_CONSTRAINT = 19;
	public final static int SQLITE_MISMATCH = 20;
	public final static int SQLITE_MISUSE = 21;
	public final static int SQLITE_NOLFS = 22;
	public final static int SQLITE_AUTH = 23;
	public final static int SQLITE_FORMAT = 24;
	public final static int SQLITE_RANGE = 25;
	public final static int SQLITE_NOTADB = 26;
	public final static int SQLITE_NOTICE = 27;
	public final static int SQLITE_WARNING = 28;
	public final static int SQLITE_ROW = 100;
	public final static int SQLITE_DONE = 101;

	/**
	 * Bit flags for opening, with SQLite's values; they are combined with OR, so
	 * SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE gives 6.
	 */
	public final static int SQLITE_OPEN_READONLY = 1;
	public final static int SQLITE_OPEN_READWRITE = 2;
	public final static int SQLITE_OPEN_CREATE = 4;
	public final static int SQLITE_OPEN_DELETEONCLOSE = 0x00000008;
	public final static int SQLITE_OPEN_EXCLUSIVE = 0x00000010;
	public final static int SQLITE_OPEN_AUTOPROXY = 0x00000020;
	public final static int SQLITE_OPEN_URI = 0x00000040;
	public final static int SQLITE_OPEN_MEMORY = 0x00000080;
	public final static int SQLITE_OPEN_MAIN_DB = 0x00000100;
	public final static int SQLITE_OPEN_TEMP_DB = 0x00000200;
	public final static int SQLITE_OPEN_TRANSIENT_DB = 0x00000400;
	public final static int SQLITE_OPEN_MAIN_JOURNAL = 0x00000800;
	public final static int SQLITE_OPEN_TEMP_JOURNAL = 0x00001000;
	public final static int SQLITE_OPEN_SUBJOURNAL = 0x00002000;
	public final static int SQLITE_OPEN_MASTER_JOURNA = 0x00004000;
	public final static int SQLITE_OPEN_NOMUTEX = 0x00008000;
	public final static int SQLITE_OPEN_FULLMUTEX = 0x00010000;
	public final static int SQLITE_OPEN_SHAREDCACHE = 0x00020000;
	public final static int SQLITE_OPEN_PRIVATECACHE = 0x00040000;
	public final static int SQLITE_OPEN_WAL = 0x00080000;

	/**
	 * Passed as the last argument of sqlite3_bind_text and sqlite3_bind_blob; rawQueryArgs always
	 * passes SQLITE_TRANSIENT.
	 */
	public final static int SQLITE_STATIC = 1;
	public final static int SQLITE_TRANSIENT = 2;
	
	/**
	 * Negative codes sit outside SQLite's range, so callers can tell them apart from SQLite
	 * results: -3 is returned when dbHandle is 0, and -1 when query or rawQueryArgs reject their
	 * arguments.
	 */
	public final static int SQLITE_NO_OPEN = -3;
	public final static int SQLITE_PARAMETER_ERROR = -1;
	public final static int SQLITE_PASSWORD_ERROR = -2;
	
	// ON CONFLICT
	public final static int CONFLICT_NONE = 0;
	/**
	 * Each CONFLICT_ value is the index of its clause in conflictClauses, for example
	 * CONFLICT_IGNORE (4) selects " OR IGNORE ".
	 */
	public final static int CONFLICT_ROLLBACK = 1;
	public final static int CONFLICT_ABORT = 2;
	public final static int CONFLICT_FAIL = 3;
	public final static int CONFLICT_IGNORE = 4;
	public final static int CONFLICT_REPLACE = 5;

	/**
	 * Accepts a single count or a count and a second number separated by a comma, with optional
	 * spaces: "10" and " 5 , 20 " match, "10 OFFSET 5" does not.
	 */
	private static final Pattern limitPattern = Pattern.compile("\\s*\\d+\\s*(,\\s*\\d+\\s*)?");
	private static final String[] conflictClauses = new String[] {
		"",
	    " OR ROLLBACK ",
	    " OR ABORT ",
	    " OR FAIL ",
        " OR IGNORE ",
        " OR REPLACE "
    };	
	private String dbName = null;
	private int openFlags = 0;
	private String vfsName = null;
	/**
	 * Public and compared with 0 by every method; close resets it to 0.
	 */
	public int dbHandle = 0;
	/**
	 * Maps a thread id to that thread's current prepared statement; finishStatement finalizes and
	 * removes the entry, and close finalizes whatever is left. Threads share the connection, so the
	 * map is a concurrent one: close may run while another thread registers or finishes its statement.
	 */
	private Map<Long, Integer> statements = new ConcurrentHashMap<Long, Integer>();
	
	/**
	 * The returned array holds the result code at [0] and, on success, the connection handle at
	 * [1], as open reads it.
	 */
	public static native int[] encry_sqlite3_open(String filename,int openFlags,String vfsName,byte[] zKey,int type);
	public static native int sqlite3_close(int dbHandle);
	/**
	 * Returns the result code at [0] and the statement handle at [1]; a handle of 0 with an OK
	 * code is treated as an error by callers.
	 */
	public static native int[] sqlite3_prepare(int dbHandle,String sql,String strTail);
	public static native int sqlite3_bind_text(int stmt,int index,String value,int type);
	public static native int sqlite3_bind_blob(int stmt,int index,byte[] value,int type);
	public static native int sqlite3_bind_int(int stmt,int index,int value);
	public static native int sqlite3_bind_int64(int stmt,int index,long value);
	public static native int sqlite3_bind_double(int stmt,int index,double value);
	public static native int sqlite3_bind_null(int stmt,int index);
	public static native int sqlite3_reset(int stmt);
	public static native int sqlite3_step(int stmt);
	public static native int sqlite3_finalize(int stmt);
	public static native int sqlite3_key(int dbHandle,byte[] zKey,int type);
	public static native int sqlite3_rekey(int dbHandle,byte[] zKey,int type);
	public static native int sqlite3_errcode(int dbHandle);
	public static native int sqlite3_column_count(int stmt);		
	public static native String sqlite3_column_name(int stmt,int index);
	public static native int sqlite3_column_type(int stmt,int index);
	public static native long sqlite3_column_int64(int stmt,int index);
	public static native String sqlite3_column_text(int stmt,int index);
	public static native double sqlite3_column_double(int stmt,int index);
	public static native byte[] sqlite3_column_blob(int stmt,int index);	
	public static native long sqlite3_last_insert_rowid(int dbHandle);
	public static native int sqlite3_changes(int dbHandle);
	public static native int sqlite3_clear_bindings(int stmt);
	public static native int sqlite3_bind_parameter_count(int stmt);
	public static native String Encry(String data ,String key,String iv,String type);

	static {
		// Runs when the class is first used, so the native methods are bound before any instance
		// exists; a missing library fails class initialization.
		System.loadLibrary("secsqlite3");
	}
	
	/**
	 * Stores the file name, flags and VFS name that reopen passes to open; nothing is opened here,
	 * so dbHandle stays 0 until open or reopen succeeds.
	 */
	public sqlite3sec(String fileName,int flags,String vfsname, byte[] zKey,int type) {
		dbName = fileName;
		openFlags = flags;
		vfsName = vfsname;
	}
	
	public int reopen(byte[] zKey,int type) {
		return open(dbName,openFlags,vfsName,zKey,type);
	}
	
	public int open(String fileName,int flags,String vfsname,byte[] zKey,int type) {
		this.dbName = fileName;
		this.openFlags = flags;
		this.vfsName = vfsname;
		int[] dbret = encry_sqlite3_open(fileName,flags,vfsname,zKey,type);
		// Both branches call close first, releasing any earlier handle and its registered
		// statements: a failed open leaves dbHandle at 0, a successful one replaces the old handle
		// with dbret[1].
		if(dbret[0] != SQLITE_OK) {
			close();
		} else {
			close();
			dbHandle = dbret[1];
		}
		
		return dbret[0];
	}
	
	public void close() {
		// Removal is conditional on key and value, so a statement that finishStatement on another
		// thread removes at the same moment is finalized by only one of them.
		Iterator<Map.Entry<Long,Integer>> iter = statements.entrySet().iterator();
		while(iter.hasNext()) {
			Map.Entry<Long, Integer> entry = iter.next();
			int val = entry.getValue();
			if(((ConcurrentHashMap<Long, Integer>) statements).remove(entry.getKey(), val) && val != 0)
				sqlite3_finalize(val);
		}
		if(dbHandle != 0)
			sqlite3_close(dbHandle);
		statements.clear();
		dbHandle = 0;
	}
	
	public int key(byte[] zKey,int type) {
		int res = 0;
		if(dbHandle == 0)
			return SQLITE_NO_OPEN;
		
		res = sqlite3_key(dbHandle,zKey,type);
		sqlite3_errcode(dbHandle);
		return res;
	}
	
	public int rekey(byte[] zKey,int type) {
		int res = 0;
		if(dbHandle == 0)
			return SQLITE_NO_OPEN;
		
		res = sqlite3_rekey(dbHandle,zKey,type);
		sqlite3_errcode(dbHandle);
		return res;
	}
	
	public int beginTransaction() {
		int res = 0;
		if(dbHandle == 0)
			return SQLITE_NO_OPEN;
		// Prepares, registers the statement under this thread's id, steps once and finalizes
		// through finishStatement; any step result other than SQLITE_DONE is returned.
		int[] ret = sqlite3_prepare(dbHandle,"BEGIN TRANSACTION",null);
		if(ret[0] != SQLITE_OK) {
			// Even a failed prepare calls finishStatement, which finalizes any statement still
			// registered for this thread.
			return finishStatement(ret[0]);
		} else if (ret[1] == 0) {
			return finishStatement(SQLITE_ERROR);
		}
		
		//更新句柄索引
		statements.put(Thread.currentThread().getId(),ret[1]);
		
		res = sqlite3_step(ret[1]);
		if (res != SQLITE_DONE)
			return finishStatement(res);
	
		return finishStatement(SQLITE_OK);
	}
	
	public int rollbackTransaction() {
		int res = 0;
		if(dbHandle == 0)
			return SQLITE_NO_OPEN;
		// Runs ROLLBACK TRANSACTION through the same prepare, register, step and finalize sequence
		// as beginTransaction.
		int[] ret = sqlite3_prepare(dbHandle,"ROLLBACK TRANSACTION",null);
		if(ret[0] != SQLITE_OK) {
			return finishStatement(ret[0]);
		} else if (ret[1] == 0) {
			return finishStatement(SQLITE_ERROR);
		}
		
		//更新句柄索引
		statements.put(Thread.currentThread().getId(),ret[1]);
		
		res = sqlite3_step(ret[1]);
		if (res != SQLITE_DONE)
			finishStatement(res);
		return finishStatement(SQLITE_OK);
	}
	
	public int commitTransaction() {
		int res = 0;
		if(dbHandle == 0)
			return SQLITE_NO_OPEN;
		int[] ret = sqlite3_prepare(dbHandle,"COMMIT",null);
		if(ret[0] != SQLITE_OK) {
			return finishStatement(ret[0]);
		} else if (ret[1] == 0) {
			return finishStatement(SQLITE_ERROR);
		}
		
		//更新句柄索引
		statements.put(Thread.currentThread().getId(),ret[1]);
		
		// A step result other than SQLITE_DONE still finalizes the statement and is returned.
		res = sqlite3_step(ret[1]);
		if (res != SQLITE_DONE)
			return finishStatement(res);
		return finishStatement(SQLITE_OK);
	}
	
	/**
	 * Returns the statement handle on success, SQLITE_NO_OPEN when closed, or 0 when prepare
	 * fails. The handle is not put in statements, so neither finishStatement nor close finalizes
	 * it and the caller owns it.
	 */
	public int prepareStatement(String sql) {
		if(dbHandle == 0) {
			return SQLITE_NO_OPEN;
		}
		
		int[] sqlretval = sqlite3_prepare(dbHandle,sql,null);
		sqlite3_errcode(dbHandle);
		if (sqlretval[0] == SQLITE_OK) {
			return sqlretval[1];
		}
		return 0;
		
	}
	
	public RowVectorCursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy) {
		return query(false,table,columns,selection,selectionArgs,groupBy,having,orderBy,null);
	}
	
	public RowVectorCursor query(String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit) {
		return query(false,table,columns,selection,selectionArgs,groupBy,having,orderBy,limit);
	}

	public RowVectorCursor query(boolean distinct, String table, String[] columns, String selection,
            String[] selectionArgs, String groupBy, String having,
            String orderBy, String limit) {
		
		 RowVectorCursor cursor = new RowVectorCursor();

		 if(dbHandle == 0) {
			 cursor.setState(SQLITE_NO_OPEN);
			 return cursor;
		 }

		 // Since && binds tighter than ||, this rejects a HAVING without GROUP BY, or a non-empty
		 // limit that limitPattern does not fully match.
		 if (TextUtils.isEmpty(groupBy) && !TextUtils.isEmpty(having) ||
	                 (!TextUtils.isEmpty(limit) && !limitPattern.matcher(limit).matches())) {
			cursor.setState(SQLITE_PARAMETER_ERROR);
			return cursor;
		 }

		 // Table, columns and clauses are inserted as text; only selectionArgs are bound. For
		 // example, table "t", columns {"a","b"}, selection "x=?" and orderBy "a" give "SELECT a,
		 // b FROM t WHERE x=? ORDER BY a".
		 StringBuilder query = new StringBuilder(128);

		 query.append("SELECT ");
	     if (distinct) {
	    	 query.append("DISTINCT ");
	     }
	     
	     if (columns != null && columns.length != 0) {
	    	 appendColumns(query, columns);
	     } else {
	    	 query.append("* ");
	     }
	     
	     query.append("FROM ");
	     query.append(table);
	     appendClause(query, " WHERE ", selection);
	     appendClause(query, " GROUP BY ", groupBy);
	     appendClause(query, " HAVING ", having);
	     appendClause(query, " ORDER BY ", orderBy);
	     appendClause(query, " LIMIT ", limit);
	            
	     cursor = rawQuery(query.toString(), selectionArgs);
		 
		 return cursor;
	}	
	
	public RowVectorCursor rawQuery(String sql, String[] selectionArgs)
	{
		return rawQueryArgs(sql,(Object[]) selectionArgs);
	}
	
	public RowVectorCursor rawQuery(String sql)
	{
		return rawQueryArgs(sql,(Object[])null);
	}
	
	public RowVectorCursor rawQueryArgs(String sql, Object[] args)
	{
		int[] prepareret;
		int paramCount;
		int aparamsize;
		RowVectorCursor cursor = new RowVectorCursor();
		
		if(dbHandle == 0) {
			cursor.setState(SQLITE_NO_OPEN);
			return cursor;
		}
		
		// On prepare failure finishStatement(0) only clears a statement left registered by this
		// thread; the cursor state carries the prepare code.
		prepareret = sqlite3_prepare(dbHandle,sql,null);
		if(prepareret[0] != SQLITE_OK) {
			finishStatement(0);
			cursor.setState(prepareret[0]);
			return cursor;
		} else 	if(prepareret[1] == 0) {
			finishStatement(0);
			cursor.setState(SQLITE_ERROR);
			return cursor;
		}
		
		//更新句柄索引
		statements.put(Thread.currentThread().getId(),prepareret[1]);
		
		cursor.setState(sqlite3_reset(prepareret[1]));
		 if (cursor.getState() != SQLITE_OK) {
			 finishStatement(0);
			 return cursor;
		 }
		 
		 
		 paramCount = sqlite3_bind_parameter_count(prepareret[1]);
		 
		 // With no arguments, or no placeholders in the SQL, the statement runs once and any
		 // arguments are left unbound.
		 if (args == null || args.length == 0 || paramCount <= 0)
		 {
			 fillCursor(cursor);
			 finishStatement(0);
			 return cursor;
		 }
		 
		 aparamsize = args.length;
		 
		 // The argument count must be a whole multiple of the placeholder count: with 2
		 // placeholders, 6 arguments run 3 times, while 3 arguments give SQLITE_PARAMETER_ERROR.
		 if (aparamsize < paramCount || aparamsize % paramCount != 0)
		 {
			 cursor.setState(SQLITE_PARAMETER_ERROR);	
			 finishStatement(0);
			 return cursor;
		 }
		 
		 // args hold one or more full parameter sets; each set is bound and run in turn
		 for (int l = 0; l < aparamsize / paramCount; l++)
		 {
			 cursor.setState(sqlite3_reset(prepareret[1]));
			 if (cursor.getState() != SQLITE_OK)
				 break;
			 
			 for (int i = 1; i <= paramCount; i++)
			 {
				 // Placeholders are numbered from 1, so for paramCount 2 the second value of the
				 // second set (l = 1, i = 2) is args[3].
				 Object ob = args[l * paramCount + i - 1];
				 
				 // Classes are matched exactly: Boolean binds as 1 or 0, Character as its char
				 // code, Float and Double as double, Long as int64. Any other class is bound as
				 // the text of its toString().
				 if (ob == null)
					 cursor.setState(sqlite3_bind_null(prepareret[1],i));
				 else if(ob.getClass() == String.class)
					 cursor.setState(sqlite3_bind_text(prepareret[1],i,(String)ob,SQLITE_TRANSIENT));	
				 else if(ob.getClass() == byte[].class)
					 cursor.setState(sqlite3_bind_blob(prepareret[1],i,(byte[])ob,SQLITE_TRANSIENT));
				 else if(ob.getClass() == Character.class ||
						 ob.getClass() == Short.class ||
						 ob.getClass() == Integer.class ||
						 ob.getClass() == Boolean.class)
					 cursor.setState(sqlite3_bind_int(prepareret[1],i,
							 ob instanceof Boolean ? (((Boolean)ob) ? 1 : 0)
							 : ob instanceof Character ? ((Character)ob).charValue()
							 : ((Number)ob).intValue()));
				 else if(ob.getClass() == Double.class ||
						 ob.getClass() == Float.class)
					 cursor.setState(sqlite3_bind_double(prepareret[1],i,((Number)ob).doubleValue()));
				 else if (ob.getClass() == Long.class)
					 cursor.setState(sqlite3_bind_int64(prepareret[1],i,(Long)ob));
				 else
					 cursor.setState(sqlite3_bind_text(prepareret[1],i,ob.toString(),SQLITE_TRANSIENT));
			
				 // A failed bind finalizes the statement at once and returns the cursor holding
				 // the bind's error code.
				 if (cursor.getState() != SQLITE_OK)
				 {
					 finishStatement(0);
					 return cursor;
				 }
			 }
			 
			 if (fillCursor(cursor) != SQLITE_OK)
				 break;
			 
		 }
		 
		 finishStatement(0);
		 
		 return cursor;
	}
	
	/**
	 * Null entries are skipped without leaving a gap: {"a", null, "b"} appends "a, b ". The
	 * trailing space separates the list from "FROM".
	 */
	public static void appendColumns(StringBuilder s, String[] columns) {
        int n = columns.length;
        boolean first = true;

        for (int i = 0; i < n; i++) {
            String column = columns[i];

            if (column != null) {
            	 if (!first) {
                     s.append(", ");
                 }
                 first = false;
                 s.append(column);
            }
        }
        s.append(' ');
    }
	
	public long countRows(String table)
	{
		return countRows(table, null,null);
	}
	
	/**
	 * Builds "select count(*) from table", adding " where selection" when selection is non-empty,
	 * and binds args through rawQueryArgs; -1 means the query did not end with SQLITE_OK.
	 */
	public long countRows(String table, String selection, String[] args)
	{
		long lcount = -1;
		RowVectorCursor cursor;
		
		cursor = rawQueryArgs("select count(*) from " + table + (!TextUtils.isEmpty(selection)?" where " + selection:""),args);
		if (cursor != null && cursor.getState() == SQLITE_OK)
		{
			// count(*) yields one row, so the count is read from position 0.
			cursor.moveToPosition(0);
			lcount = cursor.getLong(1);
		}
		return lcount;
	}

    private static void appendClause(StringBuilder s, String name, String clause) {
        if (!TextUtils.isEmpty(clause)) {
            s.append(name);
            s.append(clause);
        }
    }
    
    /**
     * Steps this thread's registered statement until SQLITE_DONE, turning each row into an
     * Object[] added to the cursor. On DONE it leaves the statement for the caller to finalize; on
     * any other result it finalizes it here.
     */
    private int fillCursor(RowVectorCursor cursor) {
    	int iColumnNum; //列的个数
    	int stmt = -1;
    	int res = 0;
    	int iDataType;
    	
		String[] columnNames = null;
		
		Vector<Object> ret = new Vector<Object>();

		if (Thread.currentThread() == null || statements == null)
		{
			return finishStatement(SQLITE_ERROR);
		}
		
		long id = Thread.currentThread().getId();
	
		if (!statements.containsKey(id))
		{
			return finishStatement(SQLITE_ERROR);
		}
		
		stmt = statements.get(id);
		if (stmt == 0) 
			return finishStatement(SQLITE_ERROR);
		
		iColumnNum = sqlite3_column_count(stmt);
		
		ret = new Vector<Object>();

		// Reset at each call, so every run in rawQueryArgs's binding loop starts from SQLITE_OK
		// rather than the previous run's state.
		cursor.setState(SQLITE_OK);
		
		while(true) {
			
			res = sqlite3_step(stmt);
			
			switch (res) 
			{
			case SQLITE_ROW:
				cursor.setState(res);
				
				for (int i = 0; i < iColumnNum; i++) {
					// Column type codes follow SQLite's: 1 integer read as long, 2 float as
					// double, 3 text as String, 5 null; anything else, such as 4, is read as a
					// blob.
					iDataType = sqlite3_column_type(stmt,i);
					switch(iDataType) {
					case 1: {  //int_64
						ret.add(sqlite3_column_int64(stmt,i));
						break;
					}
					case 2:{ //double
						ret.add(sqlite3_column_double(stmt,i));
						break;
					}
					case 3:{ //text
						ret.add(sqlite3_column_text(stmt,i));
						break;
					}
					case 5:{ //null
						ret.add(null);
						break;
					}
					default:{ //blob
						ret.add(sqlite3_column_blob(stmt,i));
						break;
					}
					}
				}			
				// A fresh Vector follows each row, so every row gets its own array.
				cursor.addRow(ret.toArray());
				
				ret = new Vector<Object>();
				
				break;
			case SQLITE_DONE:
				// Names come from the statement, not from rows, so a query returning no rows still
				// gets its column names.
				if (iColumnNum > 0) {
					columnNames = new String[iColumnNum];
					int i;
					for(i = 0; i < iColumnNum; i++) {
						columnNames[i] = sqlite3_column_name(stmt, i);
					}
					if (i > 0)
						cursor.setColumnNames(columnNames);
				}
				cursor.setState(SQLITE_OK);
				sqlite3_errcode(dbHandle);
				return  SQLITE_OK;
			// Any step result other than ROW or DONE finalizes the statement and is returned as
			// the cursor state.
			default:
				{
				 cursor.setState(res);					

				finishStatement(0);

				return res;
				
				}
				
			}
		}
    }
    
    /**
     * Removes and finalizes the statement registered for the current thread, if any, and hands
     * back its argument unchanged, which lets callers write return finishStatement(code). With no
     * entry for this thread nothing is finalized.
     */
    private int finishStatement(int ret) {
    	int stmt = 0;
    	
    	long id;
    	
    	if (Thread.currentThread() == null || statements == null)
    	{
    		return ret;
    	}

    	id = Thread.currentThread().getId();
    	
    	// Unconditional removal by thread id returns the handle at most once, which pairs with the
    	// conditional removal in close so a statement is never finalized twice.
    	Integer removed = statements.remove(id);
    	if (removed != null)
    	{
    		stmt = removed;
    		
			if (stmt != 0)
				sqlite3_finalize(stmt);
    	}
    	sqlite3_errcode(dbHandle);
    	return ret;
    }
    
    @Override
    protected void finalize() {
    	close();
    }
}
