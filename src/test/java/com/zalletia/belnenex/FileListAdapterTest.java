/*
 * Checks that FileListAdapter's rows show each file's name and an icon chosen by the file's kind,
 * including a special back entry and a recycled row. Icons are compared by the resource id their
 * drawable was created from, which Robolectric's drawable shadow records. The FileManager instance
 * for the context is released after each test.
 */
package com.zalletia.belnenex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.client.pdp.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

import common.FileManager;

@RunWith(RobolectricTestRunner.class)
public class FileListAdapterTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void release() {
        // Releases the instance that getInstance returns for this context, so no test sees state
        // left over from the one before it.
        FileManager.getInstance(context).release();
    }

    // each row shows its file's name and icon
    @Test
    public void rowsShowNameAndIcon() {
        FileListAdapter adapter = new FileListAdapter(context);
        File dir = context.getFilesDir();
        // The entry named ".#" must come out as the Back row with the back icon, not as a file
        // row.
        adapter.setFiles(Arrays.asList(new File(dir, ".#"), new File(dir, "notes.pdf"), new File(dir, "song.mp3")));
        ListView parent = new ListView(context);

        assertRow(adapter.getView(0, null, parent), "Back", R.drawable.icon_button_back_normal);
        View row = adapter.getView(1, null, parent);
        assertRow(row, "notes.pdf", R.drawable.pdf);
        // A recycled row shows the new file's name and icon.
        assertRow(adapter.getView(2, row, parent), "song.mp3", R.drawable.audio_x_generic);
    }

    private static void assertRow(View row, String name, int icon) {
        assertEquals(name, ((TextView) row.findViewById(R.id.name)).getText().toString());
        ImageView image = row.findViewById(R.id.icon);
        // Comparing resource ids checks which icon was chosen without comparing any pixels.
        assertEquals(icon, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
