/*
 * Talks to a push notification server for the app. Each public request method builds an XML
 * parameter block with a numeric code, the push user id, the OS and the app id, then hands it to
 * send, which starts a PushThread. That thread waits for the shared static user id and push token
 * and posts the XML over HTTPS, trusting one bundled certificate. It then reads devid, status and
 * pushnum from the reply and passes the result to the registered PushCallback. The constructor
 * starts the token fetch in the background; TokenListener or the broadcast receiver fill in the
 * token later.
 */
package com.garmetra.edilife.common.epns;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.garmetra.edilife.MainApplication;
import com.garmetra.edilife.R;
import com.google.firebase.messaging.FirebaseMessaging;

import app.defaults.DeviceDefaults;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.model.AppLog;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class EPNSCls
{
	public final String host		= "push.service.example";
	private final String appId		= "YOUR_APP_ID";
	private final String os			= "ANDROID";
	/**
	 * Static, so the user id and token are shared by every instance and every request thread;
	 * initUserId fetches the id again only while it is still null.
	 */
	private static String userId;
	private static String token;
	/**
	 * Set through setCallback; while it is null, request results are dropped.
	 */
	private PushCallback callback	= null;
	private Context context;

	/**
	 * TokenListener registers this receiver when the token fetch ends with no token. It takes the
	 * token from the broadcast's TOKEN extra and then unregisters itself, so each registration
	 * handles one broadcast.
	 */
	BroadcastReceiver receiver		= new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if(intent == null)
			{
				return;
			}

			String action = intent.getAction();

			if(action.equals("com.garmetra.edilife.gcm.refresh.complete"))
			{
				token = intent.getStringExtra("TOKEN");
			}

			LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
		}
	};

	public interface PushCallback
	{
		void onResult(DeviceDefaults value);
	}

	/**
	 * Returns at once because the token request runs on a new thread, so requests made right after
	 * construction rely on PushThread waiting for the token.
	 */
	public EPNSCls(Context context)
	{
		this.context = context;
		new Thread(() -> fetchToken(context)).start();
	}

	private void initUserId()
	{
		if(userId == null)
		{
			userId = MainApplication.getPushUserId();
		}
	}

	/**
	 * Each call gets its own thread, so several requests can be in flight together and their
	 * callbacks can arrive in any order.
	 */
	private synchronized void send(String type, String name, String body)
	{
		new PushThread(type, name, body).start();
	}

	/**
	 * Returns the lowercase hex of the MD5 digest, or an empty string if MD5 is unavailable. Each
	 * char is cast to a byte, so only its low 8 bits enter the digest.
	 */
	private String md5Hex(String str)
	{
		String data = "";
		int i;
		MessageDigest md5;

		try
		{
			md5 = MessageDigest.getInstance("MD5");
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return data;
		}

		char[] charArray = str.toCharArray();
		byte[] byteArray = new byte[charArray.length];

		for(i = 0; i < charArray.length; i++)
		{
			byteArray[i] = (byte)charArray[i];
		}

		byte[] md5Bytes = md5.digest(byteArray);
		StringBuffer hexValue = new StringBuffer();

		for(i = 0; i < md5Bytes.length; i++)
		{
			int val = (md5Bytes[i]) & 0xFF;

			// Pads bytes below 16: byte 0x0A gives val 10, toHexString gives a, and the appended
			// result is 0a, which keeps the output at 32 characters.
			if(val < 16)
			{
				hexValue.append("0");
			}

			hexValue.append(Integer.toHexString(val));
		}

		data = hexValue.toString();

		return data;
	}

	/**
	 * Static accessors that PushThread uses to reach instance state.
	 */
	static PushCallback getCallback(EPNSCls epnsCls)
	{
		return epnsCls.callback;
	}

    static SSLContext getSslContext(EPNSCls epnsCls)
	{
		return epnsCls.createSslContext();
	}

	static String getUserId()
	{
		return userId;
	}

	static String getToken()
	{
		return token;
	}

	static void setToken(String token)
	{
		EPNSCls.token = token;
	}

	/**
	 * Builds a TLSv1.2 context whose trust store holds only the certificate from the raw resource,
	 * stored under alias ca in an empty key store. Returns null on any failure, and the caller
	 * then keeps the connection's default socket factory.
	 */
	private SSLContext createSslContext()
	{
		SSLContext sslContext;
		InputStream cerInput = context.getResources().openRawResource(R.raw.gsalphasha2g2r1);

		try
		{
			final CertificateFactory cf		= CertificateFactory.getInstance("X.509");
			final KeyStore keyStore			= KeyStore.getInstance(KeyStore.getDefaultType());

			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", cf.generateCertificate(cerInput));

			TrustManagerFactory tmf			= TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(keyStore);

			X509TrustManager trustManager	= (X509TrustManager)tmf.getTrustManagers()[0];
			sslContext						= SSLContext.getInstance("TLSv1.2");
			sslContext.init(null, new X509TrustManager[] { trustManager }, new SecureRandom());
			cerInput.close();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
		return sslContext;
	}

	/**
	 * Gets the user id first, then asks Firebase for a token only if none is known yet; the result
	 * arrives later in TokenListener.
	 */
	private void fetchToken(final Context context)
	{
		initUserId();

		try
		{
			if(token == null)
			{
				FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new TokenListener(this, context));
			}
		}
		catch(Exception ignored)
		{
		}
	}

	public void registerDevice(String deviceId, String username, String password)
	{
		initUserId();
		// The server receives the uppercase hex digest of username, the literal EPNS and password;
		// for example, a digest starting with 0a1b is sent as 0A1B.
		String md5 = md5Hex(username + "EPNS" + password);
		md5 = md5.toUpperCase();
		String pushData = String.format("<param><code value=\"%s\" /><uid value=\"%s\" /><devid value=\"%s\" /><os value=\"%s\" /><appid value=\"%s\" /><md5 value=\"%s\" /></param>", "9020", userId, deviceId, os, appId, md5);
		send("9020", deviceId, pushData);
	}

	public void queryPushNum()
	{
		initUserId();
		String pushData = String.format("<param><code value=\"%s\" /><uid value=\"%s\" /><os value=\"%s\" /><appid value=\"%s\" /></param>", "9070", userId, os, appId);
		// Here and in unbindAll and queryDevices the name is empty because no single device is
		// involved; the code serves both as the result type and inside the XML.
		send("9070", "", pushData);
	}

	public void unbindAll()
	{
		initUserId();
		String pushData = String.format("<param><code value=\"%s\" /><uid value=\"%s\" /><os value=\"%s\" /><appid value=\"%s\" /></param>", "9030", userId, os, appId);
		send("9030", "", pushData);
	}

	public void sendEventSound(String deviceId, String username, String password, String sound, String eventTypes)
	{
		initUserId();

		if(eventTypes == null)
		{
			// A null event list is sent as the three default types, while an empty string is sent
			// as it is.
			eventTypes = "SD;MD;PIR";
		}

		String md5 = md5Hex(username + "EPNS" + password);
		md5 = md5.toUpperCase();
		// String.format writes a still-null token as the text null, which is the form PushThread
		// later swaps for the real token.
		String pushData = String.format("<param><code value=\"%s\" /><uid value=\"%s\" /><devid value=\"%s\" /><sound value=\"%s\" /><os value=\"%s\" /><appid value=\"%s\" /><token value=\"%s\" /><md5 value=\"%s\" /><evnettype value=\"%s\" /></param>", "9010", userId, deviceId, sound, os, appId, token, md5, eventTypes);
		send("9010", deviceId, pushData);
	}

	public void deleteDevice(String deviceId, String username, String password)
	{
		initUserId();
		String md5 = md5Hex(username + "EPNS" + password);
		md5 = md5.toUpperCase();
		String pushData = String.format("<param><code value=\"%s\" /><uid value=\"%s\" /><devid value=\"%s\" /><os value=\"%s\" /><appid value=\"%s\" /><md5 value=\"%s\" /></param>", "9040", userId, deviceId, os, appId, md5);
		send("9040", deviceId, pushData);
	}

	public void queryDevices(List<String> tagsList)
	{
		initUserId();
		String pushData = String.format("<param><code value=\"%s\" /><uid value=\"%s\" /><os value=\"%s\" /><appid value=\"%s\" /></param>", "9060", userId, os, appId);

		// Tags are joined with semicolons, so [a, b, c] becomes a;b;c, and a null or empty list
		// sends an empty devid value.
		if(tagsList == null || tagsList.size() == 0)
		{
			pushData = pushData + "<devid value=\"\" />";
		}
		else
		{
			String tags = tagsList.get(0);

			for(int i = 1; i < tagsList.size(); i++)
			{
				tags = tags + ";" + tagsList.get(i);
			}

			pushData = pushData + String.format("<devid value=\"%s\" />", tags);
		}

		pushData = pushData + "</param>";
		send("9060", "", pushData);
	}

	public void setCallback(PushCallback callback)
	{
		this.callback = callback;
	}

	/**
	 * Runs one request. Name and type are copied into the result so the callback can tell which
	 * request it answers, and a set callback gets that result on the timeout, non-OK, success and
	 * exception paths alike.
	 */
	private class PushThread extends Thread
	{
		private String type;
		private String name;
		private String xml;

		public PushThread(String type, String name, String xml)
		{
			super();

			this.type = type;
			this.name = name;
			this.xml  = xml;
		}

		@Override
		public void run()
		{
			DeviceDefaults value	= new DeviceDefaults();
			value.name		        = name;
			value.type		        = type;
            // Polled every 100 ms, so the wait lasts at most about 20000 ms.
            long time				= 20000;
			AppLog.e("EPNLS m_strXML=" + xml);
			long timestart		    = System.currentTimeMillis();

			// Wait up to 20 seconds for the user id and the push token
			while((EPNSCls.getUserId() == null) || (EPNSCls.getToken() == null))
			{
				try
				{
					Thread.sleep(100);
				}
				catch(InterruptedException e)
				{
					// An interrupt does not end the wait; only the timeout or both values being
					// set ends the loop.
					e.printStackTrace();
				}

				long timenow = System.currentTimeMillis();

				if(timenow >= (timestart + time))
				{
					break;
				}
			}

			// If either value is still missing after the wait, nothing is sent and the callback
			// gets only name and type.
			if((EPNSCls.getUserId() == null) || (EPNSCls.getToken() == null))
			{
				if(EPNSCls.getCallback(EPNSCls.this) != null)
				{
					EPNSCls.getCallback(EPNSCls.this).onResult(value);
				}

				return;
			}

			try
			{
				URL url = new URL("https://" + host + ":55443/push/notify.php");
				SSLContext sc = getSslContext(EPNSCls.this);
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();

				// Without the pinned context, the platform's default trust applies.
				if(sc != null)
				{
					conn.setSSLSocketFactory(sc.getSocketFactory());
				}

				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				conn.setDoInput(true);
				conn.setDoOutput(true);
				OutputStream outputStream = conn.getOutputStream();
				// A subscribe made before the token came carries the token it waited for.
				outputStream.write(xml.replace("<token value=\"null\" />", "<token value=\"" + EPNSCls.getToken() + "\" />").getBytes());

				// A non-OK status skips parsing, so the callback receives a result holding only
				// name and type.
				if(conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				{
					InputStream inputStream = new BufferedInputStream(conn.getInputStream());
					BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
					// Only the first line of the reply is parsed, so the whole XML reply must
					// arrive on one line.
					String response = bufferedReader.readLine();
					XmlPullParser xmlPullParser = XmlPullParserFactory.newInstance().newPullParser();
					xmlPullParser.setInput(new StringReader(response));
					int eventType = xmlPullParser.getEventType();

					while(eventType != XmlPullParser.END_DOCUMENT)
					{
						String parserName = xmlPullParser.getName();

						// Values are read when each element ends. Each devid adds one tag, while
						// status and pushnum overwrite delay and state, so the last of each wins.
						if(eventType == XmlPullParser.END_TAG)
						{
							if(parserName.equals("devid"))
							{
								if(value.tags == null)
								{
									value.tags = new ArrayList<>();
								}

								value.tags.add(xmlPullParser.getAttributeValue(null, "value"));
							}
							else if(parserName.equals("status"))
							{
								value.delay = xmlPullParser.getAttributeValue(null, "value");
							}
							else if(parserName.equals("pushnum"))
							{
								value.state = xmlPullParser.getAttributeValue(null, "value");
							}
						}

						eventType = xmlPullParser.next();
					}
				}

				conn.disconnect();

                if(EPNSCls.getCallback(EPNSCls.this) != null)
				{
					EPNSCls.getCallback(EPNSCls.this).onResult(value);
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();

				if(EPNSCls.getCallback(EPNSCls.this) != null)
				{
					EPNSCls.getCallback(EPNSCls.this).onResult(value);
				}
			}
		}
	}
}
