/*
 * Builds and parses the byte frames sent over the device socket, and holds the message-type codes
 * that label them. createFrames splits a payload wherever Queue.tryMatchEnd accepts a four-byte
 * window and wraps each piece in a SocketFrame; all pieces share one sequence number. frame2Byte
 * serializes a frame as header, content, a CRC32 over those bytes and the FRAME_END marker.
 * byte2Frame reads the same layout back, using the SPECIAL_INDENTIFY marker after the sequence
 * field to tell whether a device type follows. The serial counter and FromCode are static state
 * shared by all frames, and frame2Byte writes FromCode as it stands at serialization time.
 */
package com.pelrerex.sdk.manager.socket;

import android.text.TextUtils;

import com.pelrerex.sdk.manager.Queue;
import com.pelrerex.sdk.util.ByteUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

public class SocketFrame {

    /**
     * Written after the sequence field when a frame has a device type; byte2Frame looks for it at
     * that offset to decide whether four extra header bytes follow. After the cast it is a
     * negative short, so it still passes the non-zero test in frame2Byte.
     */
    public static final short SPECIAL_INDENTIFY = (short)0xc350;
   
    public static final short SUCCESS = 0;

    public static final short FAIL = 0x100;
    
    public static final byte CONN_NET_CODE_NOX = 0;//设备连接Nox
    public static final byte CONN_NET_CODE_WIFI_RESTON = 1;//设备连接有信息wifi
    public static final byte CONN_NET_CODE_M500 = 2;
    public static final byte CONN_NET_CODE_M600 = 3;//M600
    
    /**
     * Last sequence number handed out; only createNewSerialCode changes it, under the class lock.
     */
    private static short serialCode;

    public static final String FRAME_END = "$_@-";

    /**
     * Second byte of every serialized frame; frame2Byte writes this static value rather than the
     * frame's own from field, so a later setFromCode also changes frames that were built earlier.
     */
    public static byte FromCode = 0x01;

    public static int ChannelID;

    public static final short EW202W_DEVICE_INFO = 0x0206;

    /**
     * Moves the code above the low three bits and forces bit 0 to 1; for example fromCode 2 gives
     * 2<<3 | 1 = 17. Bits pushed past the eighth are lost in the byte cast.
     */
    public static void setFromCode(byte fromCode){
        FromCode = (byte)(fromCode<<3 | 0x01);
    }
    
    /**
     * Pre-increments the shared counter, so the first call returns 1; synchronized so two callers
     * never receive the same increment.
     */
    public static synchronized short createNewSerialCode(){
        short code = ++serialCode;
    	// Short overflow: after 32767 the increment wraps to -32768, which is caught here and
    	// replaced by 1 in both the result and the counter, so results stay within 1..32767.
    	if (code < 0) {
    		code = serialCode = 1;
    	}
    	return code; }

    public static final short HEARTPACKAGE = 0;
    public static final short REQUEST_NOTICE = 256;
    public static final short REQUEST_LOGIN_BY_USER = 512;
    public static final short REQUEST_LOGIN = 517;
    public static final short REQUEST_REALDATA = 0x500;
    public static final short REQUEST_RAWDATA = 0x506;

    public static final short REQUEST_ADD_ALARM_CONFIG = 0x300;
    public static final short REQUEST_REMOVE_ALARM_CONFIG = 0x320;

    public static final short REQUEST_GET_ONLINE_STATE = 0x401;

    /**
     * Same value as REQUEST_GET_ONLINE_STATE, so code comparing msgType cannot tell the two apart.
     */
    public static final short REQUEST_GET_BLE_POWER_NEW = 0x401;
    public static final short REQUEST_GET_BLE_POWER = 0x403;
    public static final short REQUEST_GET_COLLECT_STATE = 0x402;
    public static final short REQUEST_GET_WORK_MODEL = 0x414;
    public static final int REQUEST_GET_UPDATEINFO = 4552855;

    public static final short REQUEST_GET_AUTOSTART = 0x323;
    public static final short REQUEST_SET_AUTOSTART = 0x302;
    public static final short REQUEST_SET_AUTOSTART_NEW = 0x322;

    public static final short REQUEST_SET_DAY_MODEL = 0x324;

