/*
 * Drives one data-transfer channel as a state machine that the caller polls. First, one of the
 * initDTCContext overloads fills the context's StreamInfo with an IP, port and token. Each
 * nextStep call then does one unit of work: create the DTC, check that it has connected, and after
 * that either send one queued buffer or receive one frame and pass it to the callback. All state
 * lives in DTCContext, so calls for one context must be serialised. unInitDTCContext closes the
 * channel and rewinds the context so the next nextStep creates a new one.
 */
package com.melraro.client;

import android.content.Context;
import android.util.Log;

import com.melraro.channel.DTC;
import com.melraro.channel.TSChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * 该类是TSingLink DTC 的帮助函数类
 */
public class DTCHelper {

    public static String TAG = "DTCHelper";

    /**
     * Per-channel state shared by all helper methods; status is 0 before the DTC exists, 1 while
     * waiting for the connection and 2 once frames can flow.
     */
    public static class DTCContext {
        private final int createMode;
        private MCHelper.StreamInfo mStreamInfo;
        private DTC.FrameInfo mSendFrameInfo;
        private DTC.FrameInfo mFrameInfo;
        private int status;
        private ArrayBlockingQueue<ByteBuffer> mSendBuffers;
        private long mLastStatusTimeStampMills;
        private DTC mDTC;
        private DTCDataCallback callback;
        private final Context mCtx;
        private int defaultBufferSize = 1024;

        public DTCContext(Context ctx) {
            this(ctx, MODE_TCP);
        }

        public DTCContext(Context ctx, int createMode) {
            this.mCtx = ctx;
            mStreamInfo = new MCHelper.StreamInfo();
            mSendFrameInfo = new DTC.FrameInfo();
            mFrameInfo = new DTC.FrameInfo();
            // The send queue holds at most 10 buffers, so postBuffer starts returning false once
            // 10 are waiting to be sent.
            mSendBuffers = new ArrayBlockingQueue<>(10);
            mLastStatusTimeStampMills = 0;
            this.createMode = createMode;
        }

        public static final int MODE_TCP = 0;
        public static final int MODE_UDP = 1;
        public static final int MODE_UDP2DEVICE = 2;
    }

    /**
     * Only affects receive buffers allocated after this call, because nextStep allocates a new
     * buffer of this size on every receive.
     */
    public static void setDefaultReceiveBufferSize(DTCContext ctx, int size) {
        ctx.defaultBufferSize = size;
    }

    public static void setDTCDataCallback(DTCContext ctx, DTCDataCallback callback) {
        ctx.callback = callback;
    }


    /**
     * Stored in the shared send FrameInfo, so every later outgoing frame carries this type.
     */
    public static void setDTCFrameType(DTCContext ctx, int frameType) {
        ctx.mSendFrameInfo.mFrameType = frameType;
    }

    /**
     * The one-element String array is in/out: it carries mcSrv into requestRawResp and comes back
     * holding the raw response, which parseCustomResp then turns into the first entity element.
     * Any nonzero result from either step is logged and returned unchanged.
     */
    public static int initDTCContext(DTCContext ctx, String mcSrv, byte MCepid, String MCtoken, TSChannel ch) throws IOException, InterruptedException, ParserConfigurationException, SAXException {

        String[] out_result = new String[1];
        out_result[0] = mcSrv;


        //step1 request token,
        int result = MCHelper.requestRawResp(out_result, MCepid, MCtoken, ch);

        if (result != 0) {
            Log.w(TAG, "requestRawResp result:" + result);
            return result;
        }

        Element[] out_element = new Element[1];

        //step2 parse response
        result = MCHelper.parseCustomResp(out_result[0], new String[1], out_element);

        if (result != 0) {
            Log.w(TAG, String.format("initDTCContext parseResp result:%d, msg:%s", result, out_result[0]));
            return result;
        }

        //   <Root EPID="49" Prio="5" DestEPID="34" Telegram="Ack">
        //        <Custom Cmd="C_TCM_GetRemoteMediaServer_Ack" Result="4110" Entities="1">
        //   <Entity Index="0" IP="x.x.x.x" Port="8806" Token="thetoken" Stated="1001" UPnPPort="0" Priority="4"/>
        //   <Param/>
        //   </Custom>
        //      </Root>

        ctx.mStreamInfo.mIP = out_element[0].getAttribute("IP");
        // getAttribute returns an empty string for an absent attribute, so a response without Port
        // makes parseInt throw NumberFormatException.
        ctx.mStreamInfo.mPort = Integer.parseInt(out_element[0].getAttribute("Port"));
        ctx.mStreamInfo.mToken = out_element[0].getAttribute("Token");
        return result;
    }

