import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Renders a string with the font from the classpath resource fontdb.bin and writes it as a
 * single-image GIF89a.
 */
public class counterGif
{   
    /*********************************************************************************************************
     PUBLIC UTILS
     ********************************************************************************************************/
    
    /**
     * Build a gif file with the given text /colors and sends is to the given output stream
     * @param out 
     */  
    public void makeGif(
      final String       text,
      final OutputStream out,
      final int          fgColor,
      final int          bgColor,
      final boolean      transparent
    ) throws IOException,Exception {
        // rebuilds the text to the font
        final TextBitmap image = fontDb.construct_text(text);
        
        // gets the dimentions of the rebuilded text
        final int w = image.getW();
        final int h = image.getH();
        
        // the header
        // GIF 89a
        out.write("GIF89a".getBytes());
        final byte[] hdr = new byte[7];
        // width
        hdr[0] = (byte)w;
        // Width and height are stored as 16-bit little-endian values.
        hdr[1] = (byte)(w >> 8);
        // height;
        hdr[2] = (byte)h;
        hdr[3] = (byte)(h >> 8);
        // global color table with 256 entries
        hdr[4] = (byte)0x87;
        // background color index
        hdr[5] = 0x00;
        // pixel aspect ratio (not used)
        hdr[6] = 0x00;
        // Byte 4 is 0x87: the top bit flags a global table, bits 4 to 6 mean 8-bit color, and size
        // code 7 gives 2^(7+1) = 256 entries.
        out.write(hdr);
        
        // computes the background and foreground colors
        final byte[]  colors = new byte[256 * 3];
        // Every palette entry is the background color except index 1, the foreground. Glyph pixels
        // are 1, while blanks, spacing and fill (0 and 9) show as background.
        for(int i = 0; i < 256; ++i) { 
            colors[i*3+0] = (byte)(bgColor >> 16);
            colors[i*3+1] = (byte)(bgColor >>  8);
            colors[i*3+2] = (byte)(bgColor >>  0);
        }
        // Entry 1 occupies bytes 3 to 5 of the table.
        colors[3]=(byte)(fgColor>>16);
        colors[4]=(byte)(fgColor>> 8);
        colors[5]=(byte)(fgColor>> 0);
        out.write(colors);
        
        if(transparent) { // if transparent
            // writes the transparency header: color index 0, the background, is transparent
            final byte[] trans = new byte[8];
            trans[0] = 0x21;
            trans[1] = (byte)0xF9;
            trans[2] = 0x04;
            trans[3] = 0x01;
            trans[4] = 0x00;
            trans[5] = 0x00;
            trans[6] = 0x00;
            trans[7] = 0x00;
            out.write(trans);
        }
        
        {
            // writes the image header
            final byte[] imgHdr = new byte[11];
            // 0x2C starts the image descriptor, placed at 0,0 with the same size as the screen.
            imgHdr[0] = 0x2C;
            // start position
            imgHdr[1] = 0;
            imgHdr[2] = 0;
            imgHdr[3] = 0;
            imgHdr[4] = 0;
            // image dimension
            imgHdr[5] = (byte)w;
            imgHdr[6] = (byte)(w >> 8);
            imgHdr[7] = (byte)h;
            imgHdr[8] = (byte)(h >> 8);
            // flags: no local color table, not interlaced
            imgHdr[9] = 0x00; 
            
            // LZW minimum code size
            final int bitsPerPixel = 8;
            // Minimum code size 8 matches the 8-bit encoder, giving clear code 256 and end code
            // 257.
            imgHdr[10] = (byte)bitsPerPixel;
            // sends the image header
            out.write(imgHdr);
        }
        
        // gets the data
        final byte[] data = new byte[w * h];
        for(int i = 0; i < w*h; ++i) {
            data[i]=image.getBuf()[i];
        }
        
        // creates a GIF encoder an encode the image
        
        new LzwGif(this, out, data, w, h).encode();
        
        // ends the flow
        out.write(0x00);
        
        // ends the file
        out.write(';');
    }
    
    /*********************************************************************************************************
     PRIVATE DATA
     ********************************************************************************************************/
    
    /**
     * The data base of the font.
     */
    FontDb fontDb;

    
    /*********************************************************************************************************
     CONSTRUCTOR
     ********************************************************************************************************/
    final private gifCounter servlet;
    /**
     * Constructor.
     */
    public counterGif(gifCounter s)
    {   
        super();
        
        
        servlet=s;
        this.fontDb = new FontDb(this);
        
        try
        {
            // If the resource is missing, is is null and get_db throws inside this try. The error
            // is only printed and the font stays empty, so construct_text later throws "No font".
            InputStream is=
            this.getClass().getClassLoader().getResourceAsStream("fontdb.bin");
            this.fontDb.get_db(is);
            is.close();
            
        } catch (Exception e){
            System.out.println("gif counter: error get resource " + e);
        };
    }
    
}
