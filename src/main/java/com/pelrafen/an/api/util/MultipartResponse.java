/*
 * Splits a multipart HTTP response body into parts and emits each part as a MultipartFrame on an
 * Observable. The boundary is taken from the body's Content-Type. Each part is found by scanning
 * lines until one contains the boundary. Header lines are then read up to a blank line, and
 * exactly Content-Length bytes are read into a fresh Buffer. The stream stops on the closing
 * boundary, on an error or on disposal, and the source is closed on every exit from the read loop.
 */
package com.pelrafen.an.api.util;

import com.pelrafen.an.api.AxxonClientException;

import io.reactivex.Observable;

import java.io.EOFException;
import java.io.IOException;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okhttp3.internal.Util;

import okio.Buffer;
import okio.BufferedSource;
import okio.ByteString;

public class MultipartResponse {

    public static final MediaType MIXED = MediaType.parse("multipart/mixed");

    private static final ByteString HTTP_HEADERS = ByteString.of((byte) '\n', (byte) '\n');
    private static final byte[] CRLF = new byte[]{'\r', '\n'};
    private static final byte[] DASHDASH = new byte[]{'-', '-'};

    public static Observable<MultipartFrame> process(ResponseBody body) {
        // Delegates with hasPrefix false, so "--" is put in front of the boundary taken from the
        // header.
        return process(body, false);
    }

    public static Observable<MultipartFrame> process(ResponseBody body, boolean hasPrefix) {
        return Observable.create(emitter -> {
            if (emitter.isDisposed()) return;

            final String contentTypeHeader = body.contentType() == null ? null : body.contentType().toString();

            if(contentTypeHeader == null) {
                emitter.tryOnError(new Exception("Bad response, Content-Type not found"));
                Util.closeQuietly(body);
                return;
            }

            // Only the raw header string is checked, so any type containing both "multipart" and
            // "boundary=" passes.
            if(!contentTypeHeader.contains("multipart") || !contentTypeHeader.contains("boundary=")) {
                emitter.tryOnError(new Exception("Bad response, Content-Type is not multipart"));
                Util.closeQuietly(body);
                return;
            }

            // Everything after "boundary=" becomes the boundary, including any later parameters;
            // "multipart/mixed; boundary=ngb" yields "ngb", then "--ngb" when hasPrefix is false.
            String boundary = contentTypeHeader.substring(contentTypeHeader.indexOf("boundary=") + String.format("boundary=").length());
            if(!hasPrefix) boundary = "--"+boundary;
            final ByteString boundaryOuter = ByteString.encodeUtf8(boundary);
            BufferedSource source = null;
            try {
                source = body.source();

                while (true) {
                    Headers frameHeaders = null;

                    Headers.Builder builder = new Headers.Builder();

                    String read = source.readUtf8Line();

                    if(read==null) {
                        throw new AxxonClientException("Bad stream. Boundary not found.");
                    }

                    // Lines before the boundary, such as the line break after the previous part's
                    // body, are skipped; running out of input first fails the stream.
                    while (!read.contains(boundary)) {
                        read = source.readUtf8Line();

                        if(read==null) {
                            throw new AxxonClientException("Bad stream. Boundary not found.");
                        }
                    }
                    // A boundary followed by "--" is the closing delimiter; breaking here lets
                    // finally complete the stream and close the source.
                    if (read.contains(boundary + "--")) break;
                    final Buffer buffer = new Buffer();

                    // headers end with an empty line; a line without ':' already belongs to the body
                    while ((read = source.readUtf8Line()) != null) {
                        if(read.contains(":") || read.isEmpty()) {
                            if(read.isEmpty()) break;

                            builder.add(read);
                        }
                        else {
                            // The stray line is kept with a "\n" terminator and counts toward
                            // Content-Length in the read below.
                            buffer.writeUtf8(read); buffer.writeUtf8("\n");
                            break;
                        }
                    }

                    frameHeaders = builder.build();

                    String length = frameHeaders.get("Content-Length");

                    if(length == null) {
                        throw new AxxonClientException("Bad stream. Content-Length not found.");
                    }

                    // A non-numeric value throws NumberFormatException, which the generic catch
                    // reports as an error.
                    final int contentLength = Integer.parseInt(length);

                    final String contentType = frameHeaders.get("Content-Type");

                    // Reads only the bytes still owed: with Content-Length 100 and a 4-byte stray
                    // line already buffered, 96 more are read; a short stream throws EOFException.
                    source.readFully(buffer, contentLength-buffer.size());

                    // A disposed subscriber gets no frame and no completion; finally still closes
                    // the source.
                    if (emitter.isDisposed()) return;

                    try {
                        // A failure thrown from onNext is reported as an error and ends the loop.
                        emitter.onNext(new MultipartFrame(MediaType.parse(contentType), frameHeaders, buffer));
                    } catch (Exception e) {
                        emitter.tryOnError(e);
                        e.printStackTrace();
                        break;
                    }
                }

            } catch (EOFException e) {
                emitter.tryOnError(e);
            } catch (IOException e) {
                emitter.tryOnError(e);
            } catch (Exception e) {
                emitter.tryOnError(e);
                e.printStackTrace();
            } finally {
                // A delivered error disposes the emitter, so completion fires only after the
                // closing boundary.
                if (!emitter.isDisposed()) emitter.onComplete();
                Util.closeQuietly(source);
            }

        });
    }
}
