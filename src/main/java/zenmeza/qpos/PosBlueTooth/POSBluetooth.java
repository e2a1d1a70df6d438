/*
 * Runs an Android Bluetooth RFCOMM link for a POS device as a process-wide singleton. A broadcast
 * receiver turns adapter, discovery and bond broadcasts into events, and thin wrappers cover the
 * adapter operations. Up to three worker threads do the link work: a listener accepts incoming
 * sockets, a connector dials the configured address, and a data thread reads incoming bytes into a
 * small shared queue. Every state change goes through setState, which also passes the state to
 * setEvent as POSStatus. Both the connector and the listener hand a live socket to connected(),
 * which stops the other threads before it starts the data thread. Callers set an address, then
 * write() calls Start() to connect and wait, and read() polls the queue.
 */
package zenmeza.qpos.PosBlueTooth;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;

import zenmeza.qpos.Controller.Event;
import zenmeza.qpos.Controller.StatusCode;
import zenmeza.qpos.Controller.POS;
import zenmeza.qpos.Controller.Packet;
import zenmeza.qpos.Controller.util;
import zenmeza.qpos.Record.L;
import zenmeza.qpos.Record.Lw;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;

public final class POSBluetooth extends POS{

    private static final String Tag = "BluetoothMode";    //定义Tag名
    /**
     * Guards mQueue between the data thread, read and ClearQueue; it is distinct from the instance
     * monitor held by the synchronized methods, so queue access doesn't contend with connect or
     * close.
     */
    private static final byte[] dataAcceptLock = new byte[0];    //定义锁对象  同步用

    /**
     * Target MAC as given to SetBlueToothAddress; Start passes its text to connect, which
     * validates it.
     */
    private StringBuilder mBtAddress = new StringBuilder();

    /**
     * When false, startAcceptListen returns at once, so failed connects and lost links don't fall
     * back to listening.
     */
    private boolean isAccept = false;    //是否监听服务器

    private Context mContext;

    /**
     * One of the StatusCode STATE_* values; after construction it is written only through
     * setState, while getState and the worker threads read it.
     */
    private int mState;    //定义蓝牙连接状态

    /**
     * Number of polling rounds Start makes while waiting for a connection, each sleeping
     * SleepTime; setConnectTimer stores ten rounds per unit.
     */
    private int mConnectWaitTime = 200;

    private static POSBluetooth posBluetooth = null;    //定义单例  若是蓝牙适配器获取成功则创建POSBluetooth对象posBluetooth

    private static BluetoothAdapter mAdapter;    //定义蓝牙适配器

    private AcceptThread mAcceptThread;    //定义监听线程
    private ConnectThread mConnectThread;    //定义连接线程
    private ConnectedThread mConnectedThread;    //定义数据处理线程

    /**
     * The data thread trims the queue while it holds more than this many frames and then offers
     * one more, so at most two frames are ever queued.
     */
    private static final int mQueueSize = 1;
    private Queue<byte[]> mQueue;

    /**
     * Both the listening socket and the outgoing socket use this UUID, so both ends must agree on
     * it.
     */
    private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Only getInstance calls this, and only after it has a non-null adapter.
     */
    private POSBluetooth() {
        mState = StatusCode.STATE_NONE;  //将状态设置成无连接
        mQueue = new LinkedList<byte[]>();
    }

    /**
     * POSBluetooth实例化入口
     *
     * @return 对象实例。获取蓝牙适配器失败时为null。
     */
    public static synchronized POSBluetooth getInstance()
    {
        //是否已有单例实例化，不是则进入 是则返回原有
        if (posBluetooth == null){
            // The adapter is fetched only while no instance exists; if it is null, nothing is
            // created and the next call tries again, and Destroy clears both fields so the call
            // after it rebuilds.
            mAdapter = BluetoothAdapter.getDefaultAdapter();    //获取蓝牙适配器
            if (mAdapter != null) {
                posBluetooth = new POSBluetooth();  //创建POSBluetooth对象posBluetooth
            }
        }
        return posBluetooth;
    }

