/*
 * Robolectric tests that build single rows from ServerAdapter and NetworkAdapter and check the
 * name text, the visibility of the info view and, for networks, the icon resource. Each row is
 * built with a null convertView, so every check works on a freshly inflated row rather than a
 * recycled one. An empty info value is expected to hide the info view with GONE, not to show blank
 * text.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.belnono.mauinet.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    /**
     * The application context is enough for these adapters; no Activity is created.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void serverRowShowsNameAndInfoAndHidesEmptyInfo() {
        // Each entry is a name followed by an info string; two elements are enough for the
        // adapter, even though the activity builds three.
        ArrayList<String[]> servers = new ArrayList<>(Arrays.asList(
                new String[]{"First", "the info"}, new String[]{"Second", ""}));
        ServerAdapter adapter = new ServerAdapter(context, servers);
        // The parent is only passed to getView; the tests never add rows to it.
        FrameLayout parent = new FrameLayout(context);

        View row = adapter.getView(0, null, parent);
        assertEquals("First", ((TextView) row.findViewById(R.id.name)).getText().toString());
        TextView info = row.findViewById(R.id.info);
        assertEquals("the info", info.getText().toString());
        assertEquals(View.VISIBLE, info.getVisibility());

        // The drop-down row, which the spinner shows in its open list, follows the same name and
        // info rules as the closed view.
        View emptyRow = adapter.getDropDownView(1, null, parent);
        assertEquals("Second", ((TextView) emptyRow.findViewById(R.id.name)).getText().toString());
        assertEquals(View.GONE, emptyRow.findViewById(R.id.info).getVisibility());
    }

    @Test
    public void networkRowShowsItsValueAndIcon() throws Exception {
        // The keys it reads are hidden strings, so an entry's value stands under the empty key
        // and names both the name and the info; the empty key also matches the first icon rule.
        ArrayList<JSONObject> networks = new ArrayList<>(Arrays.asList(
                new JSONObject().put("", "Mobile data"), new JSONObject().put("", "")));
        NetworkAdapter adapter = new NetworkAdapter(context, networks);
        FrameLayout parent = new FrameLayout(context);

        View row = adapter.getView(0, null, parent);
        assertEquals("Mobile data", ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, row.findViewById(R.id.info).getVisibility());
        // A Drawable can't be compared to a resource id, so the test asks the shadow which
        // resource it was created from.
        ImageView icon = row.findViewById(R.id.icon);
        // R.drawable.ic_data is the icon this row is expected to get.
        assertEquals(R.drawable.ic_data, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // The second entry's empty value leads to a hidden info view.
        View emptyRow = adapter.getView(1, null, parent);
        assertEquals(View.GONE, emptyRow.findViewById(R.id.info).getVisibility());
    }
}
