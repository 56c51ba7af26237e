/*
 * Runs a two-player Bluetooth RFCOMM game session through one static instance, which showMenu
 * creates on demand via initAdapter. The host shows a waiting dialog and starts AcceptThread,
 * while the client picks a bonded device and starts ConnectThread. Whichever side gets a socket
 * calls onSocketConnected, which closes the other threads, starts ConnectedThread and sets the
 * connected state. ConnectedThread polls its input and posts each chunk as a string to
 * GameListener.onMessage on the handler, and sendMessage writes through it. The state, listener
 * and single dialog are shared between the UI and worker threads, and a failed or lost link leads
 * to showReconnectDialog.
 */
package com.taltarix;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.widget.Toast;

import com.dorratia.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

class BluetoothGameManager {
	/**
	 * Holds one of the STATE_ constants. getState and setState are synchronized, but the worker
	 * threads and isConnected also read it directly, for example in AcceptThread's loop condition.
	 */
	private int state;
	private AcceptThread serverThread;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;
	private BluetoothAdapter adapter;
	private Handler handler;
	private GameListener listener;
	/**
	 * The one progress or prompt dialog on screen. Every path that shows a new one cancels the old
	 * one first, and the worker threads cancel it once a connection attempt settles.
	 */
	private AlertDialog dialog = null;
	/**
	 * Stays true until the host sends its first-turn message or clearFirstTurnStatic runs.
	 * startSession resets it to true for each new session.
	 */
	private boolean myTurnFirst;

	/**
	 * Only initAdapter sets this and only destroy clears it. startHosting and startClient
	 * dereference it without a check, so showMenu calls them only after the instance exists.
	 */
	private static BluetoothGameManager instance;

	private BluetoothGameManager(BluetoothAdapter a) {
		adapter = a;
		// The handler binds to the looper of the thread that builds the manager, here the menu's
		// click callback. Everything posted to it, such as listener calls and the first message,
		// runs on that thread.
		handler = new Handler();
		state = STATE_NONE;
		myTurnFirst = true;
	}

	/**
	 * Host side: listens on a fixed RFCOMM service UUID and accepts peers until the manager
	 * reaches the connected state.
	 */
	private class AcceptThread extends Thread {
		private final BluetoothServerSocket serverSocket;

		AcceptThread() {
			BluetoothServerSocket tmp = null;

			try {
				UUID uuid = UUID.fromString("5b4b2b80-a4f3-11e6-9598-0800200c9a66");
				// If listening throws, serverSocket stays null. accept then fails inside run,
				// which reports a connect failure and leaves the loop.
				tmp = adapter.listenUsingRfcommWithServiceRecord(uuid.toString(), uuid);
			} catch (IOException ignored) {
			}
			serverSocket = tmp;
		}

		/**
		 * Closing the server socket makes a blocked accept throw, so run ends through its failure
		 * branch.
		 */
		public void cancel() {
			try {
				if (serverSocket != null)
					serverSocket.close();
			} catch (IOException ignored) {
			}
		}

		@Override
		public void run() {
			// After a peer is accepted, onSocketConnected sets the state to connected and the loop
			// exits.
			while (state != STATE_CONNECTED) {
				BluetoothSocket socket;
				try {
					socket = serverSocket.accept();
				} catch (Exception e) {
					listener.showStatus(R.string.bluetooth_connect_failure);
					break;
				}
				if (socket != null) {
					// Locks the manager so that the state check and the handover match what
					// startListening and stop see.
					synchronized (BluetoothGameManager.this) {
						switch (state) {
							case STATE_LISTEN:
							case STATE_CONNECTING:
								onSocketConnected(socket);
								listener.showStatus(R.string.bluetooth_game_start);
								// Posted so the message goes out after ConnectedThread exists. The
								// host sends listener message 2 while it still moves first,
								// otherwise message 3, and then marks the first turn as used.
								handler.post(() -> {
									BluetoothGameManager.sendMessage(myTurnFirst ?
											listener.getMessageFor(2) :
											listener.getMessageFor(3));
									myTurnFirst = false;
								});
								break;
							// A socket that arrives when no session is wanted, or when one is
							// already up, is closed and reported as a failure.
							case STATE_NONE:
							case STATE_CONNECTED:
								try {
									socket.close();
									listener.showStatus(R.string.bluetooth_connect_failure);
								} catch (Exception ignored) {
								}
								break;
						}
					}
				}
			}
			// Runs whether the loop ended by connecting or by failure, and removes the waiting
			// dialog.
			if (dialog != null) {
				dialog.cancel();
				dialog = null;
			}
		}
	}

