/*
 * Checks that a ConstantDrawableSupplier built from a PictureDrawable, which has no constant
 * state, returns that same instance from get(). The getSize and recycle bodies are there only to
 * complete the anonymous subclass.
 */
package wrap.drawable;

import static org.junit.Assert.assertSame;

import android.graphics.drawable.PictureDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConstantDrawableSupplierTest {

    // a drawable without a constant state is supplied as it is
    @Test
    public void suppliesADrawableWithoutConstantState() {
        PictureDrawable picture = new PictureDrawable(null);
        assertSame(picture, new ConstantDrawableSupplier<PictureDrawable>(picture) {
            @Override
            public int getSize() {
                return 0;
            }

            @Override
            public void recycle() {
            }
        }.get());
    }
}
