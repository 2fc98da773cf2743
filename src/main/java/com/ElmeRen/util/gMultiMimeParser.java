/*
 * Parses a multipart form body, sending file parts to a gMultiMimeParser$fileWriter and collecting
 * the other parts as string parameters. All reads go through one 2048-byte buffer whose unread
 * bytes lie between bufStart and bufEnd. doParse calls nextPart to parse each part's header lines,
 * then copyPartBody writes the body in chunks found by findBoundaryChunk up to the boundary line.
 * The boundary comes from the body's own first line.
 */
package com.ElmeRen.util;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public final class gMultiMimeParser {
    /**
     * Holds only the current part's headers, apart from Content-Type, and nextPart clears it.
     */
    private final Hashtable headers = new Hashtable();
    private final byte[] buffer = new byte[2048];
    private InputStream input;
    private int bufStart = 0;
    private int bufEnd = 0;
    private byte[] boundary = null;
    private String contentType = null;
    private boolean partEnded = false;
    private boolean lastPart = false;
    private Hashtable parameters = new Hashtable();
    /**
     * Becomes 1 once the input has ended; after that, readInto only reports the bytes still
     * buffered.
     */
    private byte streamState = 0;

    public gMultiMimeParser(InputStream input) {
        this.input = input;
    }

    public final Enumeration getParameterNames() {
        return this.parameters.keys();
    }

    public final String getParameter(String name) {
        Vector values = (Vector) this.parameters.get(name);
        return values == null ? null : (String) values.firstElement();
    }

    public final String[] getParameterValues(String name) {
        Vector values = (Vector) this.parameters.get(name);
        if(values == null) {
            return null;
        } else {
            String[] result = new String[values.size()];

            for(int i = 0; i < result.length; ++i) {
                result[i] = (String)values.elementAt(i);
            }

            return result;
        }
    }

    public void doParse(gMultiMimeParser$fileWriter writer) throws IOException {
        while(this.nextPart()) {
            String name = (String)this.headers.get("name");
            String fileName = (String)this.headers.get("filename");
            // A filename attribute marks a file part. Its body is consumed even when no stream is
            // returned, so parsing resumes at the next boundary.
            if(fileName != null) {
                OutputStream out = writer.getOutputStream(fileName, name, this.contentType);
                if(out != null) {
                    try {
                        this.copyPartBody(out);
                    } finally {
                        out.close();
                    }
                } else {
                    this.copyPartBody(new OutputStream() {
                        public void write(int b) {
                        }
                    });
                }
            } else {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream(256);
                this.copyPartBody(bytes);
                // Field bytes are decoded with the platform default charset, and repeated names
                // keep every value in order.
                String value = bytes.toString();
                Vector values = (Vector)this.parameters.get(name);
                if(values == null) {
                    values = new Vector();
                    parameters.put(name, values);
                }

                values.addElement(value);
            }
        }

    }

    /**
     * Returns false once the closing boundary has been seen, or when the input ends before a
     * header line.
     */
    private final boolean nextPart() throws IOException {
        if(this.lastPart) {
            return false;
        } else {
            this.contentType = null;
            this.partEnded = false;
            // With boundary cleared, parsePartHeaders rereads the boundary line left in the buffer
            // after the previous body.
            this.boundary = null;
            this.headers.clear();

            try {
                while(this.parsePartHeaders()) {
                    ;
                }

                return true;
            } catch (EOFException e) {
                return false;
            }
        }
    }

    /**
     * Writes into dest from bufEnd on until length bytes arrive or the input ends, so it blocks
     * until the free space is full. It returns the count read in this call and advances bufEnd.
     */
    private final int readInto(byte[] dest, int length) throws IOException {
        int total = 0;
        if(length == 0) {
            throw new IOException("fullRead: reading 0 length");
        } else {
            switch(this.streamState) {
                case 1:
                    return this.bufEnd - this.bufStart;
                case 2:
                    return -1;
                default:
                    int read;
                    do {
                        if((read = this.input.read(dest, total + this.bufEnd, length - total)) <= 0) {
                            this.streamState = 1;
                            break;
                        }

                        total += read;
                    } while(total < length);

                    this.bufEnd += total;
                    return total;
            }
        }
    }

    /**
     * Returns the next line including its '\n'. If no newline is buffered, it shifts the buffered
     * bytes to the front and reads more, and the third pass without a newline fails as too long.
     */
    private final String readLine() throws IOException {
        int attempts = 0;

        while(true) {
            int available;
            if(this.bufEnd < this.buffer.length) {
                available = this.readInto(this.buffer, this.buffer.length - this.bufEnd);
            } else {
                available = this.bufEnd - this.bufStart;
            }

            if(available <= 0) {
                throw new EOFException("read line: client close connection");
            }

            for(int i = this.bufStart; i < this.bufEnd; ++i) {
                if(this.buffer[i] == 10) {
                    String line = new String(this.buffer, this.bufStart, i - this.bufStart + 1);
                    this.bufStart = i + 1;
                    return line;
                }
            }

            System.arraycopy(this.buffer, this.bufStart, this.buffer, 0, available);
            if(++attempts > 2) {
                throw new IOException("mime header too long, exceed 2048");
            }

            this.bufEnd = available;
            this.bufStart = 0;
        }
    }

    private final boolean matchBoundary(int start, int end) {
        int length = end - start + 1;
        if(this.boundary.length != length - 2 && this.boundary.length != length - 4) {
            return false;
        } else {
            int i = 0;

            while(true) {
                if(i < this.boundary.length) {
                    if(this.boundary[i] == this.buffer[i + start]) {
                        ++i;
                        continue;
                    }

                    return false;
                }

                // a closing boundary carries two extra characters ("--")
                if(this.boundary.length == length - 4) {
                    this.lastPart = true;
                }

                return true;
            }
        }
    }

    /**
     * Returns the count written. After each chunk the unread bytes move to the front so more input
     * fits. A zero chunk ends the copy, as when an empty part's boundary sits at bufStart.
     */
    private final long copyPartBody(OutputStream out) throws IOException {
        long total = 0L;

        while(true) {
            int chunk = this.findBoundaryChunk();
            if(chunk <= 0) {
                return total;
            }

            out.write(this.buffer, this.bufStart, chunk);
            total += chunk;
            this.bufStart += chunk;
            this.bufEnd -= this.bufStart;
            System.arraycopy(this.buffer, this.bufStart, this.buffer, 0, this.bufEnd);
            this.bufStart = 0;
            if(this.partEnded) {
                return total;
            }
        }
    }

    /**
     * Reads more input if the buffer has room, then returns how many bytes from bufStart can be
     * written as body. A line starting with CRLF is checked against the boundary once its ending
     * CRLF is buffered, and bytes that may begin a boundary are held back. Throws after the part
     * has ended or when the input runs out.
     */
    private final int findBoundaryChunk() throws IOException {
        if(this.partEnded) {
            throw new IOException("multi-mine: part end");
        } else {
            int available;
            if(this.bufEnd == this.buffer.length) {
                available = this.bufEnd - this.bufStart;
            } else {
                available = this.readInto(this.buffer, this.buffer.length - this.bufEnd);
            }

            if(available <= 0) {
                throw new IOException("Client closed druing transfer");
            } else {
                int pos = this.bufStart;
                // position of the CRLF that may start a boundary line
                int lineStart = -1;

                while(true) {
                    if(lineStart < 0) {
                        for(; pos < this.bufEnd; ++pos) {
                            if(this.buffer[pos] == 13 && pos != this.bufEnd - 1 && this.buffer[pos + 1] == 10) {
                                lineStart = pos;
                                ++pos;
                                break;
                            }
                        }
                    }

                    if(lineStart >= 0) {
                        boolean lineEnded = false;
                        for(; pos < this.bufEnd; ++pos) {
                            if(this.buffer[pos] == 13 && pos != this.bufEnd - 1 && this.buffer[pos + 1] == 10) {
                                ++pos;
                                lineEnded = true;
                                break;
                            }
                        }

                        if(lineEnded) {
                            // The CRLF before the boundary belongs to the boundary, so the body
                            // ends at lineStart.
                            if(this.matchBoundary(lineStart, pos)) {
                                this.partEnded = true;
                                return lineStart - this.bufStart;
                            }

                            // The CRLF that ended this line could itself start the boundary line,
                            // so checking restarts at its CR.
                            lineStart = pos - 1;
                        }

                        // Too few bytes follow lineStart to rule out a boundary, so the chunk
                        // stops there until more data arrives. With a 6-byte boundary and bufEnd
                        // 2048, a CRLF at 2039 or later is held back.
                        if(lineStart >= this.bufEnd - this.boundary.length - 3) {
                            return lineStart - this.bufStart;
                        }

                        if(pos != this.bufEnd) {
                            continue;
                        }
                    }

                    // A CR as the last buffered byte may begin a boundary line, so it is kept back.
                    return pos - this.bufStart - (this.buffer[this.bufEnd - 1] == 13 ? 1 : 0);
                }
            }
        }
    }

    private final void storeHeader(String name, String value) {
        // Content-Type is matched case-sensitively.
        if(name.equals("Content-Type")) {
            this.contentType = value;
        } else {
            this.headers.put(name, value);
        }

    }

    /**
     * Returns true after storing one header line, or false at the blank line that ends the
     * headers. The first call for a part also reads the boundary line and stores "\r\n" plus its
     * marker as boundary.
     */
    private final boolean parsePartHeaders() throws IOException {
        if(this.boundary == null) {
            String boundaryLine = this.readLine();
            // After a previous body, the buffer begins with the CRLF before the boundary, which
            // comes back as a two-byte line.
            if(boundaryLine.length() == 2) {
                boundaryLine = this.readLine();
            }

            String marker = boundaryLine.substring(0, boundaryLine.length() - 2);
            this.boundary = (new StringBuffer()).append("\r\n").append(marker).toString().getBytes();
        }

        String line = this.readLine();
        if(line.length() > 2 || !line.equals("\r\n") && !line.equals("\n")) {
            // the first token is "Header: value", the rest are "key=value"
            boolean first = true;
            StringTokenizer tokenizer = new StringTokenizer(line, ";");

            while(tokenizer.hasMoreTokens()) {
                String token = tokenizer.nextToken();
                int separator = 58;
                if(!first) {
                    separator = 61;
                }

                first = false;
                String value;
                int idx;
                // When there is no separator, or it sits at index 0, the trimmed token becomes the
                // key with an empty value.
                if((idx = token.indexOf(separator)) > 0) {
                    String key = token.substring(0, idx);
                    value = token.substring(idx + 1).trim();
                    // Quotes are stripped only after trimming, so the token filename="a.txt"
                    // followed by CRLF stores filename as a.txt.
                    if(value.length() >= 2 && value.charAt(0) == 34) {
                        String quoted = value.substring(1);
                        value = quoted.substring(0, quoted.length() - 1);
                    }

                    token = key;
                } else {
                    value = "";
                }

                this.storeHeader(token.trim(), value.trim());
            }

            return true;
        } else {
            return false;
        }
    }
}
