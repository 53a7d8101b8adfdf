/*
 * Downloads one stored file through a polled state machine. start only validates its arguments and
 * builds a context in state 0. Each nextStep call does one state: state 0 asks the platform to
 * open a channel and creates a DTC, state 1 waits for the connection and opens the output file,
 * and state 2 receives frames and writes them until the stream ends. stop tears everything down
 * and deletes a file that is still being written. The downloaded byte count can be read from
 * another thread while this runs.
 */
package com.melraro.client;

import android.content.Context;
import android.text.TextUtils;

import com.melraro.channel.DTC;
import com.melraro.channel.TSChannel;
import com.melraro.log.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.InvalidParameterException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class DownloadHelper {
    public static String TAG = "DownloadHelper";


    /**
     * Holds the channel, output stream, receive buffer and progress for a single download; only
     * the helper's static methods touch its fields.
     */
    public static class DownloadContext {
        private final Context mContext;
        private final StoredFileInfo mSfi;
        private DTC mDTC;
        private ByteBuffer mBuffer;
        private int mStatus;
        private String mPath;
        private FileOutputStream mOS;
        private DTC.FrameInfo mFrameInfo;
        private TSChannel mChannel;
        private String mPrivatePwd;
        /**
         * Volatile because getDownloadedBytes may be called from a thread other than the one
         * running nextStep.
         */
        private volatile long mDownloadedBytes = 0;

        public DownloadContext(Context ctx, StoredFileInfo sfi) {
            this.mContext = ctx;
            mSfi = sfi;
        }

    }


    public static long getDownloadedBytes(DownloadContext ctx){
        return ctx.mDownloadedBytes;
    }

    /**
     * Does no network work; a null context, file info or channel throws NullPointerException, and
     * an empty path throws InvalidParameterException.
     */
    public static DownloadContext start(Context ctx, StoredFileInfo sfi, TSChannel tsCh, String path, String privatePwd) {
        if(ctx == null || sfi == null || tsCh == null){
            throw new NullPointerException();
        }


        if (TextUtils.isEmpty(path)) {
            throw new InvalidParameterException("path should not be empty!");
        }
        DownloadContext result = new DownloadContext(ctx, sfi);
        result.mChannel = tsCh;
        result.mStatus = 0;
        result.mPath = path;
        result.mPrivatePwd = privatePwd;
        return result;
    }


    /**
     * State 2 loops inside a single call until the stream ends or fails. The caller therefore sees
     * RESULT_END on success, and any other nonzero value means it should call stop.
     */
    public static int nextStep(DownloadContext ctx) throws InterruptedException, ParserConfigurationException, SAXException, IOException {
        int result = 0;
        switch (ctx.mStatus) {
            case 0:
                android.util.Log.d(TAG, "1 step one,request token");
                MCHelper.StreamInfo streamInfo = new MCHelper.StreamInfo();
                streamInfo.mInPrivatePassword = ctx.mPrivatePwd;
                result = requestOpenChannel(ctx, streamInfo);

                if (result == 0) {
                    ctx.mStatus++;
                    DTC dtc = new DTC();
                    result = dtc.create(streamInfo.mIP, streamInfo.mPort, streamInfo.mToken, "","","");
                    if (result != 0) {
                        break;
                    }

                    ctx.mDTC = dtc;
                }
                break;
            case 1:
                DTC dtc = ctx.mDTC;
                // Blocks here, polling every 100 ms while the connection is pending.
                do {
                    result = dtc.getConnectStatus();
                    if (result == DTC.RESULT_PENDING) {
                        Thread.sleep(100);
                    }
                } while (result == DTC.RESULT_PENDING);


                if (result != 0) {
                    break;
                }

                ctx.mStatus++;

                // The target file is created or truncated only once the connection is established.
                ctx.mOS = new FileOutputStream(ctx.mPath);

                // The first receive buffer is 102400 bytes; larger frames replace it in state 2.
                ByteBuffer bb = ByteBuffer.allocate(102400);
                DTC.FrameInfo frameInfo = new DTC.FrameInfo();
                frameInfo.mFrameType = 3;
                ctx.mBuffer = bb;
                ctx.mFrameInfo = frameInfo;
                break;
            case 2:
                bb = ctx.mBuffer;
                OutputStream os = ctx.mOS;
                frameInfo = ctx.mFrameInfo;
                dtc = ctx.mDTC;
                do {
                    // Cleared before every receive so each frame is written starting at position
                    // 0.
                    bb.clear();
                    result = dtc.recvFrame(bb, frameInfo);
                    if(result == DTC.RESULT_PENDING){
                        Thread.sleep(10);
                    }else if(result == DTC.RESULT_END){
                        // On end of stream the file and DTC are closed and nulled, so a later stop
                        // call keeps the finished file.
                        ctx.mOS.close();
                        ctx.mOS = null;
                        dtc.close();
                        ctx.mDTC = null;
                        return result;
                    }else if (result == DTC.RESULT_BUFFER_TOO_SMALL) {
                        try {
                            //smaller size when send large frame may cause OutOfMemory
                            bb = ByteBuffer.allocate(frameInfo.mFrameLen);
                            System.gc();
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            Log.println(e);
                            return -5007;
                        }
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        // The larger buffer is kept in the context, so later frames reuse it, and
                        // the loop retries the same frame.
                        ctx.mBuffer = bb;
                    }else if(0 == result){
                        bb.flip();
                        // The first 12 bytes of each frame are skipped, so a frame whose limit is
                        // 1036 writes 1024 bytes and adds 1024 to the progress count.
                        os.write(bb.array(), bb.position()+12, bb.remaining()-12);
                        ctx.mDownloadedBytes += (bb.remaining()-12);
                    }else{
                        // Other errors return with the file and channel still open, leaving
                        // cleanup to stop.
                        return result;
                    }
                } while (true);

            default:
                throw new IllegalStateException(String.format("state error!"+ctx.mStatus));

        }

        return result;
    }

    /**
     * Deletes the file only if the output stream is still open, which means the download did not
     * reach RESULT_END. The context returns to state 0 with zero progress.
     */
    public static void stop(DownloadContext ctx) throws IOException {
        if (ctx.mDTC != null) {
            ctx.mDTC.close();
            ctx.mDTC = null;
        }
        if (ctx.mOS != null) {
            ctx.mOS.close();
            ctx.mOS = null;
            new File(ctx.mPath).delete();
        }

        ctx.mBuffer = null;
        ctx.mFrameInfo = null;
        ctx.mStatus = 0;
        ctx.mDownloadedBytes = 0;
    }

    /**
     * Builds an OpenChannel request that wraps a push-mode download of the file on the destination
     * device. On success it copies IP, Port and Token from the reply into outStreamInfo.
     */
    private static int requestOpenChannel(DownloadContext ctx, MCHelper.StreamInfo outStreamInfo) throws IOException, ParserConfigurationException, SAXException, InterruptedException {
        Element root = MCHelper.generateCommonCTLRoot(ctx.mChannel, "C_SCHEDULER_OpenChannel", new MCHelper.ResInfo(null, "ST", 0));
        // The OSets element is appended to the document element of the request's owner document.
        Element osets = root.getOwnerDocument().getDocumentElement();

        Element osetsEl = TSXMLHelper.createElement(osets, "OSets");

        Element r2 = TSXMLHelper.createElement(osetsEl, "Res", "OType", MCHelper.byte2Short(MCHelper.OTYPE_DEVICE), "OID", ctx.mSfi.mDstPuid, "Type", "SG", "Idx", 0, "OptID", "C_SG_DownLoadFile_PushMode");
        Element param = TSXMLHelper.createElement(r2, "Param");
        // Path and name are joined with no separator, so mPath must already end in one.
        TSXMLHelper.addAttrs(param, "Name", ctx.mSfi.mPath + ctx.mSfi.mName, "Offset", 0, "Length", -1);
        if (!TextUtils.isEmpty(outStreamInfo.mInPrivatePassword)) {
            TSXMLHelper.addAttrs(param, "Password", outStreamInfo.mInPrivatePassword);
        }


        Element[] out_result = new Element[1];
        // The array passes the Param element in and receives the response element out.
        out_result[0] = param;

        int result = MCHelper.requestCommonResp(out_result, MCHelper.DEST_PLATFORM, null, null, ctx.mChannel);
        if (result == 0) {
            outStreamInfo.mIP = out_result[0].getAttribute("IP");
            outStreamInfo.mPort = Integer.parseInt(out_result[0].getAttribute("Port"));
            outStreamInfo.mToken = out_result[0].getAttribute("Token");
        }

        return result;
    }

}
