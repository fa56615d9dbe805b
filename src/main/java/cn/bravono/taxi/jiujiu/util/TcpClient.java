/*
 * Sends one request over a new TCP connection and returns the reply body as bytes, JSON or text.
 * The convenience overloads fill in defaults: request id 1, message id Config.MESSAGE_ID, and host
 * and port from Config. They also encode JSON as UTF-8, then pass the call to one of the two
 * five-argument send methods. Each of those opens a socket and writes a HeadBean header followed
 * by the payload. It then reads a fixed-size header back, checks its magic field and reads exactly
 * the body length the header declares. No state is kept between calls, and every connection is
 * closed before returning.
 */
package cn.bravono.taxi.jiujiu.util;

import cn.bravono.taxi.jiujiu.common.HeadBean;
import cn.bravono.taxi.jiujiu.config.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

import org.json.JSONObject;

/**
 * 此类主要将上传的业务逻辑转给TCP接口调用
 *
 */
public class TcpClient {
    /**
     * Uses request id 1 and parses the reply as a JSON object, so a reply that is not a JSON
     * object makes the constructor throw.
     */
    public static JSONObject sendAction(JSONObject json) throws Exception {

        long id = 1;
        byte[] sendBuffer = json.toString().getBytes("UTF-8");
        byte[] receiveBuffer = send(id, Config.MESSAGE_ID, sendBuffer);
        String result = new String(receiveBuffer,"UTF-8");
        return new JSONObject(result);
    }



    /**
     * 以json字符串方式。接受服务器返回json数据（含错误）。
     */
    public static JSONObject sendAction(Long id, JSONObject json) throws Exception {
        byte[] bytes = send(id, Config.MESSAGE_ID, json.toString().getBytes("UTF-8"));
        return new JSONObject(new String(bytes, "UTF-8"));
    }

    /**
     * 以json字符串方式。接受服务器返回json数据（含错误）。
     */
    public static String sendActionString(Long id, JSONObject json) throws Exception{
        // Returns the reply text unparsed, so a body that is not a JSON object does not cause an
        // exception here.
        byte[] bytes = send(id, Config.MESSAGE_ID, json.toString().getBytes("UTF-8"));
        return new String(bytes, "UTF-8");
    }

    /**
     * Uses id 1 and the configured message id.
     */
    public static byte[] send(JSONObject json) throws Exception{
        return send(1l, Config.MESSAGE_ID, json.toString().getBytes("UTF-8"));
    }

    public static byte[] send(byte[] buffer) throws Exception {
        return send(1l, Config.MESSAGE_ID, buffer);
    }

    public static byte[] send(Long id, JSONObject json) throws Exception {
        return send(id, Config.MESSAGE_ID, json.toString().getBytes("UTF-8"));
    }

    /**
     * Resolves host and port from Config and delegates to the String-host variant.
     */
    public static byte[] send(Long id, Integer msgId, byte[] buffer) throws Exception {
        return send(Config.SERVER_IP, Config.SERVER_TCP_PORT, id, msgId, buffer);
    }

    /**
     * Prints the stack trace of any failure before rethrowing it.
     */
    public static byte[] send(String ipAddress, int port, Long id, Integer msgId, byte[] buffer) throws Exception {
        Socket socket = null;
        ByteArrayOutputStream bout = null;

        try {
            try {
                socket = new Socket(ipAddress, port);
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }

            try {
                // With a 20-second read timeout, a server that stops sending makes read throw
                // instead of blocking forever.
                socket.setSoTimeout(20000);
                InputStream is = socket.getInputStream();
                OutputStream os = socket.getOutputStream();

                // Header and payload are joined into one array so they go out in a single write;
                // the initial capacity fits both exactly.
                bout = new ByteArrayOutputStream(buffer.length + HeadBean.size());

                HeadBean head = new HeadBean();
                head.setId(id);
                head.setMsgId(msgId);
                // The length field counts only payload bytes, not the header.
                head.setLength(buffer.length);
                // 发送
                bout.write(head.toArrayBytes());
                bout.write(buffer);
                os.write(bout.toByteArray());
                os.flush();
                // 获取数据头
                int pos = 0;
                // The buffer is reused for the reply header. read may return fewer bytes than
                // requested, so the loop continues until the whole header has arrived. A -1 means
                // the server closed the connection early.
                buffer = new byte[HeadBean.size()];
                while (pos < buffer.length) {
                    int len = is.read(buffer, pos, buffer.length - pos);
                    if (len < 0) {
                        throw new Exception("获取数据头错误");
                    }
                    pos += len;
                }
                head = HeadBean.parseHead(buffer);
                // Rejects any reply whose header magic differs from the fixed value before its
                // length field is trusted.
                if (head.getMagic() != 0x21000000) {
                    throw new Exception("获取数据头错误");
                }
                // 获取数据内容
                int length = head.getLength();
                // The body size comes from the reply header, not from the request.
                buffer = readBody(is, length);
                return buffer;
            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        } finally {
            // Runs on success and on failure, so the connection is never left open.
            if (bout != null)
                bout.close();
            if (socket != null) {
                socket.close();
            }
        }
    }

    /**
     * Rejects a negative length. A length of 0 returns an empty array. Reads are capped at 8192
     * bytes each, and the initial capacity is limited to the same size, so a large declared length
     * does not allocate everything up front. For example, 20000 bytes arriving in full chunks are
     * read as 8192, 8192 and then 3616.
     */
    private static byte[] readBody(InputStream is, int length) throws Exception {
        if (length < 0) {
            throw new Exception("获取数据内容错误");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int len = is.read(chunk, 0, Math.min(chunk.length, remaining));
            if (len < 0) {
                throw new Exception("获取数据内容错误");
            }
            out.write(chunk, 0, len);
            remaining -= len;
        }
        return out.toByteArray();
    }

    /**
     * Uses the same exchange as the String-host variant but prints no stack traces. A null port
     * fails on unboxing when the socket is created.
     */
    public static byte[] send(InetAddress ipAddress, Integer port, Long id, Integer msgId, byte[] buffer) throws Exception {
        Socket socket = null;
        ByteArrayOutputStream bout = null;

        try {
            try {
                socket = new Socket(ipAddress, port);
            } catch (Exception e) {
                throw e;
            }
            // The timeout is set right after connecting, so both the header read and the body read
            // are bounded.
            socket.setSoTimeout(20000);
            InputStream is = socket.getInputStream();
            OutputStream os = socket.getOutputStream();

            bout = new ByteArrayOutputStream(buffer.length + HeadBean.size());

            try {
                HeadBean head = new HeadBean();
                head.setId(id);
                head.setMsgId(msgId);
                head.setLength(buffer.length);
                // 发送
                bout.write(head.toArrayBytes());
                bout.write(buffer);
                os.write(bout.toByteArray());
                os.flush();
                // 获取数据头
                int pos = 0;
                buffer = new byte[HeadBean.size()];
                while (pos < buffer.length) {
                    int len = is.read(buffer, pos, buffer.length - pos);
                    if (len < 0) {
                        throw new Exception("获取数据头错误");
                    }
                    pos += len;
                }
                head = HeadBean.parseHead(buffer);
                if (head.getMagic() != 0x21000000) {
                    throw new Exception("获取数据头错误");
                }
                // 获取数据内容
                int length = head.getLength();
                buffer = readBody(is, length);
                return buffer;
            } catch (Exception e) {
                throw e;
            }
        } finally {
            if (bout != null)
                bout.close();
            if (socket != null) {
                socket.close();
            }
        }
    }


}
