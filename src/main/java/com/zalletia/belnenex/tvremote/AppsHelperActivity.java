/*
 * Shows the apps of the device reached through the application's shared socket as an icon grid. A
 * tap sends a start command for that package and closes the screen, and a long tap on an entry
 * with versionCode 0 offers to uninstall it. loadCachedApps reuses the stored list when the stored
 * address matches the socket's peer and the data is complete; otherwise requestAppList starts an
 * AppListFetchThread behind a progress dialog. Holding ContextApp.socketLock, that thread drains
 * stale input, sends the request, reads the reply and posts it to the main-thread handler, which
 * parses it into appsData, whose list the adapter reads.
 */
package com.zalletia.belnenex.tvremote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalletia.belnenex.ContextApp;
import com.belnenex.client.pdp.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

public class AppsHelperActivity extends Activity
{
	// widgets
	private GridView gridView;
	private ProgressDialog progressDialog;
	private AppListAdapter appAdapter;

	// utils
	private ContextApp app;
	private Socket socket; // client socket
	private AppListFetchThread fetchThread = null;
	private Handler handler;
	/**
	 * The handler receives a toByteArray copy of this buffer, so a later fetch that resets it does
	 * not change a message already posted.
	 */
	private ByteArrayOutputStream receiveBuffer = new ByteArrayOutputStream();
	private AppInfoCache appsData = new AppInfoCache();
	/**
	 * With msgSuccess, obj is the raw reply from a fetch, or null when loadCachedApps has already
	 * parsed the cached data.
	 */
	private final int msgSuccess = 1;
	private final int msgFailure = 2;
	private final int msgIdle = 0;


	private int retryCount = 0;

	private class AppListFetchThread extends Thread {
		Socket socket;

		AppListFetchThread(Socket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			// Holding the lock keeps the drain, the request and the reply read together as one
			// exchange against other code that takes the same lock.
			synchronized (ContextApp.socketLock) {
				// Leftover bytes are drained first so that the reply read below starts at this
				// request's answer.
				discardIncoming();
				// finish() or a newer fetch interrupts this one; it then leaves the socket alone.
				if(socket == null || isInterrupted()) return;
				try {
					// A read that waits longer than 3 seconds throws, and readAppList reports that
					// as a failure.
					socket.setSoTimeout(3000);
					socket.getOutputStream().write("GETAPPINFOSEVNET\r\n1\r\n\r\n".getBytes());
					socket.getOutputStream().flush();
				} catch (IOException e) {
					e.printStackTrace();
				}

	            // Runs even if the write above failed; the read then decides success or failure. The
	            // list is parsed on the main thread, which the adapter reads it on.
	            if (readAppList(socket)) {
	                if (!isInterrupted()) handler.obtainMessage(msgSuccess, receiveBuffer.toByteArray()).sendToTarget();
	            } else if (!isInterrupted()) {
	                handler.sendEmptyMessage(msgFailure);
	            }
			}

			// Outside the lock, the socket is left with the 500 ms timeout that discardIncoming
			// also uses.
			try {
				socket.setSoTimeout(500);
			} catch (SocketException e) {
			}
		}
	};

	private class AppListAdapter extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private ArrayList<AppInfoCache.AppInfo> items;

		AppListAdapter(AppInfoCache data, Context context) {
			this.context = context;
			// The adapter shares the cache's list, not a copy, so the handler's clear and parse on
			// appsData.appInfos show up after notifyDataSetChanged.
			this.items = data.appInfos;


			inflater = LayoutInflater.from(AppsHelperActivity.this);
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		class AppItemHolder {
			ImageView icon;
			TextView name;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			AppItemHolder holder;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.appitem, null);
				holder = new AppItemHolder();
				holder.icon = (ImageView) convertView.findViewById(R.id.ItemImage);
				holder.name = (TextView) convertView.findViewById(R.id.ItemText);
				convertView.setTag(holder);
			} else {
				holder = (AppItemHolder) convertView.getTag();
			}

