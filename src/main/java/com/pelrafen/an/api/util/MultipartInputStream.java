package com.pelrafen.an.api.util;

import com.pelrafen.an.model.VideoFrame;
import com.pelrafen.an.model.intellect.IntellectDateTime;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.Properties;

public class MultipartInputStream extends DataInputStream {
    /**
     * Limits both the mark/read-ahead window and the largest accepted frame body.
     */
    private static final int FRAME_MAX_LENGTH = 100 + 4000 * 100;
    private static final int HEADER_MAX_LENGTH = 100;

    // Start Of Image / End Of Frame
    private final byte[] SOI_MARKER = {(byte) 0xFF, (byte) 0xD8};
    private final byte[] EOF_MARKER = {(byte) 0xFF, (byte) 0xD9};
    private final String CONTENT_LENGTH = "Content-Length";
    private final String X_TIME = "X-Time";

    private int mContentLength;
    private String xTime = "";

    public MultipartInputStream(InputStream in) {
        // The buffer is FRAME_MAX_LENGTH, so mark/reset can always go back over a full scan.
        super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
        mContentLength = -1;
    }

    /**
     * Reads the stream until it finds the specified end of sequence
     * returning the position where it ends
     *
     * @param in  InputStream to read from, should have mark set
     * @param sequence sequence to find
     * @return the position where the sequence ends or -1 if it was not found
     * @throws IOException
     */
    private int getEndOfSeqeunce(DataInputStream in, byte[] sequence) throws IOException {
        int seqIndex = 0;
        byte c;
        // Reads at most FRAME_MAX_LENGTH bytes, matching the mark limit; a partial match that
        // breaks restarts, rechecking the current byte against the first marker byte.
        for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
            c = (byte) in.readUnsignedByte();
            if (c == sequence[seqIndex]) {
                seqIndex++;
                if (seqIndex == sequence.length) {
                    return i + 1;
                }
            } else {
                seqIndex = (c == sequence[0]) ? 1 : 0;
            }
        }
        return -1;
    }

    private int getStartOfSequence(
            DataInputStream in,
            byte[] sequence
    ) throws IOException {
        int end = getEndOfSeqeunce(in, sequence);
        return (end < 0) ? -1 : end - sequence.length;
    }

    /**
     * Parse the body length from the header
     *
     * @param b byte array containing the whole header
     * @return body length
     * @throws IOException if the header cannot be read
     * @throws NumberFormatException if length info does not contain an integer.
     */
    private int parseContentLength(byte[] b) throws IOException, NumberFormatException {
        ByteArrayInputStream is = new ByteArrayInputStream(b);
        Properties p = new Properties();
        p.load(is);
        return Integer.parseInt(p.getProperty(CONTENT_LENGTH));
    }

    /**
     * Parse the timestamp from the header
     *
     * @param b byte array containing the whole header
     * @return timestamp string
     * @throws IOException if the header cannot be read
     */
    private String parseXTime(byte[] b) throws IOException, NumberFormatException {
        ByteArrayInputStream is = new ByteArrayInputStream(b);
        Properties p = new Properties();
        p.load(is);
        return p.getProperty(X_TIME);
    }

    public VideoFrame readVideoFrame() throws IOException {

        // header region
        mark(FRAME_MAX_LENGTH);
        // The header ends just before the JPEG start marker; the stream is reset so the header can
        // be read again.
        int headerLen = getStartOfSequence(this, SOI_MARKER);
        reset();
        if (headerLen < 0) {
            throw new IOException("Frame start marker not found");
        }
        byte[] header = new byte[headerLen];
        this.readFully(header);
        try {
            xTime = parseXTime(header);
            mContentLength = parseContentLength(header);
        } catch (NumberFormatException nfe) {
            // Without a numeric Content-Length the length is found by scanning to the end marker,
            // counted from the current position after the header.
            mContentLength = getEndOfSeqeunce(this, EOF_MARKER);
        }
        // Goes back to the mark, so the header is skipped and the body is read from its start.
        reset();

        // body region
        if (mContentLength < 0 || mContentLength > FRAME_MAX_LENGTH) {
            throw new IOException("Invalid frame length: " + mContentLength);
        }
        byte[] frameData = new byte[mContentLength];
        skipBytes(headerLen);
        readFully(frameData);

        long time = 0;
        try {
            if (xTime != null) time = new IntellectDateTime(xTime).getDateUtc();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // A missing or unparseable X-Time leaves the frame time at 0, as in IntellectMedia.
        return new VideoFrame(time, frameData);
    }
}