    /**
     * The base listener is set before the null-context check, so it receives the arguments even
     * when this returns false; any earlier registration of mBtReceiver is removed first, and
     * failures there are only logged.
     */
    @Override
    public boolean setListener(Context context, Event events) {
        super.setListener(context, events);
        boolean isReceiver = false;
        if (context == null) {
            return isReceiver;
        }
        if (mContext != null) {
            try {
                mContext.unregisterReceiver(mBtReceiver);
            } catch (Exception e) {
                L.e("蓝牙注销广播崩溃");
            }
        }

        mContext = context;
        try {
            IntentFilter mBluetoothFilter = new IntentFilter();
            mBluetoothFilter.addAction(BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED);
            mBluetoothFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mBluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
            mBluetoothFilter.addAction(BluetoothDevice.ACTION_FOUND);
            mBluetoothFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
            mBluetoothFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            // Registers with high priority so this receiver is among the first to get these
            // broadcasts.
            mBluetoothFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
            mContext.registerReceiver(mBtReceiver, mBluetoothFilter);
            isReceiver = true;

            // ACTION_STATE_CHANGED arrives only on a change, so the current on/off state is
            // reported here once the receiver is in place.
            if (isBTEnabled()) {
                setEvent(POSStatus, StatusCode.BT_STATE_ON);
            } else {
                setEvent(POSStatus, StatusCode.BT_STATE_OFF);
            }
        } catch (Exception e) {
            L.e("蓝牙注册广播异常！");
        }
        return isReceiver;
    }

    /**
     * Unregisters the receiver before clearing mContext and calling the base; getBTVersion reports
     * "unknown" until a context is set again.
     */
    @Override
    public void CancelListener() {
        if (mContext != null) {
            try {
                mContext.unregisterReceiver(mBtReceiver);
            } catch (Exception e) {
                L.e("蓝牙注销广播异常！");
            }
        }
        mContext = null;
        super.CancelListener();
    }