    public static final short REQUEST_GET_LIGHT_INFO = 0x325;
    public static final short REQUEST_SET_LIGHT_NIGHT = 0x32d;


    public static final short REQUEST_SET_CLOCK_SLEEP = 0x326;

    public static final short REQUEST_SOCKET_ADDRESS_GET = 0x404;

    public static final short REQUEST_SET_MUSIC_LIST = 0x32F;
    public static final short REQUEST_SET_SCENE_CONFIG = 0x331;

    public static final short REQUEST_SET_ALARM_NEW = 0x333;
    public static final short REQUEST_GET_ALARM_NEW = 0x334;
    
    public static final short REQUEST_GET_DEVICE_WIFI_SSID = 0x03a1;//M500 wifi获取当前配置

    public static final short REQUEST_GET_DEVICE_WIFI_STATE = 0x04a0;//M500 wifi界面获取状态
    public static final short REQUEST_SET_WIFI_CONFIG = 0x03a0;//M500 wifi界面配置SSID密码

    public static final short REQUEST_SET_SERVER_ADDRESS = 0x3a2;//M500 设置服务器地址



    /****
     * 从设备端接受的数据包类型的定义
     */
    public static final short POST_START_VIEW_REALDATA = 7;
    public static final short POST_STOP_VIEW_REALDATA = 8;
    public static final short POST_START_COLLECT = 9;
    public static final short POST_STOP_COLLECT = 10;

    public static final short POST_VIEW_RAW_DATA = 15;
    public static final short POST_STOP_VIEW_RAW_DATA = 16;

    public static final short POST_HELPER_ACTION = 55;
    public static final short POST_PREVIEW_START = 56;
    public static final short POST_PREVIEW_STOP = 57;
    public static final short POST_SET_COLOR = 58;

    public static final short POST_REGULATION = 48;
    public static final short POST_MUSIC_VOICE = 49;
    public static final short POST_PLAY_MUSIC = 50;
    public static final short POST_STOP_MUSIC= 51;
    public static final short POST_ADJUST_LIGHT_OVER = 52;

    public static final short POST_UPLOAD_ENVIRONMENT_DATA = 67;

    public static final short POST_DOWNLOAD_MUSIC = 68;
    public static final short POST_MUSIC_DOWNLOAD_STATE = 69;

    public static final short POST_HISTORY_UPLOAD_STATE = 80;
    public static final short POST_SCENE_CONTROL = 81;
    public static final short POST_LIGHT_CONTROL = 82;
    public static final short POST_ALARM_CONTROL = 83;
    public static final short POST_MUSIC_CONTROL = 84;

    /**
     * Shares 0 with HEARTPACKAGE, so needDeviceIdCode answers for both through the HEARTPACKAGE
     * case.
     */
    public static final short POST_PHONE_ONLINE = 0;
    public static final short POST_PHONE_OFFLINE = 1;
    public static final short POST_CLOSE_NOX_LIGHT = 3;
    public static final short POST_OPEN_NOX_LIGHT = 2;
    public static final short POST_LOW_POWER_NEW = 4;
    /**
     * Same value as POST_CLOSE_NOX_LIGHT.
     */
    public static final short POST_STOP_COLLECT_NEW = 3;

    public static final short POST_DEVICE_UPDATE = 32;
    public static final short POST_DEVICE_UPDATE_NOTICE = 33;
    public static final short POST_SERVER_HAD_SLEEPDATA = 34;
    public static final short POST_DEVICE_NETWORK = 66;

    //EW202数据包

	public static final short EW202W_MAC_ADDRESS_GET = 0x1504;
	
	public static final short EW202W_SOCKET_ADDRESS_GET = 0x1503;
	public static final short EW202W_SET_SERVER_ADDRESS = 0x1502;
	public static final short EW202W_WIFI_COFIG_SET = 0x1500;
	public static final short EW202W_SERVER_CONFIG_SET = 0x1501;
	
	public static final short EW202W_WIFI_STATUS_QUERY = 0x1505;
	public static final short EW202W_GET_WIFI_SIGNAL = 0x4a4;//1188

