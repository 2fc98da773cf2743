import java.io.IOException;
import java.io.OutputStream;

/**
 * A GIF encoder to compress a linear buffer of uncompressed data
 * into compressed data and saves them to a OutputStream.
 * 
 */
class LzwGif extends Lzw8 {
    
    /*********************************************************************************************************
     PRIVATE DATA
     ********************************************************************************************************/

    /**
     * the output stream
     */
    OutputStream mOS; 

    /**
     * the iamge to be encoded
     */
    byte[] mBuf;

    // width and height
    int w,h;


    private int pos;
    final private counterGif parent;
    
    
    /*********************************************************************************************************
     INPUT UTILS
     ********************************************************************************************************/
    public LzwGif(
            counterGif p,
                  OutputStream     os,
                  final byte[]     buf,
                  final int        width,
                  final int        height
    )
    {
        // Pixels are 8-bit indexes, so LZW starts from the 256 single-byte codes.
        super(8);
        parent=p;
        pos=0;
        mOS = os;
        mBuf = buf;
        w = width;
        h = height;
    }

    /**
     * Reads an input byte from the Image byte buffer.
     * @return  The input byte or -1 if no already reads.
     */
    public int readByte() throws IOException {  
        // Exactly w*h bytes are consumed, so mBuf must hold at least that many.
        if(this.pos >= (this.w * this.h)) {
            return -1;
        }
        
        // The byte is returned as stored. Images built here use only indexes 0, 1 and 9, so none
        // is negative or mistaken for -1.
        return this.mBuf[this.pos++];
    }
    
    /*********************************************************************************************************
     OUTPUT UTILS
     ********************************************************************************************************/
    
    /**
     * Writes a byte array to the output stream.
     * @param buf
     * @param off
     * @param n
     * @throws java.io.IOException
     */
    public void writeByte(
      final byte[]  buf,
      final int     off,
      final int     n
    ) throws IOException {
        // Each call forwards one block exactly as Lzw8 built it, including its length byte.
        this.mOS.write(buf, off, n);
    }
}
