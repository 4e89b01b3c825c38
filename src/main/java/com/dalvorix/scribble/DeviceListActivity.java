/*
 * Fills two lists from the default adapter: bonded devices at once in onCreate, and other devices
 * as ACTION_FOUND broadcasts arrive after the scan button starts discovery. Both lists share one
 * click listener, which reads the address back out of the row text, so every row is built as name,
 * newline, address. The receiver is registered in onCreate and unregistered in onDestroy, which
 * also stops any discovery still running.
 */
package com.dalvorix.scribble;

import java.util.Set;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Lists the paired devices and, after a scan, the other devices in range. Tapping one returns its
 * MAC address under EXTRA_DEVICE_ADDRESS with RESULT_OK; Back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends Activity {

	/**
	 * Key of the extra in the result intent that holds the chosen address.
	 */
	public static String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter mBtAdapter;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		// Set before any row is tapped, so leaving without a valid pick reports RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		findViewById(R.id.button_scan).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						doDiscovery();
					}
				});

		ArrayAdapter<String> pairedDevicesArrayAdapter = new ArrayAdapter<String>(
				this, R.layout.device_name);
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.device_name);

		ListView pairedListView = (ListView) findViewById(R.id.paired_devices);
		pairedListView.setAdapter(pairedDevicesArrayAdapter);
		pairedListView.setOnItemClickListener(mDeviceClickListener);
		ListView newDevicesListView = (ListView) findViewById(R.id.new_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

		mBtAdapter = BluetoothAdapter.getDefaultAdapter();
		Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
		for (BluetoothDevice device : pairedDevices)
			pairedDevicesArrayAdapter.add(device.getName() + "\n"
					+ device.getAddress());
		// The placeholder row holds no address, so the click listener ignores it.
		if (pairedDevices.isEmpty())
			pairedDevicesArrayAdapter.add(getString(R.string.none_paired));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mBtAdapter.cancelDiscovery();
		unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setTitle(R.string.scanning);
		// Each scan starts from an empty list, and a scan still running is cancelled before the
		// new one starts.
		mNewDevicesArrayAdapter.clear();
		if (mBtAdapter.isDiscovering())
			mBtAdapter.cancelDiscovery();
		mBtAdapter.startDiscovery();
	}

	private final AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Discovery is stopped first on every tap, including taps on placeholder rows that
			// then return.
			mBtAdapter.cancelDiscovery();
			// A device row ends with the 17-character MAC address; the "none" rows have none.
			String info = ((TextView) view).getText().toString();
			// For the row "Peer\n00:11:22:33:44:55" this takes the last 17 characters, which form
			// the address. A row shorter than 17 characters is taken whole and then fails the
			// check.
			String address = info.substring(Math.max(0, info.length() - 17));
			if (!BluetoothAdapter.checkBluetoothAddress(address))
				return;
			Intent intent = new Intent();
			intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Paired devices are listed already.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED)
					mNewDevicesArrayAdapter.add(device.getName() + "\n"
							+ device.getAddress());
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				setTitle(R.string.select_device);
				// The placeholder is added only when the scan found nothing new, and the next scan
				// clears it along with the list.
				if (mNewDevicesArrayAdapter.getCount() == 0)
					mNewDevicesArrayAdapter.add(getString(R.string.none_found));
			}
		}
	};
}
