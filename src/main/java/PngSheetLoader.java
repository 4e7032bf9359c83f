/*
 * Rebuilds standalone image files from a compact sheet stream so Image.createImage can decode
 * them. loadImages reads a shared palette and an image count. For each image it reads header
 * fields, optional transparency bytes and compressed data. It then assembles a signature and
 * header, palette, optional transparency, data and end chunks into the shared buffer through
 * writeChunk. buffer and bufPos are written in order by writeInt32 and writeChunk, so a buffer
 * must be allocated and bufPos reset before the first chunk. The checksum table is built on the
 * first load and reused.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class PngSheetLoader {
    
    private int[] crcTable;
    
    /**
     * Holds the image file being assembled; bufPos is the next write position in it.
     */
    private byte[] buffer;
    
    private int bufPos;
    
    
    
    public void releaseBuffer() {
        buffer = null;
    }
    
    
    
    /**
     * Table-driven checksum: starts at all ones, folds each byte through the table and inverts at
     * the end, so len 0 returns 0.
     */
    private int crc32(byte[] data, int offset, int len) {
        int crc = -1;
        while (true) {
            int remaining = len;
            len = remaining - 1;
            if (remaining <= 0) return crc ^ -1;
            crc = crcTable[(crc ^ data[offset++] & 255) & 255] ^ (crc >>> 8);
        }
    }
    
    
    
    /**
     * Writes a 4-byte length, a 4-byte type, the data, then a 4-byte checksum over type and data
     * only, not the length. Null data with dataLen 0 gives a 12-byte empty chunk.
     */
    private void writeChunk(int typeCode, byte[] data, int dataLen) {
        writeInt32(buffer, bufPos, dataLen);
        bufPos += 4;
        int crcStart = bufPos;
        writeInt32(buffer, bufPos, typeCode);
        bufPos += 4;
        if (data != null) {
            System.arraycopy(data, 0, buffer, bufPos, dataLen);
            bufPos += dataLen;
        }
        int crcLen = dataLen + 4;
        int crc = crc32(buffer, crcStart, crcLen);
        writeInt32(buffer, bufPos, crc);
        bufPos += 4;
    }
    
    
    
    /**
     * Stores value big-endian, most significant byte first, so 0x01020304 becomes bytes 01 02 03
     * 04.
     */
    private void writeInt32(byte[] buf, int offset, int value) {
        buf[offset + 3] = (byte) (value & 255);
        value >>>= 8;
        buf[offset + 2] = (byte) (value & 255);
        value >>>= 8;
        buf[offset + 1] = (byte) (value & 255);
        value >>>= 8;
        buf[offset] = (byte) value;
    }
    
    
    
    public Image[] loadImages(InputStream in, byte[] rgbData) {
        return loadImages(in, rgbData, -1);
    }
    
    
    
    /**
     * frameIndex -1 returns every image. Any other value returns a one-element array holding only
     * that image and stops reading after it; the slot stays null if the sheet has fewer images.
     * Errors are printed, and whatever was built so far, possibly null, is returned.
     */
    public Image[] loadImages(InputStream in, byte[] rgbData, int frameIndex) {
        Image[] result = null;
        DataInputStream dis = null;
        try {
            if (crcTable == null) {
                crcTable = new int[256];
                for (int n = 0; n < 256; ++n) {
                    int c = n;
                    // The inner loop runs for i from 7 down to 0, giving eight shift steps per
                    // table entry.
                    int k = 7;
                    while (true) {
                        int i = k;
                        k = i - 1;
                        if (i < 0) break;
                        if ((c & 1) == 1) {
                            c = -306674912 ^ (c >>> 1);
                        } else {
                            c >>>= 1;
                        }
                    }
                    crcTable[n] = c;
                }
            }
            dis = new DataInputStream(in);
            int palSize = dis.readShort();
            byte[] palData = new byte[palSize];
            for (int n = 0; n < palSize; ++n) {
                palData[n] = dis.readByte();
            }
            byte[] trnsData = palData;
            // A non-null rgbData replaces the stream's palette for every image in the sheet, and
            // its length then sizes the palette chunk.
            if (rgbData != null) {
                palSize = (short) rgbData.length;
                trnsData = rgbData;
            }
            int imgCount = dis.readByte() & 255;
            if (frameIndex == -1) {
                result = new Image[imgCount];
            } else {
                result = new Image[1];
            }
            int startIdx = 0;
            for (int t = 0; t < imgCount; ++t) {
                int bitDepth = dis.readByte();
                int trnsLen = dis.readByte() & 255;
                byte[] trnsChunk = new byte[trnsLen];
                for (int x = 0; x < trnsLen; ++x) {
                    trnsChunk[x] = dis.readByte();
                }
                int width = dis.readShort() & 65535;
                int height = dis.readShort() & 65535;
                int idatSize = dis.readShort() & 65535;
                // The size is the 8-byte signature, a 25-byte header chunk, then the palette,
                // optional transparency and data chunks, each with 12 bytes of overhead, and a
                // 12-byte end chunk. Palette 48, no transparency, 100 data bytes: 8 + 25 + 60 +
                // 112 + 12 = 217.
                int pngSize = 8;
                pngSize += 25;
                pngSize += (8 + palSize + 4);
                if (trnsChunk.length > 0) {
                    pngSize += (8 + trnsLen + 4);
                }
                pngSize += (8 + idatSize + 4);
                pngSize += 12;
                buffer = new byte[pngSize];
                bufPos = 0;
                writeInt32(buffer, bufPos, -1991225785);
                bufPos += 4;
                writeInt32(buffer, bufPos, 218765834);
                bufPos += 4;
                byte[] ihdrData = new byte[13];
                writeInt32(ihdrData, 0, width);
                writeInt32(ihdrData, 4, height);
                ihdrData[8] = (byte) bitDepth;
                // Byte 9 is set to 3 for every image, and bytes 10 to 12 stay zero.
                ihdrData[9] = 3;
                writeChunk(1229472850, ihdrData, 13);
                // Palette is capped at three bytes per entry for 2^bitDepth entries; at bit depth 4
                // that is 16 entries, or 48 bytes.
                int plteLen = Math.min(trnsData.length, (1 << bitDepth) * 3);
                writeChunk(1347179589, trnsData, plteLen);
                if (trnsChunk.length > 0) {
                    writeChunk(1951551059, trnsChunk, trnsChunk.length);
                }
                byte[] idatData = new byte[idatSize];
                for (int k = 0; k < idatSize; ++k) {
                    idatData[k] = dis.readByte();
                }
                writeChunk(1229209940, idatData, idatData.length);
                writeChunk(1229278788, null, 0);
                if (frameIndex == -1) {
                    result[t] = Image.createImage(buffer, 0, buffer.length);
                } else if (frameIndex == t) {
                    result[0] = Image.createImage(buffer, 0, buffer.length);
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try { dis.close(); } catch (IOException ie) {}
            // The buffer is dropped after every call, so the assembled bytes are not kept between
            // loads.
            buffer = null;
        }
        return result;
    }
}
