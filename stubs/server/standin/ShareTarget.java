// The phone's one app that takes a shared file (the host's part, not in the app's manifest): an
// activity that the phone's package manager lists for ACTION_SEND of images and videos. It shows
// and prints what it got: the action, the type, the text and the streams.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

public class ShareTarget extends ComponentActivity {
    public static final String LABEL = "Share target";

    /** Registers the activity with the phone's package manager, as an installed app's. */
    static void install(Context app) {
        ComponentName name = new ComponentName("standin.share", ShareTarget.class.getName());
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(name).nonLocalizedLabel = LABEL;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        try {
            filter.addDataType("image/*");
            filter.addDataType("video/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(name, filter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        StringBuilder got = new StringBuilder(LABEL + " got " + in.getAction() + " " + in.getType());
        if (in.getStringExtra(Intent.EXTRA_TEXT) != null) {
            got.append(" text: ").append(in.getStringExtra(Intent.EXTRA_TEXT));
        }
        Object stream = in.getExtras() == null ? null : in.getExtras().get(Intent.EXTRA_STREAM);
        if (stream != null) {
            got.append(" stream: ").append(stream); // one Uri, or a list of them
        }
        System.out.println(got);
        TextView view = new TextView(this);
        view.setText(got);
        setContentView(view);
    }
}
