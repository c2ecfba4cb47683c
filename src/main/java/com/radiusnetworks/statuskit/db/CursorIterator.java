package com.radiusnetworks.statuskit.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.io.Closeable;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 An iterator over the rows of a cursor.

 This resource <b>must be closed explicitly</b> using {@link #close()} to prevent a leaking cursor.
 To do so try something like the following:

 <pre>{@code
 CursorIterator iterator = someQuery ... ;
 try {
 while(iterator.hasNext())
 System.out.println(iterator.next());
 } finally {
 iterator.close();
 }
 }</pre>
 */
public abstract class CursorIterator<E> implements Closeable, Iterator<E> {

    private Cursor cursor;
    private final int lastIndex;
    private int position;

    /**
     Default constructor for the cursor iterator.
     @param cursor Any open cursor over an SQLite database.
     @throws NullPointerException The specified argument is null.
     @throws IllegalArgumentException The cursor is already closed.
     */
    public CursorIterator(Cursor cursor) {
        if (cursor == null)
            throw new NullPointerException("Cursor must not be null");
        if (cursor.isClosed())
            throw new IllegalArgumentException("Cursor must be open");

        this.cursor = cursor;
        lastIndex = this.cursor.getCount() - 1;
        position = -1;
        this.cursor.moveToPosition(position);
    }

    /**
     Closes the iterator and the open cursor.

     It should be assumed that this must be called after this is used to prevent memory from leaking.
     */
    @Override
    public final void close() {
        if (cursor != null) {
            if (!cursor.isClosed())
                cursor.close();
            cursor = null;
        }
    }

    /**
     There are more items to iterate over.
     @return True if there are additional items left.
     @throws IllegalStateException The iterator has been closed.
     @throws java.util.ConcurrentModificationException The cursor has moved to a new position or has been closed.
     */
    @Override
    public final boolean hasNext() {
        if (cursor == null)
            throw new IllegalStateException("Calling hasNext() on a closed iterator.");
        if (isCursorModified())
            throw new ConcurrentModificationException();

        return position < lastIndex;
    }

    /**
     Gets the next in the iteration.

     @return The next item in the iteration.
     @throws IllegalStateException The iterator has been closed.
     @throws NoSuchElementException There are no additional items to iterate over.
     @throws java.util.ConcurrentModificationException The cursor has moved to a new position or has been closed.
     */
    @Override
    public E next() {
        if (cursor == null)
            throw new IllegalStateException("Calling next() on a closed iterator.");
        if (isCursorModified())
            throw new ConcurrentModificationException();
        if (!cursor.moveToNext()) {
            // preserve position information in failure case
            position = cursor.getPosition();
            throw new NoSuchElementException();
        }

        position++;
        return valueOf(currentRow());
    }

    /**
     Not supported.

     @throws UnsupportedOperationException always
     */
    @Override
    public final void remove() {
        throw new UnsupportedOperationException("remove() not supported by CursorIterators");
    }

    /**
     A {@link ContentValues} representation of the current row in the cursor.
     */
    protected final ContentValues currentRow() {
        ContentValues out = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, out);

        return out;
    }

    /**
     Creates a new value of this iterator for the current values in the cursor.
     @param values The {@link ContentValues} representation of the row.
     @return The new value of the iterator.
     */
    abstract protected E valueOf(ContentValues values);

    /**
     The cursor position has changed since last accessed or the cursor has been closed.
     @return True if the position has been modified.
     */
    protected final boolean isCursorModified() {
        return cursor.isClosed() || position != cursor.getPosition();
    }
}