	public static final short EW202W_SCENE_CFG = 0x1510;
	//情景模式配置
	public static final short EW202W_SCENE_OPERATION = 0x1510;
	public static final short EW202_SCENE_CFG_GET = 0x1511;
	public static final short EW202W_SCENE_OPERATION_GET = 0x1511;
	//彩灯配置指令
	public static final short EW202W_LIGHT_COLOR_OERATION = 0x1512;
	//闹钟配置指令
	public static final short EW202W_ALARM_OPERATION = 0x1513;
    public static final short EW202W_SET_ALARM_CFG = EW202W_ALARM_OPERATION;
		
	public static final short EW202W_ALARM_GET = 0x1514;
	public static final short EW202W_ALARM_PREVIEW = 0x1515;
	
	public static final short EW202W_CMD_MUSIC = 0x1516;
	public static final short EW202W_RECOVERY = 0x1517;

	public static final short EW202W_SYSTEM_SETTING_GET = 0x1519;
	public static final short EW202W_SYSTEM_SETTING_SET = 0x1518;
	
	public static final short EW202W_CLOCK_DORMANCY_SET = 0x151a;
	public static final short EW202W_CLOCK_DORMANCY_GET = 0x151b;
	
    public static final short EW202W_TIME_SYNC = 0x0201;
    public static final short EW202W_SET_LANGUAGE = 0x0203;
    
    public static final short EW202W_WORK_MODE_QUERY = 0x1530;
    
    public static final short EW202W_UPDATE_OPERATION = 0x504;
    public static final short EW202W_UPDATE_FIREWARE_PROGRESS = 0x505;

    public static final class Z3MsgType{
        public static final short GET_DEVICE_INFO = 0x0202;

    }

    public static final class Z4MsgType{
        /**
         * Same value as EW202W_DEVICE_INFO.
         */
        public static final short GET_DEVICE_INFO = 0x0206;

    }


    /**
     * Maps a message type to a yes/no answer through one switch; deviceType is consulted only for
     * REQUEST_NOTICE. Types not listed, like those explicitly listed under false, give false.
     * Because a switch cannot repeat a value, codes that share a value are answered through
     * whichever name appears here.
     */
    public static boolean needDeviceIdCode(short msgType, short deviceType){
    	switch(msgType){
    		case HEARTPACKAGE:
    		case POST_PHONE_OFFLINE:
    		case POST_OPEN_NOX_LIGHT:
    		case POST_CLOSE_NOX_LIGHT:
    		case POST_LOW_POWER_NEW:
    		case POST_VIEW_RAW_DATA:
    		case POST_STOP_VIEW_RAW_DATA:
    		case REQUEST_SET_ALARM_NEW:
    		case REQUEST_GET_ALARM_NEW:
    			return true;
    		// The one type whose answer depends on the device: true for every deviceType except
    		// 66.
    		case REQUEST_NOTICE:
    			return deviceType != 66;
    		case REQUEST_REALDATA:
    		case REQUEST_RAWDATA:
    		case REQUEST_ADD_ALARM_CONFIG:
    		case REQUEST_REMOVE_ALARM_CONFIG:
    		case REQUEST_GET_COLLECT_STATE:
    		case REQUEST_GET_WORK_MODEL:
    		case REQUEST_SAVE_HELPER_CONFIG:
    		case REQUEST_SET_LIGHT_NIGHT:
    		case REQUEST_SOCKET_ADDRESS_GET:
    		case REQUEST_SET_MUSIC_LIST:
    		case REQUEST_SET_SCENE_CONFIG:
    		case REQUEST_SET_WIFI_CONFIG:
    		case REQUEST_GET_DEVICE_WIFI_SSID:
    		case REQUEST_SET_SERVER_ADDRESS:
    		case POST_REGULATION:
    		case POST_MUSIC_VOICE:
    		case POST_PLAY_MUSIC:
    		case POST_STOP_MUSIC:
    		case POST_ADJUST_LIGHT_OVER:
    		case POST_HELPER_ACTION:
    		case POST_PREVIEW_START:
    		case POST_PREVIEW_STOP:
    		case POST_SET_COLOR:
    		case POST_DOWNLOAD_MUSIC:
    		case POST_MUSIC_DOWNLOAD_STATE:
    		case POST_UPLOAD_ENVIRONMENT_DATA:
    		case POST_START_VIEW_REALDATA:
    		case POST_STOP_VIEW_REALDATA:
    		case POST_START_COLLECT:
    		case POST_STOP_COLLECT:
			case POST_HISTORY_UPLOAD_STATE:
			case POST_SCENE_CONTROL:
			case POST_LIGHT_CONTROL:
			case POST_ALARM_CONTROL:
			case POST_MUSIC_CONTROL:
    		case REQUEST_SET_AUTOSTART_NEW:
    		case REQUEST_SET_DAY_MODEL:
    		case REQUEST_GET_AUTOSTART:
    		case REQUEST_GET_LIGHT_INFO:
    		case REQUEST_SET_CLOCK_SLEEP:
    			return true;
    		case POST_DEVICE_UPDATE:
    		case POST_SERVER_HAD_SLEEPDATA:
    		case POST_DEVICE_NETWORK:
    		case REQUEST_LOGIN_BY_USER:
    		case REQUEST_LOGIN:
    		case REQUEST_GET_BLE_POWER:
    		case REQUEST_GET_ONLINE_STATE:
    		case REQUEST_GET_DEVICE_WIFI_STATE:
    			return false;
    		default:break;
    	}
    	return false;
    }

