import java.io.IOException;

/**
 * LZW encoder that packs variable-width codes, least significant bit first, into data sub-blocks.
 * buf[0] holds the block length and buf[1..255] holds the data.
 */
abstract class Lzw8 {
    
    /*********************************************************************************************************
     PRIVATE DATA
     ********************************************************************************************************/

    /**
     * Dictionary of words.
     */
    private lzwDic8 dict;
    
    /**
     * Output block: length byte followed by the data bytes.
     */
    private byte[] buf;
    
    /**
     * True until the first code has been written.
     */
     private boolean firstCodeWrite;
    /**
     * Current bit position in the output block.
     */
     private int codeWritePos;
    
    /**
     * Size in bit of the output data.
     */
    int codeSize;
    
    /*********************************************************************************************************
     INPUT UTILS
     ********************************************************************************************************/

    /**
     * Reads an input byte.
     * @throws java.io.IOException
     */
    protected abstract int readByte() throws IOException;

    /*********************************************************************************************************
     OUTPUT UTILS
     ********************************************************************************************************/

    /**
     * Writes a byte array to the output stream.
     * @param buf2
     * @param off
     * @param n
     * @throws java.io.IOException
     */
    protected abstract void writeByte(byte[] buf2, int off, int n) throws IOException;

    /**
     * output first n byte of the buf[] blocks
     * @param n number of byte to transfert in compressed stream
     */
     void flushOutput(int n) throws IOException {
        // Writes n bytes from the start of buf, length byte included, and then keeps only the bit
        // offset within the last byte.
        buf[0] = (byte)(n-1);
        writeByte(buf, 0, n);

        // do some immediate mod's so we don't overflow...
        codeWritePos %= 8;

        if (codeWritePos != 0) {
            // The last one in the buffer isn't finished yet.  Copy to
            //  beginning of buffer for next time.  Just need to copy
            //  past the partial one.  The last one just will be over-written
            // on next flush or just ignored if we're done.
            buf[1] = buf[n];
        }
    }

    /*********************************************************************************************************
     COMPRESS UTILS
     ********************************************************************************************************/

    /**
     * Compresse and output a field.
     * @param code  Code to output.
     * @throws java.io.IOException
     */
     protected void outputCode(final int code, boolean flush) throws IOException {
        if (firstCodeWrite)   {
             firstCodeWrite = false;

            // first call: the clear code (256) occupies bits 8..16
            codeWritePos = 17;
            buf[1] = 0;

            // 256 in 9 bits has only its top bit set, and that bit lands at bit 16, the lowest bit
            // of buf[2].
            buf[2] = 1;
        }

        // Byte index and bit offset of the next code, e.g. codeWritePos 17 gives byte 2, bit 1.
        int i = codeWritePos >> 3;
        int n = codeWritePos % 8;
        // The low 8-n bits of the code are ORed into the partly filled byte. The byte cast drops
        // the higher bits. A code that starts a byte clears it first, as it may still hold a byte
        // of the block already written.
        if (n == 0) buf[i] = 0;
        buf[i] |= (byte)( code << n);
        // bitLeft is the number of bits still to place after this byte, e.g. a 9-bit code at
        // offset 1 leaves 2.
        int bitLeft = codeSize - (8 - n);

        if(i==255) {
            flushOutput(i+1);
            i=0;
        }

        int codeBis=code >> (8-n);
        // This branch runs only when a code spans three bytes, e.g. a 12-bit code at offset 7
        // leaves 11 bits.
        if (bitLeft>8) {
            buf[++i]=(byte)codeBis;
            codeBis >>= 8;
            bitLeft -= 8;
            if (i==255 && (bitLeft>0)) {
                flushOutput(i+1);
                codeWritePos -= 8;
                i=0;
            }
        }

        // we have no more bit to handle
        i++;
        // The remaining bits, at most 8, go into the next byte and overwrite whatever was there.
        if (bitLeft>0)
                buf[i]=(byte)codeBis;

        // step to next output
        codeWritePos += codeSize;

        // Once 255 data bytes are full the block is written and the position restarts just after
        // the length byte.
        if (codeWritePos >= 256*8){  // last one fitted, flush & reset for next block
                 flushOutput(256);
                 codeWritePos = 8;
                 buf[1] = 0;
        }

        // q counts the used bytes including the length byte, and buf[0] gets q-1, the data length.
        if (flush && (codeWritePos > 8)) {
            // last in stream.  Flush buffer
            int q=codeWritePos >> 3;
            // round up to whole bytes
            if ( (codeWritePos % 8) != 0) q+=1;
            buf[0]=(byte)(q-1);
            writeByte(buf, 0, q);
        }
    }

    /*********************************************************************************************************
     OUTPUT AND COMPRESS UTILS
     ********************************************************************************************************/

    /**
     * Reads the input bytes and compress and out puts them.
     * @throws IOException
     */
    public void encode() throws IOException
    {
        final byte[] word = new byte[512];  // word to be encoded
        int n = 0;
        int b;

        // for each byte read
        while((b = readByte()) != -1) {
            // adds the input byte to the word
            word[n] = (byte)b;
            // increments the byte index for the word
            ++n;

            // if not found in dictionary(- dicEntryFound = -1 -)
            if(this.dict.findDicEntry(word, n, 0) == -1) {
                // outputs the code for the word without the last byte,
                // and add the word to the dictionary
                this.outputCode(this.dict.findDicEntry(word, n-1,0),false);

                // On a reset the code width goes back to 9 bits.
                if(dict.addDicEntry(word, n,0)) {
                    codeSize = 9;
                }
                
                // resets byte index for next word, initialize it with the
                // last byte
                word[0] = (byte)b;
                // The byte that broke the match starts the next word. A single byte is always in
                // the dictionary.
                n = 1;
            }
        }
        
        // if there is a working word stored
        if(n != 0) {
            // searchs for a dictionary index for the word
            int dicEntryFound=this.dict.findDicEntry(word, n,0);
            // if not found in dictionary(- dicEntryFound = -1 -)
            if(dicEntryFound == -1) {
                throw new IOException("flush code not find");
            }
            else {
                // outputs the code for the word with the last byte,
                this.outputCode(dicEntryFound,false);
            }
            
            // The end code 257 follows the last data code and writes out the final partial block.
            this.outputCode(257,true);
        }
    }
    
    /**
     * init_bits_per_pixel must be 8, since the dictionary rejects other values. Codes start one
     * bit wider, at 9.
     */
    Lzw8(final int init_bits_per_pixel) {
        super();
        
        this.dict = new lzwDic8(init_bits_per_pixel);
        // Room for the length byte, 255 data bytes and two more.
        this.buf = new byte[256+2];

        this.firstCodeWrite = true;
        // Bit position 8 skips the length byte in buf[0].
        this.codeWritePos = 8;

        codeSize = init_bits_per_pixel+1;
    }
}
