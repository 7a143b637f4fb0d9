package base;

import android.app.ActionBar;
import android.app.Activity;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LifecycleRegistry;
import android.arch.lifecycle.ReportFragment;
import android.os.Bundle;

/**
 * An Activity that is a LifecycleOwner, so LiveData observers registered with it get events.
 */
public class BaseActivity extends Activity implements LifecycleOwner {

    private final LifecycleRegistry lifecycleRegistry = new LifecycleRegistry(this);
    private final Presenter presenter = new Presenter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReportFragment.injectIfNeededIn(this);
    }

    @Override
    public Lifecycle getLifecycle() {
        return lifecycleRegistry;
    }

    /**
     * Never null: a screen that asked for no title has no action bar, and hide() then has
     * nothing to do.
     */
    public SupportActionBar getSupportActionBar() {
        return new SupportActionBar(getActionBar());
    }

    public Presenter getPresenter() {
        return presenter;
    }

    public static class SupportActionBar {
        private final ActionBar actionBar;

        SupportActionBar(ActionBar actionBar) {
            this.actionBar = actionBar;
        }

        public void hide() {
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    /**
     * The screen's presenter; the base one holds no state, so init() has nothing to set up.
     */
    public static class Presenter {
        public void init() {
        }
    }
}
