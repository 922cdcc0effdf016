/*
 * Keeps the device connected to an MQTT broker under an account from system settings, subscribes
 * to account-wide, group and per-device topic trees, and dispatches each incoming message by the
 * topic text after those prefixes. MQTTThread polls every three seconds and drives the status
 * machine in mMqttStatus, connecting, retrying and applying the changes that the settings
 * ContentObserver only flags. Handlers store text messages in system settings, relay
 * remote-control requests to a local HTTP API and publish its reply, set the play group, or
 * broadcast an upload intent. MsgUpdateJob runnables on a separate handler thread republish stored
 * messages as retained.
 */
package com.sollario.qjetty;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.RouteInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.SystemProperties;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.sollario.common.MqttTextMsgUtils;
import com.sollario.qjetty.apputils.ConstantData;
import com.sollario.qjetty.apputils.PropertyUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONObject;

/**
 * A started service: onBind returns null so it cannot be bound, and onStartCommand returns
 * START_STICKY so the system restarts it after killing the process.
 */
public class MQTTService extends Service {
	private static final String TAG = MQTTService.class.getSimpleName();
	private static final boolean DEBUG = true;

    private MqttAndroidClient mMqttAndroidclient = null;
    /**
     * Broker URI comes from a system property with a built-in fallback; it is read once when the
     * service object is constructed, so a changed property only takes effect when a new instance
     * is created.
     */
    final String mServerUri = SystemProperties.get("persist.sys.qbic-mqtt-server", "tcp://mqtt.broker.example:1883");
    /**
     * The serial number from the ro.serialno property is both the MQTT client id and the last
     * level of the per-device, status, info and rcc-response topics.
     */
    private final String mSerialno = getSerialNumber();
    private final String mClientId = mSerialno;
    private String mMqttUserName;
    /**
     * Kept as a char array because MqttConnectOptions.setPassword takes one; onCreate fills it
     * from a global setting or, when that is empty, from the product name.
     */
    private char[] mMqttPassword;
    /**
     * One options object is reused for every connect and reconnect; each connect path resets its
     * will to the current account's status topic before connecting.
     */
    MqttConnectOptions mMqttConnectOptions = new MqttConnectOptions();

    /**
     * Pending MsgUpdateJob instances, guarded by synchronizing on the list itself; a job is added
     * when posted to mTopicUpdateHandler and removed either by the job after it runs or by
     * handleTextMsg when a message on the same topic arrives.
     */
    private final ArrayList<MsgUpdateJob> mMsgUpdateJobList = new ArrayList<MsgUpdateJob>();
    /**
     * Created in onStartCommand; handleTextMsg, updateDeviceMessage and reconnect post to
     * mTopicUpdateHandler, so they depend on onStartCommand having run first.
     */
    private HandlerThread mTopicUpdateHandlerThread = null;
    private Handler mTopicUpdateHandler = null;

	/**
	 * Set by the ContentObserver and cleared by MQTTThread once the change is applied; the
	 * observer skips a flag that is already set, so repeated changes collapse into one pending
	 * update.
	 */
	private volatile boolean isAccountChanged = false;
	private volatile boolean isGroupChanged = false;
	private volatile boolean isPlayerNameChanged = false;
    /**
     * True until the first non-automatic connectComplete, which replays stored device messages
     * once through updateDeviceMessage.
     */
    private volatile boolean isFirstConnect = true;
	/**
	 * Values currently in effect for building topics; they lag the settings until MQTTThread
	 * applies a flagged change, so the prefixes used to classify messages match the live
	 * subscriptions.
	 */
	private volatile String mAccount;
	private volatile String mGroup;
	private volatile String mPlayerName;

	/**
	 * Result of getTopicSet for an incoming topic; getMqttMessageKey turns it into a settings-key
	 * suffix of _all, _group or nothing for the device set.
	 */
	private final static int INT_TOPIC_SET_UNKNOW = -1;
	private final static int INT_TOPIC_SET_ALL = 0;
	private final static int INT_TOPIC_SET_GROUP = 1;
	private final static int INT_TOPIC_SET_DEV = 2;

	// mqtt message type
	private final static String STR_TYPE_GROUP = "play_group";
	/**
	 * Topic suffixes after a subscription prefix that handleMessage dispatches on; the text types
	 * contain a slash, so for example "acct/all/textmsg/1000" yields the type "textmsg/1000".
	 */
	private final static String STR_TYPE_UPLOAD_FILES = "uploadfiles";
	private final static String STR_TYPE_TEXTMSG_PRIORITY_1000 = "textmsg/1000";
	private final static String STR_TYPE_TEXTMSG_PRIORITY_2000 = "textmsg/2000";
	private final static String STR_TYPE_TEXTMSG_PRIORITY_3000 = "textmsg/3000";
	private final static String STR_TYPE_RCC = "rcc";