	/**
	 * Client side: opens an RFCOMM socket to the chosen device on the same UUID the host listens
	 * on. The context is null for a first attempt from the device list and non-null for a
	 * reconnect.
	 */
	private class ConnectThread extends Thread {
		private final BluetoothSocket socket;
		private final BluetoothDevice device;
		private final Context context;

		ConnectThread(BluetoothDevice d, Context c) {
			BluetoothSocket tmp = null;
			context = c;
			device = d;

			try {
				UUID uuid = UUID.fromString("5b4b2b80-a4f3-11e6-9598-0800200c9a66");
				// From API 10 the insecure variant is used, which does not need an authenticated
				// link. Older versions only offer the secure call.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
					tmp = device.createInsecureRfcommSocketToServiceRecord(uuid);
				else
					tmp = device.createRfcommSocketToServiceRecord(uuid);
			} catch (IOException ignored) {
			}
			socket = tmp;
		}

		public void cancel() {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException ignored) {
			}
		}

		public void run() {
			// Discovery is cancelled before connecting because an active scan slows down a
			// connection attempt.
			adapter.cancelDiscovery();

			try {
				// A null socket from a failed constructor takes the same path as a failed connect.
				if (socket == null)
					throw new IOException();
				socket.connect();
			} catch (IOException e) {
				listener.showStatus(R.string.bluetooth_connect_failure);
				// On a reconnect (context present) the failure loops back into the reconnect
				// dialog on the handler thread. On a first attempt, everything is stopped and the
				// progress dialog is removed.
				if (context != null)
					handler.post(() -> showReconnectDialog(context, device));
				else {
					stop();
					if (dialog != null) {
						dialog.cancel();
						dialog = null;
					}
				}
				return;
			}

			// Cleared first so that onSocketConnected does not cancel this thread and close its
			// own socket, which is now connected.
			synchronized (BluetoothGameManager.this) {
				connectThread = null;
			}

			try {
				onSocketConnected(socket);
				listener.showStatus(R.string.bluetooth_game_start);
			} catch (Exception ignored) {
			}
			if (dialog != null) {
				dialog.cancel();
				dialog = null;
			}
		}
	}

	/**
	 * Owns the open socket: writes outgoing bytes and polls for incoming ones until the stream
	 * fails.
	 */
	private class ConnectedThread extends Thread {
		private final BluetoothSocket socket;
		private final InputStream inputStream;
		private final OutputStream outputStream;
		private String lastReceived;

		ConnectedThread(BluetoothSocket currentSocket) {
			socket = currentSocket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;

			try {
				tmpIn = socket.getInputStream();
				tmpOut = socket.getOutputStream();
			} catch (IOException ignored) {
			}

			inputStream = tmpIn;
			outputStream = tmpOut;
		}

		public void cancel() {
			try {
				if (socket != null)
					socket.close();
			} catch (IOException ignored) {
			}
		}

		/**
		 * Write errors are dropped. Only the read loop notices a broken link.
		 */
		public void write(byte[] buffer) {
			try {
				outputStream.write(buffer);
				outputStream.flush();
			} catch (IOException ignored) {
			}
		}

		/**
		 * Polls available() instead of blocking in read. The buffer grows to the largest pending
		 * count seen and is then reused, so 100 pending bytes with a 64-byte buffer give a new
		 * 100-byte buffer.
		 */
		public void run() {
			int size = 64;
			byte[] buffer = new byte[64];

			try {
				//noinspection InfiniteLoopStatement
				while (true) {
					int bytes = inputStream.available();
					if (bytes > 0) {
						if (bytes > size) {
							buffer = new byte[bytes];
							size = bytes;
						}
						bytes = inputStream.read(buffer);
						// Each read becomes one message. Nothing joins chunks the transport split,
						// or splits messages that arrived together.
						lastReceived = new String(buffer, 0, bytes);
						// Copied into a final local so the posted lambda keeps this chunk after
						// lastReceived is overwritten by the next read.
						final String received = lastReceived;
						handler.post(() -> listener.onMessage(received));
					}
				}
			} catch (IOException e) {
				try {
					inputStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				cancel();
				synchronized (BluetoothGameManager.this) {
					// The link was lost rather than replaced, so the listener is told. connectedThread
					// stays, so the ACL-disconnect receiver can still offer reconnecting.
					if (connectedThread == this)
						handler.post(() -> listener.showStatus(R.string.bluetooth_connect_failure));
				}
			}
		}
	}

	// state
	private static final int STATE_NONE = 0; // we're doing nothing
	private static final int STATE_LISTEN = 1; // now listening for incoming connections
	private static final int STATE_CONNECTING = 2; // now initiating an outgoing connection
	private static final int STATE_CONNECTED = 3; // now connected to a remote device

	public synchronized int getState() {
		return state;
	}

	public synchronized void setState(int st) {
		state = st;
	}

	private synchronized void startConnecting(BluetoothDevice device, Context context) {
		// An earlier connect attempt is only cancelled in the connecting state, but any live
		// connection is always closed. ConnectThread needs this lock before it touches shared
		// fields, so it cannot act before the state below is set.
		if (state == STATE_CONNECTING && connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		connectThread = new ConnectThread(device, context);
		connectThread.start();

		setState(STATE_CONNECTING);
	}

	/**
	 * Both worker threads call this. It closes every other thread, including the accept thread
	 * that may be the caller, so only one link exists. The connected state then ends
	 * AcceptThread's loop.
	 */
	private synchronized void onSocketConnected(BluetoothSocket socket) {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		if (serverThread != null) {
			serverThread.cancel();
			serverThread = null;
		}

		connectedThread = new ConnectedThread(socket);
		connectedThread.start();

		setState(STATE_CONNECTED);
	}

	/** Start the server, listening for connections */
	public synchronized void startListening() {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		// An existing accept thread is kept, not replaced, so repeated calls leave a single
		// listening socket.
		if (serverThread == null) {
			serverThread = new AcceptThread();
			serverThread.start();
		}
		setState(STATE_LISTEN);
	}

	/** Stop all threads */
	public synchronized void stop() {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
		if (serverThread != null) {
			serverThread.cancel();
			serverThread = null;
		}
		// STATE_NONE also makes showReconnectDialog return at once.
		setState(STATE_NONE);
	}

	/**
	 * Dropped silently when no instance exists or it is not connected. getBytes uses the platform
	 * default charset, which matches the decoding in ConnectedThread.run.
	 */
	static void sendMessage(String message) {
		if (instance != null) {
			if (instance.getState() != STATE_CONNECTED)
				return;
			ConnectedThread thread = instance.connectedThread;
			if (thread != null)
				thread.write(message.getBytes());
		}
	}

	/**
	 * Creates the instance only if the device reports Bluetooth hardware and a default adapter
	 * exists. Otherwise it shows a toast (and for a missing adapter opens Bluetooth settings) and
	 * returns false.
	 */
	private static boolean initAdapter(Context context) {
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH)) {
			Toast.makeText(context, R.string.no_bluetooth_hardware, Toast.LENGTH_LONG).show();
			return false;
		}

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Toast.makeText(context, R.string.bluetooth_connect_devices, Toast.LENGTH_LONG).show();
			Intent intent = new Intent();
			intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
			context.startActivity(intent);
			return false;
		}

		instance = new BluetoothGameManager(adapter);
		return true;
	}

	/**
	 * Returns false without starting anything when Bluetooth is off, since startSession itself
	 * always returns true.
	 */
	static boolean startHosting(Context context, GameListener listener) {
		return instance.adapter.isEnabled() && instance.startSession(context, true, listener);
	}

	static boolean startClient(Context context, GameListener listener) {
		return instance.adapter.isEnabled() && instance.startSession(context, false, listener);
	}

	/**
	 * onMessage gets peer data and also the literal "Finish" from the quit buttons. getMessageFor
	 * supplies text by index.
	 */
	interface GameListener {
		void onMessage(String message);
		void onFinished(boolean needExit);
		void showStatus(int messageId);
		String getMessageFor(int index);
	}

	/**
	 * Resets per-session fields, then either shows a non-cancelable wait dialog and listens (host)
	 * or lists bonded devices by name (client). With no bonded devices the client shows nothing
	 * yet still returns true.
	 */
	private synchronized boolean startSession(Context context, boolean host, GameListener l) {
		listener = l;
		myTurnFirst = true;
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}

		if (host) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(R.string.bluetooth_wait);
			builder.setCancelable(false);
			// Cancel destroys the whole manager, so a new session has to go through showMenu and
			// initAdapter again.
			builder.setNeutralButton(R.string.cancel, (dialogInterface, i) -> {
				destroy();
				dialogInterface.cancel();
				dialog = null;
			});
			dialog = builder.create();
			dialog.show();

			startListening();
		} else { // start client
			Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
			// Copied into a list so the clicked index maps back: item i in the dialog is
			// devices.get(i).
			ArrayList<BluetoothDevice> devices = new ArrayList<>(pairedDevices);
			if (devices.size() > 0) {
				ArrayList<String> names = new ArrayList<>();
				for (BluetoothDevice temp : devices)
					names.add(temp.getName());
				CharSequence[] itemArray = names.toArray(new CharSequence[names.size()]);

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(R.string.bluetooth_opposite);
				builder.setItems(itemArray, (dialogInterface, i) -> {
					BluetoothDevice device = devices.get(i);
					if (device != null) {
						AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
						builder2.setTitle(R.string.bluetooth_try_connect);
						builder2.setCancelable(false);
						builder2.setNeutralButton(R.string.cancel, (dialogInterface2, i2) -> {
							destroy();
							dialogInterface2.cancel();
							dialog = null;
						});
						dialog = builder2.create();
						dialog.show();

						if (adapter.isDiscovering())
							adapter.cancelDiscovery();
						// The null context marks a first attempt, so a failure stops everything
						// instead of offering a reconnect.
						startConnecting(device, null);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		return true;
	}

	static void reconnect(Context context, BluetoothDevice device) {
		if (instance != null)
			instance.showReconnectDialog(context, device);
	}

	private synchronized void showReconnectDialog(Context context, BluetoothDevice device) {
		if (state == BluetoothGameManager.STATE_NONE) // prevent dialog after hand over to computer
			return;

		// Every reconnect starts from no connection. With a null context, stopping is all this
		// does.
		stop();
		if (context == null)
			return;

		try {
			// Sleeps one second while holding the manager lock, on whatever thread called it. That
			// is the handler thread when ConnectThread posts here.
			Thread.sleep(1000);
		} catch (InterruptedException ignored) {
		}
		if (dialog != null) {
			dialog.cancel();
			dialog = null;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The first character of listener message 1 chooses the role. 'T' gets a prompt whose OK
		// starts a new connect attempt with this context, so a failure comes back here. Any other
		// value starts listening again at once.
		if (listener.getMessageFor(1).charAt(0) == 'T') {
			builder.setTitle(R.string.bluetooth_if_reconnect);
			builder.setNeutralButton(R.string.ok, (dialogInterface, i) -> {
				dialogInterface.dismiss();
				AlertDialog.Builder builder1 = new AlertDialog.Builder(context);
				builder1.setTitle(R.string.bluetooth_try_connect);
				builder1.setCancelable(false);
				builder1.setNeutralButton(R.string.quit, (dialogInterface1, i1) -> {
					dialogInterface1.cancel();
					dialog = null;
					listener.onMessage("Finish");
				});
				dialog = builder1.create();
				dialog.show();
				startConnecting(device, context);
			});
		} else {
			builder.setTitle(R.string.bluetooth_wait_reconnect);
			startListening();
		}
		builder.setCancelable(false);
		// Destroys the manager, then asks the listener for message 4 and ignores the returned
		// string.
		builder.setNegativeButton(R.string.computer_handle, (dialogInterface, i) -> {
			dialogInterface.cancel();
			dialog = null;
			destroy();
			listener.getMessageFor(4);
		});
		builder.setPositiveButton(R.string.quit, (dialogInterface, i) -> {
			dialogInterface.cancel();
			dialog = null;
			listener.onMessage("Finish");
		});
		dialog = builder.create();
		dialog.show();
	}

	private synchronized void stopDiscovery() {
		if (adapter.isDiscovering())
			adapter.cancelDiscovery();
		stop();
	}

	/**
	 * Clears the singleton after stopping, so later static calls do nothing until initAdapter runs
	 * again.
	 */
	static void destroy() {
		if (instance != null) {
			instance.stopDiscovery();
			instance = null;
		}
	}

	/**
	 * Reads the fields without taking the manager lock.
	 */
	static boolean isConnected() {
		return instance != null && instance.connectedThread != null && instance.state == STATE_CONNECTED;
	}

	private void clearFirstTurn() {
		myTurnFirst = false;
	}

	/**
	 * Marks the first turn as used, so a later host accept sends message 3 instead of 2.
	 */
	static void clearFirstTurnStatic() {
		if (instance != null)
			instance.clearFirstTurn();
	}

	/**
	 * Item 0 opens Bluetooth settings. Items 1 and 2 create the instance if needed and then host
	 * or join. When Bluetooth is off, onFinished is called with true for the host and false for
	 * the client; if initAdapter fails, neither is called.
	 */
	static void showMenu(Context context, GameListener listener) {
		new AlertDialog.Builder(context).setTitle(R.string.bluetooth_compete).setItems(R.array.bluetooth_utility_ary, (dialog, which) -> {
			switch (which) {
				case 0: {
					Intent intent = new Intent();
					intent.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
					context.startActivity(intent);
				}
				break;
				case 1:
					if ((instance != null || initAdapter(context)) && !BluetoothGameManager.startHosting(context, listener))
						listener.onFinished(true);
					break;
				case 2: // client
					if ((instance != null || initAdapter(context)) && !BluetoothGameManager.startClient(context, listener))
						listener.onFinished(false);
					break;
			}
		}).create().show();
	}
}