    /**
     * On a platform channel startStream fills StreamInfo directly. Otherwise a pull-mode
     * start-stream request is built for the device, and on success the reply supplies IP, Port,
     * Token and an optional UDPPort.
     */
    public static int initDTCContext(DTCContext ctx, MCHelper.ResInfo ri, int stream, TSChannel ch)
            throws IOException, ParserConfigurationException, SAXException, InterruptedException {
        int result;

        if (ch.isPlatform()) {
            result = MCHelper.startStream(ch, ri, ctx.mStreamInfo, stream);
            if (result != 0) {
                Log.w(TAG, String.format("initDTCContext_PushStream parseResp result:%d", result));
            }

        } else {
            Element root = MCHelper.generateCommonRoot("C", ch.getPriority(), ch.getEPID());
            Element res = TSXMLHelper.createElement(root, "Res", "Type", ri.getType(), "Idx", ri.getIdx(),
                    "OptID", "C_RES_StartStream_PullMode", "Stream", stream);
            TSXMLHelper.createElement(res, "Param");


            Element[] out_result = new Element[1];
            // The same array slot passes the request root in and receives the response element
            // out.
            out_result[0] = root;

            result = MCHelper.requestCommonResp(out_result, MCHelper.OTYPE_DEVICE, ri.getPuid(), null, ch);
            if (result == 0) {
                ctx.mStreamInfo.mIP = out_result[0].getAttribute("IP");
                ctx.mStreamInfo.mPort = Integer.parseInt(out_result[0].getAttribute("Port"));
                ctx.mStreamInfo.mToken = out_result[0].getAttribute("Token");
                // UDPPort is optional; any failure to read or parse it leaves mUDPPort at its
                // previous value.
                try {
                    ctx.mStreamInfo.mUDPPort = Integer.parseInt(out_result[0].getAttribute("UDPPort"));
                } catch (Exception e) {
                }
            }
        }


        return result;
    }

    /**
     * Never blocks; the buffer is sent by a later nextStep call while status is 2.
     */
    public static boolean postBuffer(DTCContext ctx, ByteBuffer bb) {
        return ctx.mSendBuffers.offer(bb);
    }

    /**
     * Returns the result of this step's DTC call, and status advances only when that result is 0.
     * A nonzero value during states 0 and 1 therefore just means the caller should call again.
     */
    public static int nextStep(DTCContext ctx) {
        int result = 0;
        switch (ctx.status) {
            case 0:
                DTC dtc = new DTC();
                Log.i(TAG, "dtc.create " + ctx.mStreamInfo.mIP + " " + ctx.mStreamInfo.mPort + " " + ctx.mStreamInfo.mToken);

                result = dtc.create(ctx.mStreamInfo.mIP, ctx.mStreamInfo.mPort, ctx.mStreamInfo.mToken, "", "", "");


                if (result == 0) {
                    ctx.status++;
                    ctx.mLastStatusTimeStampMills = System.currentTimeMillis();
                    ctx.mDTC = dtc;


                    Log.i(TAG, "state changed, DTC CREATE");
                }
                break;

            case 1:
                result = ctx.mDTC.getConnectStatus();
                if (result == 0) {
                    ctx.status++;
                    ctx.mLastStatusTimeStampMills = System.currentTimeMillis();

                    Log.i(TAG, "state changed, DTC ESTABLISHED");

                }

                break;
            case 2:
                DTC dtcInstance = ctx.mDTC;
                // The buffer is only peeked, and it is removed only after a successful send. A
                // failed send is retried with the same buffer on the next call, and mFrameNO
                // counts only frames that were actually sent.
                ByteBuffer bb = ctx.mSendBuffers.peek();
                if (bb != null) {
                    result = dtcInstance.sendFrame(bb, ctx.mSendFrameInfo);
                    if (result == 0) {
                        ctx.mSendBuffers.remove();
                        ctx.mSendFrameInfo.mFrameNO++;
                    }
                } else {
                    // Sending takes priority, so a receive is attempted only when nothing is
                    // queued; a fresh buffer is allocated each time because the callback is given
                    // it.
                    ByteBuffer recvBuffer = ByteBuffer.allocate(ctx.defaultBufferSize);
                    recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
                    // When the frame does not fit, mFrameLen reports the needed size and the
                    // receive is retried. With the default 1024 and a 4000-byte frame, a 4000-byte
                    // buffer is allocated and the second recvFrame fills it.
                    do {
                        result = dtcInstance.recvFrame(recvBuffer, ctx.mFrameInfo);
                        if (result == DTC.RESULT_BUFFER_TOO_SMALL) {
                            Log.w(TAG, String.format("the buffer size : %d is too small! need:%d", recvBuffer.capacity(), ctx.mFrameInfo.mFrameLen));
                            try {
                                //smaller size when send large frame may cause OutOfMemory
                                recvBuffer = ByteBuffer.allocate(ctx.mFrameInfo.mFrameLen);
                                System.gc();
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                                // An allocation failure for a large frame ends the step with -5007
                                // instead of throwing.
                                return -5007;
                            }

                            // The replacement buffer needs little-endian order set again; allocate
                            // always returns big-endian.
                            recvBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        }
                    } while (result == DTC.RESULT_BUFFER_TOO_SMALL);

                    if (result == 0) {
                        // Flipping limits the buffer to the bytes just received, so the callback
                        // reads from position 0.
                        recvBuffer.flip();
                        if (ctx.callback != null) {
                            ctx.callback.onDTCData(recvBuffer, ctx.mFrameInfo);
                        }
                    }
                }

                break;
            default:

                break;
        }

        return result;
    }

    /**
     * StreamInfo and the send frame number are kept, so the next nextStep reconnects to the same
     * address; queued buffers are dropped.
     */
    public static void unInitDTCContext(DTCContext ctx) {
        if (ctx.mDTC != null) {
            ctx.mDTC.close();
            ctx.mDTC = null;
        }

        ctx.status = 0;
        ctx.mSendBuffers.clear();
    }


    /**
     * Called on whatever thread runs nextStep, once per received frame, with the buffer already
     * flipped.
     */
    public interface DTCDataCallback {

        void onDTCData(ByteBuffer bb, DTC.FrameInfo frameInfo);

    }


}
