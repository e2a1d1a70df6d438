/*
 * Callback interface for status codes, sent and received data as strings, card plug changes,
 * Bluetooth name and remote device reports, and connection and communication timing.
 */
package zenmeza.qpos.Controller;

import zenmeza.qpos.PosBlueTooth.DeviceBean;

public interface StatusListener {
	public void onStatus(int status); // 事件通知, ErrorCode
	
	public void onSendData(String data);
	
	public void onReceiveData(String data);
		
	public void onPlug(boolean isPlug); // 插拔卡
	
	public void LocalBTNameChanged(String name);
	
	public void RemoteBTDevice(DeviceBean RemoteDevice);
	
	public void onConnTimeConsuming(long ConnTimeConsuming); // 连接耗时统计
	
	public void onCommTimeConsuming(long COMTimeConsuming); // 通信耗时统计
}
