/*
 * Adds frame selection and a looping query to a Drawable that is Animatable, leaving drawing and
 * animation to subclasses.
 */
package wrap.drawable;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

/**
 * Abstract superclass for animated drawable classes.
 */
public abstract class BaseAnimatedDrawable extends Drawable implements Animatable {

    public abstract void setFrameIndex(int index);

    public abstract boolean isLooping();

}
