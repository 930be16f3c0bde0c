/*
 * Wraps a native library named LifeAPI, loaded once when the class is first initialized, and hands
 * it the names of four Java methods to call back into. The constructor starts a background DNS
 * lookup for the cloud host and then calls init, so native code is set up before that lookup may
 * have finished. Native code reports through LifeMainCallback, LifeVideoCallback,
 * LifeAudioCallback and LiveMsgCallback; the first three forward to the single listener set with
 * setLifeCallbackListener, and the last only logs. releaseInstance drops the listener, releases
 * the native side and clears the singleton, so the next getInstance builds a fresh instance.
 */
package com.garmetra.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public class LifeManager {

	// Life JOB 命令类型
	public final String LIFE_CMD_GET = "get";
	public final String LIFE_CMD_SET = "set";
	public final String LIFE_CMD_DO = "do";
	// Life HTTP CGI
	public final String LIFE_HTTP_CGI_EDILIFE = "/edilife.cgi";
	public final String LIFE_HTTP_CGI_EDILIFE_BOA = "/edilife";
	public final String LIFE_HTTP_CGI_SNAPSHOT = "/snapshot.jpg";
	public final String LIFE_HTTP_CGI_LISTALL = "/camera-cgi/admin/param.cgi?action=listall";
	public final String LIFE_HTTP_CGI_LISTALL_PNV = "/camera-cgi/pnv/param.cgi?action=listall";
	public final String LIFE_HTTP_CGI_SEND_AUDIO = "/camera-cgi/audio/transmit.cgi";
	/**
	 * The %s placeholder must be filled by string formatting before use; the request is not valid
	 * as written.
	 */
	public final String LIFE_HTTP_CGI_PAN_TILT = "/camera-cgi/com/ptz.cgi?move=%s";
	public final String LIFE_HTTP_CGI_EVENT_LIST = "/camera-cgi/getEventJPEG.cgi";
	// 版本信息
	public static final int LIFE_DEV_PTL_VER_FIRST = 10000;
	public static final int LIFE_DEV_PTL_VER_PNV_V2 = 20120;
	public static final int LIFE_DEV_PTL_VER_CLOUD_RTSP = 30000;
	public static final int LIFE_DEV_PTL_VER_PNV_V3 = 50000;
	public static final int LIFE_DEV_PTL_LIFE = 40000;
	
	// Life Tunnel 规则
	public final int LIFE_TUNNEL_RULE_AUTO = 0;
	public final int LIFE_TUNNEL_RULE_CLOUD_ONLY = 1;
	public final int LIFE_TUNNEL_RULE_P2P_ONLY = 2;
	public final int LIFE_TUNNEL_RULE_RELAY_ONLY = 3;
	public final int LIFE_TUNNEL_RULE_LAN_P2P = 4;
	public final int LIFE_TUNNEL_RULE_LAN_RELAY = 5;
	public final int LIFE_TUNNEL_RULE_LAN_ONLY = 6;
	// Life Tunnel 类型
	public final int LIFE_TUNNEL_TYPE_NONE = 0;
	public final int LIFE_TUNNEL_TYPE_LAN= 1;
	public final int LIFE_TUNNEL_TYPE_P2P = 2;
	public final int LIFE_TUNNEL_TYPE_RELAY = 3;
	public final int LIFE_TUNNEL_TYPE_IP = 4;
	// Life Tunnel 状态
	public final int LIFE_TUNNEL_STATE_CLOSED = 0;
	public final int LIFE_TUNNEL_STATE_OPENED = 1;
	public final int LIFE_TUNNEL_STATE_OPENING = 2;
	public final int LIFE_TUNNEL_STATE_CLOSING = 3;
	// Life RTP 视频格式
	public final int LIFE_RTP_VIDEO_FORAMT_BITMAP = 0;
	public final int LIFE_RTP_VIDEO_FORAMT_JPEG = 1;
	public final int LIFE_RTP_VIDEO_FORAMT_H264 = 2;
	// Life RTP 音频格式
	public final int LIFE_RTP_AUDIO_FORMAT_PCM_8000_1 = 0;
	public final int LIFE_RTP_AUDIO_FORMAT_PCM_16000_2 = 1;
	public final int LIFE_RTP_AUDIO_FORMAT_PCM_16000_1 = 2;
	public final int LIFE_RTP_AUDIO_FORMAT_AAC_16000_1 = 3;
	public final int LIFE_RTP_AUDIO_FORMAT_AAC_16000_2 = 4;
	// 音频输出格式
	public final int LIFE_AUDIO_OUT_FORMAT_PCM_8000_1_TO_GSM = 0;
	public final int LIFE_AUDIO_OUT_FORMAT_PCM_16000_1_TO_ADPCM = 1;
    public final int LIFE_AUDIO_OUT_FORMAT_PCM_8000_1_TO_MULAW = 2;
	// 云台方向
	public final int LIFE_PT_MOVE_UP = 0;
	public final int LIFE_PT_MOVE_DOWN = 1;
	public final int LIFE_PT_MOVE_LEFT = 2;
	public final int LIFE_PT_MOVE_RIGHT = 3;
	public final int LIFE_PT_MOVE_UP_LEFT = 4;
	public final int LIFE_PT_MOVE_DOWN_LEFT = 5;
	public final int LIFE_PT_MOVE_UP_RIGHT = 6;
	public final int LIFE_PT_MOVE_DOWN_RIGHT = 7;
	public final int LIFE_PT_MOVE_CENTER = 8;
	// Job 类型
	public final int LIFE_JOB_NONE = 0;
	public final int LIFE_JOB_CONNECT = 1;
	public final int LIFE_JOB_DISCONNECT = 2;
	public final int LIFE_JOB_RELEASE = 3;
	public final int LIFE_JOB_LOGIN = 10;
	public final int LIFE_JOB_CUSTOM_CGI = 11;
	public final int LIFE_JOB_SEARCH = 90;
	public final int LIFE_JOB_KEEP_ALIVE = 91;
	public final int LIFE_JOB_GET_SNAPSHOT = 100;
	public final int LIFE_JOB_START_RTSP = 101;
	public final int LIFE_JOB_STOP_RTSP = 102;
	public final int LIFE_JOB_PAN_TILT = 110;
	public final int LIFE_JOB_GET_EVENT_LIST = 111;
	public final int LIFE_JOB_GET_EVENT_FILE = 112;
	public final int LIFE_JOB_START_SEND_AUDIO = 150;
	public final int LIFE_JOB_SEND_AUDIO = 151;
	public final int LIFE_JOB_STOP_SEND_AUDIO = 152;
	// 错误码
	public final int LIFE_ERR_SUCCESS = 0;
	public final int LIFE_ERR_RELEASE = -1;
	public final int LIFE_ERR_INVLIDE_JOB = -2;
	public final int LIFE_ERR_SIZE = -3;
	public final int LIFE_ERR_INDEX = -4;
	public final int LIFE_ERR_PARSER = -5;
	public final int LIFE_ERR_FORMAT = -6;
	public final int LIFE_ERR_PNV_V1 = -7;
	
	public final int LIFE_ERR_DEVICE_NOT_FOUND = -10;
	public final int LIFE_ERR_CLOUD_NOT_FOUND = -11;
	public final int LIFE_ERR_CLOUD_NO_RESPONSE = -12;
	public final int LIFE_ERR_DEVICE_FW_OLD = -13;
	public final int LIFE_ERR_CLIENT_FW_OLD = -14;
	public final int LIFE_ERR_DEVICE_FW_UPGRADING = -15;
	
	
	public final int LIFE_ERR_TUNNEL_CLOSED = -20;
	public final int LIFE_ERR_TUNNEL_OPENED = -21;
	public final int LIFE_ERR_TUNNEL_OPENING = -22;
	public final int LIFE_ERR_TUNNEL_CLOSING = -23;
	
	public final int LIFE_ERR_CONNECTION_FAILED = -24;
	public final int LIFE_ERR_TIMEOUT = -25;
	
	public final int LIFE_ERR_PASSWORD = -30;
	public final int LIFE_ERR_CMD_NOT_SUPPORT = -31;
	public final int LIFE_ERR_TOO_MANY = -32;
	public final int LIFE_ERR_DIGEST = -33;
	public final int LIFE_ERR_JOB_RUNNING = -34;
	
	public final int LIFE_ERR_OPEN_FILE = -40;          // 打开文件失败
	public final int LIFE_ERR_FILE_INFO = -41;
	
	// 其它信息
	public final String LIFE_CLOUD_DOMAIN = "www.camera-cloud.example";
	/**
	 * Starts as a fallback address and is replaced only when the lookup thread finds an IPv4
	 * address, so on lookup failure or IPv6-only results this literal stays in use.
	 */
	public String LIFE_CLOUD_IP = "203.0.113.10";

	static {
		// A missing library is only logged, so the class still loads, and the first native call
		// then fails with UnsatisfiedLinkError instead.
		try {
			System.loadLibrary("LifeAPI");
		} 
		catch(UnsatisfiedLinkError e) {
			Log.e("LifeManager", e.getLocalizedMessage());
		}
	}
	
	public interface LifeCallbackListener {
		public void onMainEvent(String str_mac, int type, int errcode, byte[] data, int len, int param);
		public void onVideoFrame(String str_mac, byte[] data, int size, int format, int stream_id, int width, int height, long timestamp);
		public void onAudioData(String str_mac, byte[] data, int size, int format, long timestamp);
	}
	
	// 在后台线程解析云端域名，取第一个 IPv4 地址
	private void getCloudIPAddress(){
		
		// One lookup thread is started per constructed instance, and the constructor does not wait
		// for it.
		Thread thDNS = new Thread(new Runnable() {
			
			@Override
			public void run() {
				try {
					InetAddress[] iad = InetAddress.getAllByName(LIFE_CLOUD_DOMAIN);
					if(null != iad){
						for(int i = 0; i < iad.length; i++){
							InetAddress ia = iad[i];
							
							// Addresses are taken in resolver order, IPv6 entries are skipped, and
							// the loop stops at the first IPv4 match; for example, the results
							// IPv6, IPv4 A, IPv4 B yield A.
							if(ia instanceof Inet4Address){
								LIFE_CLOUD_IP = ia.getHostAddress();
								return;
							}
						}
					}
				} catch (UnknownHostException e) {
				}
			}
		});
		
		thDNS.start();
	}
	
	/**
	 * Double-checked locking on the volatile g_mgr: the unlocked test skips the lock once an
	 * instance exists, and the second test inside the lock stops two threads from both
	 * constructing one.
	 */
	public static LifeManager getInstance() {
		if (g_mgr == null) {
			synchronized (LifeManager.class) {
				if (g_mgr == null) {
					g_mgr = new LifeManager();
				}
			}
		}

		return g_mgr;
	}

	public LifeManager() {
		getCloudIPAddress();
		
		// The class path uses JNI slash form, and the four strings must match the Java callback
		// method names exactly, so renaming any of those methods breaks the native lookup.
		init("com/garmetra/sdk/LifeManager", "LifeMainCallback", "LifeVideoCallback", "LifeAudioCallback", "LiveMsgCallback");
	}
	
	public void setLifeCallbackListener(LifeCallbackListener listener) {
		m_myCallback = listener;
	}
	
	// 当 JNI 收到 SDK 数据时，会调用以下函数。
	public void LifeMainCallback(String str_mac, int type, int errcode, byte[] data, int len, int param) {
		
		String info = "";
		
		if(len != 0)
			info = new String(data, 0, len);
		
		// Events that arrive with no listener set are dropped, not queued.
		if(null != m_myCallback)
			m_myCallback.onMainEvent(str_mac, type, errcode, data, len, param);
	}

	/**
	 * Static flag shared by all instances that marks a video frame as being delivered.
	 */
	private static int m_nImgLock = 0;
	private static BitmapFactory.Options m_bmpOpt = null;
	private static Bitmap m_bmp = null;
	private InputStream m_isDatFile = null;
	
	public void LifeVideoCallback(String str_mac, byte[] data, int size, int format, int stream_id, int width, int height, long timestamp) {
		if(m_myCallback == null)
			return;

		// A frame that arrives while the previous listener call has not yet returned is dropped,
		// not delivered late.
		if(m_nImgLock != 0) return;
		m_nImgLock = 1;
		
		m_myCallback.onVideoFrame(str_mac, data, size, format, stream_id, width, height, timestamp);
		// The flag is cleared only after onVideoFrame returns normally, so if the listener throws,
		// the flag stays at 1 and later frames are skipped.
		m_nImgLock = 0;
	}

	public void LifeAudioCallback(String str_mac, byte[] data, int size, int format, long timestamp) {
		if(m_myCallback != null)
			m_myCallback.onAudioData(str_mac, data, size, format, timestamp);
	}
	
	public void LiveMsgCallback(String msg) {
		Log.i("LifeManagerSDK", msg);
	}

	private LifeCallbackListener m_myCallback = null;
	public static volatile LifeManager g_mgr;

	public String getVersion() {
		return "0.02";
	}

	public void releaseInstance() {	
		// The listener is cleared before the native release, so callbacks fired during teardown
		// reach no listener.
		m_myCallback = null;
		
		release();

		m_bmpOpt = null;
		m_bmp = null;
		
		if(m_isDatFile != null) {
			try {
				m_isDatFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Nulling the stream after close keeps a second releaseInstance call from closing it
			// again.
			m_isDatFile = null;
		}
        
		// With g_mgr null, the next getInstance runs the constructor again, which repeats the DNS
		// lookup and native init.
		g_mgr = null;
	}

	
	public native void panTilt(String direction);
	
	public native void search();	
	public native void connect(String str_mac);
	public native void connectByIP(String ip);
	public native void login(String password, String user);	
	public native void disconnect(String str_mac);	

	public native void getSnapshot(String str_mac);	
	public native void customCGI(String str_mac, String action);
	public native void getEventList(String str_mac);
	public native void getEventFile(String file_name);	
	public native void startRTSP(String str_mac);
	public native void stopRTSP(String str_mac);
	public native void startSendAudio(String str_mac, byte[] data, int size);
	public native void sendAudio(String str_mac, byte[] data, int size);
	public native void stopSendAudio(String str_mac);	
	/**
	 * The returned status is ignored by the constructor.
	 */
	private native int init(String class_name, String cb_name1, String cb_name2, String cb_name3, String cb_name4);
	private native void release();

}