    private byte versonCode;

    private byte from;
    /**
     * Channel key written in the header; createFrame fills it with the hash code of the gallery
     * string, or 0 when that string is null or empty. Unlike the other header fields it is public.
     */
    public int gallery;
    private byte frameType;
    /**
     * frameCount is how many pieces one payload was split into, frameNum this piece's zero-based
     * index.
     */
    private short frameCount;
    private short frameNum;
    private short frameSeq;
    private short specialIndentify;
    private short deviceType;
    private short msgType;

    /**
     * First two content bytes of a received frame, set by byte2Frame; it stays 0 for frames built
     * here and for received content shorter than two bytes.
     */
    private short msgStatus;

    private byte[] msgContent;
    /**
     * Result object attached to the frame; nothing in this class uses it beyond its accessors.
     */
    private Object resObj;

    /**
     * Counts only the base header: content of 10 bytes gives 33, the size frame2Byte produces when
     * neither special identify nor device type is written.
     */
    public int getPakcageSize(){
    	// 15-byte header, 4-byte CRC32 and 4-byte frame end
    	return msgContent.length + 23;
    }
    /**
     * Writes in fixed order: version, FromCode, gallery, frame type, count, number, sequence, the
     * optional special identify and device type, msgType, then content. Bytes are gathered in a
     * List<Byte> and copied out to arrays for the checksum and the result.
     */
    public static byte[] frame2Byte(SocketFrame frame) {
        List<Byte> byteList = new ArrayList<Byte>();
        byteList.add(frame.versonCode);
        byteList.add(FromCode);

        addInt2List(frame.gallery, byteList);
        byteList.add(frame.frameType);
        addShort2List(frame.frameCount, byteList);
        addShort2List(frame.frameNum, byteList);
        addShort2List(frame.getFrameSeq(), byteList);

        // Each optional field is written only when non-zero; createFrame sets both together, so a
        // frame with a device type gains four header bytes, which byte2Frame detects through the
        // marker.
        if (frame.getSpecialIndentify() != 0) {
            addShort2List(frame.getSpecialIndentify(), byteList);
        }
        if (frame.getDeviceType() != 0) {
            addShort2List(frame.getDeviceType(), byteList);
        }
        addShort2List(frame.msgType, byteList);
        for (int i = 0; i < frame.msgContent.length; i++)
            byteList.add(frame.msgContent[i]);

        // CRC32 runs over every byte gathered so far, header and content; its long value is cast
        // to int, keeping the low 32 bits, before being appended.
        CRC32 crc32 = new CRC32();
        byte[] checkBytes = new byte[byteList.size()];
        int size = byteList.size();
        for (int i = 0; i < size; i++) {
            checkBytes[i] = byteList.get(i);
        }
        crc32.update(checkBytes);
        addInt2List((int) crc32.getValue(), byteList);
        // Android's default charset is UTF-8, so the four ASCII characters become four bytes,
        // matching the eight trailing bytes byte2Frame leaves out together with the CRC.
        byte[] endCode = FRAME_END.getBytes();
        for (int i = 0; i < endCode.length; i++)
            byteList.add(endCode[i]);

        byte[] result = new byte[byteList.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = byteList.get(i);
        }

        return result;
    }

