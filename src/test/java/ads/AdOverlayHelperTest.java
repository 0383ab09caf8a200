/*
 * Robolectric tests of AdOverlayHelper. Each test runs against the test application and reads
 * started intents back through Robolectric shadows. Logging goes through log, which turns every
 * call into a "code text" string in events, so whole log sequences can be compared in order.
 * ShadowBuild pins the device ABI list, so the ABI results don't depend on the machine running the
 * tests.
 */
package ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import app.util.p01;

import r2.e_2;

@RunWith(RobolectricTestRunner.class)
public class AdOverlayHelperTest {
    /**
     * Used both as the extra name of the bundle and as the key of the parcelable inside it.
     */
    private static final String INFO_KEY = "com.google.android.gms.ads.inernal.overlay.AdOverlayInfo";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit creates a new test instance for each test method, so events starts empty in every
     * test.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Both overrides build one string per call; c records the throwable and leaves the duration
     * out.
     */
    private final p01 log = new p01() {
        @Override
        public void e(int code, String message) {
            events.add(code + " " + message);
        }

        @Override
        public void c(int code, long duration, Throwable error) {
            events.add(code + " " + error);
        }
    };

    @Test
    public void launchOverlayStartsTheAdActivityWithTheOverlayInfo() {
        AdOverlayInfoParcel info = new AdOverlayInfoParcel();
        info.m = 1;
        info.o = new AdOverlayInfoParcel.Options();
        info.o.f = true;

        // The context is the Application, not an Activity.
        AdOverlayHelper.launchOverlay(app, info, true);
        // getNextStartedActivity removes the intent it returns, so each launch is checked once and
        // a later call sees only newer starts.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(app.getPackageName(), started.getComponent().getPackageName());
        assertEquals("com.google.android.gms.ads.AdActivity", started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("com.google.android.gms.ads.internal.overlay.useClientJar", false));
        assertTrue(started.getBooleanExtra("shouldCallOnOverlayOpened", false));
        // assertSame checks that the very object that was passed in comes back out of the nested
        // bundle.
        assertSame(info, started.getBundleExtra(INFO_KEY).getParcelable(INFO_KEY, AdOverlayInfoParcel.class));
        // A non-Activity context can start an activity only in a new task, hence the flag.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // From an Activity the new-task flag is left off.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // setup() runs the activity through create, start and resume before launching from it.
        AdOverlayHelper.launchOverlay(activity, info, false);
        Intent fromActivity = shadowOf(activity).getNextStartedActivity();
        // With a default of true, assertFalse shows that the extra is present and holds false, not
        // merely missing.
        assertFalse(fromActivity.getBooleanExtra("shouldCallOnOverlayOpened", true));
        assertEquals(0, fromActivity.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void launchOverlayHandsAClickWithoutOverlayToTheListener() {
        // A one-element array serves as the counter because a lambda can capture only effectively
        // final locals.
        int[] clicks = {0};
        AdOverlayInfoParcel info = new AdOverlayInfoParcel();
        info.m = 4;
        info.d = () -> clicks[0]++;
        info.f = () -> null;
        info.c = new e_2();

        // In this setup the call only counts a click: clicks reaches 1 and no activity is
        // recorded.
        AdOverlayHelper.launchOverlay(app, info, false);
        assertEquals(1, clicks[0]);
        assertNull(shadowOf(app).getNextStartedActivity());

        // With an overlay (e) set, mode 4 opens the ad activity like any other.
        info.e = new Object();
        info.o = new AdOverlayInfoParcel.Options();
        AdOverlayHelper.launchOverlay(app, info, false);
        // clicks stays at 1, so once info.e and info.o are set the same call starts an activity
        // instead of counting a click.
        assertEquals(1, clicks[0]);
        assertNotNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void detectAbiWithoutLibFolderGivesTheDeviceAbi() {
        // Only the first ABI is given, so the fallback result is fully determined by this list.
        ShadowBuild.setSupportedAbis(new String[] {"armeabi-v7a"});
        // The fresh app data dir has no lib folder, so the result falls back to the device ABI;
        // the expected 2 pairs with the logged "arm".
        assertEquals(2, AdOverlayHelper.detectAbi(app, log));
        assertEquals(Arrays.asList("5017 No lib/", "5018 arm"), events);

        // The other ABI names are hidden (empty) strings, so an arm64 device is not recognised:
        // it is logged with the device's details and comes out unknown.
        events.clear();
        // events is cleared just before this, so the assertions below see only the second run's
        // lines.
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        assertEquals(1, AdOverlayHelper.detectAbi(app, log));
        assertEquals(3, events.size());
        assertEquals("5017 No lib/", events.get(0));
        // Only the start and end of the details line are fixed, because the text in between comes
        // from properties of the machine running the test, such as os.arch.
        assertTrue(events.get(1), events.get(1).startsWith("4007 os.arch:"));
        assertTrue(events.get(1), events.get(1).endsWith(";arm64-v8a;"));
        assertEquals("5018 unknown", events.get(2));
    }

    @Test
    public void detectAbiReadsNoElfHeaderBecauseTheHiddenPatternLetsNoFileThrough() throws Exception {
        // An x86_64 library (little-endian ELF, e_machine 62) in the app's lib folder.
        File lib = new File(app.getApplicationInfo().dataDir, "lib");
        // mkdirs returns false when the folder already exists, so isDirectory is checked first.
        assertTrue(lib.isDirectory() || lib.mkdirs());
        // Twenty bytes reach past e_machine at offsets 18 and 19; the rest stay zero.
        byte[] header = new byte[20];
        header[0] = 0x7f;
        header[1] = 'E';
        header[2] = 'L';
        header[3] = 'F';
        header[4] = 2;
        header[5] = 1;
        // Byte 4 set to 2 marks a 64-bit file, byte 5 set to 1 marks little-endian, so e_machine
        // 62 sits in its low byte, offset 18.
        header[18] = 62;
        // try-with-resources closes the file, so it is complete on disk before detectAbi lists the
        // folder.
        try (FileOutputStream out = new FileOutputStream(new File(lib, "libnative.so"))) {
            out.write(header);
        }
        // An arm device ABI makes the fallback answer differ from the library's, so the result
        // shows which source was used.
        ShadowBuild.setSupportedAbis(new String[] {"armeabi-v7a"});

        // The library's name pattern is hidden: Pattern.compile("", 2) matches only an empty name,
        // so no file passes the filter and the ELF header is never read. The job stops there:
        // it reports an empty 5017 and falls back to the device's ABI (arm), not the library's x86_64.
        assertEquals(2, AdOverlayHelper.detectAbi(app, log));
        // The exact list also shows that no line about the ELF file was logged.
        assertEquals(Arrays.asList("5017 ", "5018 arm"), events);
    }

    @Test
    public void isValidTypeAcceptsTwoToFive() {
        // Checking 1, 2, 5 and 6 pins both bounds of the accepted range.
        assertFalse(AdOverlayHelper.isValidType(1));
        assertTrue(AdOverlayHelper.isValidType(2));
        assertTrue(AdOverlayHelper.isValidType(5));
        assertFalse(AdOverlayHelper.isValidType(6));
        try {
            // The assertion expects this call to throw NullPointerException; fail runs only if
            // nothing is thrown.
            AdOverlayHelper.isValidType(0);
            fail("type 0 is no type");
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void requireValueNamesTheMissingClass() {
        // Passing here means only that no exception is thrown; there is no return value to check.
        AdOverlayHelper.requireValue(new AdOverlayInfoParcel(), AdOverlayInfoParcel.class);
        try {
            AdOverlayHelper.requireValue(null, AdOverlayInfoParcel.class);
            fail("a missing value is accepted");
        } catch (IllegalStateException e) {
            // The message is the class's fully qualified name followed by " must be set".
            assertEquals("com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel must be set", e.getMessage());
        }
    }
}
