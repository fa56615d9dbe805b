/*
 * Builds and parses the fixed 20-byte header of a TCP message. toArrayBytes writes magic, id,
 * msgId and length in that order, and parseHead reads them back in the same order. ByteBuffer
 * defaults to big-endian, which gives the high-byte-first layout.
 */
package cn.bravono.taxi.jiujiu.common;

import java.nio.ByteBuffer;

/**
 * TCP数据头：magic(int) id(long) msgId(int) length(int)，共20字节，高位在前
 */
public class HeadBean {
	private static final int MAGIC = 0x21000000;

	private int magic = MAGIC;
	private long id;
	private int msgId;
	// 数据内容长度
	private int length;

	public static int size() {
		// 4 for magic, 8 for id, 4 for msgId and 4 for length, giving 20 bytes.
		return 4 + 8 + 4 + 4;
	}

	public byte[] toArrayBytes() {
		ByteBuffer buffer = ByteBuffer.allocate(size());
		buffer.putInt(magic);
		buffer.putLong(id);
		buffer.putInt(msgId);
		buffer.putInt(length);
		return buffer.array();
	}

	public static HeadBean parseHead(byte[] bytes) {
		// An array shorter than 20 bytes makes wrap throw IndexOutOfBoundsException, and bytes
		// past the first 20 are ignored.
		ByteBuffer buffer = ByteBuffer.wrap(bytes, 0, size());
		HeadBean head = new HeadBean();
		head.magic = buffer.getInt();
		head.id = buffer.getLong();
		head.msgId = buffer.getInt();
		head.length = buffer.getInt();
		return head;
	}

	public int getMagic() {
		return magic;
	}

	/**
	 * These setters take boxed values, so passing null throws NullPointerException on unboxing.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	public void setMsgId(Integer msgId) {
		this.msgId = msgId;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}
}
