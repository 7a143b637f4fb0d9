/*
 * Stores a Context fixed at construction together with a TextView target that callers can set or
 * replace later.
 */
package belnenex.remote2;

import android.content.Context;
import android.widget.TextView;

public final class TextViewBinder {

    private final Context context;
    private TextView targetView;

    public TextViewBinder(Context context) {
        this.context = context;
    }


    public void setTargetView(TextView targetView) {
        this.targetView = targetView;
    }
}
