/*
 * Records microphone audio to an Ogg Speex file on a thread of its own. run waits on mutex until
 * setRecording is first called. It then gathers 16-bit samples into whole frames, encodes each
 * frame with Speex and hands it to OggSpeexWriter, which batches packets into checksummed Ogg
 * pages. The flags started and finished, guarded by mutex, let setRecording(true) release the
 * thread and setRecording(false) wait until the file is closed; isRecording is volatile because
 * the loop reads it without the lock.
 */
package com.prilabex.once.common.voice;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * 录音：在自己的线程里（new Thread(recorder).start()）从麦克风以 8 kHz 单声道 16 位采样录音，
 * setRecording(true) 开始，setRecording(false) 结束；每帧用 Speex 窄带编码，写成 Ogg Speex（.spx）文件。
 * setRecording(false) 返回时文件已写完并关闭（最多等 1 秒）。
 */
public class SpeexRecorder implements Runnable {

    private static final int FREQUENCY = 8000;

    private final String fileName;

    private final Object mutex = new Object();

    private volatile boolean isRecording = false;

    // setRecording(true) 是否来过（线程启动前就结束的录音不再等待）
    private boolean started = false;

    /**
     * Set under mutex at the very end of run, once every resource is closed; setRecording(false)
     * waits for it.
     */
    private boolean finished = false;

    public SpeexRecorder(String fileName) {
        this.fileName = fileName;
    }

