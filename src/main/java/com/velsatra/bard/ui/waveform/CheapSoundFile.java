/*
 * Turns an audio file into a list of per-frame gain numbers for a waveform. create picks readWav
 * or readMp3 by file extension. Each reader walks the stream once and passes one gain per frame to
 * addFrame, which grows the shared frameGains array while numFrames counts the filled entries. The
 * listener hears progress on the first frame and every 256 frames after it, and a false reply
 * makes create return null. The stream is closed whatever the outcome, and a file that yields no
 * frames is an error.
 */
package com.velsatra.bard.ui.waveform;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Reads an audio file into one gain value per frame, enough to draw a waveform. WAV (PCM 8/16 bit)
 * frames are 1024 samples long and their gain is the peak amplitude (0..128). MP3 is not decoded:
 * each MPEG audio frame's gain is the largest global_gain (0..255) in its side information.
 */
public class CheapSoundFile {

    /**
     * Receives the fraction of the file read so far; returning false cancels the reading.
     */
    public interface ProgressListener {
        boolean reportProgress(double fractionComplete);
    }

    /**
     * One WAV gain stands for 1024 samples of every channel.
     */
    private static final int WAV_SAMPLES_PER_FRAME = 1024;
    /**
     * Indexed by the header's bitrate index, in kbit/s (multiplied by 1000 below). Indexes 0 and
     * 15 are refused before the lookup, so entry 0 is never used.
     */
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    /**
     * Indexed by the header's sample-rate index; MPEG 2 halves these values and MPEG 2.5 quarters
     * them.
     */
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private int numFrames;
    /**
     * Starts at 1024 entries and doubles when full. Only the first numFrames entries matter, and
     * getFrameGains hands out this array itself.
     */
    private int[] frameGains = new int[1024];

    public static boolean isFilenameSupported(String filename) {
        // Checks the extension only, case-insensitively; the contents are checked while reading.
        String name = filename.toLowerCase();
        return name.endsWith(".mp3") || name.endsWith(".wav");
    }

    /**
     * Returns null for an unsupported name or when the listener cancels. Throws when the file
     * cannot be read or holds no audio frames.
     */
    public static CheapSoundFile create(String filename, ProgressListener listener) throws IOException {
        if(!isFilenameSupported(filename)) {
            return null;
        }
        File file = new File(filename);
        CheapSoundFile soundFile = new CheapSoundFile();
        // Buffered because readMp3 pulls one byte at a time while scanning.
        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
        try {
            boolean completed = filename.toLowerCase().endsWith(".wav")
                    ? soundFile.readWav(in, file.length(), listener)
                    : soundFile.readMp3(in, file.length(), listener);
            if(!completed) {
                return null;
            }
        } finally {
            // Also closed when a reader throws or the listener cancels.
            in.close();
        }
        // Reached only after reading completed, for example for a WAV file without a data chunk or
        // an MP3 file without a valid frame header.
        if(soundFile.numFrames == 0) {
            throw new IOException("No audio frames in " + filename);
        }
        return soundFile;
    }

    public int getNumFrames() {
        return this.numFrames;
    }

    public int[] getFrameGains() {
        return this.frameGains;
    }

    private void addFrame(int gain) {
        if(this.numFrames == this.frameGains.length) {
            this.frameGains = Arrays.copyOf(this.frameGains, this.numFrames * 2);
        }
        this.frameGains[this.numFrames++] = gain;
    }

