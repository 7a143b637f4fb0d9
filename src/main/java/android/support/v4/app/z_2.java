package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.widget.RemoteViews;

/**
 * The notification builder the mirror service chains, over android.app.Notification.Builder.
 */
public class z_2 {
    private final Notification.Builder builder;

    public z_2(Context context, String channelId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = new Notification.Builder(context, channelId);
        } else {
            builder = new Notification.Builder(context);
        }
    }

    /** setContent */
    public z_2 c(RemoteViews views) {
        builder.setContent(views);
        return this;
    }

    /** setContentIntent */
    public z_2 d(PendingIntent intent) {
        builder.setContentIntent(intent);
        return this;
    }

    /** setWhen */
    public z_2 i(long when) {
        builder.setWhen(when);
        return this;
    }

    /** setPriority */
    public z_2 g(int priority) {
        builder.setPriority(priority);
        return this;
    }

    /** setOngoing */
    public z_2 f(boolean ongoing) {
        builder.setOngoing(ongoing);
        return this;
    }

    /** setSmallIcon */
    public z_2 h(int icon) {
        builder.setSmallIcon(icon);
        return this;
    }

    /** build */
    public Notification a() {
        return builder.build();
    }
}
