package androidx.loader.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/** Stand-in for androidx.loader.content.CursorLoader: hands on to android.content.CursorLoader. */
public class CursorLoader extends Loader<Cursor> {

    public CursorLoader(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        // The framework loader runs the query, not an androidx AsyncTaskLoader.
        super(new android.content.CursorLoader(context, uri, projection, selection, selectionArgs,
                sortOrder));
    }
}
