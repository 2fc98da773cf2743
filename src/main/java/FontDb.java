/*
 * Loads a font strip from a stream and turns strings into bitmaps. get_db reads width and height,
 * then width*height pixel bytes, and inverts them so zero bytes become ink value 1. buildChars
 * then stores a blank spacer and the separated glyphs in chars, indexed by character code minus
 * 0x20. construct_text sums glyph widths plus spacing, allocates a TextBitmap filled with 9 and
 * draws each glyph in turn. get_db must run first, or every lookup finds null.
 */
import java.io.IOException;
import java.io.InputStream;

class FontDb {
    private int charCount;
    private Cfont[] chars;
    private int fontWidth;
    private int fontHeight;
    private int spacing;
    private byte[] fontData;
    
    
    private byte charIndex(char str) {
        // Maps space to 0 and '0' (0x30) to 16; codes below 0x20 wrap, so 0x1F gives byte -1.
        return (byte)((str-0x20) & 0xff);
    }
    
    private Cfont getChar(char str) {
        
        // The mask turns a negative byte into 0 to 255, so -1 reads slot 255.
        return chars[charIndex(str) & 0xff];
    }

    private void buildChars(byte mark) {
        FontCharSeparator separator =
        new FontCharSeparator(this,fontWidth,fontHeight,fontData,mark);
        // Text height becomes the trimmed ink height, not the strip height.
        fontHeight=separator.glyphHeight;
        try {
            byte[] spacerbuf= new byte[4*fontHeight];
            for (int i=0;i<4*fontHeight;i++) {
                spacerbuf[i]=0;
            }
            int i=0;
            // Slot 0, the space, is a 4-column blank glyph; the separated glyphs follow in strip
            // order from slot 1.
            chars[i++]=new Cfont(this,4,fontHeight,spacerbuf);
            
            for (
                Cfont ch = separator.nextGlyph();
                ch!=null;
                ch = separator.nextGlyph()
                ) {
                
                chars[i++]=ch;
                chars[i]=null;
            }
        } catch (Exception e) {
        }
    }

    private int readFully(InputStream is, byte[] buf) throws IOException {
        int pos=0;
        int r;
        byte[] readBuf = new byte[buf.length];
        while (pos!=buf.length) {
            r=is.read(readBuf, 0, buf.length-pos);
            if ( r == -1 ) return -1;
            for (int i=0;i<r;i++) {
                buf[pos+i]=readBuf[i]  ;
            }
            pos+=r;
        }
        return pos;
    }

    public void get_db(InputStream is) {
        byte[] hdr = new byte[4];
        try {
        
            is.read(hdr);
            // Width comes from bytes 0 and 1 of the first read, little-endian; height is byte 0 of
            // the second read.
            fontWidth= hdr[1] ;
            fontWidth <<=8 ;
            fontWidth |= hdr[0] & 0xff;
            is.read(hdr);
            fontHeight= hdr[0];
            int rlen;
            rlen=fontWidth*fontHeight;
            if (rlen <0) ;
            fontData = new byte[rlen];
            int r=readFully(is,fontData);
            if (r == -1) ;

            for (int i=0;i< rlen;i++) {
                if (fontData[i]==0) {
                    fontData[i]=1;
                } else {
                    fontData[i]=0;
                }
            }
        } catch (java.io.IOException e) {
                    System.out.println("error while get_fond db " + e);
                    return;
        }


        buildChars((byte)1);
    }
    
    private int measure(String text) throws Exception {
        int w=0;
        for (int i=0; i<text.toCharArray().length; i++) {
            Cfont ch = getChar(text.toCharArray()[i]);
            if (ch == null) throw new Exception("No font for " + text);
            // Each character adds its width plus spacing: widths 5 and 6 give 7+8=15.
            w+=ch.getW()+spacing;
        }
        return w;
    }
    
    public TextBitmap construct_text(String text) throws Exception {
        TextBitmap rt = new TextBitmap(this,measure(text),fontHeight,(byte)9);
        int x=0;
        for (int i=0; i<text.toCharArray().length; i++) {
            Cfont ch = getChar(text.toCharArray()[i]);
            x=rt.draw(x,ch)+spacing;
        }
        return rt;
    }
    
    private final counterGif parent;
    public FontDb(counterGif p) {
        parent=p;
        charCount=256;
        chars= new Cfont[charCount];
        fontWidth=0;
        fontHeight=0;
        spacing=2;
        fontData=null;
        for (int i=0;i<charCount;i++)
        {
            chars[i]=null;
        }
    }
}
