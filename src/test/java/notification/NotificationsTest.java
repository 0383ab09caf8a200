/*
 * Checks that Notifications.show, once a TunnelThread has been built from a created UDPService,
 * registers the named channel and posts exactly one notification on it with the given title and
 * text. Robolectric's buildService(...).create() runs onCreate only. The TunnelThread is built but
 * never started.
 */
package notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.belnono.mauinet.R;
import com.belnono.tunnel.service.UDPService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tunnel.TunnelThread;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    @Test
    public void showPostsTheNotificationOnItsChannel() {
        UDPService service = Robolectric.buildService(UDPService.class).create().get();
        // UDPService.onStartCommand creates the control thread, which hands the app Context over
        new TunnelThread(service, service);

        Notifications.show("Title", "Text", R.string.app_name, Channels.DEFAULT);

        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // The test expects the channel's name to be the text of the resource id given to show as
        // its third argument.
        assertEquals(service.getString(R.string.app_name), manager.getNotificationChannel(Channels.DEFAULT.name()).getName());
        // The shadow counts the notifications posted through this manager, so a second post, or
        // none at all, fails here.
        assertEquals(1, shadowOf(manager).size());
        Notification posted = shadowOf(manager).getAllNotifications().get(0);
        assertEquals(Channels.DEFAULT.name(), posted.getChannelId());
        assertEquals("Title", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", posted.extras.getString(Notification.EXTRA_TEXT));
    }
}
