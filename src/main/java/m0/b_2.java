package m0;

import java.io.File;

/**
 * Adds nothing; the file goes straight to the superclass constructor.
 */
public class b_2 extends j0.c_2<File> {
    public b_2(File file) {
        super(file);
    }
}
