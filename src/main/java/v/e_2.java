package v;

import android.content.Context;
import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.DrawableRequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.LifecycleListener;

import java.io.File;
import java.util.Collections;

/**
 * The adapters' image loader: q = with, v/u = load(File)/load(Uri), j = into, handed on to Glide 3
 * with the application context. The manager is built the way Glide.with builds it for an
 * application (started at once, no child managers), because Glide.with's overloads need the
 * support library's Fragment classes to compile.
 */
public class e_2 {
    private static RequestManager appManager;
    private final RequestManager manager;
    private DrawableRequestBuilder<?> request;

    private e_2(RequestManager manager) {
        this.manager = manager;
    }

    public static synchronized e_2 q(Context context) {
        if (appManager == null) {
            appManager = new RequestManager(context.getApplicationContext(),
                    LifecycleListener::onStart, Collections::emptySet);
        }
        return new e_2(appManager);
    }

    public e_2 v(File file) {
        request = manager.load(file);
        return this;
    }

    public e_2 u(Uri uri) {
        request = manager.load(uri);
        return this;
    }

    public void j(ImageView view) {
        request.into(view);
    }
}
