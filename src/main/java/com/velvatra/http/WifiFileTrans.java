/*
 * Discovers peers on the local Wi-Fi network over UDP and negotiates file transfers with them,
 * then hands the data itself to TCPClient and TCPServer. recvBroadcast starts a worker thread that
 * binds the shared datagram socket and broadcasts FIND about once a second. That thread sorts each
 * incoming message by its prefix (FIND, BUMP, SEND, ACKSEND, ACKRCV, CANCEL, DEL, START, ACK) and
 * updates the host table and the transfer list. Sending goes sendFile (choose paths), then
 * selectHost or a received BUMP (announce SEND and resend it until acknowledged), then an ACKRCV
 * from the receiver starts the TCP upload. TCP events come back through the FileTransCallback
 * methods, which post Handler messages so that listeners and dialogs run on the Handler's thread.
 * The public static host map and transfer list are cleared by stopBroad.
 */
package com.velvatra.http;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.velvatra.common.HostInfo;
import com.velvatra.common.ResourceManager;
import com.velvatra.common.Util;
import com.velvatra.common.WifiUtils;
import com.velvatra.filemasterlocal.R;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class WifiFileTrans implements FileTransCallback
{
    //消息定义
    private static final int CANCELFILETRANS        = 8;
    /**
     * Handler message codes: worker threads post these and handleMessage maps each one to a
     * listener call or a dialog, so the values must stay distinct.
     */
    private static final int UPDATEFINDDLG          = 6;
    private static final int VERSIONMISMATCHDLG     = 7;
    private static final int WIFIFILETRANSEND       = 5;
    private static final int WIFIFILETRANSPROGRESS  = 4;
    private static final int WIFIFILETRANSSTART     = 3;
    private static final int WIFITRANSNOTIFICATION  = 2;
    
    /**
     * Transfer directions stored in WifiFileInfo.type. WIFISEND is also passed to sendMsg as a
     * repeat count, where its value 1 means a single packet.
     */
    public static final int WIFISEND                = 1;
    public static final int WIFIRECV                = 2;
    /**
     * Protocol version carried in FIND and BUMP packets. showUpgrateMsg compares a peer's version
     * against it and blocks sending on any difference.
     */
    private static final int WIFITRANVERSION        = 2;
    /**
     * UDP port used both to bind the socket and as the destination of every packet, so all peers
     * must share it.
     */
    private static final int bcPort                 = 34001;
    /**
     * Sequence number of the last ACK packet that raised a version dialog. It is static, so
     * repeated copies of the same ACK show the dialog only once, across instances too.
     */
    private static int lastsn                       = -1;
    /**
     * Destination for packets sent with no IP. recvBroadcast replaces it with the local subnet's
     * .255 address, e.g. a.b.c.d becomes a.b.c.255.
     */
    private static String bcIp                      = "255.255.255.255";

    /**
     * Known transfers in both directions, newest first because entries are inserted at index 0.
     * Entries are matched by their mask field throughout this class.
     */
    public static ArrayList<WifiFileInfo> wifiTransFiles = new ArrayList<WifiFileInfo>();
    /**
     * Running TCPClient objects keyed by transfer mask. cancelFileTrans and stopTransServer cancel
     * them from here.
     */
    public static HashMap<Integer, TCPClient> wifiTransTasts = new HashMap<Integer, TCPClient>();
    /**
     * Peers seen through FIND, keyed by IP string. addHostInfo refreshes and ages them, and DEL
     * packets remove them.
     */
    public static HashMap<String, HostInfo> hostArray = new HashMap<String, HostInfo>();

    /**
     * Set from sendFile's isBump. It decides whether a BUMP packet triggers a send and whether
     * SEND packets carry the B or N flag.
     */
    private boolean bBump                           = false;
    /**
     * Timestamps in whole seconds that throttle resendFile and sendFindMsg respectively.
     */
    private long lastSendTime                       = 0L;
    private long lastBroadTime                      = 0L;
    /**
     * The one UDP socket used by the receive loop and by every send. Closing it in stopTransServer
     * makes netIsOk false, which ends the loop.
     */
    private DatagramSocket ds                       = null;
    private String localIp                          = null;
    /**
     * Set true only at the end of stopBroad's worker; recvBroadcast resets it when a new loop
     * starts.
     */
    private boolean bStop                           = false;
    /**
     * Absolute paths chosen by the last sendFile call. parserSendFile and startSendFile read it,
     * so sendFile must run before selectHost or a bump send.
     */
    private ArrayList<String> files                 = null;
    private TCPServer tcpServer                     = null;
    /**
     * Peer of the current bump exchange. A BUMP with the same mask is ignored while this is set,
     * and the receive loop clears it after 6 seconds.
     */
    private HostInfo bumpHost                       = null;
    /**
     * Thread returned by TCPServer.startServer. stopTransServer joins it, so teardown waits for
     * the server to exit.
     */
    private Thread threadServer                     = null;
    private String deviceType                       = android.os.Build.MODEL;
    /**
     * Field separator for every UDP message: a one-character string made from byte value 7, used
     * both to join fields and as the split pattern.
     */
    private String splitString                      = new String(new byte[] { 7 });
    /**
     * Held while the receive loop runs, so the Wi-Fi stack does not filter out multicast packets;
     * released when the loop ends.
     */
    private WifiManager.MulticastLock multiLock     = null;

    /**
     * Listeners notified through the handler. Add and remove are synchronized, and add ignores
     * duplicates.
     */
    private ArrayList<FileTransCallback> callback   = new ArrayList<FileTransCallback>();

    /**
     * Optional listener, told to refresh whenever the host table changes (UPDATEFINDDLG).
     */
    public FindHostCallback findHostCallback        = null;
    public Context context                          = null;
    
    public WifiFileTrans()
    {
        // Fills the shared local name once: from the default preferences under KEY_LOCALNAME,
        // falling back to "Android" when that value is empty or the lookup throws.
        if (ResourceManager.localName == null || ResourceManager.localName.length() == 0) {
            try {
                ResourceManager.localName = PreferenceManager.getDefaultSharedPreferences(context).getString(
                "KEY_LOCALNAME", null);
                if (ResourceManager.localName == null || ResourceManager.localName.length() == 0) {
                    ResourceManager.localName = "Android";
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                ResourceManager.localName = "Android";
            }
        }

        // Falls back to "Unknown", the same value parserFindMsg assigns to peers that send no
        // device type.
        if (deviceType == null || deviceType.length() == 0) {
            deviceType = "Unknown";
        }
        // ResourceManager.wifiManager must already be set, because it is dereferenced here.
        multiLock = ResourceManager.wifiManager.createMulticastLock("com.velvatra.filemaster");
    }

    //分发消息
    protected Handler handler = new Handler() {
        // Runs on the Looper of the thread that built this object, because the no-argument Handler
        // constructor binds to it. Worker threads post here so listener callbacks and dialogs run
        // off the network threads. Each listener call has its own try/catch, so one failing
        // listener does not stop the rest.
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A new transfer entry was added, either prepared locally or received as SEND; obj
                // is its WifiFileInfo.
                case WIFITRANSNOTIFICATION:
                    if (callback != null) 
                    {
                        for (int i = 0; i < callback.size(); i++) {
                            try {
                                FileTransCallback cb = callback.get(i);
                                cb.receiveNewFileTrans((WifiFileInfo) msg.obj);
                            }
                            catch (Exception e) {}
                        }
                    }
                    break;
                    
                // arg1 is the transfer mask and obj is the merged file map from startTCP.
                case WIFIFILETRANSSTART:
                    for (int i = 0; i < callback.size(); i++) {
                        try{
                            FileTransCallback cb =  callback.get(i);
                            cb.startTCP(msg.arg1, (HashMap<Integer, FileInfo>) msg.obj);
                        }catch(Exception e) {}
                    }
                    
                    break;
                case WIFIFILETRANSPROGRESS:
                    if (callback != null) {
                        FileInfo par = (FileInfo) msg.obj;
                        for (int i = 0; i < callback.size(); i++) 
                        {
                            try{
                                FileTransCallback cb =  callback.get(i);
                                // Percent is clamped to 1 again before listeners see it, e.g. 1.02
                                // arrives as 1.
                                cb.progressBarTCP(msg.arg1, par.subid, par.percent > 1 ? 1 : par.percent);
                            }catch(Exception e) {}
                        }
                    }
                    break;
                    
                // arg1 is the mask and arg2 is the error code reported by the TCP side.
                case WIFIFILETRANSEND:
                    if (callback != null) {
                        for (int i = 0; i < callback.size(); i++) {
                            try{
                                FileTransCallback cb =  callback.get(i);
                                cb.finishTCP(msg.arg1, msg.arg2);
                            }catch(Exception e) {}
                        }
                    }
                    break;
                    
                case UPDATEFINDDLG:
                    if (findHostCallback != null) {
                        findHostCallback.hostUpdate();
                    }
                    break;
                    
                // obj is a message string that is already formatted. showMessage builds a dialog,
                // which is why it runs here rather than on the socket thread.
                case VERSIONMISMATCHDLG:
                    showMessage((String) msg.obj);
                    break;
                    
                // Posted by cancelFileTrans for both local and remote cancels, even when no TCP
                // client existed.
                case CANCELFILETRANS:
                    for (int i = 0; i < callback.size(); i++) {
                        try{
                            FileTransCallback cb =  callback.get(i);
                            cb.cancelTrans(msg.arg1);
                        }catch(Exception e) {}
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts the UDP receive loop on a new thread unless netIsOk shows one is already running. The
     * loop lasts until the socket closes, a stop is requested or Wi-Fi drops; it then releases the
     * lock and calls stopBroad.
     */
    public void recvBroadcast()
    {
        if (!netIsOk())
        {
            // Captured once per start. Every outgoing message and the self-filter in recvMsg use
            // this value.
            localIp = WifiUtils.getHostIp();
            new Thread() {
                @Override
                public void run()
                {
                    HostInfo info = null;
                    Log.e("WIFI", "Start recvBroadcast");
                    // If binding the port fails, ds stays null and the thread ends without
                    // looping.
                    if (initBroadast()) {
                        bStop = false;
                        
                        if (multiLock != null) {
                            try {
                                multiLock.acquire();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        
                        // Derives the subnet broadcast address by replacing the last octet. If the
                        // address has no dot, the previous bcIp is kept.
                        int pos = localIp.lastIndexOf('.');
                        if (pos != -1) {
                            bcIp = localIp.substring(0, pos);
                            bcIp = bcIp + ".255";
                        }
                        // One FIND goes out at once (lastBroadTime starts at 0), so peers see this
                        // device before the first receive timeout.
                        long now = System.currentTimeMillis() / 1000;
                        sendFindMsg(now);

                        while (netIsOk())
                        {
                            // Waits for at most two packets. Each receive blocks up to the 1500 ms
                            // socket timeout, so one pass can take about 3 s.
                            String msg = recvMsg(2);//最多接收2次
                            if (msg != null)
                            {
                                // The receiver accepted. Mark our SEND as acknowledged so
                                // resendFile stops repeating it, then open the TCP upload;
                                // startSendFile turns the other copies of the eight ACKRCV packets
                                // into no-ops.
                                if (msg.startsWith("ACKRCV" + splitString)) {//对方确认接收
                                    String[] v = msg.split(splitString);
                                    if (v.length == 3) {
                                        int magic = Integer.parseInt(v[2]);
                                        //标记为已确认, 开始发送
                                        updateSendfileMsg(magic, false);
                                        startSendFile(magic);
                                    }
                                }
                                else if (msg.startsWith("CANCEL" + splitString)) {//接收取消
                                    // The peer cancelled: drop the entry, stop any TCP client for
                                    // this mask and notify listeners.
                                    String[] v = msg.split(splitString);
                                    if (v.length == 3) {
                                        int magic = Integer.parseInt(v[2]);
                                        int type = -1;
                                        for (int i = 0; i < wifiTransFiles.size(); i++) {
                                            WifiFileInfo val = wifiTransFiles.get(i);
                                            if (val.mask == magic) {
                                                type = val.type;
                                                break;
                                            }
                                        }

                                        //删除发送列表
                                        updateSendfileMsg(magic, true);
                                        cancelFileTrans(magic);
                                    }
                                }
                                else if (msg.startsWith("FIND" + splitString))
                                {
                                    // Peers announce themselves about once a second. The display
                                    // is refreshed only when addHostInfo reports a new, changed or
                                    // expired host; the IP length check rejects near-empty
                                    // addresses.
                                    info = parserFindMsg(msg);
                                    if (info != null && info.ip.length() > 3 && addHostInfo(info))//需要更新主机显示
                                    {
                                        android.os.Message m = new android.os.Message();
                                        m.what = UPDATEFINDDLG;
                                        handler.sendMessageDelayed(m, 1);
                                    }
                                }
                                else if (msg.startsWith("BUMP" + splitString)) {
                                    // Acts on a BUMP only when this device is in bump mode with
                                    // files chosen, and only once per bump mask, because the
                                    // bumping peer sends eight copies that share one timestamp.
                                    // The send uses tag 7 in its mask.
                                    info = parserBumpMsg(msg);
                                    if (bumpHost == null || (bumpHost.mask != info.mask))//新的bump请求
                                    {
                                        if (bBump && files.size() > 0) {
                                            bumpHost = info;
                                            WifiFileInfo val = new WifiFileInfo();
                                            if (parserSendFile(val) > 0)
                                            prepareSendFile(bumpHost, val, 7);
                                        }
                                    }
                                }
                                else if (msg.startsWith("DEL" + splitString))
                                {
                                    // A peer left: remove it by IP and refresh the host display.
                                    String[] v = msg.split(splitString);
                                    if (v.length == 2)
                                    {
                                        delHostInfo(v[1]);
                                        android.os.Message m = new android.os.Message();
                                        m.what = UPDATEFINDDLG;
                                        handler.sendMessageDelayed(m, 1);
                                    }
                                }
                                else if (msg.startsWith("SEND" + splitString))
                                {
                                    // An incoming offer. Only the first copy for a mask is
                                    // acknowledged with ACKSEND, stored and announced to
                                    // listeners; later copies with a known mask only reach the TCP
                                    // server check below.
                                    boolean bExist = false;
                                    WifiFileInfo val = parserSendMsg(msg);
                                    for (int i = 0; i < wifiTransFiles.size(); i++) {
                                        WifiFileInfo item = wifiTransFiles.get(i);
                                        if (item.mask == val.mask) {
                                            bExist = true;
                                            break;
                                        }
                                    }
                                    
                                    if (!bExist) {
                                        msg = "ACKSEND" + splitString + localIp + splitString + val.mask;
                                        sendMsg(msg, val.peerIp , WIFISEND);
                                        wifiTransFiles.add(0, val);
                                        android.os.Message m = new android.os.Message();
                                        m.what = WIFITRANSNOTIFICATION;
                                        m.obj = val;
                                        handler.sendMessageDelayed(m, 1);
                                    }

                                    // The TCP server is started on the first offer and reused for
                                    // later ones.
                                    if (tcpServer == null) {//启动TCP服务器
                                        startTCPServer();
                                    }
                                }
                                else if (msg.startsWith("ACKSEND" + splitString)) {
                                    // The receiver has seen our offer. Marking it acknowledged
                                    // stops resendFile, while the upload still waits for ACKRCV.
                                    String[] v = msg.split(splitString);
                                    if (v.length == 3) {
                                        int magic = Integer.parseInt(v[2]);
                                        updateSendfileMsg(magic, false);
                                    }
                                }
                                else if (msg.startsWith("START" + splitString)) {
                                    // A two-field START makes this device broadcast a three-field
                                    // FIND, which peers parse as version 1 with device type
                                    // Unknown.
                                    String[] v = msg.split(splitString);
                                    if (v.length == 2) {
                                        msg = "FIND" + splitString + localIp + splitString + ResourceManager.localName;
                                        sendMsg(msg, null, 1);
                                    }
                                }
                                else if (msg.startsWith("ACK" + splitString)) {
                                    // A six-field ACK whose field at index 5 differs from lastsn
                                    // raises the remote-version-too-old dialog, naming the device
                                    // in field 3. Repeats that carry the same number are ignored.
                                    String[] v = msg.split(splitString);
                                    if (v.length == 6) {
                                        int sn = Integer.parseInt(v[5]);
                                        if (lastsn != sn) {
                                            lastsn = sn;
                                            String peerDev = v[3];
                                            
                                            String msgf = context.getString(R.string.transfer_remote_version_old);
                                            msg = String.format(msgf, peerDev);
                                            android.os.Message m = new android.os.Message();
                                            m.what = VERSIONMISMATCHDLG;
                                            m.obj = msg;
                                            handler.sendMessage(m);
                                        }
                                    }
                                }
                            }
                            else {
                                // No packet arrived. If the device has lost its IP, the Wi-Fi
                                // state is reset, the transfer servers are stopped and the loop
                                // exits.
                                String local = WifiUtils.getHostIp();
                                if (local == null || local.length() == 0) {
                                    ResourceManager.is_wifi_connected = false;
                                    ResourceManager.wifiApName = "";
                                    ResourceManager.wifiName = "";

                                    stopTransServer();
                                    break;
                                }
                            }

                            // Runs on every pass, whether or not a packet arrived; both calls
                            // throttle themselves by whole seconds.
                            long now1 = System.currentTimeMillis() / 1000;
                            sendFindMsg(now1);
                            resendFile(now1);

                            // Expires the bump peer more than 6 s after its lastTime, so a new
                            // bump from it is accepted again.
                            if (bumpHost != null && (now1 - bumpHost.lastTime > 6)) {
                                bumpHost = null;
                            }
                        }
                        
                        if (multiLock != null) {
                            try {
                                multiLock.release();
                            }
                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        
                        // After the loop, the DEL broadcast and the teardown run on their own
                        // thread through stopBroad.
                        stopBroad();
                        Log.e("WIFI", "End recvBroadcast");
                    }
                }
            }.start();
        }
    }
    
    /**
     * Checks and stores the paths to send. Then, on a new thread and only if localIp is known, it
     * records the bump flag, sends an EV packet to this device's own address and broadcasts START
     * three times so peers answer with FIND. Returns false and leaves files unchanged when
     * checkSendFile finds no non-empty content.
     */
    public synchronized boolean sendFile(final List<File> fileArray, final boolean isBump)
    {
        ArrayList<String> temp = checkSendFile(fileArray);
        if (temp == null) {
            return false;
        }
        else {
            files = new ArrayList<String>();
            files.addAll(temp);
        }

        new Thread(new Runnable() {
            public void run() {
                if (localIp != null) {
                    bBump = isBump;

                    String msg = "EV" + splitString + localIp;
                    sendMsg(msg, localIp, 1);//启动wifi数据文件通道

                    msg = "START" + splitString + "%d" + System.currentTimeMillis() / 1000;
                    sendMsg(msg, null, 3);//服务传送
                }
            }
        }).start();

        return true;
    }
    
    /**
     * Refuses the whole send and posts a version dialog if any chosen host has a different
     * protocol version. Otherwise it returns true at once and builds the offers on a new thread.
     */
    public synchronized boolean selectHost(ArrayList<HostInfo> hosts)
    {
        //version mismatch
        for(int i=0; i<hosts.size(); i++) {
            HostInfo host = hosts.get(i);
            if (showUpgrateMsg(host)) {
                return false;
            }
        }

        // Builds the file list once with parserSendFile, then gives each host its own WifiFileInfo
        // with copied FileInfo objects, so per-host percent values do not share state. Nothing is
        // sent when the total size is 0.
        class MyThread extends Thread {
            public ArrayList<HostInfo> newHosts = new ArrayList<HostInfo>();
            @Override
            public void run() {
                WifiFileInfo info = new WifiFileInfo();
                if (0 < parserSendFile(info)) {
                    for (int i = 0; i < newHosts.size(); i++) {
                        HostInfo host = newHosts.get(i);
                        WifiFileInfo v = new WifiFileInfo();
                        v.totalSize = info.totalSize;
                        HashMap<Integer, FileInfo> temp = new HashMap<Integer, FileInfo>();
                        Iterator iter = info.fileInfos.keySet().iterator();
                        while (iter.hasNext()) 
                        {
                            Object key = iter.next();
                            FileInfo tmp = info.fileInfos.get(key);
                            FileInfo sh = new FileInfo();
                            sh.path = tmp.path;
                            sh.length = tmp.length;
                            sh.type = tmp.type;
                            sh.subid = tmp.subid;
                            temp.put(tmp.subid, sh);
                        }
                        v.fileInfos.putAll(temp);
                        // Tag i + 1 makes masks created in the same second differ per host, e.g.
                        // the first two hosts get tags 1 and 2.
                        prepareSendFile(host, v, i + 1);
                    }
                }
            }
        }

        MyThread th = new MyThread();
        th.newHosts.addAll(hosts);
        th.start();
        
        return true;
    }
    
    /**
     * Broadcasts eight copies of a six-field BUMP: IP, name, device type, version and the current
     * time in seconds, which receivers read as the bump's mask.
     */
    public synchronized void sendBump()
    {
        new Thread(new Runnable() {
            public void run() {
                String msg = String.format("BUMP" + splitString + localIp + splitString + ResourceManager.localName
                        + splitString + deviceType + splitString + "%d" + splitString + "%d", WIFITRANVERSION, System.currentTimeMillis() / 1000);
                sendMsg(msg, null, 8);//发送8次
            }
        }).start();
    }
    
    /**
     * Tears down on a new thread: announces DEL three times, sends EV to its own address, pauses 1
     * ms, stops sockets and TCP work, clears the tables and finally sets bStop.
     */
    public synchronized void stopBroad()
    {
        new Thread(new Runnable() {
            public void run() {
                String msg = "DEL" + splitString + localIp;//停止
                sendMsg(msg, null, 3);

                // The EV packet targets localIp, so it is sent only while that address and the
                // socket exist.
                if (localIp != null && ds != null) {
                    msg = "EV" + splitString;
                    sendMsg(msg, localIp, 1);//停止wifi数据文件通道
                }

                sleep(1);//等上数据通道都退出了

                stopTransServer();

                // These tables are static, so clearing them wipes hosts and transfers for every
                // user of this class.
                bumpHost = null;
                hostArray.clear();
                wifiTransTasts.clear();
                wifiTransFiles.clear();

                bStop = true;
            }
        }).start();
    }
    
    /**
     * contains compares with equals, so adding the same listener twice has no effect.
     */
    public synchronized void addCallbackObject(FileTransCallback cb)
    {
        if (!callback.contains(cb)) {
            callback.add(cb);
        }
    }

    public synchronized void delCallbackObject(FileTransCallback cb)
    {
        if (callback.contains(cb)) {
            callback.remove(cb);
        }
    }
    
    /**
     * Closes the UDP socket, stops the TCP server, cancels every running client and then blocks
     * the calling thread until the server thread has exited.
     */
    private void stopTransServer()
    {
        if (ds != null) {
            ds.close();
        }

        if (tcpServer != null) {
            tcpServer.stopServer();
            tcpServer = null;
        }

        //关闭全部wifi传输的线程
        Iterator iter = wifiTransTasts.keySet().iterator();
        // Clients are cancelled but not removed here; stopBroad clears the map afterwards.
        while (iter.hasNext()) {
            Object key = iter.next();
            TCPClient val = wifiTransTasts.get(key);
            if (val != null) {
                val.cancel();
            }
        }

        //等待退出
        if (threadServer != null) {
            // The join has no timeout, so this returns only when the server thread has ended.
            try {
                threadServer.join();
            }
            catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds or refreshes a peer and reports whether the host display needs redrawing. It returns
     * true when a stale host was dropped, when a known host changed its name or raised its
     * version, or when the IP was not yet in the table.
     */
    private boolean addHostInfo(HostInfo info)
    {
        if (hostArray == null) {
            hostArray = new HashMap<String, HostInfo>();
        }

        long now = System.currentTimeMillis() / 1000;
        boolean bDel = false;
        // Drops at most one host per call: the first one silent for more than 15 s. Breaking right
        // after remove keeps the iterator from being advanced after the map changed.
        Iterator iter = hostArray.keySet().iterator();

        //超过15秒的直接删除
        while (iter.hasNext()) {
            Object key = iter.next();
            HostInfo v = hostArray.get(key);
            if ((now - v.lastTime) > 15) {
                hostArray.remove(key);
                bDel = true;
                break;
            }
        }

        String key = new String(info.ip);
        HostInfo v = hostArray.get(key);
        if (v == null) {
            String host = WifiUtils.getHostIp();
            // A host whose IP is a suffix of this device's address is not added, which keeps this
            // device out of its own table. The method still returns true for it, because v is
            // null.
            if (host != null && !host.endsWith(info.ip)) {
                info.lastTime = now;
                hostArray.put(key, info);
            }
        }
        else {
            // Example: a stored host at version 1 that receives a version-2 FIND is updated and
            // reported, while an identical FIND only refreshes lastTime and returns false.
            if (info.version > v.version || !v.device.equals(info.device)) {
                v.deviceType = info.deviceType;
                v.device = info.device;
                v.version = info.version;
                v.lastTime = now;
                bDel = true;
            }
            else {
                v.lastTime = now;
            }
        }

        return bDel || v == null;
    }

    private boolean delHostInfo(String ip)
    {
        return hostArray.remove(ip) != null;
    }

    //修改已发送的文件, 主要用来取消接收时候的删除和已经查收的标志
    private synchronized void updateSendfileMsg(int mask, boolean bDel)
    {
        // Removes or acknowledges only the first entry with this mask. Being synchronized keeps
        // this method and resendFile from running over the list at the same time.
        for (int i = 0; i < wifiTransFiles.size(); i++) {
            WifiFileInfo v = wifiTransFiles.get(i);
            if (v.mask == mask) {
                if (bDel) {
                    wifiTransFiles.remove(i);
                }
                else {
                    v.isAck = true;
                }
                break;
            }
        }
    }

    //重新发送未被确认的消息
    private synchronized void resendFile(long now)
    {
        // Sends only when more than one whole second has passed, i.e. at least 2 s apart. Each
        // unacknowledged outgoing offer is sent once to its peer.
        if ((now - lastSendTime) > 1) {
            lastSendTime = now;
            for (int i = 0; i < wifiTransFiles.size(); i++) {
                WifiFileInfo v = wifiTransFiles.get(i);
                if (v.type == WIFISEND && !v.isAck) {
                    String msg = createSendMsg(v);
                    sendMsg(msg, v.peerIp, WIFISEND);
                }
            }
        }
    }

    /**
     * Accepts an incoming offer: sends eight ACKRCV packets to the sender, which starts its TCP
     * upload, and only then marks the entry acknowledged.
     */
    public void recvFile(final WifiFileInfo info)
    {
        new Thread(new Runnable() {
            public void run() {
                String msg = String.format("ACKRCV" + splitString + localIp + splitString + "%d", info.mask);
                sendMsg(msg, info.peerIp, 8);//发送8次

                //已确认接收
                info.isAck = true;
            }
        }).start();
    }

    /**
     * Local cancel: removes the entry before telling the peer with three CANCEL packets, then
     * stops any TCP client and posts CANCELFILETRANS.
     */
    public void cancelFile(final WifiFileInfo info)
    {
        new Thread(new Runnable() {
            public void run() {
                String msg = String.format("CANCEL" + splitString + localIp + splitString + "%d", info.mask);

                //删除发送列表
                updateSendfileMsg(info.mask, true);

                sendMsg(msg, info.peerIp, 3);//发送3次
                int type = info.type;

                //停止对应的服务
                cancelFileTrans(info.mask);
            }
        }).start();
    }
    
    /**
     * Builds the six-field SEND offer read by parserSendMsg: mask, local IP, local name, a display
     * name and a B or N flag taken from bBump.
     */
    private String createSendMsg(WifiFileInfo val)
    {
        // Key 0 is the first entry parserSendFile added, so the offer needs at least one file.
        String filename = val.fileInfos.get(0).path;
        if (filename != null) {
            filename = Util.getLastPath(filename);
        }
        // With more than one entry, "..." is appended, so the peer shows the first name plus a
        // sign that more follow.
        if (val.fileInfos.size() > 1) {//多文件或者是文件夹
            filename = filename + "..." ;
        }

        String msg = String.format("SEND" + splitString + "%d", val.mask);
        msg += splitString + localIp + splitString + ResourceManager.localName + splitString + filename + splitString;
        if (bBump) {//是否需要直接浏览
            msg += "B";
        }
        else {
            msg += "N";
        }

        return msg;
    }
    
    /**
     * Parses a SEND offer into a receive entry that holds only the display name at key 0; startTCP
     * later merges the real file map. A message without exactly six fields returns an object with
     * nothing filled in.
     */
    private WifiFileInfo parserSendMsg(String msg)
    {
        WifiFileInfo val = new WifiFileInfo();
        String[] vals = msg.split(splitString);
        if (vals.length == 6) {
            val.type = 2;//WIFIRECV
            val.mask = Integer.parseInt(vals[1]);
            val.peerIp = vals[2];
            val.srcDevice = vals[3];
            FileInfo info = new FileInfo();
            info.path = vals[4];
            val.fileInfos.put(0, info);
            val.isBump = vals[5].endsWith("B");
            
            long now = System.currentTimeMillis() / 1000;
            val.lastTime = now;
        }
        return val;
    }

    /**
     * Starts the TCP upload for an acknowledged offer at most once, because isAlreadSend turns
     * repeated ACKRCV copies into no-ops. The client gets the first chosen path and is started
     * only if its own startSendFile setup succeeds.
     */
    private void startSendFile(int mask)
    {
        WifiFileInfo v = null;
        for (int i = 0; i < wifiTransFiles.size(); i++) {
            v = wifiTransFiles.get(i);
            if (v.mask == mask) {
                if (!v.isAlreadSend) {
                    v.isAlreadSend = true;
                }
                else {
                    v = null;
                }
                break;
            }
            v = null;
        }

        if (v != null && files != null && files.size() != 0) {
            TCPClient tcpClient = new TCPClient();
            tcpClient.mask = v.mask;
            tcpClient.type = WIFISEND;
            tcpClient.srvAddr = v.peerIp;
            tcpClient.callback = this;
            String last = files.get(0);
            if (tcpClient.startSendFile(v, last)) {
                tcpClient.start();
            }
        }
    }

    //网络是否正常
    public boolean netIsOk()
    {
        // True while the receive loop should keep running: socket open, no stop requested and
        // Wi-Fi marked connected. recvBroadcast uses the negation to avoid starting a second loop.
        return (ds != null && !bStop && ResourceManager.is_wifi_connected && !ds.isClosed());
    }
    
    //发送文件传送的广播请求, 一秒发送一次, 客户端需要能够处理重复的数据包
    private void sendFindMsg(long now)
    {
        // Broadcasts a five-field FIND at most once per whole second, so peers receive duplicates
        // and must ignore them.
        if ((now - lastBroadTime) >= 1)
        {
            lastBroadTime = now;
            
            String msg = "FIND" + splitString + localIp + splitString + ResourceManager.localName
                    + splitString + deviceType + splitString + WIFITRANVERSION;
            sendMsg(msg, null, 1);
        }
    }

    /**
     * Accepts five-field FIND packets, and three-field ones without type or version, which become
     * version 1 and type Unknown. Any other field count yields null, which the caller skips.
     */
    private HostInfo parserFindMsg(String msg)
    {
        HostInfo info = null;
        String[] vals = msg.split(splitString);
        //5个字段: 含设备类型和版本
        if (vals.length == 5)
        {
            info = new HostInfo();
            info.ip = vals[1];
            info.device = vals[2];
            info.deviceType = vals[3];
            info.version = Integer.parseInt(vals[4]);
        }
        else if (vals.length == 3) {//3个字段: 旧版本, 没有设备类型和版本
            info = new HostInfo();
            info.ip = vals[1];
            info.device = vals[2];
            info.deviceType = "Unknown";
            info.version = 1;
        }

        return info;
    }

    /**
     * Only six-field BUMP packets parse. The last field, the sender's time in seconds, becomes the
     * mask that identifies one bump.
     */
    private HostInfo parserBumpMsg(String msg)
    {
        HostInfo info = null;
        String[] vals = msg.split(splitString);
        if (vals.length == 6) {
            info = new HostInfo();
            info.ip = vals[1];
            info.device = vals[2];
            info.deviceType = vals[3];
            info.version = Integer.parseInt(vals[4]);
            info.mask = Integer.parseInt(vals[5]);
        }

        return info;
    }

    /**
     * Starts the TCP server on port 8003 at the local IP. On failure tcpServer is reset to null,
     * so the next SEND offer tries again.
     */
    private void startTCPServer()
    {
        if (tcpServer == null) {
            tcpServer = new TCPServer();
            threadServer = tcpServer.startServer(localIp, 8003);
            if (threadServer == null) {
                tcpServer = null;
                Log.e("WIFI", "TCP server start failed");
            }
            else {
                tcpServer.callback = this;
                String msg = "EV" + splitString;
                sendMsg(msg, localIp, 1);

                Log.e("WIFI", "TCP server start");
            }
        }
    }

    private void cancelFileTrans(int mask)
    {
        Integer key = mask;
        TCPClient client = wifiTransTasts.get(key);
        if (client != null) {//取消发送或者接收
            client.cancel();
            wifiTransTasts.remove(key);
        }

        //中止服务
        android.os.Message m = new android.os.Message();
        // Posted whether or not a client existed, so listeners hear of the cancel even when no
        // transfer had started.
        m.what = CANCELFILETRANS;
        m.arg1 = mask;
        handler.sendMessage(m);
    }

    /**
     * The TCP side reports the real file list. It is merged into the entry with this mask, and the
     * entry's whole map is posted; nothing is posted when files is null or no entry matches.
     */
    @Override
    public void startTCP(int index, HashMap<Integer, FileInfo> files)
    {
        WifiFileInfo info = null;

        for (int i = 0; i < wifiTransFiles.size(); i++) {
            info = wifiTransFiles.get(i);
            if (info.mask == index && files != null)
            {
                info.fileInfos.putAll(files);
                break;
            }
            info = null;
        }
        
        if (info != null) {
            android.os.Message m = new android.os.Message();
            m.what = WIFIFILETRANSSTART;
            m.arg1 = index;
            m.obj = info.fileInfos;
            handler.sendMessage(m);
        }
    }

    /**
     * Records progress for one file of a transfer and posts it, throttled. An update passes only
     * if it rose by at least 0.001 since the stored value or is above 0.95. Example: with 0.500
     * stored, a report of 0.5005 is dropped but 0.502 is stored and posted. Values above 1 are
     * stored as 1, and the transfer's percent is set to this file's value.
     */
    @Override
    public void progressBarTCP(int index, Integer sid, float percent)
    {
        for (int i = 0; i < wifiTransFiles.size(); i++) {
            WifiFileInfo info = wifiTransFiles.get(i);
            if (info.mask == index) {
                FileInfo finfo = info.fileInfos.get(sid);
                //进度变化达到0.1%或接近完成时才更新
                if (finfo != null && ((percent - finfo.percent >= 0.001) || percent > 0.95)) {
                    finfo.percent = percent > 1 ? 1 : percent;
                    info.percent = finfo.percent;
                    android.os.Message m = new android.os.Message();
                    m.what = WIFIFILETRANSPROGRESS;
                    m.arg1 = index;
                    m.obj = finfo;
                    handler.sendMessage(m);
                }
                break;
            }
        }
    }

    /**
     * Posts the end of the transfer with this mask, with its error code. While scanning, every
     * receive-type entry up to and including the match has its file paths under
     * ResourceManager.DOWNLOAD_PATH passed to Util.updataSystemSql.
     */
    @Override
    public void finishTCP(int index, int errId)
    {
        for (int i = 0; i < wifiTransFiles.size(); i++) 
        {
            WifiFileInfo info = wifiTransFiles.get(i);
            
            if(info.type == WIFIRECV)
            {
                Iterator iter = info.fileInfos.entrySet().iterator(); 
                String[] paths = new String[info.fileInfos.size()];
                int count = 0;
                //传入多张图片
                while (iter.hasNext()) 
                { 
                    Map.Entry<Integer, FileInfo> entry = (Map.Entry<Integer, FileInfo>) iter.next(); 
                    FileInfo val = entry.getValue();
                    paths[count] = ResourceManager.DOWNLOAD_PATH + "/" + val.path;
                    count++;
                } 
           
                Util.updataSystemSql(context, paths); //更新图库
            }
            
            if (info.mask == index)//接收到则强制退出
            {
                info.errCode = errId;
                android.os.Message m = new android.os.Message();
                m.what = WIFIFILETRANSEND;
                m.arg1 = index;
                m.arg2 = info.errCode;
                handler.sendMessage(m);
                break;
            }
        }
    }

    /**
     * These are no-ops: new transfers and cancels start in this class and reach listeners through
     * the handler instead.
     */
    @Override
    public void receiveNewFileTrans(WifiFileInfo info) {}
    @Override
    public void cancelTrans(int index) {}

    /**
     * Binds the shared socket to bcPort with broadcast enabled and a 1500 ms receive timeout, so
     * the receive loop wakes up regularly to resend and rebroadcast. Returns false and leaves ds
     * null if binding fails.
     */
    private boolean initBroadast()
    {
        boolean ret = true;
        try {
            ds = new DatagramSocket(bcPort);
            ds.setReuseAddress(true);
            ds.setBroadcast(true);
            ds.setSoTimeout(1500);
        }
        catch (SocketException e) {
            e.printStackTrace();
            ret = false;
            ds = null;
        }
        return ret;
    }

    /**
     * Sends one datagram count times, to ip or, when ip is null, to bcIp, always on bcPort. From
     * the third copy on, each send is followed by a 1 ms pause, e.g. a count of 8 gives 6 pauses.
     * Does nothing when ds is null; I/O errors are printed and swallowed.
     */
    private void sendMsg(String msg, String ip, int count) 
    {
        if (ds != null) {
            try {
                byte[] buf = msg.getBytes();
                DatagramPacket dp ;
                if (ip != null) {
                    dp = new DatagramPacket(buf, buf.length, InetAddress.getByName(ip), bcPort);
                }
                else {
                    dp = new DatagramPacket(buf, buf.length, InetAddress.getByName(bcIp), bcPort);
                }

                for (int i = 0; i < count; i++) {
                    ds.send(dp);
                    if (i > 1) {
                        sleep(1);
                    }
                }
            }
            catch (SocketException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the first packet from another address within count receives, or null; a timeout or
     * an error uses up one attempt. A packet from localIp is skipped, except one whose first two
     * bytes match the checked values, which ends the wait with null at once. Datagrams longer than
     * the 512-byte buffer are cut off.
     */
    private String recvMsg(int count)
    {
        byte[] buf = new byte[512];
        DatagramPacket dp = new DatagramPacket(buf, buf.length);

        for (int i = 0; i < count; i++) {
            try {
                //防止自己发的给自己收到
                ds.receive(dp);
                byte[] s = dp.getData();
                String s1 = new String(s, 0, dp.getLength());
                String addr = dp.getAddress().getHostAddress();
                if (!addr.equals(localIp))
                {
                    return s1;
                }
                else
                {
                    if (s.length > 1)
                    {
                        if (s[0] == 69 && s[1] == 86)
                        {
                            return null;
                        }
                    }
                }
            }
            catch (IOException e) {}
        }

        return null;
    }

    /**
     * Turns a prepared file list into an outgoing offer for one host. It stamps the peer, mask and
     * time, sends one SEND packet, puts the entry at the front of the list and notifies listeners;
     * resendFile repeats the SEND until it is acknowledged.
     */
    private void prepareSendFile(HostInfo host, WifiFileInfo info, int tag)
    {
        long now = System.currentTimeMillis() / 1000;

        info.peerIp = host.ip;
        info.srcDevice = host.device;
        // The mask is the low 16 bits of the current time in seconds plus the tag in the upper
        // bits, e.g. now 200000 and tag 2 give 3392 + 131072 = 134464.
        int magic = (int) now & 0xffff;
        magic += tag << 16;
        info.mask = magic;
        info.lastTime = now;
        info.type = WIFISEND;
        info.isAck = false;
        host.lastTime = now;
        String msg = createSendMsg(info);
        sendMsg(msg, host.ip, 1);//发送一次
        wifiTransFiles.add(0, info);
        android.os.Message m = new android.os.Message();
        m.what = WIFITRANSNOTIFICATION;
        m.obj = info;
        handler.sendMessageDelayed(m, 1);
    }

    /**
     * Sums sizes recursively. The file passed in counts in full, but inside directories hidden
     * files (name starting with a dot) and empty files are skipped. An unreadable directory, where
     * listFiles returns null, counts as 0.
     */
    public long getFileSize(File f)
    {
        long size = 0;
        if (f.isFile()) {
            size = f.length();
        }
        else {
            File flist[] = f.listFiles();
            if (flist == null)
            {
                return 0;
            }
            
            for (int i = 0; i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getFileSize(flist[i]);
                }
                else if (flist[i].isFile()) 
                {
                    if (!flist[i].getName().startsWith(".") && flist[i].length() > 0)
                    {
                        size = size + flist[i].length();
                    }
                }
            }
        }
        return size;
    }

    private void sleep(long millseconds)
    {
        // An interrupt is printed and ignored, so the caller simply carries on.
        try {
            Thread.sleep(millseconds);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
                
    private void showMessage(String msg) 
    {
        // Shows a modal error dialog with one OK button. Only the handler calls it, so it runs on
        // the Handler's thread.
        Dialog dialog = new AlertDialog.Builder(context)
        .setTitle(context.getString(R.string.error))
        .setMessage(msg)
        .setPositiveButton(context.getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
            }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    //版本校验, true为版本不一致
    private boolean showUpgrateMsg(HostInfo info)
    {
        // Returns true and posts a dialog when versions differ. A newer peer means this device is
        // out of date; an older one gets its device name in the message.
        boolean bRet = true;    
        
        if (info.version != WIFITRANVERSION)
        {
            String msg = null;
            if (info.version > WIFITRANVERSION) {
                msg = context.getString(R.string.transfer_local_version_old);
            }
            else {
                String msgf = context.getString(R.string.transfer_remote_version_old);
                msg = String.format(msgf, info.device);
            }
            
            android.os.Message m = new android.os.Message();
            m.what = VERSIONMISMATCHDLG;
            m.obj = msg;
            handler.sendMessage(m);
        }
        else {
            bRet = false;
        }

        return bRet;
    }

    private long parserSendFile(WifiFileInfo info)
    {
        // Adds every non-empty chosen path to info as a FileInfo: directories sized by getFileSize
        // with type 1, files with type 2. subid is the number of entries already added, so ids run
        // from 0 with no gaps even when empty paths are skipped. Example: an empty file, a
        // 300-byte folder and a 50-byte file give subids 0 and 1 and a total of 350. Returns
        // info.totalSize, added onto whatever it already held.
        for (int i = 0; i < files.size(); i++) {
            boolean bDir = false;
            long fileSize = 0;

            String path = files.get(i);
            File f = new File(path);
            if (f.isDirectory()) {
                bDir = true;
                fileSize = getFileSize(f);
            }
            else {
                fileSize = f.length();
            }

            if (fileSize > 0L) {
                info.totalSize = info.totalSize + fileSize;
                FileInfo v = new FileInfo();
                v.path = path;
                v.length = fileSize;
                v.type = bDir ? 1 : 2;
                v.subid = info.fileInfos.size();
                info.fileInfos.put(v.subid, v);
            }
        }

        return info.totalSize;
    }

    private ArrayList<String> checkSendFile(List<File> fileArray)
    {
        // Converts the files to absolute paths and returns all of them, empty or hidden ones
        // included, unless none has content, in which case it returns null.
        ArrayList<String> files = new ArrayList<String>();;
        boolean isEmpty = true;
        for (int i = 0; i < fileArray.size(); i++)
        {
            File file = fileArray.get(i);
            files.add(file.getAbsolutePath());
            
            // A top-level file counts as content only if it is not hidden and not empty; a
            // directory counts if getFileSize finds any bytes in it.
            if (isEmpty && file.isFile() && !file.getName().startsWith(".") && file.length() > 0)
            {
                isEmpty = false;
            }
            else if (isEmpty && file.isDirectory() && getFileSize(file) > 0) {
                isEmpty = false;
            }
        }
        
        if (isEmpty)
        {
            files.clear();
            files = null;
        }
        
        return files;
    }
}
