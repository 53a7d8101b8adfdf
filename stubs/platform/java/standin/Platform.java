/*
 * Stand-in for the video platform: its login server, its media server and the cameras behind it,
 * a server that commands other machines and is not rebuilt. Both sides listen on loopback, on ports
 * that the caller chooses (0: any free one). The control side speaks the telegrams of
 * com.melraro.channel.MC and com.melraro.client.MCHelper: it checks user and password against its
 * own settings, hands out tokens and its media side's address, answers a camera that it holds
 * offline with -2205, and records every telegram. It can push an event and drop its connections.
 * The media side speaks com.melraro.channel.DTC: live video of a camera from a small H.264 sample
 * (10 frames of 160x120 at 10 fps, looped) with the camera's ADPCM audio, recorded files for replay
 * and download, talk and call audio (kept; talk also sends the camera's audio), and data channels
 * that echo each frame back.
 */
package standin;

import com.melraro.channel.DTC;
import com.melraro.channel.MC;
import com.melraro.client.StoredFileInfo;
import com.melraro.va.libs.TSAudioEncoder;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Platform implements Closeable {
	public static final String ADDRESS = "127.0.0.1";
	public static final int WIDTH = 160, HEIGHT = 120, FRAME_MILLIS = 100;
	public static final int ERROR_LOGIN_REFUSED = -10, ERROR_CAMERA_OFFLINE = -2205, ERROR_NOT_FOUND = -1;

	/** A recorded file: video at 10 fps from begin to end (UTC seconds). */
	public static class RecordedFile {
		public final String puid, name;
		public final long begin, end;

		public RecordedFile(String puid, String name, long begin, long end) {
			this.puid = puid;
			this.name = name;
			this.begin = begin;
			this.end = end;
		}
	}

	/** The file as the platform's clients describe it. */
	public static StoredFileInfo info(RecordedFile file) {
		StoredFileInfo sfi = new StoredFileInfo();
		sfi.mPath = "/record/";
		sfi.mName = file.name;
		sfi.mBeginUTCSecond = file.begin;
		sfi.mEndUTCSecond = file.end;
		sfi.mDstPuid = file.puid;
		return sfi;
	}

	/** What a media token opens. */
	private static class Session {
		final String kind;
		final RecordedFile file;
		final int offset;
		boolean video = true;

		Session(String kind, RecordedFile file, int offset) {
			this.kind = kind;
			this.file = file;
			this.offset = offset;
		}
	}

	private final String mUser, mPassword;
	private final ServerSocket mControl, mMedia;
	private final List<Socket> mSockets = new CopyOnWriteArrayList<>();
	private final List<DataOutputStream> mControlOuts = new CopyOnWriteArrayList<>();
	private final Map<String, Session> mSessions = new ConcurrentHashMap<>();
	private final AtomicInteger mTokens = new AtomicInteger();
	private final Set<String> mOffline = Collections.synchronizedSet(new HashSet<String>());
	private final List<RecordedFile> mFiles = new CopyOnWriteArrayList<>();
	private final List<byte[]> mAccessUnits = new ArrayList<>();
	private volatile String mFilePassword;
	private volatile boolean mClosed;

	/** Every telegram received, in order. */
	public final List<Element> telegrams = new CopyOnWriteArrayList<>();
	/** Frames received on talk, call and data channels, each as sent (head included). */
	public final List<byte[]> receivedFrames = new CopyOnWriteArrayList<>();

	public Platform(String user, String password, int controlPort, int mediaPort) throws IOException {
		mUser = user;
		mPassword = password;
		InputStream sample = Platform.class.getResourceAsStream("/sample.h264");
		splitAccessUnits(readAll(sample));
		mControl = new ServerSocket(controlPort, 50, InetAddress.getByName(ADDRESS));
		mMedia = new ServerSocket(mediaPort, 50, InetAddress.getByName(ADDRESS));
		accept(mControl, true);
		accept(mMedia, false);
	}

	public int controlPort() {
		return mControl.getLocalPort();
	}

	public void setCameraOnline(String puid, boolean online) {
		if (online) {
			mOffline.remove(puid);
		} else {
			mOffline.add(puid);
		}
	}

	public void setFilePassword(String password) {
		mFilePassword = password;
	}

	public RecordedFile addFile(String puid, String name, long beginSecond, long endSecond) {
		RecordedFile file = new RecordedFile(puid, name, beginSecond, endSecond);
		mFiles.add(file);
		return file;
	}

	/** The bytes of a recorded file: its H.264 stream, the sample looped over its length. */
	public byte[] fileBytes(RecordedFile file) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < (file.end - file.begin) * 1000 / FRAME_MILLIS; i++) {
			byte[] unit = mAccessUnits.get(i % mAccessUnits.size());
			out.write(unit, 0, unit.length);
		}
		return out.toByteArray();
	}

	/** The last telegram element (Custom or Res) whose Cmd or OptID is op, or null. */
	public Element last(String op) {
		for (int i = telegrams.size() - 1; i >= 0; i--) {
			NodeList all = telegrams.get(i).getElementsByTagName("*");
			for (int j = 0; j < all.getLength(); j++) {
				Element e = (Element) all.item(j);
				if (op.equals(e.getAttribute("Cmd")) || op.equals(e.getAttribute("OptID"))) {
					return e;
				}
			}
		}
		return null;
	}

	public void pushEvent(String name) throws IOException {
		Document doc = MC.parse("<Root Telegram=\"Event\"><Event Name=\"" + name + "\"/></Root>");
		for (DataOutputStream out : mControlOuts) {
			send(out, doc);
		}
	}

	/** Drops every connection, as a platform that goes away. */
	public void dropConnections() throws IOException {
		for (Socket socket : mSockets) {
			socket.close();
		}
	}

	/** Drops the media connections alone, as a stream that fails. */
	public void dropMedia() throws IOException {
		for (Socket socket : mSockets) {
			if (socket.getLocalPort() == mMedia.getLocalPort()) {
				socket.close();
			}
		}
	}

	@Override
	public void close() throws IOException {
		mClosed = true;
		mControl.close();
		mMedia.close();
		dropConnections();
	}

	private void accept(final ServerSocket server, final boolean control) {
		new Thread("PLATFORM_ACCEPT") {
			@Override
			public void run() {
				while (!mClosed) {
					try {
						final Socket socket = server.accept();
						mSockets.add(socket);
						new Thread("PLATFORM_CONNECTION") {
							@Override
							public void run() {
								try {
									if (control) {
										serveControl(socket);
									} else {
										serveMedia(socket);
									}
								} catch (Exception e) {
									// the peer went away
								} finally {
									mSockets.remove(socket);
									try {
										socket.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}.start();
					} catch (IOException e) {
						return;
					}
				}
			}
		}.start();
	}

	// ---- control side ----

	private void serveControl(Socket socket) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		mControlOuts.add(out);
		try {
			while (true) {
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				Element root = MC.parse(new String(data, StandardCharsets.UTF_8)).getDocumentElement();
				telegrams.add(root);
				Document answer = answer(root);
				if (answer != null) {
					answer.getDocumentElement().setAttribute("Telegram", "Ack");
					answer.getDocumentElement().setAttribute("Seq", root.getAttribute("Seq"));
					send(out, answer);
				}
			}
		} finally {
			mControlOuts.remove(out);
		}
	}

	private Document answer(Element root) throws IOException {
		Element custom = child(root, "Custom");
		if (custom != null) {
			String cmd = custom.getAttribute("Cmd");
			if ("C_MC_Login".equals(cmd)) {
				boolean ok = mUser.equals(custom.getAttribute("User")) && mPassword.equals(custom.getAttribute("Password"));
				return MC.parse("<Root Result=\"" + (ok ? 0 : ERROR_LOGIN_REFUSED) + "\"/>");
			}
			if ("C_TCM_GetRemoteMediaServer".equals(cmd)) {
				return MC.parse("<Root Result=\"0\"><Custom Cmd=\"C_TCM_GetRemoteMediaServer_Ack\" Result=\"0\" Entities=\"1\">"
						+ "<Entity Index=\"0\" IP=\"" + ADDRESS + "\" Port=\"" + mMedia.getLocalPort() + "\" Token=\""
						+ token(new Session("data", null, 0)) + "\"/><Param/></Custom></Root>");
			}
			return null;
		}
		Element res = child(child(root, "Ctl"), "Res");
		Element object = child(child(root, "OSets"), "Res");
		String optId = res.getAttribute("OptID");
		String attrs;
		int error = 0;
		if ("C_SCHEDULER_StartStream".equals(optId) || "C_RES_StartStream_PullMode".equals(optId)) {
			String type = object == null ? "" : object.getAttribute("Type");
			boolean live = "C_SCHEDULER_StartStream".equals(optId) && ("IV".equals(type) || "IA".equals(type));
			error = live && mOffline.contains(object.getAttribute("OID")) ? ERROR_CAMERA_OFFLINE : 0;
			Session session = new Session(live ? "live" : "data", null, 0);
			session.video = "IV".equals(type);
			attrs = media(session);
		} else if ("C_SCHEDULER_StartCall".equals(optId) || "C_SCHEDULER_StartTalk".equals(optId)) {
			attrs = media(new Session(optId.endsWith("Talk") ? "talk" : "call", null, 0));
		} else if ("C_SCHEDULER_RequestTokenPair".equals(optId)) {
			String token1 = token(new Session("pair", null, 0));
			attrs = "IP=\"" + ADDRESS + "\" Port=\"" + mMedia.getLocalPort() + "\" Token1=\"" + token1
					+ "\" Token2=\"" + token1 + "-2\"";
		} else if ("C_SG_VODFile".equals(optId)) {
			Element param = child(res, "Param");
			RecordedFile file = find(param.getAttribute("Name"));
			String token1 = param.getAttribute("Token");
			error = file == null || mSessions.remove(token1) == null ? ERROR_NOT_FOUND : 0;
			if (error == 0) {
				mSessions.put(token1 + "-2", new Session("replay", file, Integer.parseInt(param.getAttribute("Offset"))));
			}
			attrs = "";
		} else if ("C_SCHEDULER_OpenChannel".equals(optId)) {
			Element param = child(object, "Param");
			RecordedFile file = find(param.getAttribute("Name"));
			String password = mFilePassword;
			error = file == null || (password != null && !password.equals(param.getAttribute("Password"))) ? ERROR_NOT_FOUND : 0;
			attrs = error == 0 ? media(new Session("download", file, 0)) : "";
		} else {
			return MC.parse("<Root Result=\"" + ERROR_NOT_FOUND + "\"/>");
		}
		return MC.parse("<Root Result=\"0\"><Ctl><Res OptID=\"" + optId + "\" Idx=\"0\" Error=\"" + error
				+ "\"><Param " + attrs + "/></Res></Ctl></Root>");
	}

	private String media(Session session) {
		return "IP=\"" + ADDRESS + "\" Port=\"" + mMedia.getLocalPort() + "\" Token=\"" + token(session)
				+ "\" UDPPort=\"0\"";
	}

	private String token(Session session) {
		String token = "T" + mTokens.incrementAndGet();
		mSessions.put(token, session);
		return token;
	}

	private RecordedFile find(String name) {
		for (RecordedFile file : mFiles) {
			if (name.endsWith(file.name)) {
				return file;
			}
		}
		return null;
	}

	private static Element child(Element parent, String name) {
		if (parent == null) {
			return null;
		}
		NodeList list = parent.getElementsByTagName(name);
		return list.getLength() == 0 ? null : (Element) list.item(0);
	}

	private static void send(DataOutputStream out, Document doc) throws IOException {
		byte[] data = MC.toXML(doc).getBytes(StandardCharsets.UTF_8);
		synchronized (out) {
			out.writeInt(data.length);
			out.write(data);
			out.flush();
		}
	}

	// ---- media side ----

	private void serveMedia(Socket socket) throws IOException, InterruptedException {
		final DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		final DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		byte[] tokenBytes = new byte[in.readInt()];
		in.readFully(tokenBytes);
		Session session = mSessions.get(new String(tokenBytes, StandardCharsets.UTF_8));
		out.writeInt(session == null ? ERROR_NOT_FOUND : 0);
		out.flush();
		if (session == null) {
			return;
		}
		switch (session.kind) {
		case "live":
			for (int i = 0; !mClosed; i++) {
				long now = System.currentTimeMillis();
				if (session.video) {
					sendVideo(out, i, now);
				}
				sendAudio(out, i, now);
				Thread.sleep(FRAME_MILLIS);
			}
			break;
		case "replay":
			long count = (session.file.end - session.file.begin) * 1000 / FRAME_MILLIS;
			for (long i = session.offset * 1000L / FRAME_MILLIS; i < count; i++) {
				sendVideo(out, (int) i, (session.file.begin * 1000) + i * FRAME_MILLIS);
			}
			sendEnd(out);
			break;
		case "download":
			byte[] bytes = fileBytes(session.file);
			for (int at = 0, no = 0; at < bytes.length; at += 4096, no++) {
				int length = Math.min(4096, bytes.length - at);
				ByteBuffer frame = head(12 + length, System.currentTimeMillis(), 0);
				frame.put(bytes, at, length);
				sendFrame(out, 3, 0, no, 0, frame.array());
			}
			sendEnd(out);
			break;
		case "talk":
			new Thread("PLATFORM_TALK") {
				@Override
				public void run() {
					try {
						for (int i = 0; !mClosed; i++) {
							sendAudio(out, i, System.currentTimeMillis());
							Thread.sleep(60);
						}
					} catch (Exception e) {
						// the peer went away
					}
				}
			}.start();
			receive(in, null);
			break;
		case "call":
			receive(in, null);
			break;
		default:
			receive(in, out);
			break;
		}
	}

	/** Keeps every frame the peer sends; with echo, sends it back. */
	private void receive(DataInputStream in, DataOutputStream echo) throws IOException {
		while (true) {
			int type = in.readInt(), key = in.readInt(), no = in.readInt();
			long timestamp = in.readLong();
			in.readInt();
			in.readInt();
			byte[] data = new byte[in.readInt()];
			in.readFully(data);
			receivedFrames.add(data);
			if (echo != null) {
				sendFrame(echo, type, key, no, timestamp, data);
			}
		}
	}

	private void sendVideo(DataOutputStream out, int index, long timestamp) throws IOException {
		byte[] unit = mAccessUnits.get(index % mAccessUnits.size());
		int key = index % mAccessUnits.size() == 0 ? 1 : 0;
		ByteBuffer frame = head(12 + 0x1C + unit.length, timestamp, key);
		frame.putInt(WIDTH).putInt(HEIGHT).position(12 + 0x1C);
		frame.put(unit);
		sendFrame(out, 1, key, index, timestamp, frame.array());
	}

	/** One 480-sample packet of a 440 Hz tone, encoded as the camera sends it. */
	private void sendAudio(DataOutputStream out, int index, long timestamp) throws IOException {
		short[] pcm = new short[480];
		for (int i = 0; i < pcm.length; i++) {
			pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (index * 480 + i) / 8000.0));
		}
		TSAudioEncoder encoder = new TSAudioEncoder();
		encoder.create();
		byte[] encoded = new byte[1024];
		int[] length = { encoded.length };
		encoder.encode(pcm, 0, pcm.length, encoded, 0, length);
		ByteBuffer frame = head(12 + length[0], timestamp, 1);
		frame.put(encoded, 0, length[0]);
		sendFrame(out, 2, 1, index, timestamp, frame.array());
	}

	/** A frame buffer with the 12-byte storage head written and the position after it. */
	private static ByteBuffer head(int length, long timestamp, int key) {
		ByteBuffer frame = ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN);
		frame.putInt((int) (timestamp / 1000)).putInt((int) (timestamp % 1000)).put((byte) key).put((byte) 0).putShort((short) 0);
		return frame;
	}

	private static void sendFrame(DataOutputStream out, int type, int key, int no, long timestamp, byte[] data)
			throws IOException {
		synchronized (out) {
			DTC.writeHead(out, type, key, no, timestamp, WIDTH, HEIGHT, data.length);
			out.write(data);
			out.flush();
		}
	}

	private static void sendEnd(DataOutputStream out) throws IOException {
		sendFrame(out, -1, 0, 0, 0, new byte[0]);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	/** Splits the Annex-B sample into access units, each ending with its slice. */
	private void splitAccessUnits(byte[] stream) {
		int unitStart = 0;
		for (int i = 0; i + 3 < stream.length; i++) {
			if (stream[i] == 0 && stream[i + 1] == 0 && stream[i + 2] == 1) {
				int type = stream[i + 3] & 0x1f;
				if (type == 1 || type == 5) {
					int next = nextStartCode(stream, i + 3);
					mAccessUnits.add(java.util.Arrays.copyOfRange(stream, unitStart, next));
					unitStart = next;
				}
			}
		}
	}

	private static int nextStartCode(byte[] stream, int from) {
		for (int i = from; i + 3 < stream.length; i++) {
			if (stream[i] == 0 && stream[i + 1] == 0 && (stream[i + 2] == 1 || (stream[i + 2] == 0 && stream[i + 3] == 1))) {
				return i;
			}
		}
		return stream.length;
	}
}
