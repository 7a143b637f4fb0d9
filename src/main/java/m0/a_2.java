package m0;

import b0.k_2;

import java.io.File;

import z.e_2;

public class a_2 implements e_2<File, File> {

    /**
     * Returns the file itself as the resource; width and height are ignored.
     */
    @Override
    public k_2<File> a(File file, int width, int height) {
        return new b_2(file);
    }

    @Override
    public String getId() {
        return "";
    }
}