	/**
	 * Shared listener for every connect call. On success it enables an in-memory disconnected
	 * buffer of up to 100 messages in which new publishes fail once it is full, rather than the
	 * oldest being dropped; on failure it sets FAILED so MQTTThread retries.
	 */
	private IMqttActionListener mMqttActionListener = new IMqttActionListener() {
		@Override
		public void onSuccess(IMqttToken asyncActionToken) {
	        Log.v(TAG,"Action onSuccess --msgId:" + asyncActionToken.getMessageId());
			if (null != asyncActionToken.getTopics()) {
				for (int i = 0; i < asyncActionToken.getTopics().length; i++) {
					Log.v(TAG, "topic" + i + ":" + asyncActionToken.getTopics()[i]);
				}
			}

			DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
			disconnectedBufferOptions.setBufferEnabled(true);
			disconnectedBufferOptions.setBufferSize(100);
			// Not persisted, so messages queued while offline are lost if the process dies.
			disconnectedBufferOptions.setPersistBuffer(false);
			disconnectedBufferOptions.setDeleteOldestMessages(false);
			if (mMqttAndroidclient != null) {
				mMqttAndroidclient.setBufferOpts(disconnectedBufferOptions);
			}
		}

		// The status changes only while the client is still disconnected, so a late failure
		// callback cannot demote a connection that has since come up.
		@Override
		public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
			Log.v(TAG, "Failed to connect to: " + mServerUri + " exception:" + Log.getStackTraceString(exception));
			if (mMqttAndroidclient != null && !mMqttAndroidclient.isConnected()) {
				mMqttStatus.set(INT_STATUS_FAILED);
			}
		}
	};

	// mqtt key
	private static final String KEY_MQTT_TEXTMSG_1000 = "mqtt_msg_1000";
	/**
	 * Settings keys holding the latest text message of each priority; the bare key is for the
	 * per-device topic, and the _all and _group variants hold messages from the account-wide and
	 * group topics.
	 */
	private static final String KEY_MQTT_TEXTMSG_2000 = "mqtt_msg_2000";
	private static final String KEY_MQTT_TEXTMSG_3000 = "mqtt_msg_3000";

	private static final String KEY_MQTT_ALL_TEXTMSG_1000 = KEY_MQTT_TEXTMSG_1000 + "_all";
	private static final String KEY_MQTT_ALL_TEXTMSG_2000 = KEY_MQTT_TEXTMSG_2000 + "_all";
	private static final String KEY_MQTT_ALL_TEXTMSG_3000 = KEY_MQTT_TEXTMSG_3000 + "_all";

	private static final String KEY_MQTT_GROUP_TEXTMSG_1000 = KEY_MQTT_TEXTMSG_1000 + "_group";
	private static final String KEY_MQTT_GROUP_TEXTMSG_2000 = KEY_MQTT_TEXTMSG_2000 + "_group";
	private static final String KEY_MQTT_GROUP_TEXTMSG_3000 = KEY_MQTT_TEXTMSG_3000 + "_group";

	// mqtt string
	private static final String STR_STATUS_ONLINE = "online";
	/**
	 * Status payload text: offline goes out as the retained will, online is published retained
	 * after each completed connection.
	 */
	private static final String STR_STATUS_OFFLINE = "offline";

	// mqtt service int status
	private static final int INT_STATUS_INIT = 0;
	/**
	 * Values for mMqttStatus. MQTTThread switches on them every three seconds while the callbacks,
	 * connect and reconnect move the status between them; INIT is left only when connect runs.
	 */
	private static final int INT_STATUS_CONNECTING = 1;
	private static final int INT_STATUS_CONNECTED = 2;
	private static final int INT_STATUS_FAILED = 3;
	private static final int INT_STATUS_DISCONNECTING = 4;
	private static final int INT_STATUS_DISCONNECTED = 5;

	// api json keys
	private static final String KEY_GATEWAY_IP = "gateway_ip";
	/**
	 * Keys of the address object built by getDevAddrInfo and merged into the device info payload.
	 */
	private static final String KEY_GATEWAY_MAC = "gateway_mac";
	private static final String KEY_DEV_IP = "device_ip";
	private static final String KEY_GATEWAY = "gateway";
	/**
	 * Payloads in both directions are wrapped as {"id": ..., "data": ...}; handleTextMsg adds
	 * topic_set, topic, account and, for group topics, group before storing a message.
	 */
	private static final String KEY_ID = "id";
	private static final String KEY_DATA = "data";
	private static final String KEY_TOPIC = "topic";
	private static final String KEY_ACCOUNT = "account";
	private static final String KEY_GROUP = "group";
	private static final String KEY_TOPIC_SET = "topic_set";
	private static final String KEY_STATUS = "status";
	private static final String KEY_CONTENT = "content";

	// rcc json keys
	private static final String KEY_RESOURCE = "resource";
	/**
	 * Fields inside the data object of a remote-control request; content is optional and only used
	 * by POST.
	 */
	private static final String KEY_METHOD = "method";

	private static final String KEY_VALUE = "value";
	private static final String KEY_OPTIONS = "options";

	// uploadfiles json keys
	private static final String KEY_MY_ID = "my_id";
	/**
	 * Fields inside the data object of an upload request, forwarded as intent extras.
	 */
	private static final String KEY_ROOM_NAME = "room_name";

	// local api host and system settings keys
	private static final String STR_LOCAL_HOST = "http://127.0.0.1:8080/";
	/**
	 * Names of the observed system settings; the MQTT password is read from Settings.Global, the
	 * others from Settings.System.
	 */
	private static final String KEY_SIGNEFFEX_ACCOUNT = "signeffex_account";
	private static final String KEY_PLAYER_NAME = "qbic_player_name";
	private static final String KEY_PLAY_GROUP = "qbic_play_group";
	private static final String KEY_MQTT_PASSWORD = "qbic_mqtt_password";

	/**
	 * Guards creation, reconnection and closing of mMqttAndroidclient; publishMessage does not
	 * take it and synchronizes on the service instead.
	 */
	final Object mLock = new Object();
	private MQTTThread mMQTTThread = null;
	/**
	 * Single record of the connection state, written from MQTT callbacks, the topic handler thread
	 * and MQTTThread, which is why it is atomic.
	 */
	private volatile AtomicInteger mMqttStatus = new AtomicInteger(INT_STATUS_INIT);

	/**
	 * Registered in onCreate for the account, group and player-name settings. It only raises
	 * flags; MQTTThread applies them later, so topic changes happen when the status allows them.
	 */
	private ContentObserver mContentObserver = new ContentObserver(null) {
		@Override
		public void onChange(boolean selfChange) {
			String account = getSignEffeXAccount();
			String group = getGroupName();
			String playerName = getPlayerName();

			// Compares against the values in effect rather than the previous setting, so a change
			// that is reverted before MQTTThread acts is still flagged.
			if (!isAccountChanged && !mAccount.equals(account)) {
				Log.v(TAG, "onChanged: new account:" + account);
				isAccountChanged = true;
			}

			if (!isGroupChanged && !mGroup.equals(group)) {
				Log.v(TAG, "onChanged: new group:" + group);
				isGroupChanged = true;
			}

			// TextUtils.equals tolerates mPlayerName being null, which it is until the first
			// device info publish records the name.
			if (!isPlayerNameChanged && !TextUtils.equals(mPlayerName, playerName)) {
				Log.v(TAG, "onChanged: new playerName:" + playerName);
				isPlayerNameChanged = true;
			}
		}

		// Both overloads funnel into the same check, so the changed Uri is ignored and all three
		// settings are reread every time.
		@Override
		public void onChange(boolean selfChange, Uri uri) {
			onChange(selfChange);
		}
	};

	/**
	 * Runs on MQTTThread only in CONNECTED state. Clears this device's retained info and status on
	 * the old account by publishing empty retained payloads, switches mAccount and mGroup
	 * (absorbing any pending group change) and reconnects so the will, subscriptions and topics
	 * use the new account. Returns true only when a change was applied.
	 */
	private boolean handleAccountChanged() {
		if (mMqttAndroidclient == null || !mMqttAndroidclient.isConnected()) {
			return false;
		}

		String account = getSignEffeXAccount();
		String group = getGroupName();

		if (!TextUtils.equals(mAccount, account)) {
			Log.v(TAG, "SignEffeX account changed:" + account);
			try {
				// Must run before mAccount is replaced, because both topic getters build their
				// topic from mAccount.
				publishMessage(getDevInfoTopic(), "", true);
				publishMessage(getDevStatusTopic(), "", true);

				mAccount = account;
				mGroup = group;
				isGroupChanged = false;

				// Clean sessions drop the old subscriptions; connectComplete subscribes again
				// using the new prefixes.
				reconnect();
				return true;
			} catch (Exception ex) {
				Log.e(TAG, "handleAccountChanged error:" + ex);
			}
		}

		return false;
	}

	/**
	 * Moves only the group subscription: unsubscribes the old account/group filter, subscribes the
	 * new one at QoS 1 and republishes device info. Returns false when disconnected or when
	 * nothing changed, leaving the flag set for the next cycle.
	 */
	private boolean handleGroupChanged() {
		if (mMqttAndroidclient == null || !mMqttAndroidclient.isConnected()) {
			return false;
		}

		String group = getGroupName();
		if (!group.equals(mGroup)) {
			Log.v(TAG, "SignEffeX group changed:" + group);
			try {
				// Must use mGroup before it is replaced; with an empty group this is the
				// "<account>/ungroup/#" filter.
				mMqttAndroidclient.unsubscribe(getAccountGroupSubscriptionTopicWildcard(mAccount, mGroup));
				mGroup = group;
				String topic = getAccountGroupSubscriptionTopicWildcard(mAccount, mGroup);
				// The topic is empty only when the account is blank.
				if (!TextUtils.isEmpty(topic)) {
					mMqttAndroidclient.subscribe(topic, 1, null);
				}

				publishDevInfoMessage();
				return true;
			} catch (Exception ex) {
				Log.e(TAG, "unsubscribe account error:" + ex);
			}
		}

		return false;
	}

	/**
	 * POSTs {"value": group_name} to the local settings endpoint with 5 s connect and read
	 * timeouts; 200 or 202 counts as success, and any other status or an exception gives false.
	 */
	private static boolean setPlayGroupRestful(String group_name) {
		try {
			String urlStr = STR_LOCAL_HOST + "v1/settings/play_group";
			JSONObject obj = new JSONObject();
			HttpClient client = new DefaultHttpClient();
			HttpParams params = client.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);
			HttpConnectionParams.setTcpNoDelay(params, true);

            HttpPost http = new HttpPost(urlStr);
            http.setHeader("Content-Type","application/json;charset=UTF-8");

			obj.put(KEY_VALUE, group_name);
			http.setEntity(new ByteArrayEntity(obj.toString().getBytes("UTF-8")));
            HttpResponse resp = client.execute(http);
            int respCode = resp.getStatusLine().getStatusCode();
            boolean status = (respCode == 200 || respCode == 202);
            if (status) {
				return true;
            }
		} catch (Exception ex) {
			Log.e(TAG, "getRestfulApiResponseStr e:" + ex);
		}

		return false;
	}

	/**
	 * GETs a path under the local API and returns the body on 200 or 202; any other status or an
	 * exception returns "", which callers treat as not ready.
	 */
	private static String getRestfulApiResponseStr(String path) {
		try {
            String urlStr = STR_LOCAL_HOST + path;
			HttpClient client = new DefaultHttpClient();
	        HttpParams params = client.getParams();
			HttpConnectionParams.setConnectionTimeout(params, 5000);
			HttpConnectionParams.setSoTimeout(params, 5000);
			HttpConnectionParams.setTcpNoDelay(params, true);

            HttpRequestBase http = new HttpGet(urlStr);
            http.setHeader("Content-Type","application/json");
            HttpResponse resp = client.execute(http);
            int respCode = resp.getStatusLine().getStatusCode();
            boolean status = (respCode == 200 || respCode == 202);
            if (status) {
                return new BasicResponseHandler().handleResponse(resp);
            }
		} catch (Exception ex) {
			Log.e(TAG, "getRestfulApiResponseStr e:" + ex);
		}

		return "";
	}

    /**
     * Looks up the device's IPv4 address and the IPv4 and MAC of its gateway for the active
     * network type, returning at the first match. Returns null when no network is connected, no
     * IPv4 address is found, or no ARP entry matches a gateway on the route's interface.
     */
    private JSONObject getDevAddrInfo() {
		JSONObject jobj = null;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo ninfo = cm.getActiveNetworkInfo();
		if (ninfo == null || !ninfo.isConnected())
			return jobj;
        Network[] netlist = cm.getAllNetworks();

		String dev_ip = "";

        for (Network n : netlist) {
			// Only networks of the same type as the active one are examined, for example every
			// Wi-Fi network when Wi-Fi is active.
			if ((null != n) && (ninfo.getType() == cm.getNetworkInfo(n).getType())) {
				dev_ip = "";
				LinkProperties lprop = cm.getLinkProperties(n);
				List<RouteInfo> rlist = lprop.getRoutes();
				List<LinkAddress> myAddrList = lprop.getLinkAddresses();
				// When the link has several IPv4 addresses the last one listed is used.
				for (LinkAddress linkAddr:myAddrList) {
					if (linkAddr.getAddress() instanceof Inet4Address) {
						Log.v(TAG,"show myIPv4:" + linkAddr.getAddress().getHostAddress());
						dev_ip = linkAddr.getAddress().getHostAddress();
					}
				}

				if (!TextUtils.isEmpty(dev_ip)) {
					for (RouteInfo r:rlist) {
						InetAddress gatewayAddr = r.getGateway();
						if ((gatewayAddr instanceof Inet4Address) && !gatewayAddr.isAnyLocalAddress()){
							if (DEBUG) {
								Log.d(TAG, "getGatewayIpAddress :" + r.toString() + " gateway:" + r.getGateway() + " interface:" + r.getInterface());
							}

							// the gateway MAC is the 4th column of its row in the ARP table
							File arp = new File("/proc/net/arp");
							List<String> strList = new ArrayList<String>();
							if (arp.exists()) {
								Log.v(TAG, "arp file exist");
								try (BufferedReader br = new BufferedReader(new FileReader(arp))) {
									String line = null;
									while ((line = br.readLine()) != null) {
										if (!TextUtils.isEmpty(line)) {
											strList.add(line);
										}
									}

									// This continue moves on to the next route, not the next
									// network; the ARP file is reread for every candidate route.
									if (strList.size() <= 0) // empty arp file
										continue;

									for (String str:strList) {
										try {
											// Splitting on single spaces leaves empty tokens where
											// the columns are padded, which is why the loop below
											// counts only non-blank tokens.
											String[] iparr = str.split(" ");
											String ip = iparr[0].trim();
											if (ip.equals(gatewayAddr.getHostAddress())) {
												// The line must also name the route's interface
												// somewhere after its first character, so a gateway
												// IP seen on another interface is not used.
												if (str.indexOf(r.getInterface()) > 0) {
													int cur_index = 0;
													for (String s:iparr) {
														if (!TextUtils.isEmpty(s.trim())) {
															cur_index++;
															if (cur_index == 4 ) {
																Log.v(TAG,"show gateway mac:"  + s);
																jobj = new JSONObject();
																jobj.put(KEY_GATEWAY_IP,gatewayAddr.getHostAddress());
																jobj.put(KEY_GATEWAY_MAC,s);
																jobj.put(KEY_DEV_IP,dev_ip);
																return jobj;
															}
														}
													}
												}
											}
										} catch (Exception e2) {
											Log.v(TAG,"parsing arp string error:" + str);
										}
									}
								} catch (Exception e) {
									Log.e(TAG, "Read arp file error:" + Log.getStackTraceString(e));
								}
							}
						}
                    }
                }
            }
        }

		return jobj;
	}

	/**
	 * Runs on a new thread because it blocks: polls the local info endpoint every 2 s until it
	 * returns a body, then tries to read address info, publishes retained device info and records
	 * the player name that went out.
	 */
	private void publishDevInfoMessage() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String msg;
				while(true) {
					msg = getRestfulApiResponseStr("v1/public/info/");
					if (!TextUtils.isEmpty(msg)) {
						break;
					}
					try {
						Thread.sleep(2000);
					} catch(InterruptedException e) {
						e.printStackTrace();
					}
				}
				try {
					int cnt = 0;
					JSONObject devAddrObj = null;
					// At most five attempts (cnt 0 to 4), each failure followed by a 5 s sleep;
					// the retries stop at once when the network is reported disconnected.
					while (cnt <= 4) {
						devAddrObj = getDevAddrInfo();
						if (devAddrObj != null || !PropertyUtils.isNetworkConnected(MQTTService.this))
							break;
						cnt++;
						Thread.sleep(5000);
					}

					// Device info is still published, only without the address fields.
					if (devAddrObj == null) {
						Log.e(TAG, "getGatewayInfo failed");
					}

					publishMessage(getDevInfoTopic(), getDevInfoPayload(msg, devAddrObj),true);
					// Recording the name after the publish lets the ContentObserver compare later
					// changes against what was last sent.
					mPlayerName = getPlayerName();
				} catch (Exception e) {
					Log.e(TAG, "publishDevInfoMessage exception:" + Log.getStackTraceString(e));
				}
			}
		}).start();
	}

	/**
	 * The plain topic is a prefix used to classify incoming topics and the wildcard form adds "/#"
	 * for subscribing; a blank account yields "" for both, e.g. account "acct" gives "acct/all"
	 * and "acct/all/#".
	 */
	private String getAccountAllSubscriptionTopicWildcard(String account) {
		String topic = getAccountAllSubscriptionTopic(account);
		if (!TextUtils.isEmpty(topic)) {
			topic = topic + "/#";
		}

		return topic;
	}

	private String getAccountAllSubscriptionTopic(String account) {
		if (TextUtils.isEmpty(account.trim())) {
			return "";
		}

		return account + "/all";
	}

	private String getAccountGroupSubscriptionTopicWildcard(String account, String group) {
		String topic = getAccountGroupSubscriptionTopic(account, group);
		if (!TextUtils.isEmpty(topic)) {
			topic = topic + "/#";
		}

		return topic;
	}

	/**
	 * A blank group maps to "<account>/ungroup", otherwise to "<account>/group/<group>"; e.g.
	 * account "acct" with group "lobby" gives "acct/group/lobby".
	 */
	private String getAccountGroupSubscriptionTopic(String account, String group) {
		if (TextUtils.isEmpty(account.trim())) {
			return "";
		}

		if (TextUtils.isEmpty(group.trim())) {
			return account + "/ungroup";
		}

		return account + "/group/" + group;
	}

	private String getAccountDevSubscriptionTopicWildcard(String account, String serialno) {
		String topic = getAccountDevSubscriptionTopic(account, serialno);
		if (!TextUtils.isEmpty(topic)) {
			topic = topic + "/#";
		}

		return topic;
	}

	/**
	 * Also empty when the serial number is empty, so such a device gets no per-device
	 * subscription.
	 */
	private String getAccountDevSubscriptionTopic(String account, String serialno) {
		if (TextUtils.isEmpty(account.trim()) || TextUtils.isEmpty(serialno)) {
			return "";
		}
		return account + "/sn/" + serialno;
	}

	/**
	 * Builds the subscribe list in all, group, device order; returns null instead of an empty
	 * array when the account is blank, which subscribeToTopic checks for.
	 */
	private String[] getSubscriptionTopicList() {
		List<String> list = new ArrayList<String>();

		String accountTopic = getAccountAllSubscriptionTopicWildcard(mAccount);
		if (!TextUtils.isEmpty(accountTopic)) {
			list.add(accountTopic);
		}

		String groupTopic = getAccountGroupSubscriptionTopicWildcard(mAccount, mGroup);
		if (!TextUtils.isEmpty(groupTopic)) {
			list.add(groupTopic);
		}

		String devTopic = getAccountDevSubscriptionTopicWildcard(mAccount, mSerialno);
		if (!TextUtils.isEmpty(devTopic)) {
			list.add(devTopic);
		}

		if (!list.isEmpty()) {
			return list.toArray(new String[0]);
		}

		return null;
	}

	/**
	 * Ids of messages this device sends are wall-clock milliseconds.
	 */
	private long getTimeStamp() {
		return System.currentTimeMillis();
	}

	/**
	 * Fallback order: the player-name setting, then the system property, then the serial number
	 * when both are blank.
	 */
	private String getPlayerName() {
		String player_name = Settings.System.getString(getContentResolver(),KEY_PLAYER_NAME);
		if(TextUtils.isEmpty(player_name)) {
			player_name = PropertyUtils.getSystemProperties("persist.sys.qbic-player-name");
		}

		if (TextUtils.isEmpty(player_name.trim())) {
			player_name = getSerialNumber();
		}

		return player_name;
	}

	/**
	 * Trimmed; a missing setting gives "", which selects the ungroup topic.
	 */
	private String getGroupName() {
		String group = Settings.System.getString(getContentResolver(),KEY_PLAY_GROUP);
		return (group != null) ? group.trim() : "";
	}

	/**
	 * Produces {"id": <now ms>, "data": status}; on a JSON error the placeholder text is returned
	 * and still published.
	 */
	private String getDevStatusPayload(String status) {
		String s = "";
		try {
			JSONObject obj = new JSONObject();
			obj.put(KEY_ID, getTimeStamp());
			obj.put(KEY_DATA, status);
			s = obj.toString();
		}catch (Exception e) {
			Log.e(TAG, "e:" + e);
			s = "parsing string error";
		}

		return s;
	}

	/**
	 * Status and rcc-response topics sit beside the subscription trees, e.g.
	 * "acct/devicestatus/<serial>", so the device's own subscriptions do not receive them.
	 */
	private String getDevStatusTopic() {
		return mAccount + "/devicestatus/" + mSerialno;
	}

	private String getDevRccResponseTopic() {
		return mAccount + "/rcc_response/" + mSerialno;
	}

	/**
	 * Takes the "results" object of the local info response, adds device IP, gateway IP and
	 * gateway MAC when present, and wraps it as {"id": now, "data": results}; a body that is not
	 * JSON or lacks "results" yields the placeholder text.
	 */
	private String getDevInfoPayload(String msg, JSONObject devAddrObj) {
		Log.v(TAG,"getDevInfoPayload start");
		String str;
		try {
			JSONObject obj = new JSONObject(msg);
			obj = obj.getJSONObject("results");
			JSONObject ret = new JSONObject();
			if (devAddrObj != null) {
				if (devAddrObj.has(KEY_DEV_IP)) {
					obj.put(KEY_DEV_IP, devAddrObj.get(KEY_DEV_IP));
				}

				if (devAddrObj.has(KEY_GATEWAY_IP)) {
					obj.put(KEY_GATEWAY_IP, devAddrObj.get(KEY_GATEWAY_IP));
				}

				if (devAddrObj.has(KEY_GATEWAY_MAC)) {
					obj.put(KEY_GATEWAY_MAC, devAddrObj.get(KEY_GATEWAY_MAC));
				}
			}

			ret.put(KEY_ID, getTimeStamp());
			ret.put(KEY_DATA, obj);
			str = ret.toString();
		}catch (Exception e) {
			Log.e(TAG,"getDevInfoPayload e:" + e);
			str = "parsing string error";
		}

		return str;
	}

	private String getDevInfoTopic() {
		return mAccount + "/deviceinfo/" + getSerialNumber();
	}

	private String getSerialNumber() {
		return PropertyUtils.getSystemProperties("ro.serialno");
   	}

   	private String getProductName() {
		return PropertyUtils.getSystemProperties("ro.product.name");
	}

	/**
	 * Trimmed and lower-cased, so settings differing only in case or surrounding spaces give the
	 * same topics; a missing setting yields "", which keeps MQTTThread from connecting.
	 */
	private String getSignEffeXAccount() {
		String account = Settings.System.getString(getContentResolver(),KEY_SIGNEFFEX_ACCOUNT);
		return (account != null) ? account.trim().toLowerCase() : "";
	}

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        return null;
    }
    
    /**
     * Snapshots account and group before MQTTThread exists, so the first INIT cycle has values to
     * test, and sets credentials with the product name as user name before registering the
     * observer.
     */
    @Override
	public void onCreate() {
        Log.d(TAG, "onCreate");

		mAccount = getSignEffeXAccount();
		mGroup = getGroupName();
		mMqttUserName = getProductName();
		String password = Settings.Global.getString(getContentResolver(), KEY_MQTT_PASSWORD);
		// The product name doubles as the password when the global setting is empty.
		mMqttPassword = (TextUtils.isEmpty(password) ? mMqttUserName : password).toCharArray();

        // Automatic reconnects reach connectComplete with reconnect=true; with clean sessions the
        // broker keeps no subscriptions, so that callback must subscribe again.
        mMqttConnectOptions.setAutomaticReconnect(true);
        mMqttConnectOptions.setCleanSession(true);
        mMqttConnectOptions.setUserName(mMqttUserName);
        mMqttConnectOptions.setPassword(mMqttPassword);

		getContentResolver().registerContentObserver(Settings.System.getUriFor(KEY_SIGNEFFEX_ACCOUNT), true, mContentObserver);
		getContentResolver().registerContentObserver(Settings.System.getUriFor(KEY_PLAY_GROUP), true, mContentObserver);
		getContentResolver().registerContentObserver(Settings.System.getUriFor(KEY_PLAYER_NAME), true, mContentObserver);
	}

	/**
	 * Compares topics ignoring one trailing slash, e.g. "acct/sn/X/textmsg/1000/" equals
	 * "acct/sn/X/textmsg/1000"; an empty or null topic gives false.
	 */
	private static boolean isEqualTopic(String topic_a, String topic_b) {
		try {
			if (TextUtils.isEmpty(topic_a) || TextUtils.isEmpty(topic_b)) {
				return false;
			}

			String a = topic_a.replaceAll("/$", "");
			String b = topic_b.replaceAll("/$", "");
			return a.equals(b);
		} catch (Exception e) {
		}

		return false;
	}

   	/**
   	 * Releases the client's receivers and closes it under mLock, then drops the reference so a
   	 * later connect would build a new client; an exception while closing is only logged.
   	 */
   	private void closeMqttCient() {
		synchronized (mLock) {
			if(mMqttAndroidclient != null) {
				Log.v(TAG, "close mqtt android client");
				try {
					mMqttAndroidclient.unregisterResources();
					mMqttAndroidclient.close();

				} catch (Exception e) {
					Log.e(TAG, "MqttException:" + e);
				}
				mMqttAndroidclient = null;
			}
		}
   	}

   	/**
   	 * Maps topic set and text type to the storage key, e.g. group set with "textmsg/2000" gives
   	 * "mqtt_msg_2000_group" and device set with "textmsg/1000" gives "mqtt_msg_1000". Returns ""
   	 * for an unknown set or type, which handleTextMsg treats as do not store.
   	 */
   	private String getMqttMessageKey(int topic_set, String topic_type) {
		String mqtt_key = "";

		if (topic_set == INT_TOPIC_SET_UNKNOW || TextUtils.isEmpty(topic_type)) {
			Log.e(TAG, "getMqttMessageKey error! topic_set:" + topic_set +" topic_type:" + ((topic_type == null) ? "" : topic_type));
			return mqtt_key;
		}

		switch (topic_type) {
			case STR_TYPE_TEXTMSG_PRIORITY_1000:
				mqtt_key = KEY_MQTT_TEXTMSG_1000;
				break;

			case STR_TYPE_TEXTMSG_PRIORITY_2000:
				mqtt_key = KEY_MQTT_TEXTMSG_2000;
				break;

			case STR_TYPE_TEXTMSG_PRIORITY_3000:
				mqtt_key = KEY_MQTT_TEXTMSG_3000;
				break;

			default:
				Log.e(TAG, "getMqttMessageKey error! topic_set:" + topic_set +" topic_type:" + topic_type);
				return "";
		}

		switch (topic_set) {
			case INT_TOPIC_SET_ALL:
				mqtt_key += "_all";
				break;

			case INT_TOPIC_SET_GROUP:
				mqtt_key += "_group";
				break;

			case INT_TOPIC_SET_DEV:
				break;

			default:
				Log.e(TAG, "getMqttMessageKey error! topic_set:" + topic_set +" topic_type:" + topic_type);
				mqtt_key = "";
				break;
		}

   		return mqtt_key;
	}

	/**
	 * Replies are non-retained on the rcc-response topic and carry the request id, the HTTP status
	 * and the body, which is empty for statuses other than 200 and 202.
	 */
	private void publishRccResponse(long id, int status, String responseStr) {
		JSONObject resObj = null;
		try {
			resObj = new JSONObject();
			resObj.put(KEY_ID, id);

			JSONObject dataObj = new JSONObject();
			dataObj.put(KEY_STATUS, status);
			dataObj.put(KEY_CONTENT, responseStr);

			resObj.put(KEY_DATA, dataObj);

		} catch (Exception e) {
			Log.e(TAG, "publishRccResponse:" + Log.getStackTraceString(e));
		}

		if (resObj != null) {
			publishMessage(getDevRccResponseTopic(), resObj.toString(), false);
		}
	}

	/**
	 * Same envelope with status 400, used for requests that could not be sent.
	 */
	private void publishRccBadReqest(long id, String detail) {
		JSONObject resObj = null;
		try {
			resObj = new JSONObject();
			resObj.put(KEY_ID, id);

			JSONObject dataObj = new JSONObject();
			dataObj.put(KEY_STATUS, 400);
			dataObj.put(KEY_CONTENT, detail);

			resObj.put(KEY_DATA, dataObj);
		} catch (Exception e) {
			Log.e(TAG, "sendRestfulApi:" + Log.getStackTraceString(e));
		}

		if (resObj != null) {
			publishMessage(getDevRccResponseTopic(), resObj.toString(), false);
		}
	}

	/**
	 * Runs on its own thread from handleRCC. Maps GET, DELETE or POST, case-insensitive and
	 * trimmed, to a request on "v1/<resource>" of the local API. Each path ends with one published
	 * reply: bad request for missing fields, an unknown method, invalid POST content or any
	 * exception, otherwise the status and body.
	 */
	private void sendRestfulApi(long id, String resource, String method, String content) {

		if (TextUtils.isEmpty(resource)|| TextUtils.isEmpty(method)) {
			publishRccBadReqest(id, "miss parameter error: resource:" + resource + " method:" + method + " content:" + content);
			return;
		}

		try {
			String urlStr = STR_LOCAL_HOST + "v1/" + resource;
            HttpClient client = new DefaultHttpClient();
            HttpParams params = client.getParams();
            HttpConnectionParams.setConnectionTimeout(params, 5000);
            HttpConnectionParams.setSoTimeout(params, 5000);
            HttpConnectionParams.setTcpNoDelay(params, true);

			HttpRequestBase http = null;
			switch (method.toUpperCase().trim()) {
				case "GET":
					http = new HttpGet(urlStr);
					break;
				case "DELETE":
					http = new HttpDelete(urlStr);
					break;
				case "POST":
					http = new HttpPost(urlStr);
					// Content must parse as a JSON object; empty content throws here and becomes a
					// bad-request reply through the catch below.
					JSONObject contentObj = new JSONObject(content);

					((HttpPost)http).setEntity(new ByteArrayEntity(contentObj.toString().getBytes("UTF-8")));
					break;
				default:
					publishRccBadReqest(id, "unknow method error:method:" + method);
					return;
			}

			http.setHeader("Content-Type", "application/json;charset=UTF-8");
			HttpResponse resp = client.execute(http);
			int respCode = resp.getStatusLine().getStatusCode();
			String respStr = "";
			boolean status = (respCode == 200 || respCode == 202);
			if (status) {
				respStr = new BasicResponseHandler().handleResponse(resp);
			}

			publishRccResponse(id, respCode, respStr);

		} catch (Exception e) {
			Log.e(TAG, "sendRestfulApi e:" + Log.getStackTraceString(e));
			publishRccBadReqest(id, Log.getStackTraceString(e));
		}
	}

	/**
	 * Parses {"id", "data": {"resource", "method", "content"?}} on the callback thread, then makes
	 * the HTTP call on a new thread so the callback does not wait out the 5 s timeouts. A
	 * malformed payload is only logged and gets no reply.
	 */
	private void handleRCC(MqttMessage mqtt_msg) {
		try {
			JSONObject obj = new JSONObject(new String(mqtt_msg.getPayload()));
			final long id = obj.getLong(KEY_ID);

			JSONObject data_obj = obj.getJSONObject(KEY_DATA);
			final String resource = data_obj.getString(KEY_RESOURCE);
			final String method = data_obj.getString(KEY_METHOD);
			final String content = data_obj.has(KEY_CONTENT) ? data_obj.getString(KEY_CONTENT) : "";

			new Thread(new Runnable() {
				@Override
				public void run() {
					sendRestfulApi(id, resource, method, content);
				}
			}).start();

		} catch (Exception e) {
			Log.e(TAG, "handleRCC exception:" + Log.getStackTraceString(e));
		}

	}

	/**
	 * Forwards the request as a broadcast limited to one package, carrying id, room name, my_id
	 * and the optional options; nothing is published back from here.
	 */
	private void handleUploadFiles(MqttMessage mqtt_msg) {
		try {
			JSONObject obj = new JSONObject(new String(mqtt_msg.getPayload()));
			long id =  obj.getLong(KEY_ID);

			JSONObject data_obj = obj.getJSONObject(KEY_DATA);

			String room_name = data_obj.getString(KEY_ROOM_NAME);
			String my_id = data_obj.getString(KEY_MY_ID);
			String options = null;
			if (data_obj.has(KEY_OPTIONS)) {
				options = data_obj.getString(KEY_OPTIONS);
			}

			Log.v(TAG, "handleUploadFiles id=" + id + " room_name:" + room_name + " my_id:" + my_id);
			Intent aIntent = new Intent();
			aIntent.setAction(ConstantData.STR_ACTION_MQTT_UPLOAD_FILES);
			aIntent.setPackage("com.sollario.fileservice");
			aIntent.putExtra(KEY_ID, id);
			aIntent.putExtra(KEY_ROOM_NAME, room_name);
			aIntent.putExtra(KEY_MY_ID, my_id);

			if (options != null) {
				aIntent.putExtra(KEY_OPTIONS, options);
			}

			sendBroadcast(aIntent);

		} catch (Exception e) {
			Log.e(TAG, "handleUploadFiles exception:" + Log.getStackTraceString(e));
		}
	}

	/**
	 * Tags the text message with its topic set, topic, account and, for group topics, the group,
	 * cancels pending republish jobs on the same topic and compares with the message stored under
	 * the matching key. If the stored one is newer on the same topic it is scheduled for
	 * republishing instead; otherwise the arrival is stored unless the stored one is at least as
	 * new and still valid.
	 */
	private void handleTextMsg(String topic, String type, MqttMessage mqtt_msg) {
		try {
			JSONObject obj = new JSONObject(new String(mqtt_msg.getPayload()));
			final int topic_set = getTopicSet(topic);
			obj.put(KEY_TOPIC_SET, topic_set);
			obj.put(KEY_TOPIC, topic);
			obj.put(KEY_ACCOUNT, mAccount);

            switch (topic_set) {
                case INT_TOPIC_SET_ALL:
				case INT_TOPIC_SET_DEV:
                    break;

				case INT_TOPIC_SET_GROUP:
					if (!TextUtils.isEmpty(mGroup.trim())) {
						obj.put(KEY_GROUP, mGroup);
					}

					break;

				default:
					Log.e(TAG, "handleMessage get topic type error");
					return;
			}

			final String mqtt_key = getMqttMessageKey(topic_set, type);
			if (!TextUtils.isEmpty(mqtt_key)) {
				MqttTextMsgUtils.TextMsg msg = null;
				MqttTextMsgUtils.TextMsg updateMsg = null;
				synchronized (mMsgUpdateJobList) {
					if (!mMsgUpdateJobList.isEmpty()) {
						// The index advances only when nothing was removed, because remove shifts
						// the later jobs down.
						for (int i = 0; i < mMsgUpdateJobList.size();) {
							if (isEqualTopic(mMsgUpdateJobList.get(i).getTopic(), topic)) {
								Log.v(TAG, "remove update message: id:" + mMsgUpdateJobList.get(i).getId() + " topic:" + mMsgUpdateJobList.get(i).getTopic());
								// Cancels the job if it is still queued; a job already running on
								// the handler thread can still publish.
								mTopicUpdateHandler.removeCallbacks(mMsgUpdateJobList.get(i));
								mMsgUpdateJobList.remove(i);
								continue;
							}

							i++;
						}
					}
				}

				String dev_msg = Settings.System.getString(getContentResolver(), mqtt_key);
				if (!TextUtils.isEmpty(dev_msg)) {
					msg = MqttTextMsgUtils.TextMsg.build(dev_msg);
					// Example: a stored id 2000 on this topic and an arriving id 1500 mean the
					// broker holds an older message, so the stored copy is pushed back out.
					if (msg != null && isEqualTopic(msg.getTopicStr(), topic) && msg.getId() > obj.getLong(KEY_ID)) {
						updateMsg = msg;
					}
				}

				if (updateMsg != null) {
					JSONObject updateData = new JSONObject();
					updateData.put(KEY_ID, updateMsg.getId());
					if (msg.getData() != null) {
						updateData.put(KEY_DATA, msg.getData());
					}
					// The delay is drawn from 100 ms up to, but not including, 10000 ms.
					long delay = ThreadLocalRandom.current().nextLong(100, 10000);
					Log.v(TAG, "send new update message: Id:" + updateMsg.getId() + " topic:" + updateMsg.getTopicStr() + " after:" + delay + "ms");

					// schedule a delayed job that republishes the newer message
					MsgUpdateJob updateJob = new MsgUpdateJob(updateMsg.getTopicStr(), updateMsg.getId(), updateData.toString());
					// Adding and posting under the list lock keeps a concurrent cancel from
					// finding the job posted but not listed.
					synchronized (mMsgUpdateJobList) {
						mMsgUpdateJobList.add(updateJob);
						mTopicUpdateHandler.postDelayed(updateJob, delay);
					}
				} else {
					// The arrival is kept out only when the stored message has an id at least as
					// large and passes isValid for the current account and group; equal ids keep
					// the stored copy.
					if (msg == null || msg.getId() < obj.getLong(KEY_ID) || !msg.isValid(mAccount, mGroup)) {
						Settings.System.putString(getContentResolver(), mqtt_key, obj.toString());
					} else {
						Log.v(TAG, "message no need to save msgId:" + obj.getLong(KEY_ID) + " curId:" + msg.getId());
					}
				}
			}

		} catch (Exception e) {
			Log.e(TAG, "handleMessage e:" + e + "\n" + Log.getStackTraceString(e));
		}
	}

   	/**
   	 * On the first connection, schedules a retained republish for each stored text message whose
   	 * topic still matches a current prefix and that has not expired, each after a random 6 to 12
   	 * s. Messages that fail to parse, match no prefix or have expired are skipped and left in
   	 * settings.
   	 */
   	private void updateDeviceMessage() {
		Log.v(TAG, "updateDeviceMessage");
		List<String> list = new ArrayList<String>();
		list.add(KEY_MQTT_ALL_TEXTMSG_1000);
		list.add(KEY_MQTT_ALL_TEXTMSG_2000);
		list.add(KEY_MQTT_ALL_TEXTMSG_3000);
		list.add(KEY_MQTT_GROUP_TEXTMSG_1000);
		list.add(KEY_MQTT_GROUP_TEXTMSG_2000);
		list.add(KEY_MQTT_GROUP_TEXTMSG_3000);
		list.add(KEY_MQTT_TEXTMSG_1000);
		list.add(KEY_MQTT_TEXTMSG_2000);
		list.add(KEY_MQTT_TEXTMSG_3000);

		String setting;
		MqttTextMsgUtils.TextMsg msg;

		for (int i = 0; i < list.size(); i++) {
			setting = Settings.System.getString(getContentResolver(),list.get(i));
			if (TextUtils.isEmpty(setting)) {
				continue;
			}

			msg = MqttTextMsgUtils.TextMsg.build(setting);
			if (msg == null) {
				Log.v(TAG, "build message failed:" + setting);
				continue;
			}

			String topic = msg.getTopicStr();
			if (getTopicSet(topic) == INT_TOPIC_SET_UNKNOW) {
				Log.v(TAG, "msg unknow topic:" + msg.getTopicStr() + " id:" + msg.getId());
				continue;
			}

			// Age counts from the end time when one is set, otherwise from the id.
			long expired_time = (msg.getEndTime() != 0) ? msg.getEndTime() : msg.getId();
			// messages expire 180 days after their end time (or id)
			expired_time += 15552000000L;
			if (System.currentTimeMillis() < expired_time) {

				try {
					long delay = ThreadLocalRandom.current().nextLong(6000, 12000);
					JSONObject updateObj = new JSONObject();
					updateObj.put(KEY_ID, msg.getId());
					if (msg.getData() != null) {
						updateObj.put(KEY_DATA, msg.getData());
					}

					MsgUpdateJob newJob = new MsgUpdateJob(msg.getTopicStr(), msg.getId(), updateObj.toString());
					Log.v(TAG, "add update message topic:" + msg.getTopicStr() + " id:" + msg.getId() + " msg:" + updateObj.toString());

					synchronized (mMsgUpdateJobList) {
						mMsgUpdateJobList.add(newJob);
						mTopicUpdateHandler.postDelayed(newJob, delay);
					}
				} catch (Exception e) {
					Log.e(TAG, "updateDeviceMessage exception:" + e + "\n" + Log.getStackTraceString(e));
				}
			} else {
				Log.v(TAG, "msg time expired, id:" + msg.getId() + " expired_time:" + expired_time + " curTime:" + System.currentTimeMillis());
			}
	   }
   	}

	/**
	 * An empty type, from a message on a bare prefix, or any other suffix is only logged.
	 */
	private void handleMessage(String topic, String type, MqttMessage mqtt_msg) {
		switch (type) {
			case STR_TYPE_TEXTMSG_PRIORITY_1000:
			case STR_TYPE_TEXTMSG_PRIORITY_2000:
			case STR_TYPE_TEXTMSG_PRIORITY_3000:
				handleTextMsg(topic, type, mqtt_msg);
				break;
			case STR_TYPE_GROUP:

				// Runs the local HTTP call off the callback thread; the group is the string under
				// "data", and parse or request failures are only logged.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject obj = new JSONObject(new String(mqtt_msg.getPayload()));
							String group = obj.getString(KEY_DATA);

							boolean status = setPlayGroupRestful(group);
							if (!status) {
								Log.e(TAG, "set group failed");
							}
						} catch (Exception e) {
							Log.e(TAG, "set group exception, e:" + e);
						}
					}
				}).start();
				break;
			case STR_TYPE_UPLOAD_FILES:
				handleUploadFiles(mqtt_msg);
				break;
			case STR_TYPE_RCC:
				handleRCC(mqtt_msg);
				break;

			default:
				Log.e(TAG,"unknown type:" + type);
				break;
		}
   	}
   	
    /**
     * Under mLock: when connected, disconnects asynchronously and on success reconnects on
     * mTopicUpdateHandler's thread; when not connected, connects directly. With a blank account it
     * ends in DISCONNECTED after a disconnect, or leaves the status unchanged otherwise.
     */
    private void reconnect() {
    	synchronized (mLock) {
	        if(mMqttAndroidclient != null){
				try {
					if (mMqttAndroidclient.isConnected()) {
						mMqttStatus.set(INT_STATUS_DISCONNECTING);
						mMqttAndroidclient.disconnect(null, new IMqttActionListener() {
							@Override
							public void onSuccess(IMqttToken iMqttToken) {
								Log.v(TAG, "disconnect onSuccess:");
								// The will is rebuilt here because mAccount may have just changed
								// in handleAccountChanged.
								mTopicUpdateHandler.post(new Runnable() {
									@Override
									public void run() {
										try {
											if (!TextUtils.isEmpty(mAccount)) {
												Log.v(TAG, "reconnect():try to reconnect");
												mMqttStatus.set(INT_STATUS_CONNECTING);
												mMqttConnectOptions.setWill(
														getDevStatusTopic(),
														getDevStatusPayload(STR_STATUS_OFFLINE).getBytes(),
														1, true);
												mMqttAndroidclient.connect(mMqttConnectOptions, null, mMqttActionListener);
											} else {
												Log.v(TAG, "no account, set status to disconnected");
												mMqttStatus.set(INT_STATUS_DISCONNECTED);
											}

										} catch (MqttException ex) {
											Log.v(TAG, "e:" + Log.getStackTraceString(ex));
										}
									}
								});
							}

							@Override
							public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
								Log.v(TAG, "disconnect failed:" + throwable);
								// FAILED makes MQTTThread try reconnect again once the client
								// reports disconnected.
								mMqttStatus.set(INT_STATUS_FAILED);
							}
						});
					} else {
						if (!TextUtils.isEmpty(mAccount)) {
							Log.v(TAG, "reconnect():try to reconnect");
							mMqttStatus.set(INT_STATUS_CONNECTING);
							mMqttConnectOptions.setWill(
									getDevStatusTopic(),
									getDevStatusPayload(STR_STATUS_OFFLINE).getBytes(),
									1, true);
							mMqttAndroidclient.connect(mMqttConnectOptions, null, mMqttActionListener);
						}
					}
				} catch (Exception ex) {
					Log.e(TAG, "disconnect:" + Log.getStackTraceString(ex));
				}
	        }
	    }
   	}

   	/**
   	 * Classifies by prefix in all, group, device order using plain string prefixes; with a blank
   	 * account every prefix is "", so any nonempty topic classifies as ALL.
   	 */
   	private int getTopicSet(String topic) {
   		if (!TextUtils.isEmpty(topic)) {
			String all_topic = getAccountAllSubscriptionTopic(mAccount);
			String group_topic = getAccountGroupSubscriptionTopic(mAccount, mGroup);
			String dev_topic = getAccountDevSubscriptionTopic(mAccount, mSerialno);

			if (topic.startsWith(all_topic)) {
				return INT_TOPIC_SET_ALL;

			}  else if (topic.startsWith(group_topic)) {
				return INT_TOPIC_SET_GROUP;

			} else if (topic.startsWith(dev_topic)) {
				return INT_TOPIC_SET_DEV;
			}
		}

		return INT_TOPIC_SET_UNKNOW;
   	}

   	/**
   	 * Strips one trailing slash, removes the first matching prefix and the slash after it; e.g.
   	 * "acct/group/lobby/textmsg/3000" gives "textmsg/3000". A topic equal to the prefix, or one
   	 * where the prefix is followed by something other than a slash such as "acct/group/lobby2/..."
   	 * for group "lobby", yields "".
   	 */
   	private String getMessageType(String topic) {
   		String type = "";
		String all_topic = getAccountAllSubscriptionTopic(mAccount);
		String group_topic = getAccountGroupSubscriptionTopic(mAccount, mGroup);
		String dev_topic = getAccountDevSubscriptionTopic(mAccount, mSerialno);

		String s = topic.replaceAll("/$", "");
		if (s.startsWith(all_topic)) {
			type = s.substring(all_topic.length());
			if (!type.isEmpty()) {
				if (type.startsWith("/")) {
					type = type.substring(1);
				} else {
					type = "";
				}
			}
		} else if (s.startsWith(group_topic)) {
			type = s.substring(group_topic.length());
			if (!type.isEmpty()) {
				if (type.startsWith("/")) {
					type = type.substring(1);
				} else {
					type = "";
				}
			}
		} else if (s.startsWith(dev_topic)) {
			type = s.substring(dev_topic.length());
			if (!type.isEmpty()) {
				if (type.startsWith("/")) {
					type = type.substring(1);
				} else {
					type = "";
				}
			}
		}

		return type;
	}

    /**
     * Creates the client only once, since later connections go through reconnect; installs the
     * callbacks and starts the first asynchronous connect. Called by MQTTThread from INIT.
     */
    private void connect() {
		synchronized (mLock) {
			if (mMqttAndroidclient == null) {
				mMqttStatus.set(INT_STATUS_CONNECTING);
				mMqttAndroidclient = new MqttAndroidClient(getApplicationContext(), mServerUri, mClientId);
				mMqttAndroidclient.setCallback(new MqttCallbackExtended() {
					// After every completed connection, manual or automatic, it resubscribes,
					// publishes retained online status and device info, and only then sets
					// CONNECTED; stored messages are replayed only on the first manual connection.
					@Override
					public void connectComplete(boolean reconnect, String serverURI) {

						if (reconnect) {
							Log.v(TAG, "Reconnected to : " + serverURI);
							subscribeToTopic();
							publishMessage(getDevStatusTopic(), getDevStatusPayload(STR_STATUS_ONLINE), true);
							publishDevInfoMessage();
						} else {
							Log.v(TAG, "Connected to: " + serverURI);

							if (isFirstConnect) {
								isFirstConnect = false;
								updateDeviceMessage();
							}

							subscribeToTopic();
							publishMessage(getDevStatusTopic(), getDevStatusPayload(STR_STATUS_ONLINE), true);
							publishDevInfoMessage();
						}

						mMqttStatus.set(INT_STATUS_CONNECTED);
					}

					@Override
					public void connectionLost(Throwable cause) {
						Log.v(TAG, "The Connection was lost.");
					}

					@Override
					public void messageArrived(String topic, MqttMessage message) throws Exception {
						// The prefixes in effect at arrival decide the type; an empty type falls
						// through to the default branch of handleMessage.
						Log.v(TAG, "topic:" + topic + " Message: " + new String(message.getPayload()));
						String msg_type = getMessageType(topic);
						handleMessage(topic, msg_type, message);
					}

					@Override
					public void deliveryComplete(IMqttDeliveryToken token) {}
				});

				try {
					Log.v(TAG, "Connecting to " + mServerUri);
					// The will publishes retained offline status at QoS 1 if the broker loses the
					// device without a clean disconnect.
					mMqttConnectOptions.setWill(getDevStatusTopic(), getDevStatusPayload(STR_STATUS_OFFLINE).getBytes(), 1, true);
					mMqttAndroidclient.connect(mMqttConnectOptions, null, mMqttActionListener);

				} catch (MqttException ex) {
					ex.printStackTrace();
				}
    		}
		}
   	}

   	/**
   	 * Each thread is created only once, so repeated start commands are harmless. The handler
   	 * thread is started before MQTTThread because connecting leads to jobs posted on
   	 * mTopicUpdateHandler.
   	 */
   	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

		if(mTopicUpdateHandlerThread == null) {
			mTopicUpdateHandlerThread = new HandlerThread("topic_updater");
			mTopicUpdateHandlerThread.start();
		}

		if (mTopicUpdateHandler == null) {
			mTopicUpdateHandler = new Handler(mTopicUpdateHandlerThread.getLooper());
		}

        if (mMQTTThread == null) {
			mMQTTThread = new MQTTThread();
			mMQTTThread.setName("MQTT_Thread");
			mMQTTThread.start();
		}

		return START_STICKY;
    }

    /**
     * Teardown order: observer off, poller stopped, handler thread quit, then the client closed.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        getContentResolver().unregisterContentObserver(mContentObserver);

        if (mMQTTThread != null) {
        	mMQTTThread.shutdown();
    		mMQTTThread = null;
        }

        // quit() drops the update jobs still queued: they would publish on the closed client.
        if (mTopicUpdateHandlerThread != null) {
            mTopicUpdateHandlerThread.quit();
        }

    	closeMqttCient();
    }

    /**
     * Subscribes each filter from getSubscriptionTopicList at QoS 1 with its own logging listener;
     * does nothing when the account is blank.
     */
    public void subscribeToTopic() {
		try {
			String[] topicList = getSubscriptionTopicList();
			if (topicList != null && topicList.length > 0) {
				for (int i = 0; i < topicList.length; i++) {
					final String topic = topicList[i];
					mMqttAndroidclient.subscribe(topicList[i], 1, null, new IMqttActionListener() {
						@Override
						public void onSuccess(IMqttToken asyncActionToken) {
							Log.v(TAG, "Subscribed Topic:" + topic + " success!");
						}

						@Override
						public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
							Log.v(TAG, "Failed to subscribe topic:" + topic + Log.getStackTraceString(exception));
						}
					});
				}
			}

		} catch (MqttException ex) {
			System.err.println("Exception whilst subscribing");
			ex.printStackTrace();
		}
    }

    /**
     * Every publish uses QoS 1 and the caller's retain flag; synchronizing on the service
     * serialises publishes from MQTT callbacks, worker threads and update jobs. While
     * disconnected, messages go into the buffer set by the connect listener.
     */
    public synchronized void publishMessage(String topic, String msg, boolean isRetain) {

		try {
			MqttMessage message = new MqttMessage();
			message.setPayload(msg.getBytes());
			message.setRetained(isRetain);
			message.setQos(1);
			mMqttAndroidclient.publish(topic, message);
			Log.v(TAG, "Message Published: topic:" + topic + " msg:" + msg);
			if (!mMqttAndroidclient.isConnected()) {
				Log.v(TAG, mMqttAndroidclient.getBufferedMessageCount() + " messages in buffer.");
			}
		} catch (MqttException ex) {
			System.err.println("Error Publishing: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

    /**
     * Poll loop acting on the current status every 3 s; after onCreate, mAccount and mGroup are
     * only reassigned on this thread.
     */
    public class MQTTThread extends Thread {
		/**
		 * Cleared by shutdown, which also interrupts the sleep so the loop exits without waiting
		 * out the 3 s.
		 */
		private boolean mRunning = false;

		MQTTThread() {
		}

		@Override
		public synchronized void start() {
			mRunning = true;
			super.start();
		}
		 
		@Override
		public void run() {
			while (mRunning) {
				try {
					Thread.sleep(3000);
					switch (mMqttStatus.get()) {
						case INT_STATUS_INIT:
							// Nothing is subscribed yet, so a pending change is applied just by
							// adopting the new value.
							if (isAccountChanged) {
								mAccount = getSignEffeXAccount();
								isAccountChanged = false;
							}

							if (isGroupChanged) {
								mGroup = getGroupName();
								isGroupChanged = false;
							}

							// Needs a nonblank account and a network; otherwise INIT repeats every
							// 3 s.
							if (!mAccount.isEmpty() && PropertyUtils.isNetworkConnected(MQTTService.this)) {
								connect();
							}
							break;

						case INT_STATUS_CONNECTING:
							Log.v(TAG, "device is connecting");
							if (mMqttAndroidclient != null) {
								// Promotes the status when the client is already connected but
								// connectComplete has not yet set CONNECTED.
								if (mMqttAndroidclient.isConnected()) {
									Log.v(TAG, "Set Mqtt status to connected force");
									mMqttStatus.set(INT_STATUS_CONNECTED);
								}
							} else {
								Log.e(TAG, "Error state, Mqtt status is connecting, but lost mqtt client");
							}

							break;

						case INT_STATUS_CONNECTED:
							// One kind of change is handled per cycle, account first; a flag is
							// cleared only when its handler reports success, so a failed attempt
							// is retried 3 s later.
							if (isAccountChanged) {
								if (handleAccountChanged()) {
									Log.v(TAG, "handleAccountChanged success");
									isAccountChanged = false;
								}
							} else if (isGroupChanged) {
								if (handleGroupChanged()) {
									Log.v(TAG, "handleGroupChanged success");
									isGroupChanged = false;
								}
							} else if (isPlayerNameChanged) {
								Log.v(TAG, "handle player name changed");
								publishDevInfoMessage();
								isPlayerNameChanged = false;
							}
							break;

						// Waits another 3 s and retries only if nothing changed the status
						// meanwhile, such as an automatic reconnect succeeding.
						case INT_STATUS_FAILED:
							Thread.sleep(3000);

							if ((mMqttStatus.get() == INT_STATUS_FAILED)) {
								if ((mMqttAndroidclient != null) && !mMqttAndroidclient.isConnected()
										&& PropertyUtils.isNetworkConnected(MQTTService.this)) {

									Log.v(TAG, "Mqtt connection failed, try to reconnect");
								    reconnect();
								}
							}

							break;

						case INT_STATUS_DISCONNECTING:
							Log.v(TAG, "device is disconnecting");
							break;

						// Reached when a reconnect found no account; reconnect is used rather than
						// connect because the client already exists.
						case INT_STATUS_DISCONNECTED:
							if (isAccountChanged) {
								mAccount = getSignEffeXAccount();
								isAccountChanged = false;
							}

							if (isGroupChanged) {
								mGroup = getGroupName();
								isGroupChanged = false;
							}

							if (!mAccount.isEmpty() && (mMqttAndroidclient != null) &&
									PropertyUtils.isNetworkConnected(MQTTService.this)) {
								reconnect();
							}
							break;

						default:
							Log.e(TAG, "Unknow Mqtt status:" + mMqttStatus.get());
							break;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		/**
		 * Synchronized like start, so the flag and interrupt are set together.
		 */
		public synchronized void shutdown() {
			mRunning = false;
			interrupt();
		}
	}

   	/**
   	 * Delayed retained republish of a stored message, run on mTopicUpdateHandler's thread; it
   	 * publishes only if the topic still falls under a current prefix and then removes itself from
   	 * mMsgUpdateJobList.
   	 */
   	private class MsgUpdateJob implements Runnable {
		final long mId;
		final String mTopic;
		final String mMsg;

		MsgUpdateJob(String topic, long id, String msg) {
			mId = id;
			mTopic = topic;
			mMsg = msg;
		}

		public long getId() {
			return mId;
		}

		public String getTopic() {
			return mTopic;
		}

		@Override
		public void run() {
			// Account or group may have changed since the job was scheduled; a topic that no
			// longer classifies is dropped.
			if (INT_TOPIC_SET_UNKNOW != getTopicSet(mTopic)) {
				publishMessage(mTopic, mMsg, true);

			} else {
				Log.e(TAG, "send topic:" +  mTopic + " error");
			}

			synchronized (mMsgUpdateJobList) {
				for (int i = 0; i < mMsgUpdateJobList.size(); i++) {
					// Matches by identity, since several jobs may share a topic and id.
					if (mMsgUpdateJobList.get(i) == this) {
						mMsgUpdateJobList.remove(i);
						break;
					}
				}
			}
		}
	}
}