    /**
     * Takes a fresh number from createNewSerialCode, so every piece produced by one call shares
     * that sequence number.
     */
    public static List<SocketFrame> createFrames(byte[] msgContent, byte frameType,
                                                 short msgType, short deviceType, String gallery) {

        return createFrames(msgContent, frameType, msgType, deviceType, createNewSerialCode(), gallery);
    }
    
    /**
     * Splits msgContent, then makes one SocketFrame per piece with the given seq, frame type,
     * message type, device type and gallery; frameCount holds the piece count and frameNum runs
     * from 0.
     */
    public static List<SocketFrame> createFrames(byte[] msgContent, byte frameType,
            short msgType, short deviceType, short seq,String gallery) {
    	
    	List<ByteBuffer> contents = new ArrayList<ByteBuffer>();
    	// Four-byte window over the content; once it is full, tryMatchEnd decides whether a split
    	// point has been reached.
    	Queue q = new Queue(4);
    	List<Integer> indexs = new ArrayList<Integer>();
    	for(int i = 0; i<msgContent.length; i++){
    		q.write(msgContent[i]);
    		// Content shorter than four bytes never fills the queue, so it is never split.
    		if(q.full()){
    			if(q.tryMatchEnd()){
    				// The split index is one byte after the window's first byte: a match whose
    				// window ends at i=9 covers bytes 6..9 and records 7, so one piece ends at
    				// byte 6 and the next starts at byte 7. Clearing the queue means the next
    				// match needs four new bytes, so recorded indexes grow by at least four.
    				indexs.add(i-2);
    				q.clear();
    			}else{
    				// No match: one byte is taken out so the queue can accept the next byte and
    				// the window moves on.
    				q.read();
    			}
    		}
    	}
    	
    	// Cuts pieces [start, index) for each recorded index; each is a heap buffer filled by put,
    	// which leaves its position at its end.
    	int i = 0;
    	int start = 0;
    	while(i<indexs.size()){
    		int index = indexs.get(i);
    		int len = index-start;
    		ByteBuffer content = ByteBuffer.allocate(len);
    		content.position(0);
    		content.put(msgContent, start, len);
    		contents.add(content);
    		start = index;
    		i++;
    	}
    	// The tail after the last index becomes the final piece; with no matches it is the whole
    	// content, and empty content adds nothing.
    	if(start<msgContent.length){
    		ByteBuffer content = ByteBuffer.allocateDirect(msgContent.length-start);
    		content.position(0);
    		content.put(msgContent, start, msgContent.length-start);
    		contents.add(content);
    	}
       
        List<SocketFrame> frames = new ArrayList<SocketFrame>();
        int size = contents.size();
        
        if(size>0){
        	for(short index=0; index<size; index++){
        		SocketFrame frame = createFrame(deviceType, gallery, frameType, msgType, seq, contents.get(index), (short)size, index);
        		frames.add(frame);
        	}
        }else{
        	// No pieces, which happens only for empty content: one frame with count 1, number 0
        	// and empty content is still made, so the returned list is never empty.
        	SocketFrame frame = createFrame(deviceType, gallery, frameType, msgType, seq, null, (short)1, (short)0);
        	frames.add(frame);
        }
        
        return frames;
    }
    
