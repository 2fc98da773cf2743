/*
 * Reads a tag library descriptor into the inherited TagLibraryInfo fields. parse runs the reader
 * through AttributeParser, takes the first taglib node and walks its keys, accepting both the
 * older and the hyphenated element names. Tag elements become TagInfo objects through parseTag and
 * parseAttributes, and listener classes are loaded through the DelegatingClassLoader.
 * SourceLocation support pairs the file name recorded by parse with a line count that only
 * advanceLine moves.
 */
package com.ElmeRen.jspCompiler;

import com.ElmeRen.HttpSrv.ServerLogger;
import com.ElmeRen.HttpSrv.clsLdr.DelegatingClassLoader;
import com.ElmeRen.util.AttributeParser;
import com.ElmeRen.util.NodeList;
import com.ElmeRen.util.NodeMap;
import com.ElmeRen.util.SourceLocation;

import java.io.IOException;
import java.io.Reader;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.servlet.jsp.tagext.TagAttributeInfo;
import javax.servlet.jsp.tagext.TagExtraInfo;
import javax.servlet.jsp.tagext.TagInfo;
import javax.servlet.jsp.tagext.TagLibraryInfo;

final public class TldLibraryInfo extends TagLibraryInfo implements SourceLocation {
    /**
     * Starts at zero and is not reset by parse, so describe reports however many advanceLine calls
     * this instance has had.
     */
    private int lineNumber=0;
    private String fileName;
    public final void advanceLine() { ++lineNumber; }

    /**
     * Before any parse call, fileName is null and shows as "null".
     */
    public final String describe() { return " file "+fileName+" line "+lineNumber; }

    private DelegatingClassLoader classLoader; // loads TagExtraInfo and listener classes

    public TldLibraryInfo(String prefix,String uri,DelegatingClassLoader loader) {
        super(prefix,uri);
        classLoader=loader;
    }

    // when listeners is given, only the listener classes are collected and tags are skipped
    public final void parse(Reader reader,String fileName,Hashtable listeners) throws IOException, ParseException,
            ClassNotFoundException {
        this.fileName=fileName;
        AttributeParser parser=new AttributeParser(reader,fileName,false);
        NodeMap ntree=parser.parse();
        // An empty tree, a missing taglib element or an empty taglib list returns before any field
        // or the tags array is touched. After that, only the first taglib node is read.
        if(ntree==null) return;
        NodeList taglib=ntree.getNode("taglib");
        if(taglib==null) return;
        if(taglib.size()==0) return;
        NodeMap n=taglib.getFirst();
        Enumeration keys=n.keys();

        Vector tags=new Vector();

        while(keys.hasMoreElements()){
            String t=(String)keys.nextElement();
            // The old and hyphenated spellings write the same field; if both appear, whichever key
            // the enumeration yields last wins.
            if(t.equals("shortname")) {
                shortname=n.getValue("shortname");
            } else
            if(t.equals("short-name")) {
                shortname=n.getValue("short-name");
            } else
            if(t.equals("tlibversion")) {
                tlibversion=n.getValue("tlibversion");
            } else
            if(t.equals("tlib-version")) {
                tlibversion=n.getValue("tlib-version");
            } else
            if(t.equals("jspversion")) {
                jspversion=n.getValue("jspversion");
            } else
            if(t.equals("jsp-version")) {
                jspversion=n.getValue("jsp-version");
            } else
            if(t.equals("urn")) {
                urn=n.getValue("urn");
            } else
            if(t.equals("uri")) {
                uri=n.getValue("uri");
            } else
            if(t.equals("info")) {
                info=n.getValue("info");
            } else
            if(t.equals("tag")) {
                // With a listeners table, tag nodes are never parsed, so tags stays empty and
                // this.tags ends up null below.
                if( listeners != null ) {
                    // disabled if we are only interested in listeners
                } else {
                    // The tag branch handles every node of the tag NodeList in one pass.
                    NodeList tagnodes=n.getNode("tag");
                    if(tagnodes!=null) {
                        for(int i1=0; i1<tagnodes.size(); i1++) {
                            tags.addElement(parseTag(tagnodes.getNode(i1)));
                        }
                    }
                }
            } else
            if(t.equals("description"))
                n.getValue("description");
            else
            if(t.equals("display-name")) {
            } else
            if (t.equals("listener")) {
                // Only the first listener node is read. Its class is loaded whether or not
                // listeners is given, so a loading failure stops parse.
                NodeMap listener = n.getNode("listener").getNode(0);
                String className = listener.getValue("listener-class");
                // load the listener class
                classLoader.loadClass(className);

                // The table serves as a set of class names, so a repeated listener class keeps one
                // entry.
                if( listeners != null ){
                    // register the listener class name
                    listeners.put(className,"");
                }
            } else {

                // Unknown elements are logged and skipped, never fatal.
                ServerLogger.logError("Warning: taglib uri "+uri+": unknown token "+t,null);
            }
        }
        // With no parsed tags, this.tags is null rather than a zero-length array; otherwise the
        // TagInfo objects are copied in the order they were added.
        if(tags.size()==0) {
            this.tags=null;
        } else {
            this.tags=new TagInfo[tags.size()];
            for(int i1=0; i1<tags.size(); i1++) {
                this.tags[i1]=(TagInfo)tags.elementAt(i1);
            }
        }
    }

