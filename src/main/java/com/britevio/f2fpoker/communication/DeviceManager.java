/*
 * Keeps this node's registry of peer devices and routes messages to them: a single server device
 * when one is set, otherwise a name-keyed map of client devices. Incoming messages enter through
 * messageReceived, which registers connection requests, answers pings, clears reconnected clients
 * and hands confirmations to waiting senders. Each outgoing send runs on its own thread and is
 * counted, so removals can wait for in-flight sends first. Request/response calls register the
 * message as a monitor before sending and block on it until a matching CONFIRMATION, a timeout or
 * a released interrupt ends the wait. The device name and the device set are persisted through the
 * persistence manager from the dependency container.
 */
package com.britevio.f2fpoker.communication;

import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;

import com.britevio.f2fpoker.communication.interfaces.IConnectedDeviceProvider;
import com.britevio.f2fpoker.communication.interfaces.IDevice;
import com.britevio.f2fpoker.communication.interfaces.IDeviceManager;
import com.britevio.f2fpoker.core.Constants;
import com.britevio.f2fpoker.core.DependencyContainer;
import com.britevio.f2fpoker.core.NetworkHelper;
import com.britevio.f2fpoker.core.interfaces.IPersistenceManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DeviceManager implements IDeviceManager, IConnectedDeviceProvider {
	private static DeviceManager instance;

	private String deviceName;
	/**
	 * Keyed by device name, in insertion order; putting an already known name replaces that device
	 * but keeps its original position in the order.
	 */
	private LinkedHashMap<String, IDevice> devices = new LinkedHashMap<String, IDevice>();
	/**
	 * When non-null it takes precedence over the map: broadcasts go to it alone,
	 * getConnectedDevices returns only it, and getDevice prefers it on a name clash.
	 */
	private IDevice serverDevice;

	/**
	 * Open request/response calls, keyed by message id; the stored message object itself is the
	 * monitor that the sender waits on and that the CONFIRMATION handler notifies.
	 */
	private Map<Integer, DeviceMessage> messageResultMonitors = Collections.synchronizedMap(new HashMap<Integer, DeviceMessage>());

	// each waiting request's result, under the request's id
	private Map<Integer, Object> messageResults = Collections.synchronizedMap(new HashMap<Integer, Object>());

	// the ids of the requests that a release marked: such a wait ends with no result when its thread is interrupted
	private Set<Integer> releasedRequests = Collections.synchronizedSet(new HashSet<Integer>());

	/**
	 * Filled by stopDevice and emptied by a RECONNECTED message or by removal; allDevicesConnected
	 * is true only while it is empty.
	 */
	private List<String> disconnectedClients = Collections.synchronizedList(new LinkedList<String>());

	private boolean connectionsTerminated = false;
	/**
	 * Send threads started but not yet finished, guarded by messageMonitor; waitForMessages blocks
	 * until it drops back to zero.
	 */
	private int sendingMessage = 0;
	private Object messageMonitor = new Object();

	private DeviceManager() {

	}

	public static DeviceManager getInstance() {
		if (instance == null)
			instance = new DeviceManager();

		return instance;
	}

	@Override
	public void messageReceived(DeviceMessage msg) {
		switch (msg.getType()) {
		case CONNECTION_REQUEST: {
			// A null device, meaning the info lists neither WIFI nor BLUETOOTH, drops the request
			// with no answer.
			IDevice device = createFromInfo((DeviceInfo) msg.getContent());

			if (device != null) {
				// The answer reuses the request's id, which is what lets the requester's
				// sendMessageForResult match it.
				DeviceMessage answer = new DeviceMessage(
						MessageType.CONFIRMATION, null, msg.getId(), "OK");
				// The answer goes straight to the new device object, so the device need not be in
				// the map yet.
				sendMessage(device, answer);

				synchronized (this) {
					devices.put(device.getName(), device);
				}
			}
			break;
		}
		case PING: {
			DeviceMessage answer = new DeviceMessage(MessageType.CONFIRMATION,
					null, msg.getId(), "OK");
			// The reply is addressed by the sender's name through getDevice, so a ping from an
			// unregistered name gets no answer.
			sendMessage(msg.getSender(), answer);
			break;
		}
		case RECONNECTED: {
			disconnectedClients.remove(msg.getSender());
			break;
		}
		case CONFIRMATION: {
			// Only looked up here; the waiting sender removes the entry itself, so a confirmation
			// arriving after the sender gave up finds nothing and is dropped.
			DeviceMessage monitorMessage = messageResultMonitors.get(msg.getId());

			// a confirmation receipt (basically ACK): no event is fired,
			// only the waiting sender is woken up with the result

			if (monitorMessage != null) {
				// The result is stored while holding the monitor, the same lock the waiter holds
				// while checking messageResults, so the notify cannot slip in between its check
				// and its wait.
				synchronized (monitorMessage) {
					messageResults.put(msg.getId(), msg.getContent());
					monitorMessage.notifyAll();
				}
			}
			break;
		}
		}
	}

	@Override
	public void sendMessage(String deviceName, DeviceMessage msg) {
		// An unknown name yields null, and the private overload then sends nothing.
		IDevice targetDevice = getDevice(deviceName);
		sendMessage(targetDevice, msg);
	}

	private void sendMessage(final IDevice targetDevice, final DeviceMessage msg) {
		if (targetDevice != null) {
			// The count rises before the thread starts, so a removal called right afterwards
			// already sees this send as pending.
			synchronized (messageMonitor) {
				sendingMessage++;
			}

			// Stamping this node's name lets the receiver address replies, as the PING case does
			// with getSender.
			msg.setSender(this.deviceName);

			// Each message gets its own thread, so two quick calls may reach the device in either
			// order.
			Thread sendingThread = new Thread(new Runnable() {
				@Override
				public void run() {
					targetDevice.sendMessage(msg);
					synchronized (messageMonitor) {
						sendingMessage--;
						messageMonitor.notifyAll();
					}
				}
			});
			sendingThread.start();
		}
	}

	@Override
	public synchronized boolean broadcastMessage(final DeviceMessage msg) {
		Thread broadcastThread = new Thread(new Runnable() {
			@Override
			public void run() {
				msg.setSender(deviceName);

				if (serverDevice != null) {
					serverDevice.sendMessage(msg);
				} else {

					// getConnectedDevices returns a fresh list, so devices removed during the loop
					// do not disturb the iteration.
					for (IDevice device : getConnectedDevices()) {
						device.sendMessage(msg);
					}
				}
			}
		});
		broadcastThread.start();

		return true;
	}

	@Override
	public boolean createServerDevice(DeviceInfo info) {
		boolean returnvalue = true;
		IDevice tmpServerDevice = createFromInfo(info);

		//connect to the server
		LinkedList<ConnectionMode> modes = new LinkedList<ConnectionMode>();
		modes.add(Constants.DEFAULT_CONNECTION_MODE);

		String mac = null;
		// A MAC address is only included when Bluetooth is the default mode; otherwise it stays
		// null.
		if (Constants.DEFAULT_CONNECTION_MODE == ConnectionMode.BLUETOOTH)
			mac = BluetoothAdapter.getDefaultAdapter().getAddress();

		DeviceInfo ownInfo = new DeviceInfo(modes, deviceName,
				NetworkHelper.getIPAddress(true), mac);
		DeviceMessage msg = new DeviceMessage(MessageType.CONNECTION_REQUEST,
				deviceName, ownInfo);

		// If createFromInfo returned null, nothing is sent, and the wait simply runs to its
		// timeout and yields null.
		Object response = sendMessageForResult(tmpServerDevice, msg, Constants.MESSAGE_RESULT_TIMEOUT);
		if (response == null)
			returnvalue = false;

		if (returnvalue)
			serverDevice = tmpServerDevice;

		return returnvalue;
	}

	/**
	 * The first listed mode that is WIFI or BLUETOOTH decides the producer, and other modes are
	 * skipped. For example, modes [BLUETOOTH, WIFI] give a Bluetooth device, and a list with
	 * neither gives null.
	 */
	private IDevice createFromInfo(DeviceInfo info) {
		IDevice device = null;

		for (ConnectionMode conMode : info.getPreferredConnectionModes()) {
			if (conMode == ConnectionMode.WIFI) {
				device = new WifiDeviceProducer().produce(info);
				break;
			} else if (conMode == ConnectionMode.BLUETOOTH) {
				device = new BluetoothDeviceProducer().produce(info);
				break;
			}
		}
		return device;
	}

	@Override
	public void setCurrentDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	@Override
	public String getCurrentDeviceName() {
		return deviceName;
	}

	@Override
	public Object sendMessageForResult(String deviceName, DeviceMessage msg) {
		// A timeout of 0 makes Object.wait wait without limit, until an answer arrives or the
		// thread is interrupted.
		return sendMessageForResult(deviceName, msg, 0);
	}

	@Override
	public Object sendMessageForResult(final String deviceName,
			final DeviceMessage msg, long timeout) {
		IDevice targetDevice = getDevice(deviceName);

		return sendMessageForResult(targetDevice, msg, timeout);
	}

	private Object sendMessageForResult(IDevice targetDevice,
			final DeviceMessage msg, long timeout) {

		Object returnValue = null;
		// the waiter is known before the request goes out, so an early answer finds it
		messageResultMonitors.put(msg.getId(), msg);
		boolean waitingForResult = true;

		sendMessage(targetDevice, msg);

		synchronized (msg) {
			// The loop ends once a result is present, after any wait that returns normally, or
			// after an interrupt once this id is released. An interrupt on an unreleased id starts
			// a fresh wait with the full timeout.
			while (waitingForResult && !messageResults.containsKey(msg.getId())) {
				try {
					msg.wait(timeout);
					// A normal return ends the wait whether it came from a notify, the timeout or
					// a spurious wakeup; without a stored result, the call returns null.
					waitingForResult = false;
				} catch (InterruptedException e) {
					waitingForResult = !releasedRequests.contains(msg.getId());
				}
			}
		}

		// All three entries for the id are dropped here so none outlive the call; the result is
		// removed last and returned, or null if none arrived.
		messageResultMonitors.remove(msg.getId());
		releasedRequests.remove(msg.getId());
		returnValue = messageResults.remove(msg.getId());

		return returnValue;
	}

	@Override
	public String getServername() {
		String serverName = null;

		if (serverDevice != null) {
			serverName = serverDevice.getName();
		}

		return serverName;
	}

	private IDevice getDevice(String deviceName) {
		IDevice targetDevice = null;
		// A server device with the same name overrides a client entry.
		if (devices.containsKey(deviceName)) {
			targetDevice = devices.get(deviceName);
		}
		if (serverDevice != null && serverDevice.getName().equals(deviceName)) {
			targetDevice = serverDevice;
		}
		return targetDevice;
	}

	@Override
	public boolean save() {
		// Writes the device name to preferences, then stores the server device if one is set,
		// otherwise the whole client map. Success reflects only the store call.
		boolean successful = false;

		IPersistenceManager mngr = DependencyContainer.getInstance().resolve(
				IPersistenceManager.class);
		if (mngr != null) {
			SharedPreferences prefs = mngr.getAppPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(Constants.PREF_KEY_DEVICENAME, this.deviceName);
			editor.commit();

			successful = mngr.save(Constants.KEY_PERSISTENCE_CLIENTS,
					serverDevice != null ? serverDevice : devices);
		}

		return successful;
	}

	@Override
	public boolean restore() {
		boolean successful = false;

		IPersistenceManager mngr = DependencyContainer.getInstance().resolve(
				IPersistenceManager.class);
		if (mngr != null) {
			// The name is restored even when no device data is found; a missing key gives null.
			this.deviceName = mngr.getAppPreferences().getString(Constants.PREF_KEY_DEVICENAME,
					null);

			Object restoredEntity = mngr.get(Constants.KEY_PERSISTENCE_CLIENTS);
			if (restoredEntity != null) {
				// The stored object's type decides the role: an IDevice becomes the server device,
				// and anything else is cast to the client map.
				if (restoredEntity instanceof IDevice)
					serverDevice = (IDevice) restoredEntity;
				else
					devices = (LinkedHashMap<String, IDevice>) restoredEntity;

				successful = true;
			}
		}

		return successful;
	}

	@Override
	public void clean() {
		IPersistenceManager mngr = DependencyContainer.getInstance().resolve(
				IPersistenceManager.class);
		if (mngr != null) {
			SharedPreferences prefs = mngr.getAppPreferences();
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(Constants.PREF_KEY_DEVICENAME);
			editor.commit();
			mngr.delete(Constants.KEY_PERSISTENCE_CLIENTS);
		}
	}

	@Override
	public void terminateConnections() {
		// Waiting requests are only marked released here; it takes an interrupt of their threads
		// to end them without a result.
		releaseAllCurrentRequests();
		for (IDevice device : getConnectedDevices()) {
			device.stop();
		}
	}

	@Override
	public void restartConnections() {
		if (connectionsTerminated) {
			connectionsTerminated = false;
		}
	}

	@Override
	public void removeDevice(final String deviceName) {
		// In-flight sends finish before the device is stopped, so a stop cannot cut off a message
		// just handed over.
		waitForMessages();
		if (serverDevice != null && serverDevice.getName().equals(deviceName)) {
			serverDevice.stop();
			serverDevice = null;
		}
		else if (devices.containsKey(deviceName)) {
			devices.get(deviceName).stop();
			synchronized (this) {
				devices.remove(deviceName);
			}
		}
		disconnectedClients.remove(deviceName);
	}

	@Override
	public void removeDevices() {
		waitForMessages();
		if (serverDevice != null) {
			serverDevice.stop();
			serverDevice = null;
		} else {
			// The keys are copied to an array because entries are removed during the loop, which
			// would break iteration over the live key set.
			String[] deviceNames = devices.keySet().toArray(
					new String[devices.size()]);
			for (String name : deviceNames) {
				devices.get(name).stop();
				synchronized (this) {
					devices.remove(name);
				}
			}
		}
		disconnectedClients.clear();
	}

	@Override
	public boolean allDevicesConnected() {
		return disconnectedClients.size() == 0;
	}

	@Override
	public void releaseAllCurrentRequests() {
		// each open request is marked released and goes on waiting: its answer or its timeout still
		// ends it, and so does an interrupt of its thread, with no result
		for (Integer id : messageResultMonitors.keySet().toArray(new Integer[0])) {
			releasedRequests.add(id);
		}
	}

	@Override
	public synchronized List<IDevice> getConnectedDevices() {
		// A new list is returned on each call, so callers can iterate it while the map changes;
		// the method synchronizes on this, the same lock as the map updates.
		ArrayList<IDevice> devices = new ArrayList<>();

		if (serverDevice != null) {
			devices.add(serverDevice);
		} else {
			devices.addAll(this.devices.values());
		}

		return devices;
	}

	@Override
	public List<String> getConnectedDeviceNames() {
		List<String> names = new ArrayList<>();
		for (IDevice dev : getConnectedDevices()) {
			names.add(dev.getName());
		}
		return names;
	}

	private void waitForMessages() {
		// The unlocked check skips taking the lock when nothing is pending; the count is checked
		// again under the lock.
		if (sendingMessage > 0) {
			synchronized(messageMonitor) {
				while (sendingMessage > 0) {
					try {
						// An interrupt is only printed, and the wait continues until the count
						// reaches zero.
						messageMonitor.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@Override
	public void stopDevice(String deviceName) {
		IDevice device = getDevice(deviceName);
		device.stop();
		// The device stays listed as disconnected until a RECONNECTED message from it or its
		// removal.
		disconnectedClients.add(deviceName);
	}
}
