/**
 * Canvas of w by h bytes, one per pixel, filled with init, onto which FontDb draws glyphs left to
 * right.
 */
class TextBitmap {
    protected byte[] getBuf(){return buf;};
    protected int getW(){return w;};
    protected int getH(){return h;};
    
    private byte[] buf;
    private int w;
    private int h;
    
    private final FontDb parent;
    
    protected TextBitmap(FontDb p,int w,int h,byte init) {
        parent=p;
        this.w=w;
        this.h=h;
        buf=new byte[w*h];
        for (int i=0;i<w*h;i++) {
            buf[i]=init;
        }
    }
    
    /**
     * Copies ch's h rows at column x and returns the next column: x 7 with width 5 gives 12.
     */
    int draw(int x,Cfont ch) {
        int i=x;
        for (int y=0,ii=0; y<h; i+=w,y++) {
            for (int xx=0; xx<ch.getW(); xx++) {
                buf[i+xx]=ch.get_buf()[ii++];
            }
        }
        return x+ch.getW();
    }
}
