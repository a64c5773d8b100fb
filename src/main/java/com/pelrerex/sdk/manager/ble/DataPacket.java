/*
 * Defines the shape of a protocol packet: a header, a body wrapping a typed BasePacket payload, a
 * CRC field and the ByteBuffer holding the encoded bytes. Payload classes write themselves into a
 * buffer with fillBuffer and read themselves back with parseBuffer, so encoding and decoding must
 * handle fields in the same order and widths. Subclasses supply the header layout, whole-packet
 * parse, check and fill, and the callback key that pairs a request with its reply. Nested
 * constants give the packet kinds, upgrade status codes and size limits.
 */
package com.pelrerex.sdk.manager.ble;

import com.pelrerex.sdk.util.SdkLog;

import java.nio.ByteBuffer;

/**
 * 命令格式
 *
 */

public abstract class DataPacket {

    /**
     * 包头
     */
    public static abstract class BasePacketHead {
        public static final byte VER = 0x00;
        public byte frameType;// 帧类型
        public byte frameNum;// 帧编号
        public byte msgSeq; // 包序号
        public short deviceType;
        public byte frameCount;// 总包数
        public byte version;

        /**
         * One counter shared by all headers and synchronized, so concurrent builders get distinct
         * values; as a byte it wraps from 127 to -128 and repeats every 256 calls.
         */
        public static synchronized byte getSenquence() {
            return mSenquence++;
        }

        public abstract ByteBuffer fillBuffer(ByteBuffer buffer);

        public abstract ByteBuffer parseBuffer(ByteBuffer buffer);

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("frameType:").append((int) frameType).append(",");
            sb.append("frameNum:").append((int) frameNum).append(",");
            sb.append("msgSeq:").append((int) msgSeq);
            return sb.toString();
        }

