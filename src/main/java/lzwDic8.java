/**
 * Word dictionary for algorithm LZW.
 *
 */
public class lzwDic8 {
    
    /*********************************************************************************************************
     PRIVATE DATA
     ********************************************************************************************************/
    
    /**
     * The dictionary, its entries are byte arrays.
     */
    private byte[][] entries;
    
    /**
     * Amount of entries in the dictionary.
     */
    private int size;

    /*********************************************************************************************************
     CONCTRUCTOR
     ********************************************************************************************************/
    
    /**
     * Constructor.
     * @param m    Base for the byte arrays. Must be 8.
     */
    public lzwDic8(
      final int m
    ) {
        super();
        
        // 4096 slots match the 12-bit GIF code limit. Codes 0 to 255 are single bytes, and 256 and
        // 257 are the clear and end codes.
        this.entries = new byte[4096][];
        
        if(m != 8) {
            throw new IllegalArgumentException("size must be < 8");
        }
        
        // creates the basic entries from the base type
        this.size = 1 << m;
        
        // Every single-byte word is present, so a one-byte lookup always succeeds at its own
        // index.
        for(int i = 0; i < size; ++i) { 
            this.entries[i]    = new byte[1];
            this.entries[i][0] = (byte)i;
        }
        // codes 256 and 257 are reserved
        ++this.size;
        ++this.size;
    }
    
    /*********************************************************************************************************
     UTILS
     ********************************************************************************************************/
    
    /**
     * checks if two byte arrays are same.
     * @param a  Byte array.
     * @param b  Byte array.
     * @param n  Amount of data to compare (starting by the beginning).
     * @return  True if same.
     */
    protected boolean isSame(
      final byte[] a,
      final byte[] b,
      final int    n   
    ) {
        // for each byte
        for(int i = 0; i < n; ++i) {
            // compare both bytes
            if(a[i] != b[i]) {
                return false; // false
            }
        }
        // same arrays
        return true;
    }
    
    /**
     * Finds the index of a word in the dictionary.
     * @param text  Byte array with the word to find.
     * @param n     Size of the byte array.
     * @return  The index of the word, or -1 if not found.
     */
    public int findDicEntry(
      final byte[]  text,
      final int     n,
      final int     base
    ) {
        // for each entry in the dictionary 
        for(int i = 0; i < this.size; ++i) {
            // Slots 256 and 257 are never matched. They stay null, since a reset restarts new
            // words at 258.
            if( i == 256 ) continue;
            if( i == 257 ) continue;
            // if same lenght
            if(this.entries[i].length == n) { 
                // if equal
                if(this.isSame(this.entries[i], text, n)) { 
                    // Each lookup scans all entries in order, so cost grows with the dictionary
                    // size.
                    return i;
                }
            }
        }
        // not equal any 
        return -1;
    }
    
    /**
     * Add an entry to the dictionary.
     * @param text  Word.
     * @param n     Length of the word.
     * @return return true if dictionary is reset.
     */
    public boolean addDicEntry(
      final byte[] text,
      final int    n,
      final int    base
    ) {
        // if over the max size of the dictionary
        if(this.size > 4094) {
            // Once size exceeds 4094, the table drops back to 258 entries (the 256 base words and the
            // two reserved codes) and the new word is not stored. Returning true tells the caller
            // to restart with 9-bit codes.
            this.size=258;
            return true;
        }
        
        // sets the word
        this.entries[this.size] = new byte[n];
        
        // for each byte
        for(int i = 0; i < n; ++i) {
            this.entries[this.size][i] = text[i];
        }
        
        // adds the entry size
        ++this.size;
        return false;
    }
    
}
