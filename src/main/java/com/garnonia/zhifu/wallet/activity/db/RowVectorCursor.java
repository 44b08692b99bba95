/*
 * An in-memory Cursor whose rows are Object arrays kept in a Vector. Callers supply column names
 * with setColumnNames, append rows with addRow, and then navigate with the move methods. The
 * position is always -1 (before first), a valid index, or the row count (after last). Each typed
 * getter calls checkPosition, reads the cell through getCurrentRow and getValue, and converts it
 * by its exact runtime class. Observer, notification and extras methods keep nothing and return
 * fixed values. isClosed depends only on the column names and the state field.
 */
package com.garnonia.zhifu.wallet.activity.db;

import android.content.ContentResolver;
import android.database.CharArrayBuffer;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Vector;

public class RowVectorCursor implements Cursor {

  /**
   * Each element must be an Object[] because getCurrentRow casts it. A row array may be shorter
   * than the column list; getValue reads the missing cells as null.
   */
  Vector<Object> rows = null;
  private String[] columnNames = null;
  private int position = -1; /** 当前行的位置 */
  /**
   * Starts at 0 in the constructor and in close. Any nonzero value given to setState makes
   * isClosed report true.
   */
  private int state;

  public RowVectorCursor() {
    rows = new Vector<Object>();
    columnNames = null;
    position = -1;
    state = 0;
  }

  @Override
  public int getCount() {/** 返回的记录行数 */
    return (null != rows) ? rows.size() : -1;
  }

  @Override
  public int getPosition() {
    return position;
  }

  /** 按偏移量移动当前行的位置 */
  @Override
  public boolean move(int offset) {
    return moveToPosition(position + offset);
  }

  @Override
  public boolean moveToPosition(int position) {
    boolean ret;
    if (null != rows && position >= 0 && position < rows.size()) {
      this.position = position;
      ret = true;
    } else {
      // A target out of range is clamped rather than left unchanged. With 3 rows,
      // moveToPosition(7) leaves position 3 (after last) and moveToPosition(-5) leaves -1, and
      // both return false. With no rows, moveToPosition(0) leaves position 0, which equals the
      // count and so is after last.
      this.position = (null != rows && position >= rows.size()) ? rows.size() : -1;
      ret = false;
    }
    return ret;
  }

  @Override
  public boolean moveToFirst() {
    return moveToPosition(0);
  }

  @Override
  public boolean moveToLast() {
    // With no rows this asks for -1, so the position becomes before-first and the call returns
    // false.
    return moveToPosition((null == rows) ? -1 : (rows.size() - 1));
  }

  @Override
  public boolean moveToNext() {
    // From after-last the target is count + 1, which clamps back to the count, so repeated calls
    // stay after last.
    return moveToPosition(position + 1);
  }

  @Override
  public boolean moveToPrevious() {
    return moveToPosition(position - 1);
  }

  @Override
  public boolean isFirst() {
    return (null != rows && rows.size() > 0 && 0 == position);
  }

  @Override
  public boolean isLast() {
    return (null != rows && rows.size() > 0 && position == (rows.size() - 1));
  }

  @Override
  public boolean isBeforeFirst() {
    // An empty cursor reports both before-first and after-last, whatever the position is.
    return (null == rows) || rows.size() <= 0 || -1 == position;
  }

  @Override
  public boolean isAfterLast() {
    return (null == rows) || rows.size() <= 0 || position == rows.size();
  }

  @Override
  public int getColumnIndex(String columnName) {
    if (null != columnNames) {
      for (int i = 0; i < columnNames.length; i++) {
        // Matching ignores case and the first match wins. A null name never matches, so it yields
        // -1.
        if (columnNames[i].equalsIgnoreCase(columnName)) {
          return i;
        }
      }

      return -1;
    } else {
      return -1;
    }
  }