    /**
     * Maps each registered broadcast to an event: a local name change sends the new name, adapter
     * and bond state values are translated to StatusCode equivalents with unknown values sent as
     * STATE_UNKNOWN, and each found device becomes a DeviceBean sent as RemoteBTDevice.
     */
    private BroadcastReceiver mBtReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_LOCAL_NAME_CHANGED.equals(action)) {
                String BtName = intent.getStringExtra(BluetoothAdapter.EXTRA_LOCAL_NAME);
                setEvent(LocalBTNameChanged, BtName);
            } else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                int bluetoothState = intent.getExtras().getInt(BluetoothAdapter.EXTRA_STATE);
                switch (bluetoothState) {
                    case BluetoothAdapter.STATE_OFF:
                        setEvent(POSStatus, StatusCode.BT_STATE_OFF);
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        setEvent(POSStatus, StatusCode.BT_STATE_TURNING_ON);
                        break;
                    case BluetoothAdapter.STATE_ON:
                        setEvent(POSStatus, StatusCode.BT_STATE_ON);
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        setEvent(POSStatus, StatusCode.BT_STATE_TURNING_OFF);
                        break;
                    default:
                        setEvent(POSStatus, StatusCode.STATE_UNKNOWN);
                        break;
                }
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                setEvent(POSStatus, StatusCode.BT_DISCOVERY_STARTED);
            }
            else if(BluetoothDevice.ACTION_FOUND.equals(action)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                DeviceBean mDevice = new DeviceBean(device.getName(), device.getAddress(),
                        device.getBondState(), intent.getExtras().getShort(BluetoothDevice.EXTRA_RSSI));
                setEvent(RemoteBTDevice, mDevice);
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                setEvent(POSStatus, StatusCode.BT_DISCOVERY_FINISHED);
            }
            else if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                int bondState = intent.getExtras().getInt(BluetoothDevice.EXTRA_BOND_STATE);
                switch (bondState) {
                    case BluetoothDevice.BOND_NONE:
                        setEvent(POSStatus, StatusCode.BT_BOND_NONE);
                        break;
                    case BluetoothDevice.BOND_BONDING:
                        setEvent(POSStatus, StatusCode.BT_BOND_BONDING);
                        break;
                    case BluetoothDevice.BOND_BONDED:
                        setEvent(POSStatus, StatusCode.BT_BOND_BONDED);
                        break;
                    default:
                        setEvent(POSStatus, StatusCode.STATE_UNKNOWN);
                    break;
                }
            }
        }
    };

    /**
     * enable() only starts the switch, so the ON event comes later through the receiver; when
     * Bluetooth is already on no broadcast will follow, so the event is raised here.
     */
    @Override
    public boolean OpenBT() {
        boolean isopen = false;
        if (!isBTEnabled()) {
            isopen = mAdapter.enable();
        } else {
            isopen = true;
            setEvent(POSStatus, StatusCode.BT_STATE_ON);
        }

        return isopen;
    }

    @Override
    public boolean isBTEnabled() {
        return mAdapter.isEnabled();
    }

    @Override
    public DeviceBean getLocalBTDevice() {
        // Bond state is filled with Integer.MIN_VALUE, outside BluetoothDevice's bond constants,
        // and RSSI with 0.
        return new DeviceBean(mAdapter.getName(), mAdapter.getAddress(),
                Integer.MIN_VALUE, 0);
    }

    @Override
    public String getBTVersion() {
        // Reports "4.0" only when a context is set and the device declares Bluetooth LE; otherwise
        // "unknown".
        String mVersion = "unknown";
        if (mContext != null) {
            if (mContext.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH_LE)) {
                mVersion = "4.0";
            }
        }
        return mVersion;
    }

    /**
     * Close runs first so threads and sockets are torn down before the adapter is disabled; as
     * with OpenBT, the OFF event is raised here only when no broadcast will follow.
     */
    @Override
    public boolean CloseBT() {

        boolean isclose = false;
        if (isBTEnabled()) {
            Close();// 关闭蓝牙连接
            isclose = mAdapter.disable();
        } else {
            isclose = true;
            setEvent(POSStatus, StatusCode.BT_STATE_OFF);
        }
        return isclose;
    }

    @Override
    public boolean startBTDiscovery() {
        // A running discovery is cancelled before a new one starts, so repeated calls restart the
        // scan; results arrive as ACTION_FOUND events.
        boolean isstartDiscovery = false;
        if (!isBTEnabled()) {
            return isstartDiscovery;
        }
        if (mAdapter.isDiscovering()) {
            mAdapter.cancelDiscovery();
        }
        isstartDiscovery = mAdapter.startDiscovery();
        return isstartDiscovery;
    }

    @Override
    public boolean isBTDiscovering() {
        boolean isDiscovery = false;
        if (!isBTEnabled()) {
            return isDiscovery;
        }
        isDiscovery = mAdapter.isDiscovering();
        return isDiscovery;
    }

    @Override
    public ArrayList<DeviceBean> getBTBondedDevices() {
        ArrayList<DeviceBean> mDeviceInfos = new ArrayList<DeviceBean>();
        if (!isBTEnabled()) {
            return mDeviceInfos;
        }
        Set<BluetoothDevice> pairedDevices = mAdapter.getBondedDevices();
        if (pairedDevices != null) {
            DeviceBean mDevice;
            for (BluetoothDevice device : pairedDevices) {
                mDevice = new DeviceBean(device.getName(),
                        device.getAddress(), device.getBondState(), 0);
                mDeviceInfos.add(mDevice);
            }
            return mDeviceInfos;
        } else {
            return mDeviceInfos;
        }
    }
    /**
     * Returns false for a disabled adapter, a malformed MAC or no device; the current link is
     * closed before removing the bond, then the result of ClsUtils.removeBond is returned.
     */
    @Override
    public boolean removeBonded(String MAC){
        if (!isBTEnabled()) {
            return false;
        }
        if (!BluetoothAdapter.checkBluetoothAddress(MAC)) {
            return false;
        }
        BluetoothDevice device = mAdapter.getRemoteDevice(MAC);
        if (device == null) {
            return false;
        }
        Close();

        return ClsUtils.removeBond(device.getClass(), device);
    }

    /**
     * Stops and returns false at the first invalid address or missing device, leaving later bonds
     * in place; the result of each removal is ignored, and an empty bonded list returns true.
     */
    @Override
    public boolean removeAllBonded() {
        if (!isBTEnabled()) {
            return false;
        }

        Close();

        BluetoothDevice device;

        ArrayList<DeviceBean> mDeviceInfos = getBTBondedDevices();// 获取已经配对的蓝牙设备

        for (DeviceBean mDevice : mDeviceInfos) {
            if (!BluetoothAdapter.checkBluetoothAddress(mDevice.getAddress())) {
                return false;
            }
            device = mAdapter.getRemoteDevice(mDevice.getAddress());
            if (device == null) {
                return false;
            } else {
                ClsUtils.removeBond(device.getClass(), device);
            }
        }

        return true;
    }

    /**
     * Returns true when no discovery is running and false when the adapter is off.
     */
    @Override
    public boolean cancelBTDiscovery() {
        boolean isDiscovery = false;
        if (!isBTEnabled()) {
            return isDiscovery;
        }
        if (mAdapter.isDiscovering()) {
            isDiscovery = mAdapter.cancelDiscovery();
        } else {
            isDiscovery = true;
        }
        return isDiscovery;
    }

    /**
     * The flag is stored before startAcceptListen runs because that method checks it and does
     * nothing when it is false.
     */
    @Override
    public synchronized void setBTAccept(boolean isAccept) {
        this.isAccept = isAccept;
        if (isAccept) {
            startAcceptListen();
        } else {
            cancelAccept();
        }
    }

    /**
     * Synchronized on the instance, so state writes serialize with connect, connected and the
     * worker threads' handover blocks; every transition is logged and reported.
     */
    private synchronized void setState(int state) {
        L.e("before:" + mState + "~after:" + state);
        mState = state;
        setEvent(POSStatus, state);
    }

    /**
     * Return the current connection state. */
    @Override
    public int getState() {
        return mState;
    }

    /**  启动监听    */
    private synchronized void startAcceptListen() {
        L.e("BT startAcceptListen is:" + isAccept);
        if (isAccept == false) {
            return;
        }

        // 取消连接线程
        cancelConnect();

        // 取消数据线程
        cancelConnected();

        // 设置状态为等待连接
        setState(StatusCode.STATE_LISTEN);

        // 如果监听线程是空则启动
        if (mAcceptThread == null) {
            mAcceptThread = new AcceptThread();
            mAcceptThread.start();
        }
    }

    /**
     * 连接一台蓝牙设备
     *
     * @param address
     *            蓝牙设备mac地址
     * @return 适配器获取蓝牙设备的错误信息
     */
    private synchronized int connect(String address) {

        L.e("BT connecting to: " + address);

        /** 判断蓝牙地址 */
        if (false == BluetoothAdapter.checkBluetoothAddress(address)) {
            return StatusCode.BT_ADDRESS_ERROR;
        }

        BluetoothDevice device = mAdapter.getRemoteDevice(address);
        if (device == null) {
            return StatusCode.BT_DEVICE_NULL;
        }

        /** 创建连接我们相应蓝牙服务的请求 */
        if (mState == StatusCode.STATE_CONNECTING) {
            cancelConnect();
        }
        cancelConnected();

        // The thread starts before the state becomes CONNECTING, but this method holds the
        // monitor, so the thread's setState and its synchronized handover check can't run until
        // CONNECTING is set.
        mConnectThread = new ConnectThread(device);
        mConnectThread.start();

        setState(StatusCode.STATE_CONNECTING);
        return StatusCode.STATE_CONNECTING;
    }

    /**
     * 连接完成后，启动Connected 线程来管理和控制BluetoothSocket连接
     */
    private synchronized void connected(BluetoothSocket socket,
                                        BluetoothDevice device) {
        L.e("BT connected to: " + device.getAddress());

        /** 退出连接线程 */
        cancelConnect();

        /** 退出数据线程 */
        cancelConnected();

        /** 退出监听线程 */
        cancelAccept();

        // 设置我们的设备服务，我们已成功连接。
        setState(StatusCode.STATE_CONNECTED);

        // 开启管理蓝牙连接通信(发送和接收)
        mConnectedThread = new ConnectedThread(socket);
        mConnectedThread.start();
    }

    /**
     * Always returns true without validating addr; a bad address shows up later as
     * BT_ADDRESS_ERROR from Start.
     */
    @Override
    public boolean SetBlueToothAddress(String addr) {
        //先关闭已有的连接
        Close();
        //设置新的蓝牙地址
        mBtAddress.setLength(0);
        mBtAddress.append(addr);
        L.e("设置的蓝牙地址："+mBtAddress.toString());
        return true;
    }

    /**
     * Accepts 1 to 1800 and keeps ten polling rounds per unit, so 30 gives 300 rounds of SleepTime
     * each.
     */
    @Override
    public boolean setConnectTimer(int timeout){
        if(timeout<=0 || timeout>1800){
            return  false;
        }
        mConnectWaitTime = timeout*10;
        return true;
    }

    /**
     * Returns at once when already connected. Otherwise it starts a connect and polls the state
     * without holding the monitor, so the worker threads can update it; any state other than
     * CONNECTING ends the wait.
     */
    @Override
    protected int Start() {
        int result = StatusCode.STATE_CONNECTED;
        if (StatusCode.STATE_CONNECTED != getState()) {
            L.e("连接的蓝牙地址："+mBtAddress.toString());
            result = connect(mBtAddress.toString());
            //连接不成功直接返回相应的错误
            if (StatusCode.STATE_CONNECTING != result) {
                return result;
            }

            //等待连接成功
            for (int i = 0; i < mConnectWaitTime; i++) {
                L.e("BT STATE_CONNECTING");
                if (StatusCode.STATE_CONNECTED == getState()) {
                    return StatusCode.STATE_CONNECTED;
                }
                // A failed connect sets DISCONNECT and may then move to LISTEN or NONE; any of
                // these ends the wait with STATE_DISCONNECT.
                if (StatusCode.STATE_CONNECTED != getState()
                        && StatusCode.STATE_CONNECTING != getState()) {
                    return StatusCode.STATE_DISCONNECT;
                }
                // If the sleep reports failure, the pending attempt is closed and
                // CONNECTING_INTERRUPTED is returned.
                if (!sleep_ms(SleepTime)) {
                    Close();
                    return StatusCode.CONNECTING_INTERRUPTED;
                }
            }
            // After mConnectWaitTime rounds, the still-running connect thread is stopped before
            // reporting CONNECTING_TIMEOUT.
            Close();
            return StatusCode.CONNECTING_TIMEOUT;
        }
        return result;
    }

    /**  关闭所有线程，并将状态变为空闲 */
    @Override
    public synchronized void Close() {
        L.e("stop all Thread");

        // 关闭连接线程
        cancelConnect();

        // 关闭数据线程
        cancelConnected();

        cancelAccept();

        ClearQueue();

        cancelBTDiscovery();

        // 设置状态为空闲
        setState(StatusCode.STATE_NONE);
    }

    @Override
    public void Destroy() {
        super.Destroy();
        mAdapter = null;
        posBluetooth = null;
    }

    /**
     * Start may block for the whole wait and its result isn't returned here; the state is checked
     * under the monitor, and the thread reference is copied there so the write runs outside the
     * lock. Returns STATE_DISCONNECT when not connected, otherwise the thread's result.
     */
    @Override
    public int write(byte[] out, int verify_mode, int flag,boolean isGive) {
        ConnectedThread connectedThread;

        Start();

        synchronized (this) {
            if (mState != StatusCode.STATE_CONNECTED) {
                L.e("Write to NOT connected BT, ignored");
                return StatusCode.STATE_DISCONNECT;
            }
            connectedThread = mConnectedThread;
        }

        return connectedThread.write(out, verify_mode);
    }

    /**
     * Doesn't block: returns the bytes of RECEIVE_DISCONNECT when not connected, null when nothing
     * is queued, and otherwise the oldest queued frame, so callers must poll.
     */
    @Override
    public byte[] read() {
        if (StatusCode.STATE_CONNECTED != getState()) {
            L.e("Bluetooth DISCONNECT!");
            return util.IntToHex(StatusCode.RECEIVE_DISCONNECT);
        }

        synchronized (dataAcceptLock) {
            if (mQueue.size() > 0) {
                return mQueue.poll();
            } else {
                return null;
            }
        }
    }

    /**  关闭连接线程    */
    private void cancelConnect() {
        if (mConnectThread != null) {
            mConnectThread.cancel();
            mConnectThread = null;
        }
    }

    /** 关闭数据线程   */
    private void cancelConnected() {
        if (mConnectedThread != null) {
            mConnectedThread.cancel();
            mConnectedThread = null;
        }
    }

    /** 关闭监听线程   */
    private void cancelAccept() {
        if (mAcceptThread != null) {
            mAcceptThread.cancel();
            mAcceptThread = null;
        }
    }

    /**
     * Called from the data thread, Close and write, so it takes the queue lock.
     */
    private void ClearQueue() {
        synchronized (dataAcceptLock) {
            mQueue.clear();
        }
    }

    /** 内部类 等待连接   */
    private class AcceptThread extends Thread {

        // 服务器蓝牙 socket
        private final BluetoothServerSocket mBtServerSocket;

        // Socket接收请求
        @SuppressLint("NewApi")
        public AcceptThread() {
            L.e("Accept create");
            BluetoothServerSocket tmp = null;

            /**  创建一个新的侦听服务器socket	 */
            try {
               // Secure or insecure listening follows BluetoothTypeAdapter.isSecure(); if creation
               // throws, the socket stays null and run exits without looping.
               if(BluetoothTypeAdapter.isSecure()){
                   tmp = mAdapter.listenUsingRfcommWithServiceRecord(Tag, MY_UUID);
               }else{
                   tmp = mAdapter.listenUsingInsecureRfcommWithServiceRecord(Tag, MY_UUID);
               }
            } catch (IOException e) {
                L.e("Accept not created");
            }
            mBtServerSocket = tmp;
        }

        @Override
        public void run() {
            L.e("Accept BEGIN");
            // 未连接时持续接收连接请求
            BluetoothSocket mBtSocket = null;
            // Loops until a link exists; accept() blocks, and an IOException, including the one
            // from cancel closing the socket, ends the thread.
            while (mBtServerSocket != null && mState != StatusCode.STATE_CONNECTED) {
                try {
                    // 这是一个阻塞调用，并且只会返回一个成功的连接或者一个例外
                    mBtSocket = mBtServerSocket.accept();
                } catch (IOException e) {
                    L.e("accept() failed");
                    break;
                }

                /** 如果连接被接收，启动数据线程 */
                if (mBtSocket != null) {
                    synchronized (POSBluetooth.this) {
                        // In NONE or CONNECTED the new socket is refused and closed; in LISTEN,
                        // CONNECTING or DISCONNECT it is handed to connected, which also stops a
                        // pending outgoing attempt and sets CONNECTED, ending this loop.
                        switch (mState) {
                            case StatusCode.STATE_NONE:
                            case StatusCode.STATE_CONNECTED:
                                // 终止新socket
                                try {
                                    mBtSocket.close();
                                } catch (IOException e) {
                                    L.e("Could not close unwanted ServerSocket");
                                }
                                break;
                            case StatusCode.STATE_LISTEN:
                            case StatusCode.STATE_CONNECTING:
                            case StatusCode.STATE_DISCONNECT:
                                connected(mBtSocket, mBtSocket.getRemoteDevice());
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            L.e("END AcceptThread");
        }

        public void cancel() {
            L.e("cancel AcceptThread");
            try {
                if (mBtServerSocket != null)
                    mBtServerSocket.close();
            } catch (IOException e) {
                L.e("close() of server failed");
            }
        }
    }

    /**
     * 内部类 他是BluetoothSocket类型 实现对其他设备的请求服务。
     */
    private class ConnectThread extends Thread {
        // 远程socket
        private final BluetoothSocket mBtSocket;
        private final BluetoothDevice mBtDevice;
        private volatile boolean cancelled = false;

        @SuppressLint("NewApi")
        public ConnectThread(BluetoothDevice device) {
            L.e("Connect create");
            mBtDevice = device;
            BluetoothSocket tmp = null;

            /** 获取BluetoothSocket用于连接的BluetoothDevice */
            try {
               // Uses the same secure or insecure choice as the listener so both ends match.
               if(BluetoothTypeAdapter.isSecure()){
                   tmp = device.createRfcommSocketToServiceRecord(MY_UUID);
               }else{
                   tmp = device.createInsecureRfcommSocketToServiceRecord(MY_UUID);
               }

            } catch (IOException e) {
                L.e("Connect sockets not created");
            }
            mBtSocket = tmp;
        }

        @Override
        public void run() {
            L.e("Connect BEGIN");
            // A discovery running alongside a connection attempt slows it, so it is stopped first.
            mAdapter.cancelDiscovery();

            /** 连接构建的BluetoothSocket */
            try {
                // Blocks until connected or failed; cancel aborts it by closing the socket.
                mBtSocket.connect();
            } catch (IOException e) {
                // A cancelled attempt leaves the state to whoever cancelled it.
                if (cancelled) {
                    return;
                }
                // The failure path falls through to the block below, where the state is DISCONNECT
                // or LISTEN rather than CONNECTING, so connected is not called. startAcceptListen
                // switches to listening only when isAccept is set.
                setState(StatusCode.STATE_DISCONNECT);
                L.e("Connection Failed is:Connect socket failed");
                /** 关闭socket */
                try {
                    mBtSocket.close();
                } catch (IOException e2) {
                    L.e("Could not close unwanted Socket");
                }

                /** 开始监听socket */
                startAcceptListen();
            }

            // Hands over only if the state is still CONNECTING, so a Close or another connection
            // made meanwhile takes precedence.
            synchronized (POSBluetooth.this) {
                if (StatusCode.STATE_CONNECTING == POSBluetooth.this.getState()) {
                    mConnectThread = null;
                    // 启动该连接的数据线程
                    connected(mBtSocket, mBtDevice);
                }
            }
        }

        public void cancel() {
            L.e("cancel ConnectThread");
            cancelled = true;
            try {
                mBtSocket.close();
            } catch (IOException e) {
                L.e("Connect socket disconnect failed");
            }
        }
    }

    /** 内部类 主要实现信息交互  */
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mSocket;
        private final InputStream mInStream;
        private final OutputStream mOutStream;
        private final ByteArrayOutputStream mBTbuffer;
        private int verify_mode;
        private volatile boolean cancelled = false;

        public ConnectedThread(BluetoothSocket socket) {
            L.e("Connected create");
            mSocket = socket;
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            /** 获取BluetoothSocket 输入和输出流 */
            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                L.e("Connected sockets not created");
            }

            mInStream = tmpIn;
            mOutStream = tmpOut;
            mBTbuffer = new ByteArrayOutputStream();
        }

        @Override
        public void run() {
            L.e("BEGIN Connected");
            // Reads at most 100 bytes at a time; longer frames build up in mBTbuffer over several
            // reads.
            byte[] buffer = new byte[100];
            int ends = -1;

            /** 持续收听InputStream数据 */
            while (true) {
                try {
                    if ((ends = mInStream.read(buffer)) != -1) {
                        byte[] tem;
                        mBTbuffer.write(buffer,0,ends);
						tem = mBTbuffer.toByteArray();
						L.e(util.byteArray2Hex(tem));
                        // 需要校验且数据帧长度不完整时继续接收
                        if (verify_mode != Packet.NO_Verify_NO_LENGTH
                                && !Packet.BaseValidLength(tem)) {
                            continue;
                        }
                    } else {
                        throw new IOException("end of stream");
                    }
                    synchronized (dataAcceptLock) {
                        // With [A, B] queued, A is dropped and C added, leaving [B, C]; read then
                        // returns B first.
                        while (mQueue.size() > mQueueSize) {
                            L.e("POLL:" + mQueue.poll());
                        }
                        mQueue.offer(mBTbuffer.toByteArray());
                    }
                    String msg = util.byteArray2Hex(mBTbuffer.toByteArray());
                    // Reset after queuing so the next frame starts from an empty buffer.
                    mBTbuffer.reset();
                    Lw.WriteLog(mContext, "READ："+msg);
                    L.e("READ:" + msg);
                } catch (IOException e) {
                    // On a read failure or the end of the stream, mark the link lost, discard
                    // partial and queued data, and fall back to listening if it is enabled. The
                    // thread then ends; after cancel it ends at once.
                    if (cancelled) {
                        break;
                    }
                    setState(StatusCode.STATE_DISCONNECT);
                    L.e("Connection Lost is:Connected socket failed-->read");
                    mBTbuffer.reset();
                    ClearQueue();

                    // 开始监听socket
                    startAcceptListen();
                    break;
                }
            }
        }

        /**
         * 将数据写到连接和共享发件人的输出流
         *
         * @param buffer
         *            要写入的字节
         */
        public int write(byte[] buffer, int verify_mode) {
            // Clears partial bytes and queued frames before sending so leftovers from an earlier
            // exchange aren't taken as this reply; returns 0 on success or SEND_FAIL, leaving the
            // link state unchanged.
            try {
                mBTbuffer.reset();
                ClearQueue();
                L.e("开始发送数据");
                mOutStream.write(buffer);
                this.verify_mode = verify_mode;
            } catch (IOException e) {
                L.e("Connected socket failed-->write");
                return StatusCode.SEND_FAIL;
            }
            return 0;
        }

        /**
         * Sets the flag before closing, so the read that then fails ends the thread without
         * reporting a lost link or restarting listening.
         */
        public void cancel() {
            L.e("cancel ConnectedThread");
            cancelled = true;
            try {
                mSocket.close();
            } catch (IOException e) {
                L.e("Connected socket disconnect failed");
            }
        }
    }
}
