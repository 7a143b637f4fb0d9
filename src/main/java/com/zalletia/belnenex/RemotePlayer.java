/*
 * A remote screen for the file open on the box. onCreate reads the current file from ContextApp
 * and a start position from the intent. Previous and next step that position through
 * MainActivity.mediaFiles, store the new file in ContextApp, open it through RemoteControlClient
 * and refresh it via show. Subclasses extend show to draw more of the file, and volume drags go
 * straight to the client.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belnenex.client.pdp.R;

import belnenex.remote2.RemoteControlClient;

import java.io.File;
import java.util.List;

/**
 * The remote for a file playing on the box: its name, the previous and next file of the list it
 * was opened from (MainActivity.mediaFiles, when "hasmedia" is set), and the box's volume.
 */
public class RemotePlayer extends Activity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    protected ContextApp app;
    protected RemoteControlClient client;
    private TextView nameView;
    private boolean hasMedia;
    /**
     * This is an index into MainActivity.mediaFiles and may start at -1.
     */
    private int position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature must be requested before setContentView, which is why this comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.remote_player);
        app = (ContextApp) getApplication();
        client = new RemoteControlClient(app);
        hasMedia = getIntent().getBooleanExtra("hasmedia", false);
        // Without "musicPosition" the position is the current file's index in the list, or -1 when
        // it is absent. From -1, next goes to 0 and previous is refused.
        position = getIntent().getIntExtra("musicPosition", MainActivity.mediaFiles.indexOf(app.getFile()));
        nameView = (TextView) findViewById(R.id.tv_media_name);
        findViewById(R.id.btn_previous).setOnClickListener(this);
        findViewById(R.id.btn_next).setOnClickListener(this);
        ((SeekBar) findViewById(R.id.sb_volume)).setOnSeekBarChangeListener(this);
        // show runs last so that an override in a subclass finds every view already bound.
        show(app.getFile());
    }

    /** Shows the file now on the box. */
    protected void show(File file) {
        nameView.setText(file == null ? "" : file.getName());
    }

    @Override
    public void onClick(View v) {
        List<File> files = MainActivity.mediaFiles;
        int next = position + (v.getId() == R.id.btn_next ? 1 : -1);
        // This keeps the position unchanged at either end of the list, or when the screen was
        // opened without "hasmedia". For example, at position 0, previous gives -1 and nothing
        // happens.
        if (!hasMedia || next < 0 || next >= files.size()) {
            return;
        }
        position = next;
        File file = files.get(position);
        // The new file is recorded as the app's current file before it is opened on the box.
        app.setFile(file);
        client.openFile(file);
        show(file);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user send a volume; changes made from code do not.
        if (fromUser) {
            client.setVolume(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
