// The phone's media store (the host's part; Robolectric has none): the content provider at
// MediaStore's authority that finds a file of the phone's shared storage by its path (its _id and
// _data), and the system's screen that asks the user before an app deletes media
// (MediaStore.createDeleteRequest, Android 11 and later): Allow deletes the files, Deny keeps them,
// and the app hears which through its activity result.
package standin;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PhoneMediaStore extends ContentProvider {
    /** The files it has given an _id, by _id - 1. */
    private static final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** A file by its path (selection "_data=?"): its row, with the columns asked for. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        String[] columns = projection != null ? projection : new String[] {MediaStore.MediaColumns._ID};
        MatrixCursor rows = new MatrixCursor(columns);
        if (selection == null || !selection.startsWith(MediaStore.MediaColumns.DATA) || args == null
                || !new File(args[0]).isFile()) {
            return rows;
        }
        synchronized (paths) {
            if (!paths.contains(args[0])) {
                paths.add(args[0]);
            }
            Object[] row = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                row[i] = columns[i].equals(MediaStore.MediaColumns._ID) ? Long.valueOf(paths.indexOf(args[0]) + 1)
                        : columns[i].equals(MediaStore.MediaColumns.DATA) ? args[0] : null;
            }
            rows.addRow(row);
        }
        return rows;
    }

    /** The delete request: a pending intent for the screen that asks the user. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"create_delete_request".equals(method)) {
            return null;
        }
        ClipData clip = extras.getParcelable("clip_data");
        ArrayList<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) {
            uris.add(clip.getItemAt(i).getUri());
        }
        Intent ask = new Intent(getContext(), DeleteRequest.class).putParcelableArrayListExtra("uris", uris);
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, ask, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        synchronized (paths) {
            int id = (int) ContentUris.parseId(uri);
            return id >= 1 && id <= paths.size() && new File(paths.get(id - 1)).delete() ? 1 : 0;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    /** The system's question before an app deletes media: Allow or Deny. */
    public static class DeleteRequest extends ComponentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            ArrayList<Uri> uris = getIntent().getParcelableArrayListExtra("uris");
            LinearLayout screen = new LinearLayout(this);
            screen.setOrientation(LinearLayout.VERTICAL);
            TextView question = new TextView(this);
            question.setText("Allow this app to delete " + uris.size() + " item(s)?");
            screen.addView(question);
            TextView allow = new TextView(this);
            allow.setText("Allow");
            allow.setOnClickListener(v -> {
                for (Uri uri : uris) {
                    getContentResolver().delete(uri, null, null);
                }
                setResult(RESULT_OK);
                finish();
            });
            screen.addView(allow);
            TextView deny = new TextView(this);
            deny.setText("Deny");
            deny.setOnClickListener(v -> {
                setResult(RESULT_CANCELED);
                finish();
            });
            screen.addView(deny);
            setContentView(screen);
        }
    }
}