    public void run() {
        // Blocks until setRecording has been called, with either value; an interrupt here ends the
        // thread before the file is created.
        synchronized (mutex) {
            while (!started) {
                try {
                    mutex.wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        Speex speex = new Speex();
        speex.init();
        AudioRecord recordInstance = null;
        OggSpeexWriter writer = null;
        try {
            int frameSize = speex.getFrameSize();
            // The writer emits the header and comment pages at once, so even a recording stopped
            // before any frame leaves a file with those pages and an end page.
            writer = new OggSpeexWriter(new FileOutputStream(fileName), frameSize);

            int bufferSize = AudioRecord.getMinBufferSize(FREQUENCY, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT);
            recordInstance = new AudioRecord(MediaRecorder.AudioSource.MIC, FREQUENCY,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, Math.max(bufferSize, frameSize * 20));
            recordInstance.startRecording();

            short[] frame = new short[frameSize];
            byte[] encoded = new byte[1024];
            int filled = 0;
            while (isRecording) {
                // read may return fewer samples than asked, so they collect in frame until exactly
                // frameSize are there; only full frames are encoded, and a partial frame at stop
                // is dropped.
                int read = recordInstance.read(frame, filled, frameSize - filled);
                if (read < 0) {
                    Log.e("SpeexRecorder", "read error " + read);
                    break;
                }
                filled += read;
                if (filled == frameSize) {
                    // len is the encoded byte count, written as one Ogg packet.
                    int len = speex.encode(frame, 0, encoded, frameSize);
                    writer.writePacket(encoded, len);
                    filled = 0;
                }
            }
        } catch (Exception e) {
            Log.e("SpeexRecorder", "" + e);
        } finally {
            if (recordInstance != null) {
                try {
                    recordInstance.stop();
                } catch (Exception e) {
                    // 未能开始录音
                }
                recordInstance.release();
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    Log.e("SpeexRecorder", "" + e);
                }
            }
            speex.close();
            // Signalled after the file is closed, so a waiting setRecording(false) returns only
            // once the file is complete.
            synchronized (mutex) {
                finished = true;
                mutex.notifyAll();
            }
        }
    }

    public void setRecording(boolean isRecording) {
        synchronized (mutex) {
            this.isRecording = isRecording;
            if (isRecording) {
                started = true;
                mutex.notifyAll();
            } else if (started) {
                // 等录音线程把文件写完
                long end = System.currentTimeMillis() + 1000;
                while (!finished && System.currentTimeMillis() < end) {
                    try {
                        mutex.wait(50);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            } else {
                // 还没开始就结束：线程不再录音
                started = true;
                mutex.notifyAll();
            }
        }
    }

    /**
     * Ogg Speex 文件：第一页 Speex 头（80 字节），第二页注释，之后每包一帧。
     */
    static class OggSpeexWriter {
        /**
         * One frame per packet, so a page closes after 50 frames; with a 160-sample frame that is
         * 8000 samples, one second at 8 kHz.
         */
        private static final int PACKETS_PER_PAGE = 50;

        private final OutputStream out;
        private final int frameSize;
        /**
         * Stream serial from the low 32 bits of nanoTime, the same on every page of this file.
         */
        private final int serial = (int) System.nanoTime();
        private int pageSeq = 0;
        private long granule = 0;
        /**
         * Page body buffer for 50 packets of up to 300 bytes each; lacing is the page's segment
         * table, at most 255 entries.
         */
        private final byte[] data = new byte[PACKETS_PER_PAGE * 300];
        private final byte[] lacing = new byte[255];
        private int dataLen = 0, lacingLen = 0, packets = 0;

        OggSpeexWriter(OutputStream out, int frameSize) throws IOException {
            this.out = out;
            this.frameSize = frameSize;
            byte[] header = new byte[80];
            put(header, 0, "Speex   ");
            put(header, 8, "1.2.1");
            putInt(header, 28, 1);          // speex_version_id
            putInt(header, 32, 80);         // header_size
            putInt(header, 36, FREQUENCY);  // rate
            putInt(header, 40, 0);          // mode: narrowband
            putInt(header, 44, 4);          // mode_bitstream_version
            putInt(header, 48, 1);          // nb_channels
            putInt(header, 52, -1);         // bitrate
            putInt(header, 56, frameSize);  // frame_size
            putInt(header, 60, 0);          // vbr
            putInt(header, 64, 1);          // frames_per_packet
            // Header page: one 80-byte segment, flag 2 marks the first page of the stream, granule
            // 0.
            writePage(header, header.length, new byte[]{80}, 1, 2, 0);

            String vendor = "once speex";
            // Comment packet: vendor length, vendor text, then a user-comment count of 0; 8 + 10 =
            // 18 bytes in one segment.
            byte[] comment = new byte[8 + vendor.length()];
            putInt(comment, 0, vendor.length());
            put(comment, 4, vendor);
            putInt(comment, 4 + vendor.length(), 0);
            writePage(comment, comment.length, new byte[]{(byte) comment.length}, 1, 0, 0);
        }

        void writePacket(byte[] packet, int len) throws IOException {
            // Flushes first if this packet's lacing values (len/255 + 1, e.g. 2 for 300 bytes) or
            // its bytes would not fit, so a packet never spans pages.
            if (lacingLen + len / 255 + 1 > lacing.length || dataLen + len > data.length) {
                flush(0);
            }
            System.arraycopy(packet, 0, data, dataLen, len);
            dataLen += len;
            int rest = len;
            // Splits the length into 255s plus a remainder; a remainder of 0 is still written,
            // e.g. 510 bytes gives 255, 255, 0, so the reader sees where the packet ends.
            while (rest >= 255) {
                lacing[lacingLen++] = (byte) 255;
                rest -= 255;
            }
            lacing[lacingLen++] = (byte) rest;
            // Granule counts the samples up to the end of the last packet on the page.
            granule += frameSize;
            if (++packets == PACKETS_PER_PAGE) {
                flush(0);
            }
        }

        void close() throws IOException {
            // Flag 4 marks the last page; flush writes it even when empty, so the stream always
            // has an end page.
            flush(4);
            out.close();
        }

        private void flush(int flags) throws IOException {
            // Skips empty pages except the final one.
            if (lacingLen > 0 || flags == 4) {
                writePage(data, dataLen, lacing, lacingLen, flags, granule);
            }
            dataLen = 0;
            lacingLen = 0;
            packets = 0;
        }

        private void writePage(byte[] body, int bodyLen, byte[] segments, int segCount, int flags, long granulePos)
                throws IOException {
            // A 27-byte header, then the segment table, then the body; bytes 22 to 25 stay 0 until
            // the checksum, which covers the whole page with that field zero and is stored last.
            byte[] page = new byte[27 + segCount + bodyLen];
            put(page, 0, "OggS");
            // Byte 4 is the stream structure version, 0.
            page[4] = 0;
            page[5] = (byte) flags;
            for (int i = 0; i < 8; i++) {
                page[6 + i] = (byte) (granulePos >>> (8 * i));
            }
            putInt(page, 14, serial);
            putInt(page, 18, pageSeq++);
            page[26] = (byte) segCount;
            System.arraycopy(segments, 0, page, 27, segCount);
            System.arraycopy(body, 0, page, 27 + segCount, bodyLen);
            putInt(page, 22, crc(page));
            out.write(page);
        }

        /**
         * The Ogg page CRC-32: processed MSB-first one bit at a time, starting at 0, with no final
         * inversion.
         */
        static int crc(byte[] page) {
            int crc = 0;
            for (byte b : page) {
                crc ^= (b & 0xff) << 24;
                for (int k = 0; k < 8; k++) {
                    crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : crc << 1;
                }
            }
            return crc;
        }

        /**
         * Stores each char's low byte, so only single-byte text is kept intact.
         */
        private static void put(byte[] b, int off, String s) {
            for (int i = 0; i < s.length(); i++) {
                b[off + i] = (byte) s.charAt(i);
            }
        }

        /**
         * Little-endian: 8000 becomes 40 1F 00 00, which SpeexPlayer.readInt reads back.
         */
        static void putInt(byte[] b, int off, int v) {
            for (int i = 0; i < 4; i++) {
                b[off + i] = (byte) (v >>> (8 * i));
            }
        }
    }
}
