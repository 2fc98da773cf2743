/**
 * Splits a row-major strip, one byte per pixel, into glyphs, with bytes equal to mark counted as
 * ink. The constructor finds the ink's bounding box and puts the cursor at its left edge. Each
 * nextGlyph call skips to the next inked column, runs to the next all-blank column and copies that
 * span, over the box's rows only, into a Cfont. It returns null once the cursor reaches the box's
 * right edge.
 */
class FontCharSeparator {
    private int w;
    private int h;
    private byte[] data;
    private byte mark;
    private int top;
    private int bottom;
    private int right;
    private int left;
    private int cursor;
    int glyphHeight;
    
    private boolean isMark(byte color) {
        if ( mark==color ) return true; else return false;
    }
    
    private void computeBounds() {
        top=h;
        bottom=0;
        left=w;
        right=0;
        for (int y=0,i=0; y<h; y++) {
            for (int x=0; x<w; x++) {
                if (isMark(data[i])) {
                    if ( top>y ) top=y;
                    if ( bottom<y ) bottom=y;
                    if ( left>x ) left=x;
                    if ( right<x ) right=x;
                }
                i++;
            }
        }
        // Height of the inked band, shared by every glyph; with rows 3 to 12 inked it is 10.
        glyphHeight=bottom-top+1;
    }
    
    /**
     * Returns the first column from x that has ink in some row, or w if none does.
     */
    private int findMarkColumn(int x) {
        for (
            ;
            x<w;
            x++
            ) {
            for(
                int y=0,i=x;
                y<h;
                i+=w,y++
                ) {
                if ( isMark(data[i]) ) {
                    return x;
                }
            }
        }
        return x;
    }
    
    private int findBlankColumn(int x) {
        for (; x<w; x++) {
            int blankCount=0;
            for (int i=x,y=0;
                y<h && isMark(data[i])==false;
                y++,i+=w,blankCount++
                ) ;
            if ( blankCount==h ) return x;
        }
        return x;
    }
    
    Cfont nextGlyph() throws Exception {
        cursor = findMarkColumn(cursor);
        if ( cursor >=right ) return null;
        int x0=cursor;
        cursor = findBlankColumn(x0);
        // The span keeps the blank column too: ink in columns 3 to 5 and a blank column 6 give
        // width 4.
        int ww=Math.min(cursor-x0+1,w-x0);
        byte[] newbuf = new byte[ww*glyphHeight];
        if ( newbuf == null ) throw new Exception("Out of memory");
        int k=0;
        for (int y=0; y<glyphHeight; y++) {
            for (int x=0; x<ww; x++) {
                newbuf[k++] = data[top*w+y*w+x+x0];
            }
        }
        return new Cfont(owner,ww,glyphHeight,newbuf);
    }
    
    protected FontCharSeparator(FontDb p,int w,int h,byte[] buf,byte mark) {
        owner=p;
        this.w=w;
        this.h=h;
        cursor=0;
        data=buf;
        this.mark=mark;
        computeBounds();
        cursor=left;
    }
    
    final private FontDb owner;
}