			// A new drawable is decoded from the icon bytes on every bind; an empty icon array
			// yields a drawable with no bitmap.
			BitmapDrawable drawable = new BitmapDrawable(context.getResources(),
					decodeBitmap(items.get(position).iconData));
			holder.icon.setBackgroundDrawable(drawable);
			holder.name.setText(items.get(position).label);
			return convertView;
		}
	}

	@Override
	public void finish() {
		// Once interrupted, the fetch thread skips posting its result, and if it has not yet sent
		// the request, it skips that too.
		if (fetchThread != null) fetchThread.interrupt();
		
		super.finish();
	}

	/**
	 * Returns null for an empty array, and BitmapFactory also returns null for bytes it cannot
	 * decode; a null array throws.
	 */
	private Bitmap decodeBitmap(byte[] data) {
		Bitmap bitmap = null;
		if(data.length!=0) {
			bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		}
		return bitmap;
	}

	/**
	 * Every call starts a new fetch thread, and interrupts the one before it.
	 */
	private void requestAppList() {
		try {
			// The earlier thread is only interrupted, not awaited; it holds socketLock until its
			// read ends, so the new thread waits for it.
			if (fetchThread != null) fetchThread.interrupt();
			fetchThread = new AppListFetchThread(socket);
			fetchThread.start();
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), getText(R.string.network_unavailable), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	private void sendStartApp(String appName) {
		try {
			if(socket != null) {
				// The command line, the package name and an empty line each end with CRLF.
				String cmd = "STARTAPPEVNET\r\n" + appName + "\r\n\r\n";
				this.socket.getOutputStream().write(cmd.getBytes());
				this.socket.getOutputStream().flush();

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void sendUninstall(String packageName) {
		try {
			if(socket != null) {
				// Uses the same framing as the start command, with uninstallApp as the command
				// line.
				String cmd = "uninstallApp\r\n" + packageName + "\r\n\r\n";
				this.socket.getOutputStream().write(cmd.getBytes());
				this.socket.getOutputStream().flush();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private void showUninstallDialog(byte[] icon,
			final String packageName, String appName) {
		Bitmap bm = decodeBitmap(icon);
		BitmapDrawable drawable = new BitmapDrawable(getResources(), bm);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(drawable).setTitle(appName)
				.setMessage(String.format(getString(R.string.uninstall_tip), appName))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						sendUninstall(packageName);
						// Removes the IP file that loadCachedApps checks before it trusts the
						// cached list.
						appsData.deleteIpFile();
						finish();
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

    // drains pending input from the shared socket until a read times out
    void discardIncoming() {
        if (app.getSocket() == null) return;
        byte[] data = new byte[1024];

        while (true) {
            try {
                app.getSocket().setSoTimeout(500);
                // end of stream: nothing more will arrive
                if (app.getSocket().getInputStream().read(data) == -1) break;
            } catch (IOException e) {
                break;
            }
        }
    }

	@Override
	public void onAttachedToWindow() {
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		super.onAttachedToWindow();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (ContextApp)this.getApplication();
		this.socket = app.getSocket();
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.Searchloading));
		progressDialog.setCanceledOnTouchOutside(false);
		setContentView(R.layout.gridview);
		
		// Without a socket, the activity finishes before it builds the grid or the handler.
		if(socket==null){
			finish();
			return;
		}

		gridView = (GridView) findViewById(R.id.GridView);
		appAdapter = new AppListAdapter(appsData, this);
		gridView.setAdapter(appAdapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				sendStartApp(appsData.appInfos.get(pos).packageName);
				finish();
			}
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				AppInfoCache.AppInfo info = appsData.appInfos.get(position);
				// Only entries with versionCode 0 get the uninstall dialog; the long tap is
				// consumed either way.
				if (info.versionCode == 0) {
					showUninstallDialog(info.iconData, info.packageName,
							info.label);
				}
				return true;
			}
		});
				
		handler = new Handler() {
			@Override
            public void handleMessage(Message msg) {
            	// A null obj comes from the cache path, where appsData is already parsed, so only
            	// the dialog and the grid are refreshed.
            	if(msg.what == msgSuccess){
            		if (msg.obj != null) {
            			appsData.appInfos.clear();
            			appsData.parseAppInfos((byte[]) msg.obj);
            		}
            		retryCount = 0;
            		progressDialog.dismiss();
            		appAdapter.notifyDataSetChanged();
            	} else
            	if(msg.what == msgFailure){
            		retryCount++;
            		// The sixth failure in a row gives up. With retryCount starting at 0, failures
            		// 1 to 5 each start a new fetch, and failure 6 brings it to 6, which is above
            		// 5.
            		if(retryCount > 5) { 
						Toast.makeText(getApplicationContext(), getText(R.string.network_unavailable), Toast.LENGTH_LONG).show();
            			finish();
            		}else{
						requestAppList();
            		}
            	}
			}
		}; 
		
		// A matching cache is shown at once through an empty success message; otherwise the dialog
		// stays up until a fetch succeeds or the retries run out.
		if(loadCachedApps()) {
			handler.sendEmptyMessage(msgSuccess);
		}else{
			progressDialog.show();
			requestAppList();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 0, 0, R.string.refresh_app_list);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item 0 is the refresh entry added above, and it refetches even when a cache was used.
		// Every item reports as handled.
		if(item.getItemId() == 0) {
			progressDialog.show();
			requestAppList();
		}
		return true;
	}

	/**
	 * Returns true only when the stored IP equals the socket's peer address, ignoring case, and
	 * the stored data passes hasFullLength; only then is the data parsed into appsData.
	 */
	boolean loadCachedApps() {
		byte[] data;
		
		data = appsData.readIpFile();
		if(data != null) {
			String ip = new String(data);
			String serverIp = this.socket.getInetAddress().getHostAddress();
			if(!serverIp.equalsIgnoreCase(ip)) return false;
		}else{
			return false;
		}

		data = appsData.readDataFile();
		if(data != null) {
			if(appsData.hasFullLength(data)) {
				appsData.parseAppInfos(data);
			}else{
				return false;
			}
		}else{
			return false;
		}

		return true;
	}

    /**
     * Reads until at least four bytes have arrived and the total reaches the value
     * AppInfoCache.readInt takes from offset 0; with 10000 there, for example, chunks of 4096,
     * 4096 and 1808 end the loop. End of stream stops the loop early and hasFullLength then
     * decides. An exception, including the 3-second read timeout, returns false.
     */
    boolean readAppList(Socket socket) {
        int totalLength = 0;
        boolean gotFullData = false;
        byte[] readBuffer = new byte[1024 * 4];

        receiveBuffer.reset();

        try {
            do {
                int curLength = socket.getInputStream().read(readBuffer);
                if (curLength == -1) break;
                receiveBuffer.write(readBuffer, 0, curLength);
                totalLength += curLength;
            } while (totalLength < 4 || totalLength < AppInfoCache.readInt(receiveBuffer.toByteArray(), 0));
        } catch (Exception e) {
            Log.e("jdoe", "exception happened");
            e.printStackTrace();
            return false;
        }

        // A complete reply is saved together with the peer's address so that loadCachedApps can
        // reuse it for the same host.
        gotFullData = appsData.hasFullLength(receiveBuffer.toByteArray());
        if (gotFullData) {
            appsData.writeDataFile(receiveBuffer.toByteArray());
            String currentIp = this.socket.getInetAddress().getHostAddress();
            appsData.writeIpFile(currentIp.getBytes());
        }

        return gotFullData;
    }    
}
