/*
 * Servlet that serves a hit counter as a GIF. Each request reads the caller's count from
 * data/counter/<username>.txt as one int and adds one. It renders the number through counterGif
 * into the response with the requested colours, then writes the new count back. The read, render
 * and write run inside synchronized(this), so requests to one instance don't interleave their
 * counter updates.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class gifCounter extends HttpServlet {
    ServletConfig m_config;
    final private counterGif counter;
    
    public gifCounter() {
        super();
        // Building counterGif loads the font resource once per servlet instance.
        counter = new counterGif(this);
    }
    
    /**
     * A relative path, resolved against the process's working directory.
     */
    public String COUNTBASE="data/counter";

    
    public void init(ServletConfig config) throws ServletException { 
    	super.init(config); 
    }
    public void destroy() {}

    public void doGet(HttpServletRequest request, HttpServletResponse response)
        throws ServletException,
        IOException {
        response.setContentType("image/gif"); 
        ServletOutputStream out;
        out = response.getOutputStream();
        
        String username;
        username = request.getParameter("username");
        // keep the counter file inside COUNTBASE
        if (username != null)
            username = new File(username).getName();
        
        String fgcolorstring = request.getParameter("fgcolor");
        int fgcolor = 0xffffff;
        if (fgcolorstring != null)
            fgcolor = 
                Integer.parseInt(fgcolorstring,16);

        String bgcolorstring = request.getParameter("bgcolor");
        int bgcolor = 0x000000;
        if (bgcolorstring != null)
            bgcolor = 
                Integer.parseInt(bgcolorstring,16);

        String transparentstring = request.getParameter("transparent");
        boolean transparent = false;
        // Any value, even an empty one, turns transparency on.
        if (transparentstring != null)
            transparent = true;

        int count = 0;
        
        // find counter value
  
        synchronized (this) {
        try {
            try {
                File f;
                // A null username is concatenated as "null", giving null.txt.
                f = new File(COUNTBASE+"/"+username+".txt");
                DataInputStream is =
                    new DataInputStream(
                        new FileInputStream(f)
                        );
                try {
                    count = is.readInt();
                } finally {
                    is.close();
                }
            } catch (Exception e) {
            }
            // A missing or unreadable file leaves count at 0, so the first hit shows 1.
            count++;
  
          
            counter.makeGif(Integer.toString(count),out,fgcolor,bgcolor,transparent);
  
            // The count is saved only after makeGif returns, so a failed render keeps the old
            // value.
            File f = new File(COUNTBASE+"/"+username+".txt");
            DataOutputStream os =
                new DataOutputStream(
                    new FileOutputStream(f)
                    );
            os.writeInt(count);
            os.close();
        
        } catch (Exception e) {
            e.printStackTrace();
        }
        }
        
    }

    public void doPost(HttpServletRequest request, HttpServletResponse response)
        throws ServletException,
        IOException {
        doGet(request, response);
    }
}
