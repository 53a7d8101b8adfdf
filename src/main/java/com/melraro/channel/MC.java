/*
 * Carries XML telegrams over one TCP connection. request sends a length-prefixed document and,
 * when an answer is wanted, waits on a one-slot queue registered in mPending under the telegram's
 * Seq. A reader thread started by the constructor parses every incoming telegram, broadcasts those
 * marked Event and hands the others to the waiting queue with the same Seq. Closing, whether by
 * close or by a read failure, sets mClosed. That flag stops waiting requests and keeps a
 * deliberate close from being broadcast as a broken channel.
 */
package com.melraro.channel;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The logged-in channel to the platform: one TCP connection to the login address and port. Each
 * telegram goes out as a 4-byte big-endian length and its UTF-8 XML; answers are matched to their
 * request by the Seq attribute of Root. Telegrams marked Event are broadcast, and a dropped
 * connection is broadcast too.
 */
public class MC implements TSChannel {
	public static final String ACTION_MC_CREATED = "action_mc_created";
	public static final String ACTION_RECEIVE_EVENT = "action_receive_event";
	public static final String ACTION_CHANNEL_BROKEN = "action_channel_broken";
	public static final String EXTRA_EVENT_BODY = "extra_event_body";

	private static final long ANSWER_TIMEOUT_MILLIS = 10000;
	private static final int PRIORITY = 5;

	private final Context mContext;
	private final String mAddress;
	private final boolean mFixAddress;
	private final String mEPID;
	private final Socket mSocket;
	private final DataOutputStream mOut;
	/**
	 * Maps a Seq to the queue of a request still waiting; an entry exists only from registration
	 * until the finally block of request.
	 */
	private final Map<String, BlockingQueue<Document>> mPending = new ConcurrentHashMap<>();
	/**
	 * Seq numbers start at 1 and are unique per channel.
	 */
	private final AtomicInteger mSeq = new AtomicInteger();
	private volatile boolean mClosed;

	/**
	 * Connects; with fixAddress the media addresses that the platform answers are replaced by the
	 * login address.
	 */
	public MC(Context context, String address, int port, String epid, boolean fixAddress) throws IOException {
		// The application context is kept, so the reader thread holds no reference to the caller's
		// own context.
		mContext = context.getApplicationContext();
		mAddress = address;
		mFixAddress = fixAddress;
		mEPID = epid;
		// Connects on the caller's thread and throws if the connection fails, before any reader
		// thread exists.
		mSocket = new Socket(address, port);
		mOut = new DataOutputStream(mSocket.getOutputStream());
		new Thread("MC_READER") {
			@Override
			public void run() {
				readLoop();
			}
		}.start();
	}

	@Override
	public int getPriority() {
		return PRIORITY;
	}

	@Override
	public boolean isPlatform() {
		return true;
	}

	@Override
	public String getEPID() {
		return mEPID;
	}

	@Override
	public Document request(Document telegram, boolean wantAnswer) throws IOException, InterruptedException {
		Element root = telegram.getDocumentElement();
		String seq = String.valueOf(mSeq.incrementAndGet());
		root.setAttribute("Seq", seq);
		root.setAttribute("Telegram", "Request");
		BlockingQueue<Document> answer = new ArrayBlockingQueue<>(1);
		if (wantAnswer) {
			// Registered before sending, so an answer that arrives before the wait begins still
			// finds its queue.
			mPending.put(seq, answer);
		}
		try {
			byte[] data = toXML(telegram).getBytes(StandardCharsets.UTF_8);
			// Length and body are written under one lock, so concurrent requests never interleave
			// on the socket.
			synchronized (mOut) {
				mOut.writeInt(data.length);
				mOut.write(data);
				mOut.flush();
			}
			if (!wantAnswer) {
				return null;
			}
			long deadline = System.currentTimeMillis() + ANSWER_TIMEOUT_MILLIS;
			while (!mClosed && System.currentTimeMillis() < deadline) {
				// Waits in 100 ms steps, so a close is noticed within about that time rather than
				// after the full 10 s.
				Document doc = answer.poll(100, TimeUnit.MILLISECONDS);
				if (doc != null) {
					fixAddress(doc);
					return doc;
				}
			}
			throw new IOException(mClosed ? "channel closed" : "no answer");
		} finally {
			// The entry is removed in every case, so a late answer for this Seq is dropped by the
			// reader.
			mPending.remove(seq);
		}
	}

	public void close() {
		mClosed = true;
		try {
			mSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void fixAddress(Document doc) {
		if (!mFixAddress) {
			return;
		}
		// Covers all elements at any depth, so every IP attribute in the answer becomes the login
		// address.
		NodeList all = doc.getElementsByTagName("*");
		for (int i = 0; i < all.getLength(); i++) {
			Element element = (Element) all.item(i);
			if (element.hasAttribute("IP")) {
				element.setAttribute("IP", mAddress);
			}
		}
	}

	private void readLoop() {
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(mSocket.getInputStream()));
			while (true) {
				// Each telegram is a 4-byte big-endian length followed by that many UTF-8 bytes.
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				String text = new String(data, StandardCharsets.UTF_8);
				Element root = parse(text).getDocumentElement();
				if ("Event".equals(root.getAttribute("Telegram"))) {
					// Events carry the raw text, not the parsed document.
					broadcast(new Intent(ACTION_RECEIVE_EVENT).putExtra(EXTRA_EVENT_BODY, text));
				} else {
					BlockingQueue<Document> answer = mPending.get(root.getAttribute("Seq"));
					if (answer != null) {
						// offer on the one-slot queue drops a second answer with the same Seq;
						// answers whose Seq has no waiting request are discarded.
						answer.offer(root.getOwnerDocument());
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including an unparsable telegram, ends the loop. When close was already
			// called, the exception comes from the socket closing and nothing is broadcast.
			if (!mClosed) {
				close();
				broadcast(new Intent(ACTION_CHANNEL_BROKEN));
			}
		}
	}

	private void broadcast(Intent intent) {
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	public static String toXML(Document doc) throws IOException {
		try {
			StringWriter writer = new StringWriter();
			TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	public static Document parse(String xml) throws IOException {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		} catch (Exception e) {
			throw new IOException(e);
		}
	}
}
