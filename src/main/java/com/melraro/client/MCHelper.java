/*
 * Builds the platform's XML requests, sends them through a TSChannel and reads values out of the
 * answers. Each request starts with newRoot, which creates a fresh document. generateCustomRoot or
 * generateCommonRoot/generateCommonCTLRoot add the command element, and setDest stamps DestType
 * and DestID just before sending. requestCommonResp, requestNoResp or requestRawResp then hand the
 * document to the channel. login opens, and logout closes, the MC that the other calls use as
 * their channel.
 */
package com.melraro.client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melraro.channel.MC;
import com.melraro.channel.TSChannel;
import com.melraro.log.Log;

import java.io.IOException;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds the platform's requests and reads its answers.
 * <p>
 * A request is one document: Root (Type, Prio, EPID, DestType, DestID) holding either a Custom
 * element (Cmd and its attributes) or a Ctl element with one Res (Type, Idx, OptID) per operation,
 * and an OSets element naming the objects (OType, OID, Type, Idx) they act on. An answer carries
 * Result on Root, and for Ctl requests one Res (OptID, Error) per operation whose first child
 * holds the returned values.
 */
public class MCHelper {
	private static final String TAG = "MCHelper";

	/**
	 * Both are written through byte2Short, so DEST_PLATFORM becomes "5" and OTYPE_DEVICE "201"
	 * rather than the signed "-55".
	 */
	static final byte DEST_PLATFORM = 0x05;
	static final byte OTYPE_DEVICE = (byte) 0xc9;

	/**
	 * startMedia fills mIP, mPort and mToken from the answer; voidFile reads only mToken.
	 */
	public static class StreamInfo {
		public String mIP;
		public int mPort;
		public String mToken;
		public int mUDPPort;
		public String mInPrivatePassword;
	}

	/**
	 * A resource of a device: its puid, type (IV, IA, OA, SG, ST...) and index.
	 */
	public static class ResInfo implements Parcelable {
		private final String mPuid;
		private final String mType;
		private final int mIdx;

		public ResInfo(String puid, String type, int idx) {
			mPuid = puid;
			mType = type;
			mIdx = idx;
		}

		public String getPuid() {
			return mPuid;
		}

		public String getType() {
			return mType;
		}

		public int getIdx() {
			return mIdx;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// Fields are written in the same order createFromParcel reads them: puid, type, index.
			dest.writeString(mPuid);
			dest.writeString(mType);
			dest.writeInt(mIdx);
		}

		public static final Creator<ResInfo> CREATOR = new Creator<ResInfo>() {
			@Override
			public ResInfo createFromParcel(Parcel in) {
				return new ResInfo(in.readString(), in.readString(), in.readInt());
			}

			@Override
			public ResInfo[] newArray(int size) {
				return new ResInfo[size];
			}
		};
	}