        private static byte mSenquence = 0;
    }

    /**
     * 包体
     */
    public static class BasePacketBody {
        public byte type;
        /**
         * Kept apart from the encoded payload; BleManager copies it into the callback result as
         * the reply data.
         */
        private short[] packetBody;
        public BasePacket content;

        public BasePacketBody() {
        }

        public BasePacketBody(byte type, BasePacket content) {
            this.type = type;
            this.content = content;
        }

        public void setPacketBody(short[] packetBody) {
            this.packetBody = packetBody;
        }

        public short[] getPacketBody() {
            return packetBody;
        }

        /**
         * The base body writes and reads nothing and returns the buffer unchanged.
         */
        public ByteBuffer fillBuffer(BasePacketHead head, ByteBuffer buffer) {
            return buffer;
        }

        public ByteBuffer parseBuffer(BasePacketHead head, ByteBuffer buffer) {
            return buffer;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("type:0x").append(Integer.toHexString(type));
            return sb.toString();
        }

    }

    /**
     * 响应包体
     */
    public static class BaseRspPacket extends BasePacket {
        public static final byte SUCCESS = 0x00;
        public int rspCode;
        /**
         * True encodes rspCode as one byte and false as a two-byte short; sender and receiver must
         * agree, or every later field shifts.
         */
        public boolean byteOrShort;

        public BaseRspPacket() {
            this(false);
        }

        public BaseRspPacket(boolean byteOrShort) {
            this.byteOrShort = byteOrShort;
        }

        public BaseRspPacket(int rspCode) {
            this(rspCode, false);
        }

        public BaseRspPacket(int rspCode, boolean byteOrShort) {
            this.rspCode = rspCode;
            this.byteOrShort = byteOrShort;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            if (byteOrShort) {
                // Only the low 8 or 16 bits are written, so larger rspCode values are cut off.
                buffer.put((byte) rspCode);
            } else {
                buffer.putShort((short) rspCode);
            }
            return buffer;
        }

        @Override
        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            if (byteOrShort) {
                // Both reads sign-extend, so a byte 0xFF decodes as -1, not 255.
                rspCode = buffer.get();
            } else {
                rspCode = buffer.getShort();
            }
            return buffer;
        }

        @Override
        public String toString() {
            return "BaseRspPack{" + "rspCode=" + rspCode + '}';
        }
    }

    /**
     * 命令子类（app发请求给固件或者固件给app响应的包）
     */
    public static class BasePacket {
        /**
         * Attachment carried with the payload; the base fillBuffer does not write it.
         */
        private Object obj;

        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            return buffer;
        }

        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            return buffer;
        }

        public Object getObj() {
            return obj;
        }

        public void setObj(Object obj) {
            this.obj = obj;
        }
    }

    /**
     * 包类型
     */
    public static class PacketType {
        /**
         * Values for the packet-kind byte; BleManager waits for replies to REQUEST and POST, while
         * ACK and RESPONSE are sent without waiting.
         */
        public static final byte FA_ACK = 0x00;
        public static final byte FA_POST = 0x01;
        public static final byte FA_REQUEST = 0x02;//app 发起请求
        public static final byte FA_RESPONSE = 0x03;
    }

    /**
     * 升级状态
     */
    public static class UpgradeRspCode {
        public static final int OK = 0x10; //16
        public static final int RECV_TIMEOUT = 0x11; //17
        public static final int RECV_FAIL = 0x12;//18
        public static final int SEND_FAIL = 0x20;//32
        /**
         * FRAME_SIZE is a byte count kept with the status codes, not a status.
         */
        public static final int FRAME_SIZE = 512;
    }

    /**
     * Declared as byte, so its value must stay at or below 127.
     */
    public static final byte MAX_WRITE_SIZE = 20;

    public String TAG;

    public BasePacketHead head;

    public BasePacketBody msg;

    public int crc32;// 整包crc32

    /**
     * BleManager.sendPurePack reads this from index 0 up to its current position, so filling must
     * leave the position at the end of the packet.
     */
    public ByteBuffer buffer;

    public DataPacket() {
        TAG = getClass().getSimpleName();
    }

    /**
     * 解析内容数据
     *
     * @param buffer
     */
    public abstract boolean parse(ByteBuffer buffer);

    public abstract boolean check(ByteBuffer buffer);

    /**
     * Must match between a request and its reply, since sendPacket registers and looks up replies
     * by this value.
     */
    public abstract Object buildCallbackKey();

    public abstract ByteBuffer parseBuffer(ByteBuffer buffer);

    public abstract ByteBuffer fillBuffer(ByteBuffer buffer);

    public static final class CommonReq extends BasePacket {
        private byte[] data;

        public CommonReq() {
        }

        public CommonReq(byte[] data) {
            this.data = data;
        }

        @Override
        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            // A null or empty payload writes nothing.
            if (data != null && data.length > 0) {
                buffer.put(data);
            }
            return buffer;
        }
    }

    /**
     * 升级包数据
     */
    public static class UpdateDetail extends BasePacket {
        public UpdateDetail() {
        }

        public UpdateDetail(int startIndex, short count, byte[] content) {
            this.startIndex = startIndex;
            this.count = count;
            this.content = content;
        }

        public int startIndex;
        public short count;
        public byte[] content;

        public ByteBuffer parseBuffer(ByteBuffer buffer) {
            startIndex = buffer.getInt();
            count = buffer.getShort();
            // The mask reads count as unsigned, so 0xFFFF means 65535 bytes rather than a negative
            // size.
            content = new byte[count & 0xffff];
            buffer.get(content);
            return buffer;
        }

        public ByteBuffer fillBuffer(ByteBuffer buffer) {
            SdkLog.log("UpdateDetail fillBuffer sidx:" + startIndex + ",count:" + count + ",conLen:"
                    + (content == null ? 0 : content.length) + ",buffer:" + buffer);
            // With null content no field is written, not even startIndex and count, so the body
            // stays empty.
            if (content != null) {

                // Layout is a 4-byte startIndex, a 2-byte count, then the content bytes; count is
                // written as given, not taken from content.length.
                buffer.putInt(startIndex);
                buffer.putShort(count);
                buffer.put(content);
            }
            return buffer;
        }
    }

    /**
     * 升级包概要信息
     */
    public static abstract class BaseUpdateSummary extends BasePacket {
        public BaseUpdateSummary() {
        }

        public BaseUpdateSummary(int length, int desCrc32, int binCrc32) {
            this.length = length;
            this.desCrc32 = desCrc32;
            this.binCrc32 = binCrc32;
        }

        public int length;//bin总长度
        public int desCrc32;//bin描述crc32
        public int binCrc32;//bin文件crc32

        public abstract ByteBuffer parseBuffer(ByteBuffer buffer);

        public abstract ByteBuffer fillBuffer(ByteBuffer buffer);
    }
}