    /**
     * Builds one TagInfo from a tag node, or returns null for a null node. Values are trimmed, and
     * the old and hyphenated names fill the same local.
     */
    private final TagInfo parseTag(NodeMap n) throws ParseException {
        String name=null;
        String tagclass=null;
        String teiclass=null;
        String bodycontent=null;
        String info=null;
        TagAttributeInfo attrs[];
        if(n==null) return null;
        Hashtable attributes=new Hashtable();
        Enumeration keys=n.keys();
        while(keys.hasMoreElements()){
            String t=(String)keys.nextElement();
            if(t.equals("name")) {
                name=n.getValue("name").trim();
            } else
            if(t.equals("tagclass")) {
                tagclass=n.getValue("tagclass").trim();
            } else
            if(t.equals("tag-class")) {
                tagclass=n.getValue("tag-class").trim();
            } else
            if(t.equals("teiclass")) {
                teiclass=n.getValue("teiclass").trim();
            } else
            if(t.equals("tei-class")) {
                teiclass=n.getValue("tei-class").trim();
            } else
            if(t.equals("info")) {
                info=n.getValue("info").trim();
            } else
            if(t.equals("bodycontent")) {
                bodycontent=n.getValue("bodycontent").trim();
            } else
            if(t.equals("body-content")) {
                bodycontent=n.getValue("body-content").trim();
            } else
            if(t.equals("attribute")) {
                NodeList nn=n.getNode("attribute");
                parseAttributes(nn,attributes);
            } else
            if(t.equals("description")) {
                // ignored
            } else
                ServerLogger.logError("taglib uri "+uri+": unknown token "+t,null);
        }
        // Attributes come from a Hashtable keyed by name. A duplicate name keeps the last entry,
        // the array order follows the table's enumeration rather than the descriptor, and no
        // attributes gives null.
        attrs=null;
        int size=attributes.size();
        if(size >0) {
            attrs=new TagAttributeInfo[size];
            int i=0;
            for (Enumeration e=attributes.elements() ; e.hasMoreElements() ;) {
                attrs[i++]=(TagAttributeInfo)e.nextElement();
            }
        }


        TagExtraInfo teiinst=null;
        // A TagExtraInfo class that cannot be loaded, for any reason, surfaces as a ParseException
        // at offset 0, and the loader's exception is dropped.
        if(teiclass!=null) {
            Class teiclazz=null;
            try {
                teiclazz=classLoader.loadClass(teiclass);
            } catch(Exception e) {
            }
            if(teiclazz==null) {
                throw new ParseException("taglib uri "+uri+": Can't find TagExtraInfo class "+teiclass,0);
            }

            try {
                // newInstance needs an accessible no-argument constructor. Any failure is logged
                // with its cause and then rethrown as a ParseException.
                teiinst=(TagExtraInfo)teiclazz.newInstance();
            } catch(Exception e) {
                ServerLogger.logError("taglib uri "+uri+": Can't creat tagExtraInfo instance ",e);
                throw new ParseException("taglib uri "+uri+": Can't creat tagExtraInfo instance ",0);
            }
        }

        // The TagInfo is created first and then handed to the TagExtraInfo through setTagInfo,
        // which links the two both ways.
        TagInfo t=new TagInfo(name,tagclass,bodycontent,info,this,teiinst,attrs);
        if(teiinst!=null) teiinst.setTagInfo(t);
        return t;
    }

    /**
     * Adds one TagAttributeInfo per attribute node to attributes, keyed by name. required and
     * rtexprvalue are true only for the exact trimmed values "true" or "yes"; any other value, or
     * none, gives false. Keys other than name, required, rtexprvalue and type are ignored here,
     * whereas parseTag logs them.
     */
    private final void parseAttributes(NodeList nn,Hashtable attributes) {
        if(nn==null) return;
        for(int i=0; i<nn.size(); i++) {
            NodeMap n=nn.getNode(i);
            String name=null;
            boolean required=false;
            boolean rtexprvalue=false;
            String type=null;
            Enumeration keys=n.keys();
            while(keys.hasMoreElements()){
                String t=(String)keys.nextElement();
                if(t.equals("name")) {
                    name=n.getValue("name").trim();
                } else
                if(t.equals("required")) {
                    String r=n.getValue("required").trim();
                    if(r.equals("true") ||
                            r.equals("yes")) {
                        required=true;
                    }
                } else
                if(t.equals("rtexprvalue")) {
                    String r=n.getValue("rtexprvalue").trim();
                    if(r.equals("true") ||
                            r.equals("yes")) {
                        rtexprvalue=true;
                    }
                } else
                if(t.equals("type")) {
                    type=n.getValue("type").trim();
                }
            }
            // Hashtable takes no null key, so an attribute node without a name makes this put
            // throw NullPointerException.
            attributes.put(name,new TagAttributeInfo(name,required,type,rtexprvalue));
        }
    }
}