    /**
     * The from field receives FromCode as it stands now, while frame2Byte later writes FromCode as
     * it stands then. The version code is always 0.
     */
    private static SocketFrame createFrame(short deviceType, String gallery, byte frameType, short msgType, short seq, ByteBuffer contnet, short fcount, short fnum){
    	SocketFrame frame = new SocketFrame();
        // A non-zero device type also sets SPECIAL_INDENTIFY, so both optional header fields are
        // serialized together; with 0 neither is.
        if(deviceType!=0){
        	frame.setDeviceType(deviceType);
          frame.setSpecialIndentify(SPECIAL_INDENTIFY);
        }
        frame.setFrameSeq(seq);
        frame.setFrameCount(fcount);
        frame.setFrameNum(fnum);
        frame.setFrom(FromCode);
        
        // TextUtils.isEmpty is true for null and for "", and both give gallery 0; any other string
        // uses String.hashCode, for example "a" gives 97.
        if(!TextUtils.isEmpty(gallery)){
            frame.setGallery(gallery.hashCode());
        }else{
            frame.setGallery(0);
        }
        byte[] bts = null;
        if(contnet!=null){
        	// limit() equals capacity here because put filled the whole buffer; flip then sets the
        	// limit to the position (the same size) and the position to 0, so get() starts at the
        	// first byte. Without flip the position would already sit at the limit and get() would
        	// throw BufferUnderflowException.
        	int size = contnet.limit();
        	bts = new byte[size];
        	contnet.flip();
        	for(int i = 0; i<size; i++){
        		bts[i] = contnet.get();
        	}
        }else{
        	bts = new byte[0];
        }
        frame.setMsgContent(bts);
        frame.setMsgType(msgType);
        frame.setFrameType(frameType);
        frame.setVersonCode((byte)0);
    	
    	return frame;
    }

    /**
     * Appends the bytes ByteUtil.int2byte returns, in its order; frame2Byte uses this for the
     * gallery and the CRC.
     */
    public static void addInt2List(int src, List<Byte> list) {
        byte[] srcBytes = ByteUtil.int2byte(src);
        for (int i = 0; i < srcBytes.length; i++)
            list.add(srcBytes[i]);
    }

    /**
     * Same for shorts via ByteUtil.short2byte; byte2Frame reads them back with
     * ByteUtil.byte2short, so the two helpers must keep the same byte order.
     */
    public static void addShort2List(short src, List<Byte> list) {
        byte[] srcBytes = ByteUtil.short2byte(src);
        for (int i = 0; i < srcBytes.length; i++)
            list.add(srcBytes[i]);
    }

    /**
     * Reads the base header at fixed offsets, and the short at offset 13 decides the layout.
     * Returns null for null data or data too short for its layout. Content is whatever lies
     * between msgType and the last eight bytes.
     */
    public static SocketFrame byte2Frame(byte[] data) {
        // 15-byte header, 4-byte CRC32 and 4-byte frame end
        if (data == null || data.length < 23) {
            return null;
        }
        int pos = 0;
        SocketFrame frame = new SocketFrame();
        frame.setVersonCode(data[pos++]);
        frame.setFrom(data[pos++]);
        frame.setGallery(ByteUtil.byte2Int(data, pos));
        pos += 4;
        frame.setFrameType(data[pos++]);

        frame.setFrameCount(ByteUtil.byte2short(data, pos));
        pos += 2;
        frame.setFrameNum(ByteUtil.byte2short(data, pos));
        pos += 2;
        frame.setFrameSeq(ByteUtil.byte2short(data, pos));
        pos += 2;

        // Read without advancing pos; when it is not the marker, this same short is then read as
        // msgType.
        short marker = ByteUtil.byte2short(data, pos);
        if (marker == SPECIAL_INDENTIFY) {
            // special identify and device type add 4 bytes to the header
            if (data.length < 27) {
                return null;
            }
            pos += 2;
            frame.setDeviceType(ByteUtil.byte2short(data, pos));
            frame.setSpecialIndentify(SPECIAL_INDENTIFY);
            pos += 2;
            frame.setMsgType(ByteUtil.byte2short(data, pos));
            pos += 2;

            // skip the trailing CRC32 and frame end
            int length = data.length - pos - 8;
            // With the marker pos is 19 here, so a 27-byte frame gives length 27-19-8 = 0; the
            // 27-byte check keeps length from going negative.
            byte[] content = new byte[length];
            for (int i = 0; i < length; i++)
                content[i] = data[i + pos];

            // msgStatus copies the first two content bytes, while content stays whole with those
            // bytes included.
            if (content.length >= 2) {
                frame.msgStatus=  ByteUtil.byte2short(content, 0);
            }

            frame.setMsgContent(content);
        } else {
            frame.setMsgType(ByteUtil.byte2short(data, pos));
            pos += 2;

            // skip the trailing CRC32 and frame end
            int length = data.length - pos - 8;
            // Without the marker pos is 15, so the 23-byte minimum gives at worst length 0.
            byte[] content = new byte[length];
            for (int i = 0; i < length; i++)
                content[i] = data[i + pos];

            if (content.length >= 2) {
                frame.msgStatus =ByteUtil.byte2short(content, 0);
            }
            frame.setMsgContent(content);
        }

        return frame;
    }