    /**
     * Scans for MPEG audio layer III frame headers, skipping a leading ID3v2 tag.
     */
    private boolean readMp3(DataInputStream in, long length, ProgressListener listener) throws IOException {
        // Large enough for the longest side information, which is 32 bytes for MPEG 1 stereo.
        byte[] side = new byte[32];
        long position = 0;
        // header holds the last four bytes read, with the newest in the low byte. Older bytes
        // shift out of the int, so each new byte tests a new four-byte window.
        int header = 0;
        int value;
        while((value = in.read()) >= 0) {
            position++;
            header = (header << 8) | value;
            // Checked only at position 3, so an ID3v2 tag is recognised only at the start of the
            // file.
            if(position == 3 && header == 0x494433) {
                // "ID3": version (2), flags (1), then a size of four 7-bit bytes
                in.readShort();
                int flags = in.read();
                int size = 0;
                for(int i = 0; i < 4; i++) {
                    size = (size << 7) | (in.read() & 0x7F);
                }
                // Flag bit 0x10 marks a footer, which adds 10 more bytes to skip. Example: size
                // bytes 0, 0, 2, 1 give 2*128+1 = 257 bytes.
                size += (flags & 0x10) != 0 ? 10 : 0;
                in.skipBytes(size);
                // Seven more tag-header bytes were consumed: two version bytes, the flags byte and
                // four size bytes. header is cleared so that tag bytes cannot join a sync word.
                position += 7 + size;
                header = 0;
                continue;
            }
            // Version is in bits 19-20 (3 is MPEG 1, 2 is MPEG 2, 0 is MPEG 2.5, 1 is refused),
            // the layer is in bits 17-18 (1 is layer III), the bitrate index is in bits 12-15 and
            // the sample-rate index is in bits 10-11.
            int version = (header >> 19) & 3;
            int bitrateIndex = (header >> 12) & 15;
            int sampleRateIndex = (header >> 10) & 3;
            // Needs the 11 sync bits, a known version, layer III and a usable bitrate and rate
            if((header & 0xFFE00000) != 0xFFE00000 || version == 1 || ((header >> 17) & 3) != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || sampleRateIndex == 3) {
                continue;
            }
            boolean mpeg1 = version == 3;
            boolean mono = ((header >> 6) & 3) == 3;
            int channels = mono ? 1 : 2;
            int sampleRate = SAMPLE_RATES[sampleRateIndex] >> (mpeg1 ? 0 : version == 2 ? 1 : 2);
            int bitrate = (mpeg1 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
            // Frame bytes are 144 (MPEG 1) or 72 times bits per second over the sample rate, plus
            // the padding bit. Example: MPEG 1 at 128 kbit/s and 44100 Hz gives 144*128000/44100 =
            // 417 bytes, or 418 with padding.
            int frameLength = (mpeg1 ? 144 : 72) * bitrate / sampleRate + ((header >> 9) & 1);
            // Protection bit 0 means a 2-byte CRC follows the header.
            int crcLength = ((header >> 16) & 1) == 0 ? 2 : 0;
            int sideLength = mpeg1 ? (mono ? 17 : 32) : (mono ? 9 : 17);
            // position is just past the header, so position - 4 is where the frame began. A frame
            // that runs past the end of the file stops the scan.
            if(position - 4 + frameLength > length) {
                break;
            }
            in.skipBytes(crcLength);
            in.readFully(side, 0, sideLength);
            // Granule/channel blocks follow main_data_begin, private bits and (MPEG 1) scfsi;
            // global_gain sits 21 bits into each block.
            int start = mpeg1 ? 9 + (mono ? 5 : 3) + 4 * channels : 8 + (mono ? 1 : 2);
            // Example for MPEG 1 stereo: blocks start at bit 9+3+8 = 20 and are 59 bits long, so
            // the four global_gain fields start at bits 41, 100, 159 and 218.
            int blockLength = mpeg1 ? 59 : 63;
            int gain = 0;
            // MPEG 1 has two granules and MPEG 2 has one, each with one block per channel; the
            // frame's gain is the largest of them.
            for(int block = 0; block < (mpeg1 ? 2 : 1) * channels; block++) {
                gain = Math.max(gain, readBits(side, start + block * blockLength + 21, 8));
            }
            addFrame(gain);
            in.skipBytes(frameLength - 4 - crcLength - sideLength);
            // The CRC, side information and skip add up to frameLength - 4, so position stays in
            // step with the stream.
            position += frameLength - 4;
            header = 0;
            // Reports on frames 1, 257, 513 and so on; false from the listener aborts the read,
            // and create returns null.
            if(this.numFrames % 256 == 1 && listener != null && !listener.reportProgress((double) position / length)) {
                return false;
            }
        }
        return true;
    }

    private static int readBits(byte[] data, int bitOffset, int count) {
        int result = 0;
        for(int i = bitOffset; i < bitOffset + count; i++) {
            // Reads bits most significant first: bit i is bit 7 - i%8 of byte i/8.
            result = (result << 1) | ((data[i >> 3] >> (7 - (i & 7))) & 1);
        }
        return result;
    }

    /**
     * Reads a RIFF/WAVE file with 8 or 16 bit PCM samples.
     */
    private boolean readWav(DataInputStream in, long length, ProgressListener listener) throws IOException {
        // Chunk ids are compared as big-endian ints, while chunk sizes and fields are
        // little-endian and need reverseBytes.
        if(in.readInt() != 0x52494646) { // "RIFF"
            throw new IOException("Not a RIFF file");
        }
        in.readInt();
        if(in.readInt() != 0x57415645) { // "WAVE"
            throw new IOException("Not a WAVE file");
        }
        // Counts the bytes consumed so far, starting with the 12-byte RIFF header.
        long position = 12;
        int channels = 0;
        int bits = 0;
        while(position + 8 <= length) {
            int id = in.readInt();
            int size = Integer.reverseBytes(in.readInt());
            position += 8;
            if(id == 0x666D7420) { // "fmt "
                int format = Short.reverseBytes(in.readShort());
                channels = Short.reverseBytes(in.readShort());
                // Skips the sample rate, byte rate and block align (4 + 4 + 2 bytes).
                in.skipBytes(10);
                bits = Short.reverseBytes(in.readShort());
                // Skips any fmt bytes beyond the first 16, plus the pad byte of an odd size,
                // because chunks are word aligned.
                in.skipBytes(size - 16 + (size & 1));
                if(format != 1 || (bits != 8 && bits != 16) || channels < 1) {
                    throw new IOException("Unsupported WAV format");
                }
            } else if(id == 0x64617461) { // "data"
                if(channels == 0) {
                    throw new IOException("WAV data before format");
                }
                // The data size is read as unsigned and cut to the bytes left in the file, so a
                // truncated file still yields its frames. Chunks after the data chunk are never
                // read.
                return readPcm(in, Math.min(size & 0xFFFFFFFFL, length - position), channels, bits / 8, listener, position, length);
            } else {
                in.skipBytes(size + (size & 1));
            }
            position += size + (size & 1);
        }
        return true;
    }

    private boolean readPcm(DataInputStream in, long size, int channels, int bytesPerSample,
                            ProgressListener listener, long position, long length) throws IOException {
        // Example: 16-bit stereo gives 1024*2*2 = 4096 bytes per frame.
        int frameBytes = WAV_SAMPLES_PER_FRAME * channels * bytesPerSample;
        byte[] buffer = new byte[frameBytes];
        // A final partial frame is still read when it holds at least one sample for every channel.
        for(long read = 0; read + bytesPerSample * channels <= size; read += frameBytes) {
            int count = (int) Math.min(frameBytes, size - read);
            in.readFully(buffer, 0, count);
            int peak = 0;
            for(int i = 0; i + bytesPerSample <= count; i += bytesPerSample) {
                // Both widths map to -128..127: 8-bit data is unsigned around 128, and 16-bit
                // little-endian values keep only their high byte. Example: 0x4000 gives 64 and
                // -0x8000 gives -128, a peak of 128.
                int sample = bytesPerSample == 1 ? (buffer[i] & 0xFF) - 128 : ((buffer[i + 1] << 8) | (buffer[i] & 0xFF)) >> 8;
                peak = Math.max(peak, Math.abs(sample));
            }
            addFrame(peak);
            if(this.numFrames % 256 == 1 && listener != null
                    && !listener.reportProgress((double) (position + read + count) / length)) {
                return false;
            }
        }
        return true;
    }
}
