/*
 * Plays an Ogg Speex voice file. startPlay starts a thread that pulls Ogg packets one at a time:
 * the first gives the sample rate, the second is skipped, and each later packet is decoded to
 * 16-bit PCM and streamed to a mono AudioTrack. The reader keeps its position within the current
 * page in instance fields across calls, so packets may span pages, and two plays on one instance
 * must not run at once.
 */
package com.prilabex.once.common.voice;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 播放 Ogg Speex（.spx）语音文件：startPlay() 在后台线程解码，用 AudioTrack 播放。
 */
public class SpeexPlayer {

    private final String fileName;

    public SpeexPlayer(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Returns at once; errors are only logged on the worker thread and never reach the caller.
     */
    public void startPlay() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                play();
            }
        }).start();
    }

    private void play() {
        Speex speex = new Speex();
        speex.init();
        AudioTrack track = null;
        InputStream in = null;
        try {
            in = new FileInputStream(new File(fileName));
            int rate = 8000;
            int packetNo = 0;
            short[] pcm = new short[640];
            byte[] packet;
            while ((packet = nextPacket(in)) != null) {
                packetNo++;
                // Packet 1 must be the header of at least 80 bytes; its rate field at byte 36, as
                // SpeexRecorder writes it, sets up the AudioTrack before any audio packet arrives.
                if (packetNo == 1) {
                    // Speex 头
                    if (packet.length < 80 || !"Speex   ".equals(new String(packet, 0, 8, "ISO-8859-1"))) {
                        Log.e("SpeexPlayer", "not a speex file: " + fileName);
                        return;
                    }
                    rate = readInt(packet, 36);
                    int minSize = AudioTrack.getMinBufferSize(rate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT);
                    track = new AudioTrack(AudioManager.STREAM_MUSIC, rate, AudioFormat.CHANNEL_OUT_MONO,
                            AudioFormat.ENCODING_PCM_16BIT, Math.max(minSize, rate / 5), AudioTrack.MODE_STREAM);
                    track.play();
                } else if (packetNo > 2 && packet.length > 0) {
                    // 第二包是注释，之后每包一帧
                    int samples = speex.decode(packet, pcm, packet.length);
                    if (samples > 0) {
                        // Low byte first: a sample of 0x1234 becomes the bytes 0x34, 0x12.
                        byte[] bytes = new byte[samples * 2];
                        for (int i = 0; i < samples; i++) {
                            bytes[2 * i] = (byte) pcm[i];
                            bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
                        }
                        track.write(bytes, 0, bytes.length);
                    }
                }
            }
        } catch (Exception e) {
            Log.e("SpeexPlayer", "" + e);
        } finally {
            if (track != null) {
                try {
                    // stop can throw on a track that never began playing; catching it makes sure
                    // release still runs.
                    track.stop();
                } catch (Exception e) {
                    // 未能开始播放
                }
                track.release();
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            speex.close();
        }
    }

    // ---- Ogg 页解析 ----

    private byte[] segments = new byte[0];
    /**
     * The current page's lacing values, the index of the next one, the page body and the read
     * offset; kept between calls so a packet can continue onto the next page.
     */
    private int segIndex = 0;
    private byte[] pageData = new byte[0];
    private int pageOffset = 0;

    /** 下一个完整的 Ogg 包（可跨页），文件结束时为 null */
    private byte[] nextPacket(InputStream in) throws IOException {
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        while (true) {
            // Current page used up: load the next one and loop. End of file here returns null and
            // drops any partial packet.
            if (segIndex >= segments.length) {
                if (!readPage(in)) {
                    return null;
                }
                continue;
            }
            int len = segments[segIndex++] & 0xff;
            packet.write(pageData, pageOffset, len);
            pageOffset += len;
            // A 255 segment means the packet goes on, possibly onto the next page; anything
            // shorter ends it, so 255, 255, 10 makes 520 bytes and 255, 0 makes 255.
            if (len < 255) {
                return packet.toByteArray();
            }
        }
    }

    private boolean readPage(InputStream in) throws IOException {
        // Fixed 27-byte page header; a clean end of file before it means no more pages, but a
        // short segment table or body is an error.
        byte[] header = readFully(in, 27);
        if (header == null) {
            return false;
        }
        if (header[0] != 'O' || header[1] != 'g' || header[2] != 'g' || header[3] != 'S') {
            throw new IOException("bad ogg page");
        }
        // Byte 26 is the segment count, masked to 0..255; the body length is the sum of the lacing
        // values.
        segments = readFully(in, header[26] & 0xff);
        if (segments == null) {
            throw new IOException("truncated ogg page");
        }
        int bodyLen = 0;
        for (byte s : segments) {
            bodyLen += s & 0xff;
        }
        pageData = readFully(in, bodyLen);
        if (pageData == null) {
            throw new IOException("truncated ogg page");
        }
        segIndex = 0;
        pageOffset = 0;
        return true;
    }

    /**
     * Loops because read may return fewer bytes than asked; returns null if the stream ends first,
     * and an empty array for len 0.
     */
    private static byte[] readFully(InputStream in, int len) throws IOException {
        byte[] b = new byte[len];
        int off = 0;
        while (off < len) {
            int n = in.read(b, off, len - off);
            if (n < 0) {
                return null;
            }
            off += n;
        }
        return b;
    }

    /**
     * Little-endian, matching SpeexRecorder's putInt: the bytes 40 1F 00 00 give 8000.
     */
    private static int readInt(byte[] b, int off) {
        return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
    }
}
