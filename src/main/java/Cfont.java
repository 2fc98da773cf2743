/**
 * Holds one glyph as a width, a height and a row-major buffer of one byte per pixel.
 */
public class Cfont {
    private int w;
    private int h;
    private byte[] buf;
    protected int getW(){return w;};
    protected int getH(){return h;};
    protected byte[] get_buf(){return buf;};
    
    final private FontDb parent;
    
    protected Cfont(FontDb p,int w,int h,byte[] buf) {
        parent=p;
        this.w=w;
        this.h=h;
        this.buf=buf;
    }

}
