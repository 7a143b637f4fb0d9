package wrap.drawable;

import android.graphics.drawable.Drawable;

import com.bumptech.glide.load.engine.Resource;

public abstract class ConstantDrawableSupplier<T extends Drawable> implements Resource<T> {

    protected final T drawable;

    public ConstantDrawableSupplier(T drawable) {
        if (drawable == null) {
            throw new NullPointerException("Drawable must not be null!");
        }
        this.drawable = drawable;
    }

    // Each call hands out a new instance built from the shared constant state; a drawable without
    // one is handed out itself.
    @Override
    public final T get() {
        Drawable.ConstantState state = this.drawable.getConstantState();
        //noinspection unchecked
        return state == null ? this.drawable : (T) state.newDrawable();
    }
}
