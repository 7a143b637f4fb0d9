/*
 * Shows the progress of a server-side copy of the file or directory named by the "saveFile" extra.
 * A background ProgressPoller sends a copypos request every 500 ms under the shared socket lock
 * and parses the reply into a name, a percent and a status. It posts message codes to uiHandler,
 * which updates the views or shows toasts on the thread that owns them. finish() sets a volatile
 * flag that ends the polling loop, and three identical failure statuses in a row end the screen.
 */
package com.zalletia.belnenex;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.belnenex.client.pdp.R;

import java.io.File;
import java.io.IOException;

public class CopyFileActivity extends Activity{
	
	private ContextApp app;

	private TextView fileNameView, progressText;

	private ProgressBar progressBar;

	private String serverReply;

	private String fileName;

	/**
	 * volatile, so the poller thread sees a finish() made on the main thread and leaves its loop.
	 */
	private volatile boolean finished;

	private boolean isFile;

	private int progress = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.copy);
		app = (ContextApp) getApplication();
		fileNameView = (TextView) findViewById(R.id.textview);
		progressText = (TextView) findViewById(R.id.textpro);
		progressBar = (ProgressBar) findViewById(R.id.progress);
		progressBar.setMax(100);
		// If the path is missing, finish() sets finished before the poller starts, so that thread
		// wakes from its first sleep and exits without polling.
		File savedFile = new File(getIntent().getStringExtra("saveFile"));
		fileName = savedFile.getName();
		if (savedFile.exists()) {
			fileNameView.setText(fileName);
		} else {
			finish();
		}
		if (savedFile.isDirectory()) {
			isFile = false;
		} else {
			isFile = true;
		}
		new Thread(new ProgressPoller()).start();
	}
	
	private class ProgressPoller implements Runnable {
		public void run() {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
			final int times = 3;
			int errorCount = 0;
			int sdCount = 0;
			int tCount = 0;
			int lastProgress = 0;
			// Each pass sleeps 500 ms and then does one exchange. Any exception, such as a
			// timeout, a null reply when no socket is set, or a malformed reply, is dropped, and
			// the loop tries again.
			while (!finished) {
				try {
					Thread.sleep(500);
					serverReply = requestCopyProgress();
					if (serverReply.contains("getCopyProgress")) {
						serverReply = serverReply.substring(serverReply.indexOf("getCopyProgress"));
						// Example: text starting "getCopyProgress\r\nphoto.jpg\r\n42\r\nT" gives
						// the name photo.jpg in [1], 42 percent in [2] and status T in [3].
						String[] replyLines = serverReply.split("\r\n");
						progress = Integer.valueOf(replyLines[2]);
						// A single file only updates the percent. A directory may report a
						// different name in replyLines[1], shown through message 2.
						if (isFile) {
							// lastProgress is only assigned when progress is not above it, so from
							// its start of 0 every positive percent sends an update.
							if (lastProgress < progress) {
								uiHandler.sendEmptyMessage(1);
							} else {
								lastProgress = progress;
							}
						} else if (!fileName.equals(replyLines[1])) {
								// A changed name replaces fileName and, when the percent is
								// positive, sends message 2 so the new name is shown with the
								// percent.
								if (!fileName.equals(replyLines[1]) && !fileName.equals("")) {
									fileName = replyLines[1];
									if (lastProgress < progress) {
										uiHandler.sendEmptyMessage(2);
									} else {
										lastProgress = progress;
									}
								} 
							} else if (lastProgress < progress) {
								uiHandler.sendEmptyMessage(1);
							} else {
							    lastProgress = progress;
							}
						// Each counter counts consecutive replies with the same status. With times
						// = 3, the first two E replies raise errorCount to 1 and 2; the third
						// finds 2 >= 2, posts message 4 and finishes. Any other status resets it
						// to 0. SD and T work the same way with messages 5 and 3.
						if (replyLines[3].equals("E")) {
							if (errorCount >= times - 1) {
								uiHandler.sendEmptyMessage(4);
								finish();
							}
							errorCount++;
						} else {
							errorCount = 0;
						}
						if (replyLines[3].equals("SD")) {
							if (sdCount >= times - 1) {
								uiHandler.sendEmptyMessage(5);
								finish();
							}
							sdCount++;
						} else {
							sdCount = 0;
						}
						if (replyLines[3].equals("T")) {
							if (tCount >= times - 1) {
								uiHandler.sendEmptyMessage(3);
								finish();
							}
							tCount++;
						} else {
							tCount = 0;
						}
					}
				} catch (Exception ignored) {
				}
			}
			
		}
	}

	/**
	 * Sends copypos and returns what one read of at most 1024 bytes delivers, or null when no
	 * socket is set. Holding the lock keeps other locked exchanges, such as the features request
	 * in HeartBeatServer, from taking this reply.
	 */
	private String requestCopyProgress() throws IOException {
		String data = null;
		if (app.getSocket() != null) {
			synchronized (ContextApp.socketLock) {
				StringBuffer command = new StringBuffer();
				command.append("CopyControl");
				command.append("\r\n");
				command.append("copypos ");
				command.append("\r\n\r\n");
				app.getSocket().getOutputStream().write(command.toString().getBytes());
				app.getSocket().getOutputStream().flush();
				byte[] buffer = new byte[1024];
				// A read at end of stream returns -1, which makes the String constructor throw;
				// the poller catches that.
				int length = app.getSocket().getInputStream().read(buffer);
				data = new String(buffer, 0, length);
			}
		}
		return data;
	}

	/**
	 * Built on the thread that creates the activity, so handleMessage runs there and can touch the
	 * views. It shows progress and fileName as the poller last wrote them.
	 */
	public Handler uiHandler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case 1:
				progressText.setText(progress + "%");
				progressBar.setProgress(progress);
				break;
			case 2:
				fileNameView.setText(fileName);
				progressText.setText(progress + "%");
				progressBar.setProgress(progress);
				break;
			// Messages 3, 4 and 5 come from the status counters for T, E and SD; messages 1 and 2
			// come from percent and name changes.
			case 5:
				Toast.makeText(CopyFileActivity.this, fileName + getString(R.string.save_file) + getString(R.string.server_space), Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(CopyFileActivity.this, fileName + getString(R.string.save_file) + Environment.getExternalStorageDirectory().getAbsolutePath() + "/Upload", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(CopyFileActivity.this, getString(R.string.save_file) + fileName + getString(R.string.error), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(message);
		}
	};

	/**
	 * Setting finished before the real finish lets the poller stop after its current pass; the
	 * status counters call this from the poller thread.
	 */
	public void finish() {
		finished = true;
		super.finish();
	}
	
	/**
	 * Back only adds a toast before the default handling; if that closes the activity, finish
	 * stops the polling. No stop command is sent to the server here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Toast.makeText(this, getString(R.string.interrupt), Toast.LENGTH_SHORT).show();
		}
		return super.onKeyDown(keyCode, event);
	}
}