  @Override
  public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
    int index = getColumnIndex(columnName);
    if (index < 0) {
      throw new IllegalArgumentException("column '" + columnName + "' does not exist");
    }
    return index;
  }

  @Override
  public String getColumnName(int columnIndex) {
    // Returns null when no names are set or when the index is at or past the end of the name
    // array.
    return (null != columnNames && columnIndex < columnNames.length) ? columnNames[columnIndex] : null;
  }

  @Override
  public String[] getColumnNames() {
    // Returns the same array that was passed to setColumnNames, not a copy.
    return columnNames;
  }

  @Override
  public int getColumnCount() {
    return (null == columnNames) ? 0 : columnNames.length;
  }

  @Override
  public byte[] getBlob(int columnIndex) {
    checkPosition();
    byte[] byteRet = null;
    Object ob = getValue(columnIndex);

    if (null == ob) {
      byteRet = null;
    } else {
      // Class checks use exact equality, so subclasses fall through to the serialization branch.
      // Strings are encoded with the platform default charset.
      if (String.class == ob.getClass()) {
        byteRet = ((String) ob).getBytes();
      } else if (byte[].class == ob.getClass()) {
        byteRet = (byte[]) ob;
      } else {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
          oos = new ObjectOutputStream(baos);
          // Any other object is written with Java serialization. If that throws, the exception is
          // printed and the bytes written so far are returned.
          oos.writeObject(ob);
        } catch (IOException e) {
          e.printStackTrace();
        }
        byteRet = baos.toByteArray();
      }
    }

    return byteRet;
  }

  @Override
  public String getString(int columnIndex) {
    checkPosition();
    String strRet = null;
    Object ob = getValue(columnIndex);

    if (null == ob) {
      // A null cell gives the four-character text "null", not a Java null. A byte array gives
      // "unprintable". A cell of a class not listed here leaves strRet as null.
      strRet = "null";
    } else {
      if (String.class == ob.getClass()) {
        strRet = (String) ob;
      } else if (byte[].class == ob.getClass()) {
        strRet = "unprintable";
      } else {
        if ((Character.class == ob.getClass()) || (Short.class == ob.getClass()) || (Integer.class == ob.getClass())
            || (Boolean.class == ob.getClass())) {
          // Character and Boolean go through toNumber, so 'A' becomes "65" and true becomes "1".
          strRet = "" + toNumber(ob);
        } else if ((Double.class == ob.getClass()) || (Float.class == ob.getClass())) {
          strRet = "" + ob;
        } else if (Long.class == ob.getClass()) {
          strRet = "" + ((Long) ob);
        }
      }
    }

    return strRet;
  }

  @Override
  public void copyStringToBuffer(int columnIndex, CharArrayBuffer buffer) {
    if (null == buffer) {
      throw new IllegalArgumentException("CharArrayBuffer should not be null");
    }
    checkPosition();

    String ret = getString(columnIndex);
    // getString returns null only for cells of unlisted classes; in that case the buffer is left
    // as it was. Otherwise data is replaced by a new array rather than filled in place.
    if (null != ret) {
      buffer.data = ret.toCharArray();
      buffer.sizeCopied = ret.length();
    }
  }

  @Override
  public short getShort(int columnIndex) {
    checkPosition();
    short shortRet = 0;
    Object ob = getValue(columnIndex);
    if (null == ob) {
      shortRet = 0;
    } else {
      if ((Character.class == ob.getClass()) || (Short.class == ob.getClass()) || (Integer.class == ob.getClass())
          || (Boolean.class == ob.getClass())) {
        // The value is narrowed without a range check, so Integer 70000 gives 70000 - 65536 =
        // 4464. Strings, byte arrays and unlisted classes give 0.
        shortRet = toNumber(ob).shortValue();
      } else if ((Double.class == ob.getClass()) || (Float.class == ob.getClass())) {
        shortRet = ((Number) ob).shortValue();
      } else if (Long.class == ob.getClass()) {
        shortRet = ((Long) ob).shortValue();
      }
    }
    return shortRet;
  }

  @Override
  public int getInt(int columnIndex) {
    checkPosition();
    int intRet = 0;
    Object ob = getValue(columnIndex);
    if (null == ob) {
      intRet = 0;
    } else {
      if ((Character.class == ob.getClass()) || (Short.class == ob.getClass()) || (Integer.class == ob.getClass())
          || (Boolean.class == ob.getClass())) {
        intRet = toNumber(ob).intValue();
      } else if ((Double.class == ob.getClass()) || (Float.class == ob.getClass())) {
        // Floating values are truncated toward zero, so 3.9 gives 3. Long values outside the int
        // range keep only their low 32 bits.
        intRet = ((Number) ob).intValue();
      } else if (Long.class == ob.getClass()) {
        intRet = ((Long) ob).intValue();
      }
    }
    return intRet;
  }

  @Override
  public long getLong(int columnIndex) {
    checkPosition();
    long longRet = 0;
    Object ob = getValue(columnIndex);
    if (null == ob) {
      longRet = 0;
    } else {
      if ((Character.class == ob.getClass()) || (Short.class == ob.getClass()) || (Integer.class == ob.getClass())
          || (Boolean.class == ob.getClass())) {
        longRet = toNumber(ob).longValue();
      } else if ((Double.class == ob.getClass()) || (Float.class == ob.getClass())) {
        longRet = ((Number) ob).longValue();
      } else if (Long.class == ob.getClass()) {
        longRet = ((Long) ob);
      }
    }

    return longRet;
  }

  @Override
  public float getFloat(int columnIndex) {
    checkPosition();
    float floatRet = 0;
    Object ob = getValue(columnIndex);
    if (null == ob) {
      floatRet = 0;
    } else {
      if ((Character.class == ob.getClass()) || (Short.class == ob.getClass()) || (Integer.class == ob.getClass())
          || (Boolean.class == ob.getClass())) {
        floatRet = toNumber(ob).floatValue();
      } else if ((Double.class == ob.getClass()) || (Float.class == ob.getClass())) {
        floatRet = ((Number) ob).floatValue();
      } else if (Long.class == ob.getClass()) {
        // A Long beyond 2^24 in magnitude may lose low digits when it is converted to float.
        floatRet = ((Long) ob).floatValue();
      }
    }
    return floatRet;
  }

  @Override
  public double getDouble(int columnIndex) {
    checkPosition();
    double doubleRet = 0;
    Object ob = getValue(columnIndex);
    if (null == ob) {
      doubleRet = 0;
    } else {
      if ((Character.class == ob.getClass()) || (Short.class == ob.getClass()) || (Integer.class == ob.getClass())
          || (Boolean.class == ob.getClass())) {
        doubleRet = toNumber(ob).doubleValue();
      } else if ((Double.class == ob.getClass()) || (Float.class == ob.getClass())) {
        doubleRet = ((Number) ob).doubleValue();
      } else if (Long.class == ob.getClass()) {
        doubleRet = ((Long) ob).doubleValue();
      }
    }
    return doubleRet;
  }

  @Override
  public int getType(int columnIndex) {
    checkPosition();
    int intRet = 0;

    Object ob = getValue(columnIndex);
    if (null == ob) {
      // Long reports INTEGER like Integer.
      intRet = Cursor.FIELD_TYPE_NULL;
    } else {
      // Boolean and Character report INTEGER, matching how the numeric getters convert them
      // through toNumber. Cells of unlisted classes return 0, which is the value of
      // FIELD_TYPE_NULL.
      if (String.class == ob.getClass()) {
        intRet = Cursor.FIELD_TYPE_STRING;
      } else if (byte[].class == ob.getClass()) {
        intRet = Cursor.FIELD_TYPE_BLOB;
      } else if ((Character.class == ob.getClass()) || (Short.class == ob.getClass()) || (Integer.class == ob.getClass())
          || (Boolean.class == ob.getClass())) {
        intRet = Cursor.FIELD_TYPE_INTEGER;
      } else if ((Double.class == ob.getClass()) || (Float.class == ob.getClass())) {
        intRet = Cursor.FIELD_TYPE_FLOAT;
      } else if (Long.class == ob.getClass()) {
        intRet = Cursor.FIELD_TYPE_INTEGER;
      }
    }
    return intRet;
  }

  @Override
  public boolean isNull(int columnIndex) {
    // Unlike the getters, this does not call checkPosition. The after-last position, a null row
    // and a column past the end of the row array all count as null.
    return (null == rows || position >= rows.size() || null == rows.elementAt(position)
        || ((Object[]) rows.elementAt(position)).length <= columnIndex || null == ((Object[]) rows
        .elementAt(position))[columnIndex]);
  }

  @Override
  public void close() {
    // The rows are replaced with an empty Vector and the names are dropped, so isClosed becomes
    // true. Setting names and adding rows again makes the object usable once more.
    rows = new Vector<Object>();
    columnNames = null;
    position = -1;
    state = 0;
  }

  @Override
  public boolean isClosed() {
    return (null == columnNames) || (0 != state);
  }

  /**
   * Observers are neither stored nor notified, and no notification URI is kept.
   */
  @Override
  public void registerContentObserver(ContentObserver observer) {
  }

  @Override
  public void unregisterContentObserver(ContentObserver observer) {
  }

  @Override
  public void registerDataSetObserver(DataSetObserver observer) {
  }

  @Override
  public void unregisterDataSetObserver(DataSetObserver observer) {
  }

  @Override
  public void setNotificationUri(ContentResolver cr, Uri uri) {
  }

  @Override
  public Uri getNotificationUri() {
    return null;
  }

  @Override
  public void setExtras(Bundle extras) {
  }

  @Override
  public boolean getWantsAllOnMoveCalls() {
    return false;
  }

  @Override
  public Bundle getExtras() {
    return Bundle.EMPTY;
  }

  @Override
  public Bundle respond(Bundle extras) {
    return Bundle.EMPTY;
  }

  @Override
  public void deactivate() {
  }

  @Override
  @Deprecated
  public boolean requery() {
    // Nothing is reloaded; the call always returns false.
    return false;
  }

  public void setState(int state) {
    this.state = state;
  }

  public int getState() {
    return state;
  }

  public void setColumnNames(String[] name) {
    columnNames = name;
  }

  /**
   * The array is stored as given and the position does not change. A null row is accepted and
   * later reads as a row whose cells are all null.
   */
  public void addRow(Object[] data) {
    rows.add(data);
  }

  protected void checkPosition() {
    // moveToPosition only ever leaves -1, the count or a valid index, so these are the only
    // positions to reject.
    if (-1 == position || getCount() == position) {
      throw new CursorIndexOutOfBoundsException(position, getCount());
    }
  }

  private static Number toNumber(Object ob) {
    if (Character.class == ob.getClass()) {
      // Callers pass only Character, Short, Integer or Boolean here. A char becomes its code as an
      // int, a Boolean becomes 1 or 0, and the rest are already Numbers.
      return (int) ((Character) ob).charValue();
    }
    if (Boolean.class == ob.getClass()) {
      return ((Boolean) ob) ? 1 : 0;
    }
    return (Number) ob;
  }

  protected Object[] getCurrentRow() {
    checkPosition();
    return (Object[]) rows.elementAt(position);
  }

  protected Object getValue(int columnIndex) {
    Object ret = null;
    Object[] rowdata = getCurrentRow();
    // A column index past the end of this row yields null instead of an exception, so short rows
    // read as if padded with nulls.
    if (null != rowdata && rowdata.length > columnIndex) {
      ret = rowdata[columnIndex];
    }

    return ret;
  }

}