    /**
     * Builds a heartbeat with empty content, frame type 1, no device type (so no marker), gallery
     * 0 and a new sequence number; empty content yields exactly one frame. An IOException from
     * writeBytes ends the loop and reaches the caller.
     */
    public static void sendHeartFrames(SocketHelper sh) throws IOException {
        byte[] msgContent = new byte[0];
        List<SocketFrame> sendFrames = createFrames(msgContent, (byte) 1, HEARTPACKAGE,
                (short) 0, createNewSerialCode(), "");

        for (int i = 0; i < sendFrames.size(); i++) {
            sh.writeBytes(frame2Byte(sendFrames.get(i)));
        }
    }

    /**
     * Answers a heartbeat by echoing the peer's seq with frame type 0 and content holding SUCCESS
     * as encoded by ByteUtil.short2byte, without a device type.
     */
    public static List<SocketFrame> getResponeHeartFrames(short seq) {
        byte[] msgContent = ByteUtil.short2byte(SUCCESS);
       return createFrames(msgContent, (byte)0, HEARTPACKAGE, (short) 0, seq,"");
    }

    public byte getVersonCode() {
        return versonCode;
    }

   public void setVersonCode(byte versonCode) {
        this.versonCode = versonCode;
    }

    public byte getFrom() {
        return from;
    }

     public void setFrom(byte from) {
        this.from = from;
    }

    public int getGallery() {
        return gallery;
    }

    public void setGallery(int gallery) {
        this.gallery = gallery;
    }

    public byte getFrameType() {
        return frameType;
    }

   public void setFrameType(byte frameType) {
        this.frameType = frameType;
    }

    public short getFrameCount() {
        return frameCount;
    }

     public void setFrameCount(short frameCount) {
        this.frameCount = frameCount;
    }

    public short getFrameNum() {
        return frameNum;
    }

     public void setFrameNum(short frameNum) {
        this.frameNum = frameNum;
    }

    public short getFrameSeq() {
        return frameSeq;
    }

     public void setFrameSeq(short frameSeq) {
        this.frameSeq = frameSeq;
    }

    public short getMsgType() {
        return msgType;
    }

     public void setMsgType(short msgType) {
        this.msgType = msgType;
    }
 
    public byte[] getMsgContent() {
        return msgContent;
    }

     public void setMsgContent(byte[] msgContent) {
        this.msgContent = msgContent;
    }

	public Object getResObj() {
		return resObj;
	}

	public void setResObj(Object resObj) {
		this.resObj = resObj;
	}

    @Override
    public String toString() {
        // msgType and deviceType are widened to int before Integer.toHexString, so negative shorts
        // print sign-extended: 0xc350 appears as ffffc350. specialIndentify and msgStatus are not
        // shown.
        return "{" +
                "verCode:" + versonCode +
                ",from:" + from +
                ",gallery:" + gallery +
                ",frameType:" + frameType +
                ",fCount:" + frameCount +
                ",fNum:" + frameNum +
                ",frameSeq:" + frameSeq +
                ",msgType:0x" + Integer.toHexString(msgType) +
                ",deviceType:0x" + Integer.toHexString(deviceType) +
                ",msgContent:" + Arrays.toString(msgContent) +
                '}';
    }

    public short getSpecialIndentify() {
        return specialIndentify;
    }

    public void setSpecialIndentify(short specialIndentify) {
        this.specialIndentify = specialIndentify;
    }

    public short getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(short deviceType) {
        this.deviceType = deviceType;
    }

    public short getMsgStatus() {
        return msgStatus;
    }

    public void setMsgStatus(short msgStatus) {
        this.msgStatus = msgStatus;
    }

    /**
     * Same value as REQUEST_SET_AUTOSTART, so needDeviceIdCode answers for 0x302 through this
     * name's case.
     */
    public static final short REQUEST_SAVE_HELPER_CONFIG = 0x302;


}
