/*
 * Posts a notification through the static context, which must be set before show is called or
 * getSystemService throws a NullPointerException. From API level O onwards, the channel named
 * after the enum constant is created the first time it is used and then reused. The notification
 * id comes from the channel name, so each channel shows at most one notification.
 */
package notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.belnono.mauinet.R;

public class Notifications {
    // the app's Context, handed over by TunnelThread, which calls show
    public static Context context;

    public static void show(String title, String text, int nameRes, Channels channel) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setContentText(text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (manager.getNotificationChannel(channel.name()) == null) {
                manager.createNotificationChannel(new NotificationChannel(channel.name(), context.getString(nameRes), NotificationManager.IMPORTANCE_DEFAULT));
            }
            builder.setChannelId(channel.name());
        }
        // A later call on the same channel reuses the id and so replaces the earlier notification.
        manager.notify(channel.name().hashCode(), builder.build());
    }
}