	/**
	 * Logs in with user, password and epid. Returns 0 with out[0] set, or the platform's refusal
	 * code (-1 when the platform cannot be reached) with out[0] left empty.
	 */
	public static int login(Context context, String address, int port, String user, String password,
			String epid, boolean fixaddress, MC[] out) throws InterruptedException {
		MC mc = null;
		int result;
		try {
			// If opening the connection throws IOException, mc stays null, so the catch closes
			// nothing and -1 is returned.
			mc = new MC(context, address, port, epid, fixaddress);
			Element custom = generateCustomRoot("C", "C_MC_Login");
			TSXMLHelper.addAttrs(custom, "User", user, "Password", password, "EPID", epid);
			// A missing Result attribute counts as 0, that is, success.
			result = intAttr(mc.request(custom.getOwnerDocument(), true).getDocumentElement(), "Result");
		} catch (IOException | ParserConfigurationException e) {
			Log.w(TAG, "login failed: " + e);
			result = -1;
		}
		// Any refusal closes the channel, so out[0] only ever receives a logged-in MC.
		if (result != 0) {
			if (mc != null) {
				mc.close();
			}
			return result;
		}
		out[0] = mc;
		// ACTION_MC_CREATED is broadcast only after out[0] is set.
		LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(MC.ACTION_MC_CREATED));
		return 0;
	}

	/**
	 * Tells the platform on a thread of its own, then closes the channel.
	 */
	public static void logout(final MC mc) {
		// The logout is sent without waiting for an answer, and the channel is closed in finally
		// whether or not the send succeeded.
		new Thread("LOGOUT") {
			@Override
			public void run() {
				try {
					requestNoResp(generateCustomRoot("C", "C_MC_Logout"), DEST_PLATFORM, null, mc);
				} catch (Exception e) {
					Log.w(TAG, "logout: " + e);
				} finally {
					mc.close();
				}
			}
		}.start();
	}

	public static int startStream(TSChannel channel, ResInfo ri, StreamInfo out, int streamId)
			throws ParserConfigurationException, IOException, InterruptedException {
		return startMedia(channel, "C_SCHEDULER_StartStream", ri, out, streamId);
	}

	public static int startCall(TSChannel channel, ResInfo ri, StreamInfo out)
			throws ParserConfigurationException, IOException, InterruptedException {
		return startMedia(channel, "C_SCHEDULER_StartCall", ri, out, 0);
	}

	public static int startTalk(TSChannel channel, ResInfo ri, StreamInfo out)
			throws ParserConfigurationException, IOException, InterruptedException {
		return startMedia(channel, "C_SCHEDULER_StartTalk", ri, out, 0);
	}

	private static int startMedia(TSChannel channel, String optId, ResInfo ri, StreamInfo out, int streamId)
			throws ParserConfigurationException, IOException, InterruptedException {
		Element ctl = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
		// Targets index 0 of the ST resource and carries the stream id; startCall and startTalk
		// pass 0.
		Element res = TSXMLHelper.createElement(ctl, "Res", "Type", "ST", "Idx", 0, "OptID", optId, "Stream", streamId);
		TSXMLHelper.createElement(res, "Param", "TransMode", "AUTO");
		// OSets hangs off Root next to Ctl and names the device resource by puid, type and index.
		Element osets = TSXMLHelper.createElement((Element) ctl.getParentNode(), "OSets");
		TSXMLHelper.createElement(osets, "Res", "OType", byte2Short(OTYPE_DEVICE), "OID", ri.getPuid(),
				"Type", ri.getType(), "Idx", ri.getIdx());
		Element[] answer = { ctl };
		// Only the Res whose OptID matches this operation is read. On success answer[0] becomes
		// that Res's first child element, which holds IP, Port and Token.
		int result = requestCommonResp(answer, DEST_PLATFORM, null, new String[] { optId }, channel);
		if (result == 0) {
			out.mIP = answer[0].getAttribute("IP");
			// On an MC built with fixAddress, request has already replaced IP with the login
			// address by this point.
			out.mPort = Integer.parseInt(answer[0].getAttribute("Port"));
			out.mToken = answer[0].getAttribute("Token");
		}
		return result;
	}

	/**
	 * Asks for the two tokens of a stored-file replay: Token1 requests the file, Token2 pulls it.
	 */
	public static int requestTokenPair(TSChannel channel, Bundle extra)
			throws ParserConfigurationException, IOException, InterruptedException {
		// The resource has no puid and no OSets element is added; the target is ST index 0.
		Element[] answer = { generateCommonCTLRoot(channel, "C_SCHEDULER_RequestTokenPair", new ResInfo(null, "ST", 0)) };
		// With optIds null, the first Res of the answer is taken.
		int result = requestCommonResp(answer, DEST_PLATFORM, null, null, channel);
		if (result == 0) {
			extra.putString("IP", answer[0].getAttribute("IP"));
			extra.putInt("Port", Integer.parseInt(answer[0].getAttribute("Port")));
			extra.putString("Token1", answer[0].getAttribute("Token1"));
			extra.putString("Token2", answer[0].getAttribute("Token2"));
		}
		return result;
	}

	/**
	 * Asks for the stored file from its offset, under the file token in streamInfo.
	 */
	public static int voidFile(TSChannel channel, StoredFileInfo sfi, StreamInfo streamInfo)
			throws ParserConfigurationException, IOException, InterruptedException {
		// Targets the SG resource of the destination device at mDstIdx.
		Element res = generateCommonCTLRoot(channel, "C_SG_VODFile", new ResInfo(sfi.mDstPuid, "SG", sfi.mDstIdx));
		// Name joins mPath and mName with nothing in between; Token is the file token from
		// streamInfo.
		TSXMLHelper.createElement(res, "Param", "Name", sfi.mPath + sfi.mName, "Offset", sfi.mOffset,
				"Token", streamInfo.mToken);
		// DestID is the device puid here, whereas the other control requests leave it empty.
		return requestCommonResp(new Element[] { res }, DEST_PLATFORM, sfi.mDstPuid, null, channel);
	}

	public static void requestNoResp(Element element, byte destType, String destId, TSChannel channel)
			throws IOException, InterruptedException {
		Document doc = element.getOwnerDocument();
		setDest(doc, destType, destId);
		channel.request(doc, false);
	}

	/**
	 * Sends the request that holds inOut[0]. On success inOut[0] becomes the first child of the
	 * answer's Res whose OptID is one of optIds (any Res when optIds is null); returns the Result of
	 * the answer or the Error of that Res.
	 */
	public static int requestCommonResp(Element[] inOut, byte destType, String destId, String[] optIds,
			TSChannel channel) throws IOException, InterruptedException {
		// inOut[0] may be any element of the request; only its owner document is sent.
		Document doc = inOut[0].getOwnerDocument();
		setDest(doc, destType, destId);
		Document answer = channel.request(doc, true);
		int result = intAttr(answer.getDocumentElement(), "Result");
		// A nonzero Result returns at once and leaves inOut[0] unchanged.
		if (result != 0) {
			return result;
		}
		// Res elements are searched at any depth in document order; the first one that matches
		// decides the result.
		NodeList list = answer.getElementsByTagName("Res");
		for (int i = 0; i < list.getLength(); i++) {
			Element res = (Element) list.item(i);
			// Example: with optIds {"C_SCHEDULER_StartStream"}, a Res with that OptID and Error 0
			// replaces inOut[0] by its first child element and returns 0. If its Error is 2, the
			// call returns 2 and keeps inOut[0].
			if (optIds == null || Arrays.asList(optIds).contains(res.getAttribute("OptID"))) {
				int error = intAttr(res, "Error");
				if (error == 0) {
					// inOut[0] becomes null when the Res has no child element.
					inOut[0] = TSXMLHelper.getFirstChildElement(res);
				}
				return error;
			}
		}
		// Also the result when the answer holds no matching Res at all.
		return -1;
	}

	/**
	 * Asks the platform for the media server mcSrv (in inOut[0]) of the entity destEPID; inOut[0]
	 * becomes the answer's raw XML.
	 */
	public static int requestRawResp(String[] inOut, byte destEPID, String token, TSChannel channel)
			throws ParserConfigurationException, IOException, InterruptedException {
		Element custom = generateCustomRoot("C", "C_TCM_GetRemoteMediaServer");
		TSXMLHelper.addAttrs(custom, "Server", inOut[0], "Token", token);
		Document doc = custom.getOwnerDocument();
		// destEPID goes out as its unsigned decimal value, e.g. 0xc9 as "201".
		setDest(doc, DEST_PLATFORM, String.valueOf(byte2Short(destEPID)));
		// The whole answer document is returned as text, and 0 is returned without any Result
		// being read from it.
		inOut[0] = MC.toXML(channel.request(doc, true));
		return 0;
	}

	/**
	 * Reads a Custom answer: outCmd[0] gets its Cmd and outEntity[0] its first Entity; returns its
	 * Result.
	 */
	public static int parseCustomResp(String xml, String[] outCmd, Element[] outEntity) throws IOException {
		// Only the first Custom element is read.
		NodeList customs = MC.parse(xml).getElementsByTagName("Custom");
		if (customs.getLength() == 0) {
			return -1;
		}
		Element custom = (Element) customs.item(0);
		outCmd[0] = custom.getAttribute("Cmd");
		// outCmd[0] is set before the Result check, so it is filled even when the answer reports a
		// failure.
		int result = intAttr(custom, "Result");
		NodeList entities = custom.getElementsByTagName("Entity");
		// A success without any Entity is treated as a failure and returns -1.
		if (result == 0 && entities.getLength() == 0) {
			return -1;
		}
		if (result == 0) {
			outEntity[0] = (Element) entities.item(0);
		}
		return result;
	}

	public static Element generateCustomRoot(String type, String cmd) throws ParserConfigurationException {
		return TSXMLHelper.createElement(newRoot(type), "Custom", "Cmd", cmd);
	}

	/**
	 * Returns the Ctl element, a child of Root, to which the operations are added.
	 */
	public static Element generateCommonRoot(String type, int priority, String epid) throws ParserConfigurationException {
		// Prio and EPID go on Root; operations are then added to the returned Ctl.
		Element root = newRoot(type);
		TSXMLHelper.addAttrs(root, "Prio", priority, "EPID", epid);
		return TSXMLHelper.createElement(root, "Ctl");
	}

	/**
	 * Returns the Res of the control operation optId on ri.
	 */
	public static Element generateCommonCTLRoot(TSChannel channel, String optId, ResInfo ri)
			throws ParserConfigurationException {
		Element ctl = generateCommonRoot("C", channel.getPriority(), channel.getEPID());
		return TSXMLHelper.createElement(ctl, "Res", "Type", ri.getType(), "Idx", ri.getIdx(), "OptID", optId);
	}

	public static short byte2Short(byte b) {
		// Masks to the unsigned value: 0x05 gives 5 and 0xc9 gives 201.
		return (short) (b & 0xff);
	}

	private static Element newRoot(String type) throws ParserConfigurationException {
		// Each request gets a document of its own.
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("Root");
		root.setAttribute("Type", type);
		doc.appendChild(root);
		return root;
	}

	private static void setDest(Document doc, byte destType, String destId) {
		// A null or empty destId is written as an empty DestID.
		TSXMLHelper.addAttrs(doc.getDocumentElement(), "DestType", byte2Short(destType),
				"DestID", TextUtils.isEmpty(destId) ? "" : destId);
	}

	private static int intAttr(Element element, String name) {
		String value = element.getAttribute(name);
		// An absent attribute reads as 0; a non-numeric value throws NumberFormatException.
		return value.isEmpty() ? 0 : Integer.parseInt(value);
	}
}
