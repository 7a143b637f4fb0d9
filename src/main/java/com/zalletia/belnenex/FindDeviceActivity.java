package com.zalletia.belnenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnenex.client.pdp.R;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Device picker: sends the discovery packet to UDP 48689 at the discovery address (setting
 * "discovery_address", default the broadcast address), lists the boxes that answer
 * "ECloudBox:<name>:<port>:<speakerPort>:x:sn=0x<features>" and returns the one picked.
 */
public class FindDeviceActivity extends Activity implements AdapterView.OnItemClickListener {

    public static final String DISCOVERY_ADDRESS = "discovery_address";

    public static boolean keepPasswordTips;

    private final List<String[]> devices = new ArrayList<String[]>();
    private ArrayAdapter<String> adapter;
    private TextView statusView;
    private volatile boolean stopped;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_device);
        statusView = (TextView) findViewById(R.id.find_status);
        ListView list = (ListView) findViewById(R.id.device_list);
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        final String address = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(DISCOVERY_ADDRESS, "255.255.255.255");
        new Thread(new Runnable() {
            public void run() {
                scan(address);
            }
        }).start();
    }

    /** Sends the query up to 7 times, 200 ms apart, and keeps every box that answers. */
    private void scan(String address) {
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setBroadcast(true);
            socket.setSoTimeout(200);
            byte[] query = ByteBuffer.allocate(50).putInt(0).putInt(0).putInt(0).putInt(13).putInt(0)
                    .put("FindECloudBox".getBytes()).array();
            InetAddress target = InetAddress.getByName(address);
            for (int i = 0; i < 7 && !stopped; i++) {
                socket.send(new DatagramPacket(query, query.length, target, 48689));
                try {
                    while (true) {
                        byte[] buf = new byte[1024];
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);
                        String reply = new String(packet.getData(), 0, packet.getLength());
                        if (reply.startsWith("ECloudBox")) {
                            addDevice(packet.getAddress().getHostAddress(), reply.split(":"));
                        }
                    }
                } catch (SocketTimeoutException e) {
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        runOnUiThread(new Runnable() {
            public void run() {
                statusView.setText(devices.isEmpty() ? R.string.find_none : R.string.find_done);
            }
        });
    }

    private void addDevice(final String ip, final String[] fields) {
        runOnUiThread(new Runnable() {
            public void run() {
                for (String[] device : devices) {
                    if (device[0].equals(ip)) {
                        return;
                    }
                }
                devices.add(new String[]{ip, fields[1], fields[2], fields[3], fields.length > 5 ? fields[5] : "sn=0x0000"});
                adapter.add(fields[1] + "  " + ip);
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] device = devices.get(position);
        ContextApp app = (ContextApp) getApplication();
        app.setFeatures(device[4]);
        try {
            if (((Integer.valueOf(device[4].replace("sn=0x", ""), 16) >> 16) & 0x01) == 1) {
                ContextApp.addWdc20Host(device[0]);
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        Intent result = new Intent();
        result.putExtra("deviceIp", device[0]);
        result.putExtra("devicePort", Integer.parseInt(device[2]));
        result.putExtra("deviceName", device[1]);
        result.putExtra("speakerPort", Integer.parseInt(device[3]));
        if (getIntent().getBooleanExtra("isReconnect", false)) {
            result.setClassName(this, "com.zalletia.belnenex.MainActivity");
            result.putExtra("isReconnect", true);
            result.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(result);
        } else {
            setResult(RESULT_OK, result);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        stopped = true;
        super.onDestroy();
    }
}
