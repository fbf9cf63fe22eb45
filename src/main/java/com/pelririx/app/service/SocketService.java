/*
 * An Android service that keeps two WebSocket connections to the chat server: an event socket for
 * pings, acknowledgements, seen updates and presence, and a message socket for chat messages. The
 * event socket has to open first, because its onOpen flushes cached acknowledgements and seen
 * updates and then opens the message socket, and connectMessageSocket connects the event socket
 * instead when it is not open. Incoming messages are written to chat history and the chat list,
 * acknowledged on the event socket and posted on the Otto bus. Outgoing messages arrive as bus
 * events and are stored as PENDING, sent, and queued for a later resend when sending fails. A ping
 * thread started from onStartCommand keeps both sockets alive while the user is logged in. The
 * sockets, bus, context and connecting flag are static and shared.
 */
package com.pelririx.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.pelririx.app.AppController;
import com.pelririx.app.R;
import com.pelririx.app.activity.ChatActivity;
import com.pelririx.app.activity.HomeActivity;
import com.pelririx.app.api.ServerApi;
import com.pelririx.app.dao.AcknowledgeChatDao;
import com.pelririx.app.dao.AcknowledgeEventDao;
import com.pelririx.app.dao.ChatProfileDao;
import com.pelririx.app.dao.DisplayNameDao;
import com.pelririx.app.dao.RecentChatCountDao;
import com.pelririx.app.dao.RegisteredContactDao;
import com.pelririx.app.dao.UnAcknowledgedChatDao;
import com.pelririx.app.dao.UpdateSeenEventDao;
import com.pelririx.app.model.ChatMessage;
import com.pelririx.app.model.ReceiveMessage;
import com.pelririx.app.model.SentMessage;
import com.pelririx.app.model.db.AcknowledgeChatDO;
import com.pelririx.app.model.db.AcknowledgeEventDO;
import com.pelririx.app.model.db.ChatListDO;
import com.pelririx.app.model.db.DisplayNameDO;
import com.pelririx.app.model.db.RecentChatCountDO;
import com.pelririx.app.model.db.UnAcknowledgeChatDO;
import com.pelririx.app.model.db.UpdateSeenEventDO;
import com.pelririx.app.model.event.EventDTO;
import com.pelririx.app.model.event.SocketStatusDTO;
import com.pelririx.app.model.event.incoming.ForwardProfileUpdatedEventDTO;
import com.pelririx.app.model.event.outgoing.MessageAcknowledgementEventDTO;
import com.pelririx.app.model.event.outgoing.MessageSeenEventDTO;
import com.pelririx.app.model.event.outgoing.PingMessageEventDTO;
import com.pelririx.app.model.event.outgoing.TrackRecipientOnlineEventDTO;
import com.pelririx.app.model.event.outgoing.UserOnlineEventDTO;
import com.pelririx.app.model.event.outgoing.UserTypingEventDTO;
import com.pelririx.app.network.EventParser;
import com.pelririx.app.prefs.AppState;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.profile.ChatListManager;
import com.pelririx.app.profile.ContactCache;
import com.pelririx.app.utils.AppUtils;
import com.pelririx.app.utils.JsonUtils;
import com.pelririx.app.utils.Logger;
import com.pelririx.app.utils.TextUtils;
import com.pelririx.app.utils.URLFactory;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class SocketService extends Service {

	private ServerApi serverApi;

	private AcknowledgeEventDao acknowledgeDao;

	private UpdateSeenEventDao updateSeenDao;

	private UnAcknowledgedChatDao unAcknowledgeDao;

	private RegisteredContactDao registeredContactDao;

	private AcknowledgeChatDao chatHistoryDao;

	private ChatProfileDao chatProfileDao;

	private ChatListManager chatListManager;

	/**
	 * Carries chat messages. Each connect replaces it with a new client, and onStartCommand nulls
	 * it when the service is started from the receiver.
	 */
	private static WebSocketClient messageSocket;

	private static WebSocketClient eventSocket;

	/**
	 * Set true for the length of each ping round, including its sleep, and false between rounds
	 * and on destroy.
	 */
	private boolean pinging = false;

	/**
	 * Started from onStartCommand. A second start call throws IllegalThreadStateException, which
	 * the catch there swallows, so repeated start commands never run a second ping loop.
	 */
	private Thread pingThread;

	private static Bus bus;

	/**
	 * Assigned in onStartCommand. The ping thread and the contact-cache lookups read it, and the
	 * thread only starts after the assignment.
	 */
	private static Context appContext;

	/**
	 * Built once when the class loads, from the server IP stored in SessionPrefs at that moment.
	 * Each connect appends the mobile number, "/" and the auth token.
	 */
	private static String messageUrlPrefix = URLFactory.getWebSocketProtocolSecurityType() + SessionPrefs.getIpToBePointed
			(AppController.getInstance().getApplicationContext()) + URLFactory.getWebSocketPortAndPath("message");

	private static String eventUrlPrefix = URLFactory.getWebSocketProtocolSecurityType() + SessionPrefs.getIpToBePointed
			(AppController.getInstance().getApplicationContext()) + URLFactory.getWebSocketPortAndPath("event");

	private Handler handler;

	private Thread reconnectThread;

	/**
	 * Set true once connectEventSocket starts building a client, and cleared by that client's
	 * onOpen, onClose or onError. onStartCommand checks it so it does not discard or rebuild
	 * sockets during a handshake.
	 */
	private static boolean eventSocketConnecting = false;

	/**
	 * Returns null because the service is only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Registers on the bus first so that bus events posted after creation reach the subscribers
	 * below. Both threads are built here but not started here.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		bus = AppController.bus;
		bus.register(this);

		serverApi = ServerApi.getInstance(getApplicationContext());
		updateSeenDao = UpdateSeenEventDao.getInstance(getApplicationContext());
		unAcknowledgeDao = UnAcknowledgedChatDao.getInstance(getApplicationContext());
		registeredContactDao = RegisteredContactDao.getInstance(getApplicationContext());
		acknowledgeDao = AcknowledgeEventDao.getInstance(getApplicationContext());
		chatListManager = ChatListManager.getInstance(getApplicationContext());
		chatHistoryDao = AcknowledgeChatDao.getInstance(getApplicationContext());
		chatProfileDao = ChatProfileDao.getInstance(getApplicationContext());
		this.handler = new Handler();

		// Each round while logged in: if the event socket is open, send a ping with id "millis:";
		// if it is null or closed, wait 5 s and reconnect it. Then, if the message socket is null
		// or closed, wait 5 s and reconnect that as well. A socket that is still connecting is
		// left alone. Logging out ends the loop and stops the service.
		pingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					if (SessionPrefs.isLoggedIn(getApplicationContext())) {
						Log.d("Ping Event", "Event socket init");
						pinging = true;
						try {
							PingMessageEventDTO pingMessageEventDTO = new PingMessageEventDTO();
							pingMessageEventDTO.setTime(System.currentTimeMillis());
							pingMessageEventDTO.setType("PING_MESSAGE_EVENT");
							pingMessageEventDTO.setId(System.currentTimeMillis() + ":");
							Logger.debug("SocketService", "Sending ping event " + JsonUtils.toJson(pingMessageEventDTO),
									Logger.LogType.PING_EVENT);
							// With no network the round sends nothing, and the next round checks
							// again.
							if (AppUtils.isNetworkAvailable(appContext, false)) {
								if (eventSocket != null && eventSocket.isOpen()) {
									eventSocket.send(JsonUtils.toJson(pingMessageEventDTO));
								} else if (eventSocket == null || eventSocket.isClosed()) {
									Thread.sleep(5 * 1000);
									connectEventSocket();
								}
								if (messageSocket == null || messageSocket.isClosed()) {
									Thread.sleep(5 * 1000);
									connectMessageSocket();
								}
							}
							// Without a network the round sends nothing; the next round checks again.
						} catch (Exception exp) {
							Log.d("Ping Event", "Exception while sending event : " + exp.toString());
							exp.printStackTrace();
						}
						try {
							// Sleeps one second less than the configured ping interval, so with an
							// interval of 30000 ms each round waits 29000 ms, plus any 5 s
							// reconnect waits and send time.
							Thread.sleep(SessionPrefs.getPingEvent(getApplicationContext()) - 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						pinging = false;
					} else {
						pinging = false;
						stopSelf();
						break;
					}
				}
			}
		});

		// Tries the event socket up to three times, 15 s apart. connectEventSocket returns early
		// once the socket is open, so later attempts cost only the checks.
		this.reconnectThread = new Thread(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < 3; i++) {
					connectEventSocket();
					try {
						Thread.sleep(15 * 1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * A start from the receiver drops both socket references unless a connect is in progress, so
	 * the next connects build fresh clients, because isSocketOpen(null) is false. START_STICKY
	 * lets the system restart the service with a null intent, which the null check covers.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		appContext = getApplicationContext();
		if (intent != null && intent.hasExtra("from_receiver") && intent.getBooleanExtra("from_receiver", false)) {
			if (!eventSocketConnecting) {
				eventSocket = null;
				messageSocket = null;
			}
		}
		if (!eventSocketConnecting) {
			connectEventSocket();
		}
		try {
			pingThread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return START_STICKY;
	}

	/**
	 * Closing the sockets runs their onClose callbacks. The event socket's onClose also closes the
	 * message socket again.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		pinging = false;
		bus.unregister(this);
		if (messageSocket != null) {
			messageSocket.close();
		}

		if (eventSocket != null) {
			eventSocket.close();
		}
	}

	/**
	 * Synchronized with the other connect and send methods on this instance. When the event socket
	 * is not open, this connects that socket instead and does not open the message socket; the
	 * event socket's onOpen then calls back here.
	 */
	private synchronized void connectMessageSocket() {
		if (!AppUtils.isNetworkAvailable(getApplicationContext(), true)) {
			return;
		}

		if (!isSocketOpen(eventSocket)) {
			connectEventSocket();
		} else {
			if (!isSocketOpen(messageSocket)) {
				Log.d("SocketService", "Websocket URL : " + messageUrlPrefix + SessionPrefs.getMobileNumber(getApplicationContext()));
				URI uri = null;
				try {
					// The full URL is the prefix, then the mobile number, "/" and the auth token.
					// If the URI is malformed, no client is built.
					uri = new URI(messageUrlPrefix + SessionPrefs.getMobileNumber(getApplicationContext()) + "/" + SessionPrefs.getAuthToken(getApplicationContext()));
					Log.d("SocketService", "URI host : " + uri.getHost());
				} catch (URISyntaxException e) {
					e.printStackTrace();
					return;
				}

				// getSocket hands the client an unconnected SSL socket from the default factory,
				// and the library connects it. If creation fails, it returns null.
				messageSocket = new WebSocketClient(uri) {

					@Override
					public Socket getSocket() {
						SocketFactory factory = SSLSocketFactory.getDefault();
						try {
							return factory.createSocket();
						} catch (IOException exp) {
							Log.e("SocketService", "Exception while using SSL for websocket !", exp);
							exp.printStackTrace();
						}
						return null;
					}


					// Reports the connection on the bus, then resends every message still in the
					// unacknowledged queue.
					@Override
					public void onOpen(ServerHandshake handshake) {
						Log.d("SocketService", "Message Web socket Opened");
						SocketStatusDTO socketStatusDTO = new SocketStatusDTO();
						socketStatusDTO.setSocketConnected(true);
						bus.post(socketStatusDTO);
						sendUnacknowledgedMessages();
					}


					@Override
					public void onMessage(String message) {
						Log.d("SocketService", "Message Received " + message);

						ReceiveMessage receivedMessage = JsonUtils.fromJson(message, ReceiveMessage.class);

						// A null sent flag marks a message from another user. That message is
						// acknowledged at once on the event socket, or cached when the send fails.
						if (receivedMessage.getSent() == null) {
							// Send acknowledgement
							AcknowledgeEventDO acknowledgeEventDO = new AcknowledgeEventDO();
							acknowledgeEventDO.setAcknowledged(true);
							acknowledgeEventDO.setMessageCode(receivedMessage.getCode());
							sendAcknowledgement(acknowledgeEventDO);
						}

						// A sent flag of false only queues a seen update. It goes out when
						// sendCachedSeenUpdates next runs, that is on the next direct seen update
						// or event-socket open.
						if (receivedMessage.getSent() != null && receivedMessage.getSent() == false) {
							// Queue the seen update for the server
							UpdateSeenEventDO updateSeenEventDO = new UpdateSeenEventDO();
							updateSeenEventDO.setMessageCode(receivedMessage.getCode());
							updateSeenDao.saveSeenEvent(updateSeenEventDO);
						}

						// For an incoming text message whose code is already in history, the
						// method returns here. A redelivered message is acknowledged again but not
						// counted, stored or notified twice. The unread count only rises when the
						// thread is not the chat currently open.
						if (receivedMessage.getSent() == null && receivedMessage.getText() != null && !receivedMessage.getText().isEmpty()) {
							if (!chatHistoryDao.hasChat(receivedMessage.getCode())) {
								if (!receivedMessage.getChatThreadId().equals(AppState.getCurrentChatId(getApplicationContext()))) {
									RecentChatCountDao recentChatCountDao = RecentChatCountDao.getInstance(getApplicationContext());
									recentChatCountDao.updateChatCount(receivedMessage.getChatThreadId(), 1);
								}
							} else {
								return;
							}
						}

						// && binds tighter than ||, so this reads: sent is non-null, or the text
						// is non-empty. An incoming message with null or empty text is
						// acknowledged and nothing more.
						if (receivedMessage.getSent() != null || receivedMessage.getText() != null && !receivedMessage.getText().isEmpty()) {

							// The server echoing one of our messages removes it from the resend
							// queue. Without this it would be sent again on every reconnect.
							unAcknowledgeDao.deleteChat(receivedMessage.getChatThreadId(), receivedMessage.getCode());

							AcknowledgeChatDO acknowledgeChatDO = new AcknowledgeChatDO();

							acknowledgeChatDO.setTime(receivedMessage.getTime());
							acknowledgeChatDO.setText(receivedMessage.getText());
							acknowledgeChatDO.setSent(receivedMessage.getSent());
							acknowledgeChatDO.setChatId(receivedMessage.getChatThreadId());
							acknowledgeChatDO.setCode(receivedMessage.getCode());

							String messageStatus = null;

							// An echo of our own message is stored as SENT, and a message from
							// another user as UNSEEN.
							if (receivedMessage.getSent() != null) {
								messageStatus = ChatMessage.MessageStatus.SENT.name();
								acknowledgeChatDO.setMessageCodeStatus(ChatMessage.MessageStatus.SENT.name());
							}

							if (receivedMessage.getSent() == null) {
								messageStatus = ChatMessage.MessageStatus.UNSEEN.name();
								acknowledgeChatDO.setMessageCodeStatus(ChatMessage.MessageStatus.UNSEEN.name());
							}

							ChatListDO chatListDO = chatListManager.getChat(receivedMessage.getChatThreadId());

							String displayName = null;

							if (chatListDO != null) {
								displayName = chatListDO.getDisplayName();
							}

							// Display name order: the chat list name, then the contact cache, then
							// the first non-dirty name from DisplayNameDao. That last name is
							// marked dirty so the next unknown thread takes a different one. For
							// example, with names A and B both clean, the first unknown sender
							// gets A and the next gets B.
							if (chatListDO == null || TextUtils.isBlank(chatListDO.getDisplayName())) {
								if (ContactCache.getContactMap(appContext, registeredContactDao).get(receivedMessage.getChatThreadId()) != null) {
									displayName = ContactCache.getContactMap(appContext, registeredContactDao).get(receivedMessage.getChatThreadId());
								}

								if (TextUtils.isBlank(displayName)) {
									DisplayNameDao displayNameDao = DisplayNameDao.getInstance(appContext);

									List<DisplayNameDO> displayNameDOS = displayNameDao.getNonDirtyDisplayNames();
									for (DisplayNameDO displayNameDO : displayNameDOS) {
										if (!displayNameDO.isDirty()) {
											displayName = displayNameDO.getName();
											displayNameDao.markDirty(displayName);
											break;
										}
									}
								}
							}

							acknowledgeChatDO.setDisplayName(displayName);

							chatHistoryDao.saveAcknowledgeChat(acknowledgeChatDO);

							chatListManager.saveChat(receivedMessage.getChatThreadId(), receivedMessage.getTime(), receivedMessage.getText(), 0, displayName, messageStatus);

							bus.post(receivedMessage);

							// A notification is shown only when the app is in the background and
							// the message's thread is not the current chat.
							if (!AppState.isAppForeground(getApplicationContext()) && !AppState.getCurrentChatId(getApplicationContext()).equals(receivedMessage.getChatThreadId())) {
								showNotification(displayName, receivedMessage.getText(), receivedMessage.getChatThreadId());
							}
						}
					}

					// Reports the disconnect on the bus. Only GOING_AWAY (1001) reconnects at
					// once. Other close codes leave reconnection to the ping loop or to the next
					// failed send.
					@Override
					public void onClose(int code, String reason, boolean remote) {
						Log.d("SocketService", "Message Web socket Connection closed" + String.valueOf(remote) + String.valueOf(code) + reason);
						SocketStatusDTO socketStatusDTO = new SocketStatusDTO();
						socketStatusDTO.setSocketConnected(false);
						bus.post(socketStatusDTO);
						switch (code) {
							case CloseFrame.GOING_AWAY:
								connectMessageSocket();
								break;
						}
					}

					@Override
					public void onError(Exception ex) {
						Log.d("SocketService", "Error " + ex.getMessage());
					}
				};

				// connect starts the library's connection thread. Any exception here is dropped,
				// so a failed start leaves no trace except the error log.
				try {
					if (messageSocket.getConnection() != null && ((WebSocketImpl) messageSocket.getConnection()).outQueue != null) {
						messageSocket.connect();
					}
				} catch (Exception e) {
				}

			}
		}
	}

	/**
	 * Returns when there is no network or when the current client passes isSocketOpen. A client
	 * that is still connecting passes that check, so no second client is built during a handshake.
	 */
	private synchronized void connectEventSocket() {
		if (!AppUtils.isNetworkAvailable(getApplicationContext(), true)) {
			return;
		}

		if (isSocketOpen(eventSocket)) {
			return;
		}

		eventSocketConnecting = true;

		Log.d("Ping Event", "Websocket URL : " + eventUrlPrefix + SessionPrefs.getMobileNumber(getApplicationContext()));

		URI uri = null;
		try {
			uri = new URI(eventUrlPrefix + SessionPrefs.getMobileNumber(getApplicationContext()) + "/" + SessionPrefs.getAuthToken(getApplicationContext()));
			Log.d("SocketService", "URI host : " + uri.getHost());
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return;
		}

		eventSocket = new WebSocketClient(uri) {

			// The order matters. Cached acknowledgements and seen updates need this socket open,
			// and connectMessageSocket only proceeds once this socket is open.
			@Override
			public void onOpen(ServerHandshake handshake) {
				Log.d("SocketService", "Event Web socket Opened");
				eventSocketConnecting = false;
				sendCachedAcknowledgements();
				sendCachedSeenUpdates();
				connectMessageSocket();
			}


			// Messages that EventParser cannot map come back null and are dropped. Every other
			// event goes on the bus for its subscribers.
			@Override
			public void onMessage(String message) {
				Log.d("SocketService", "Event Message Received " + message);
				EventDTO eventDTO = EventParser.parse(message);
				if (eventDTO != null) {
					Logger.debug("SocketService", "Events received " + eventDTO.toString(), Logger.LogType.EVENT);
					bus.post(eventDTO);
				}
			}

			// The message socket is closed together with this one, because the service only runs
			// the message socket alongside the event socket. Only GOING_AWAY reconnects right
			// away.
			@Override
			public void onClose(int code, String reason, boolean remote) {
				Log.d("SocketService", "Event web socket close");
				eventSocketConnecting = false;
				if (messageSocket != null) {
					messageSocket.close();
				}
				switch (code) {
					case CloseFrame.GOING_AWAY:
						connectEventSocket();
						break;
				}
			}

			// An error clears the connecting flag so that later calls may rebuild the client, and
			// it also closes the message socket.
			@Override
			public void onError(Exception ex) {
				eventSocketConnecting = false;
				if (messageSocket != null) {
					messageSocket.close();
				}
				Log.d("SocketService", "Event Error " + ex.getMessage());
			}
		};

		try {
			if (eventSocket.getConnection() != null && ((WebSocketImpl) eventSocket.getConnection()).outQueue != null) {
				eventSocket.connect();
			}
		} catch (Exception e) {
		}

	}

	/**
	 * A seen event posted from elsewhere in the app is sent right away. It is cached if the event
	 * socket is not usable.
	 */
	@Subscribe
	public void messageSeenEventReceived(MessageSeenEventDTO messageSeenEventDTO) {
		UpdateSeenEventDO updateSeenEventDO = new UpdateSeenEventDO();
		updateSeenEventDO.setMessageCode(messageSeenEventDTO.getMessageCode());
		sendSeenUpdate(updateSeenEventDO);
	}

	@Subscribe
	public void profileUpdateEvent(ForwardProfileUpdatedEventDTO forwardProfileUpdatedEventDTO) {
	}

	/**
	 * The id is the thread code, "_" and the current millis. Thread "t1" at 1234 ms gives
	 * "t1_1234".
	 */
	@Subscribe
	public void userTypingForwardEvent(UserTypingEventDTO userTypingEventDTO) {
		userTypingEventDTO.setId(userTypingEventDTO.getChatThreadCode() + "_" + System.currentTimeMillis());
		sendEvent(userTypingEventDTO);
	}

	@Subscribe
	public void userOnlineForwardEvent(UserOnlineEventDTO userOnlineEventDTO) {
		userOnlineEventDTO.setId("_" + System.currentTimeMillis());
		sendEvent(userOnlineEventDTO);
	}

	/**
	 * When the first send fails, three retries are posted, all at a 1000 ms delay. They run
	 * together about a second later, not one after another. new Handler() needs a Looper on the
	 * thread that posts the event.
	 */
	@Subscribe
	public void trackRecipientOnlineEvent(final TrackRecipientOnlineEventDTO trackRecipientOnlineEventDTO) {
		trackRecipientOnlineEventDTO.setId(trackRecipientOnlineEventDTO.getChatThreadCode() + "_" + System.currentTimeMillis());

		boolean sent = sendOnEventSocket(JsonUtils.toJson(trackRecipientOnlineEventDTO));
		if (!sent) {
			for (int i = 0; i < 3; i++) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						sendOnEventSocket(JsonUtils.toJson(trackRecipientOnlineEventDTO));
					}
				}, 1000);
			}
		}
	}

	private void sendEvent(EventDTO eventDTO) {
		sendOnEventSocket(JsonUtils.toJson(eventDTO));
	}

	/**
	 * Stores the message as PENDING in history and in the chat list with no status. It then
	 * flushes older queued messages before sending this one, so earlier messages go out first. On
	 * failure the message is queued for onOpen or the next send to resend.
	 */
	@Subscribe
	public void sentMessageReceived(SentMessage sentMessage) {

		AcknowledgeChatDO acknowledgeChatDO = new AcknowledgeChatDO();
		acknowledgeChatDO.setTime(sentMessage.getTime());
		acknowledgeChatDO.setText(sentMessage.getText());
		acknowledgeChatDO.setSent(sentMessage.getSent());
		acknowledgeChatDO.setChatId(sentMessage.getChatThreadId());
		acknowledgeChatDO.setCode(sentMessage.getCode());
		acknowledgeChatDO.setDisplayName(sentMessage.getDisplayName());
		acknowledgeChatDO.setMessageCodeStatus(ChatMessage.MessageStatus.PENDING.name());

		String displayName = null;
		// The chat list gets the name resolved here, but the history row keeps the message's own
		// display name, which may be null.
		if (sentMessage.getDisplayName() != null) {
			displayName = sentMessage.getDisplayName();
		} else {
			displayName = ContactCache.getContactMap(appContext, registeredContactDao).get(sentMessage.getChatThreadId());
		}

		chatHistoryDao.saveAcknowledgeChat(acknowledgeChatDO);
		chatListManager.saveChat(sentMessage.getChatThreadId(), sentMessage.getTime(), sentMessage.getText(), 0, displayName, null);

		ReceiveMessage receiveMessage = new ReceiveMessage();
		receiveMessage.setChatThreadId(sentMessage.getChatThreadId());
		receiveMessage.setCode(sentMessage.getCode());
		receiveMessage.setSent(sentMessage.getSent());
		receiveMessage.setText(sentMessage.getText());
		receiveMessage.setTime(sentMessage.getTime());

		sendUnacknowledgedMessages();

		boolean messageSentSuccessfully = sendOnMessageSocket(JsonUtils.toJson(receiveMessage));

		if (!messageSentSuccessfully) {
			UnAcknowledgeChatDO unAcknowledgeChatDO = new UnAcknowledgeChatDO();
			unAcknowledgeChatDO.setChatId(sentMessage.getChatThreadId());
			unAcknowledgeChatDO.setCode(sentMessage.getCode());
			unAcknowledgeChatDO.setSent(sentMessage.getSent());
			unAcknowledgeChatDO.setText(sentMessage.getText());
			unAcknowledgeChatDO.setTime(sentMessage.getTime());
			unAcknowledgeChatDO.setDisplayName(sentMessage.getDisplayName());
			unAcknowledgeDao.saveChat(unAcknowledgeChatDO);
		}
	}

	/**
	 * Flushes cached acknowledgements before sending the new one. A successful send also deletes
	 * any cached row with the same code, and a failed send caches this one.
	 */
	private void sendAcknowledgement(AcknowledgeEventDO _acknowledgeEventDO) {
		sendCachedAcknowledgements();
		MessageAcknowledgementEventDTO messageAcknowledgementEventDTO = new MessageAcknowledgementEventDTO();
		messageAcknowledgementEventDTO.setType("MESSAGE_ACKNOWLEDGEMENT_EVENT");
		messageAcknowledgementEventDTO.setMessageCode(_acknowledgeEventDO.getMessageCode());
		messageAcknowledgementEventDTO.setAcknowledged(_acknowledgeEventDO.isAcknowledged());
		messageAcknowledgementEventDTO.setId(messageAcknowledgementEventDTO.getMessageCode() + "_" + System.currentTimeMillis());
		Logger.debug("SocketService", "Sending message acknowledge event " + messageAcknowledgementEventDTO.toString(), Logger.LogType.EVENT);
		boolean isEventSent = sendOnEventSocket(JsonUtils.toJson(messageAcknowledgementEventDTO));
		if (isEventSent) {
			acknowledgeDao.deleteByMessageCode(_acknowledgeEventDO.getMessageCode());
		} else {
			acknowledgeDao.saveAcknowledgeEvent(_acknowledgeEventDO);
		}
	}

	/**
	 * Works the same way as sendAcknowledgement but for seen updates, and the id uses ":" as its
	 * separator.
	 */
	private void sendSeenUpdate(UpdateSeenEventDO _updateSeenEventDO) {
		sendCachedSeenUpdates();
		MessageSeenEventDTO messageSeenEventDTO = new MessageSeenEventDTO();
		messageSeenEventDTO.setType("MESSAGE_SEEN_EVENT");
		messageSeenEventDTO.setMessageCode(_updateSeenEventDO.getMessageCode());
		messageSeenEventDTO.setId(_updateSeenEventDO.getMessageCode() + ":" + System.currentTimeMillis());
		Logger.debug("SocketService", "Sending message seen event " + messageSeenEventDTO.toString(), Logger.LogType.EVENT);
		boolean isEventSent = sendOnEventSocket(JsonUtils.toJson(messageSeenEventDTO));
		if (isEventSent) {
			updateSeenDao.deleteSeenEvent(_updateSeenEventDO.getMessageCode());
		} else {
			updateSeenDao.saveSeenEvent(_updateSeenEventDO);
		}
	}

	/**
	 * Cancels all of this app's notifications and posts one summary under id 0, so there is only
	 * ever one at a time. If the recent-count map is missing or empty, nothing is shown.
	 */
	private void showNotification(String sender, String message, String chatThreadCode) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		RecentChatCountDao recentChatCountDao = RecentChatCountDao.getInstance(getApplicationContext());
		RecentChatCountDO recentChatCountDO = recentChatCountDao.getRecentChatCount();

		if (recentChatCountDO == null || recentChatCountDO.getRecentChatCountMap() == null || recentChatCountDO.getRecentChatCountMap().size() == 0) {
			return;
		}

		Intent intent = null;
		// With one unread thread, the notification opens that chat. With several, it opens
		// HomeActivity under the title "ChatApp".
		if (recentChatCountDO.getRecentChatCountMap().size() == 1) {
			intent = new Intent(this, ChatActivity.class);
			intent.putExtra("chat_id", chatThreadCode);
			intent.putExtra("display_name", sender);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		} else {
			intent = new Intent(this, HomeActivity.class);
			sender = "ChatApp";
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		}

		int chatThreadCount = 0;
		int messageCount = 0;
		// Counts threads and adds up their unread counts. A map {a:2, b:1} gives "2 chats 3
		// messages ". With a single unread message the original text stays.
		for (Map.Entry<String, Integer> entry : recentChatCountDO.getRecentChatCountMap().entrySet()) {
			chatThreadCount = chatThreadCount + 1;
			messageCount += entry.getValue();
		}

		if (messageCount > 1) {
			message = chatThreadCount + " chats " + messageCount + " messages ";
		}

		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// The request code comes from the current millis, so each PendingIntent is distinct and
		// does not reuse older extras.
		PendingIntent pIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, 0);
		Notification n = new Notification.Builder(this)
				.setContentTitle(sender).setContentText(message)
				.setSmallIcon(R.drawable.ic_launcher)
				.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
						R.mipmap.ic_launcher))
				.setContentIntent(pIntent)
				.setAutoCancel(true).setSound(alarmSound).build();

		notificationManager.notify(0, n);
	}

	/**
	 * Returns true only when the user is logged in, the network is up, the socket passes
	 * isSocketOpen and send did not throw. When the socket is not open, this schedules a reconnect
	 * in 2 s on the calling thread's Looper and returns false.
	 */
	private synchronized boolean sendOnEventSocket(String message) {
		boolean sent = true;
		Logger.debug("SocketService", "Sending event " + message, Logger.LogType.EVENT);
		if (SessionPrefs.isLoggedIn(getApplicationContext()) && AppUtils.isNetworkAvailable(getApplicationContext(), true)) {
			if (isSocketOpen(eventSocket)) {
				try {
					eventSocket.send(message);
				} catch (Exception e) {
					sent = false;
				}
			} else {
				// The callback returns false and handles nothing, so this Handler only runs the
				// posted Runnable.
				new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						return false;
					}
				}).postDelayed(new Runnable() {
					@Override
					public void run() {
						connectEventSocket();
					}
				}, 2000);
				sent = false;
			}
		} else {
			sent = false;
		}
		return sent;
	}

	/**
	 * Works the same way as sendOnEventSocket, but for the message socket and its reconnect.
	 */
	private synchronized boolean sendOnMessageSocket(String message) {
		boolean sent = true;
		if (SessionPrefs.isLoggedIn(getApplicationContext()) && AppUtils.isNetworkAvailable(getApplicationContext(), true)) {
			if (isSocketOpen(messageSocket)) {
				try {
					messageSocket.send(message);
				} catch (Exception e) {
					sent = false;
				}
			} else {
				new Handler(new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						return false;
					}
				}).postDelayed(new Runnable() {
					@Override
					public void run() {
						connectMessageSocket();
					}
				}, 2000);
				sent = false;
			}
		} else {
			sent = false;
		}
		return sent;
	}

	/**
	 * Counts any client that is not closing, closed or flushing-to-close, so a client that is
	 * still connecting also passes. A send on such a client can throw, and the send methods turn
	 * that into false.
	 */
	private boolean isSocketOpen(WebSocketClient webSocketClient) {
		return webSocketClient != null && !webSocketClient.isClosing() && !webSocketClient.isClosed() && !webSocketClient.isFlushAndClose();
	}

	/**
	 * Resends each queued message and deletes it only when the send succeeds. A success here means
	 * the socket took the message; the server's echo deletes it again in onMessage.
	 */
	private void sendUnacknowledgedMessages() {
		List<SentMessage> unacknowledgedMessages = new ArrayList<SentMessage>();
		List<UnAcknowledgeChatDO> unAcknowledgeChatDOs = unAcknowledgeDao.getAllChats();
		for (UnAcknowledgeChatDO _unAcknowledgeChatDO : unAcknowledgeChatDOs) {
			SentMessage cachedSentMessage = new SentMessage();
			cachedSentMessage.setDisplayName(_unAcknowledgeChatDO.getDisplayName());
			cachedSentMessage.setText(_unAcknowledgeChatDO.getText());
			cachedSentMessage.setChatThreadId(_unAcknowledgeChatDO.getChatId());
			cachedSentMessage.setCode(_unAcknowledgeChatDO.getCode());
			cachedSentMessage.setTime(_unAcknowledgeChatDO.getTime());
			cachedSentMessage.setSent(_unAcknowledgeChatDO.getSent());
			ReceiveMessage receiveMessage = new ReceiveMessage();
			receiveMessage.setChatThreadId(_unAcknowledgeChatDO.getChatId());
			receiveMessage.setCode(_unAcknowledgeChatDO.getCode());
			receiveMessage.setSent(_unAcknowledgeChatDO.getSent());
			receiveMessage.setText(_unAcknowledgeChatDO.getText());
			receiveMessage.setTime(_unAcknowledgeChatDO.getTime());
			boolean messageSentSuccessfully = sendOnMessageSocket(JsonUtils.toJson(receiveMessage));
			if (messageSentSuccessfully) {
				unAcknowledgeDao.deleteChat(receiveMessage.getChatThreadId(), receiveMessage.getCode());
			}
		}
	}

	/**
	 * One DTO is reused for every cached entry, and it is serialised on each pass before its
	 * fields change. Entries whose send fails stay cached for the next flush.
	 */
	private void sendCachedAcknowledgements() {
		MessageAcknowledgementEventDTO messageAcknowledgementEventDTO = new MessageAcknowledgementEventDTO();
		messageAcknowledgementEventDTO.setType("MESSAGE_ACKNOWLEDGEMENT_EVENT");
		List<AcknowledgeEventDO> acknowledgeEventDOs = acknowledgeDao.getAllAcknowledgeEvents();
		for (AcknowledgeEventDO _acknowledgeEventDO : acknowledgeEventDOs) {
			messageAcknowledgementEventDTO.setMessageCode(_acknowledgeEventDO.getMessageCode());
			messageAcknowledgementEventDTO.setAcknowledged(_acknowledgeEventDO.isAcknowledged());
			messageAcknowledgementEventDTO.setId(_acknowledgeEventDO.getMessageCode() + "_" + System.currentTimeMillis());
			Logger.debug("SocketService", "Sending cached message acknowledge event " + messageAcknowledgementEventDTO.toString(), Logger.LogType.EVENT);
			boolean isCachedEventSent = sendOnEventSocket(JsonUtils.toJson(messageAcknowledgementEventDTO));
			if (isCachedEventSent) {
				acknowledgeDao.deleteByMessageCode(_acknowledgeEventDO.getMessageCode());
			}
		}
	}

	/**
	 * Works the same way as sendCachedAcknowledgements for seen updates: failed entries stay in
	 * the DAO until a later flush sends them.
	 */
	private void sendCachedSeenUpdates() {
		MessageSeenEventDTO messageSeenEventDTO = new MessageSeenEventDTO();
		messageSeenEventDTO.setType("MESSAGE_SEEN_EVENT");
		List<UpdateSeenEventDO> updateSeenEventDOs = updateSeenDao.getAllSeenEvents();
		for (UpdateSeenEventDO _updateSeenEventDO : updateSeenEventDOs) {
			messageSeenEventDTO.setMessageCode(_updateSeenEventDO.getMessageCode());
			messageSeenEventDTO.setId(_updateSeenEventDO.getMessageCode() + ":" + System.currentTimeMillis());
			Logger.debug("SocketService", "Sending cached message seen event " + messageSeenEventDTO.toString(), Logger.LogType.EVENT);
			boolean isCachedEventSent = sendOnEventSocket(JsonUtils.toJson(messageSeenEventDTO));
			if (isCachedEventSent) {
				updateSeenDao.deleteSeenEvent(_updateSeenEventDO.getMessageCode());
			}
		}
	}

}
