/*
 * Main AWT window of the HTTP server: it loads the servers, shows their messages in one text area,
 * and offers menus and buttons that act on them. The constructor first reads the saved listener
 * choices, registers only the enabled listeners, and then builds the File and Servers menus, three
 * rows of buttons and a host selector. Most buttons act on the context found for the host picked
 * in the selector, kept in currentRoot. One instance is created through getUI or allocateUI. exit
 * saves the shared server properties and the check states of the four listener menu items before
 * the JVM ends.
 */
package com.ElmeRen.HttpSrv;

import com.ElmeRen.HttpSrv.clsLdr.ClassLoaderSupporter;
import com.ElmeRen.HttpSrv.jHttpSrvLogger.DMsg;
import com.ElmeRen.HttpSrv.jHttpSrvLogger.ServerListener;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CheckboxMenuItem;
import java.awt.Choice;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Menu;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.Panel;
import java.awt.TextArea;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

public class startGUI {
    /**
     * Host shown in the selector; it is set to the first entry when the selector is filled, then to
     * each entry the user picks, and is the key each per-context button passes to searchRootContext.
     */
    String currentRoot = null;

    TextArea outputArea = new TextArea(20, 80);
    private CheckboxMenuItem serverEventsItem;
    private CheckboxMenuItem httpRequestsItem;
    private CheckboxMenuItem servletErrorsItem;
    private CheckboxMenuItem serverErrorsItem;
    /**
     * Start-up values from loadSettings that decide which listeners the constructor registers and
     * the initial check state of the matching menu items; after construction the menu items hold
     * the current state, and saveSettings reads those.
     */
    private boolean listenServerMsgs;
    private boolean listenHttpRequests;
    private boolean listenServletErrors;
    private boolean listenServerErrors;
    ServerListener serverMsgListener = new ServerListener() {
        public void messageReceived(DMsg msg) {
            outputArea.append(msg.getMsg() + "\n");
        }
    };

    ServerListener httpRequestListener = new ServerListener() {
        public void messageReceived(DMsg msg) {
            outputArea.append(msg.getServerId() + ":"+msg.getMsg() + "\n");
        }
    };

    private Choice vhostChoice = new Choice();

    /**
     * Appends msg without adding a newline; when t is given, its stack trace is captured into a
     * byte buffer through a PrintStream so it goes to the text area rather than to standard error.
     */
    private void appendLog(String msg, Throwable t) {
        outputArea.append(msg);
        if (t != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            t.printStackTrace(new PrintStream(baos));
            outputArea.append(baos.toString());
        }
    }

    /**
     * A load failure is reported in the text area rather than thrown, and the method always
     * returns true, so the constructor always goes on to build the server menu and the buttons.
     */
    private boolean initServers(Frame frame) {
        try {
            jzHttpSrv.initLoadServers();
        } catch (Exception e) {
            appendLog("Exception doing initLoadServer ", e);
            outputArea.append("Exception in initLoadServers, server might not loaded");
        }
        return true;
    }

    /**
     * Shuts down in this order: unload the server instances, save the shared server properties,
     * then save the GUI choices; an exception in one step skips the steps after it, but the JVM
     * still exits with status 0.
     */
    void exit() {
        try {
            jzHttpSrv.unloadAllServerInstances();
            jzHttpSrv.saveCommonServerProperty();
            saveSettings();
        } catch (Exception e) {
            // exit even if shutdown or saving fails
        }
        System.exit(0);
    }

    /**
     * A key that is absent leaves its flag at the true default, and Boolean parsing gives true
     * only for the text true in any case, so a value such as yes turns that listener off. If the
     * file cannot be opened, the exception is thrown after the defaults are set, so the
     * constructor, which ignores it, starts with all four listeners on.
     */
    private void loadSettings() throws IOException {
        Properties properties = new Properties();
        // every listener is on unless the saved settings say otherwise
        listenHttpRequests=listenServerMsgs=listenServletErrors=listenServerErrors = true;
        FileInputStream fis = new FileInputStream("config/gui.properties");
        try {
            properties.load(fis);
        } finally {
            fis.close();
        }
        String str;
        if ((str = properties.getProperty("ListenToServerMsgs")) != null) {
            listenServerMsgs = (new Boolean(str)).booleanValue();
        }
        try{
        if ((str = properties.getProperty("ListenToHttpRequests")) != null) {
            listenHttpRequests = (new Boolean(str)).booleanValue();
        }
        }catch(Exception e){
        }
        try{
        if ((str = properties.getProperty("ListenToServletErrors")) != null) {
            listenServletErrors = (new Boolean(str)).booleanValue();
        }
        }catch(Exception e){
        }
        try{
        if ((str = properties.getProperty("ListenToServerErrors")) != null) {
            listenServerErrors = (new Boolean(str)).booleanValue();
        }
        }catch(Exception e){
        }
    }
    /**
     * Reads the check state of the four menu items, so it needs the constructor to have created
     * them; the keys match those loadSettings reads, so the choices carry over to the next run.
     */
    private void saveSettings() throws IOException{
        Properties properties = new Properties();
        properties.put("ListenToServerMsgs",new Boolean(serverEventsItem.getState()).toString());
        properties.put("ListenToHttpRequests",new Boolean(httpRequestsItem.getState()).toString());
        properties.put("ListenToServletErrors",new Boolean(servletErrorsItem.getState()).toString());
        properties.put("ListenToServerErrors",new Boolean(serverErrorsItem.getState()).toString());
        FileOutputStream fos = new FileOutputStream("config/gui.properties");
        try {
            properties.save(fos,"UI's state");
        } finally {
            fos.close();
        }
    }
    /**
     * frame is set in the constructor, so this needs getUI or allocateUI to have run first.
     */
    public final void srvShowUI(boolean show){
        if(show)frame.show();
        else frame.hide();
    }
    final Frame frame;
    /**
     * Settings are loaded before the menu items are created, because each item's initial check and
     * each listener's registration come from the listen flags. The frame is made visible only at
     * the end, after every control is added.
     */
    private startGUI() throws Exception{
        try {loadSettings();} catch (Exception ignored){};
        Frame frame = new Frame(jzHttpSrv.getServerVersionString());
        this.frame = frame;
        frame.setSize(400, 240);
        frame.add(outputArea, BorderLayout.CENTER);
        frame.addWindowListener(new WindowCloseListener(this));

        MenuBar menuBar = new MenuBar();
        Menu menu = new Menu("File");
        MenuItem item;
        menu.add(item = new MenuItem("Exit"));
        item.addActionListener(new ExitListener(this));
        menu.add(new MenuItem("-"));
        if(listenHttpRequests)jzHttpSrv.addHttpListener(httpRequestListener);
        menu.add(httpRequestsItem = new CheckboxMenuItem("Show Http Requests",listenHttpRequests));
        httpRequestsItem.addItemListener(new HttpRequestsItemListener(this));
        if(listenServerMsgs) jzHttpSrv.addServerMsgListener(serverMsgListener);
        menu.add(serverEventsItem = new CheckboxMenuItem("Display Server Events",listenServerMsgs));
        serverEventsItem.addItemListener(new ServerEventsItemListener(this));
        // One error listener object serves both servlet errors and server errors, and the same
        // instance goes to both menu item listeners so they work on the same registration.
        ServletErrorListener servletErrorListener = new ServletErrorListener(this);        
        GenServerListener servlet_listener = new GenServerListener(this);
        if(listenServletErrors){
            jzHttpSrv.addServletErrListener(servletErrorListener);
            jzHttpSrv.addServletListener(servlet_listener);
        }
        menu.add(servletErrorsItem = new CheckboxMenuItem("Listen to Servlet Msgs",listenServletErrors));
        servletErrorsItem.addItemListener(new ServletMsgsItemListener(this,servletErrorListener,servlet_listener));
        if(listenServerErrors) jzHttpSrv.addErrorListener(servletErrorListener);
        menu.add(serverErrorsItem = new CheckboxMenuItem("Listen to Server Error Messages",listenServerErrors));
        serverErrorsItem.addItemListener(new ServerErrorsItemListener(this,servletErrorListener));
        menuBar.add(menu);

        Menu serverMenu = new Menu("Servers");
        serverMenu.add(item = new MenuItem("List active servers"));
        item.addActionListener(new ListServersListener(this, frame));
        if (initServers(frame)) {
            final CheckboxMenuItem item2;
            serverMenu.add(
                item2 = new CheckboxMenuItem("Set Autoreload", ClassLoaderSupporter.autoReload)
            );
            // Flips the shared static flag instead of reading the event's state, then sets the
            // check mark to match and saves it; a failed save is only logged, so the flag stays
            // changed for this run.
            item2.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    ClassLoaderSupporter.autoReload = !ClassLoaderSupporter.autoReload;
                    item2.setState(ClassLoaderSupporter.autoReload);
                    try{
                    jzHttpSrv.saveCommonServerProperty();
                    }catch(IOException ex){
                        jzHttpSrv.errorLog("can't save server propertie: autoreload ",ex);
                    }
                }
            });
            final CheckboxMenuItem item3;
            serverMenu.add(
                item3 = new CheckboxMenuItem("Check and throw illegal states", jzHttpSrv.catchIllegalStates)
            );
            // Same pattern of toggling, syncing and saving, applied to the illegal-state check
            // flag.
            item3.addItemListener(new ItemListener() {
                public void itemStateChanged(ItemEvent e) {
                    jzHttpSrv.catchIllegalStates = !jzHttpSrv.catchIllegalStates;
                    item3.setState(jzHttpSrv.catchIllegalStates);
                    try{
                    jzHttpSrv.saveCommonServerProperty();
                    }catch(IOException ex){
                        jzHttpSrv.errorLog("can't save server propertie: check illegal stats ",ex);
                    }
                }
            });

            menuBar.add(serverMenu);
            frame.setMenuBar(menuBar);

            Panel panel = new Panel();
            Button button;
            panel.add(button = new Button("Unload All Servlets"));
            button.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Unloads the servlets of the context found for the selected host only, not
                    // those of every server.
                    jzHttpSrv.unloadServlets(jzHttpSrv.searchRootContext(currentRoot));
                    outputArea.append("All servlets unloaded\n");
                }
            });
            panel.add(clearSessionsButton());
        	// Three rows stacked in a 3 by 1 grid: servlet and session actions, then debug and
        	// reload actions, then the host selector with its JSP and screen controls; the whole
        	// block sits at the bottom of the frame.
        	Panel west=new Panel();
        	west.setLayout(new GridLayout(3,1));
        	west.add(panel);
			
            panel = new Panel();
            panel.add(debugButton());
            panel.add(reloadClassPathButton());
            panel.add(reloadWarsButton());
			west.add(panel);
            panel = new Panel();
            // The selector entries are the keys of the virtual host table at construction time, so
            // hosts added later do not appear.
            Enumeration hosts=jzHttpSrv.getVHostsTbl().keys();
            while(hosts.hasMoreElements()){
                String host=(String)hosts.nextElement();
                vhostChoice.add(host);
            }
            currentRoot = vhostChoice.getSelectedItem();
            vhostChoice.addItemListener(new ItemListener(){
            	public void itemStateChanged(ItemEvent e) {
					currentRoot=(String)e.getItem();
				}
            });
            panel.add(vhostChoice);
            panel.add(button = new Button("unload All JSPs"));
            button.addActionListener(new ActionListener(){
            	public void actionPerformed(ActionEvent e) {
            		// clearJspServlets returns the names it removed, and each one is echoed as the
            		// name followed by removed.
            		Vector ret=jzHttpSrv.searchRootContext(currentRoot).clearJspServlets();
                    for(int i=0;i<ret.size();i++){
                    	outputArea.append((String) ret.elementAt(i)+" removed\n");
                    }
			}
            });
            panel.add(button = new Button("clear screen"));
            button.addActionListener(new ActionListener(){
            	public void actionPerformed(ActionEvent e) {
                    outputArea.setText("");
			}            	
            });
            west.add(panel);
            frame.add(west, BorderLayout.SOUTH);
            frame.setVisible(true);
        }
    }

    /**
     * Rebuilds the class loader of the selected host's context; on failure the full stack trace is
     * shown in the text area.
     */
    private Button reloadClassPathButton() {
        Button button = new Button("Reload classpath");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try{
                    jzHttpSrv.searchRootContext(currentRoot).reloadClassLoader();
                    outputArea.append("Class Path reloaded\n");
                }catch(Exception err){
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
                    err.printStackTrace(new PrintStream(baos));
                    outputArea.append("Error reload Classpath " + baos);
                }
            }
        });
        return button;
    }
    /**
     * Redeploys all wars of the selected context; on failure only the exception's text is shown,
     * without its stack trace.
     */
    private Button reloadWarsButton() {
        Button button = new Button("Reload Wars");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try{
                	jzHttpSrv.searchRootContext(currentRoot).reloadAllWars();
                    outputArea.append("Wars Reloaded\n");
                }catch(Exception err){
                    outputArea.append("Error reload ware " + err);
                }
            }
        });
        return button;
    }
    private Button clearSessionsButton() {
        Button button = new Button("Clear Sessions");
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Unlike the other buttons, this clears the sessions of every server that
                // getServerList returns, whatever host is selected.
                Enumeration servers = jzHttpSrv.getServerList();
                jzHttpSrv s;
                while (servers.hasMoreElements()) {
                    s = (jzHttpSrv)servers.nextElement();
                    s.clearAllHttpSessions();
                }
                outputArea.append("All http sessions cleared\n");
            }
        });
        return button;
    }

    /**
     * The label names the action a click will take: Debug On while debug mode is off and Debug Off
     * while it is on. The handler reads the mode at click time, so it still picks the right branch
     * if the mode was changed elsewhere.
     */
    private Button debugButton() {
        final Button button = new Button("Debug On");
        if (jzHttpSrv.getDebugMode()) {
            button.setLabel("Debug Off");
        }
        button.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (jzHttpSrv.getDebugMode()) {
                    ( (Button)e.getSource()).setLabel("Debug On");
                    jzHttpSrv.setDebugMode(false);
                }
                else {
                    jzHttpSrv.setDebugMode(true);
                    ( (Button)e.getSource()).setLabel("Debug Off");
                }
            }
        });
        return button;
    }

    //Singleton
    private static startGUI instance = null;
    /**
     * Creates the window on the first call and returns the same instance on later calls.
     */
    public final static startGUI getUI() throws Exception{
        if (instance == null) instance = new startGUI();
        return instance;
    }
    /**
     * Creates the single window without returning it; a later call does nothing once an instance
     * exists.
     */
    public final synchronized static void allocateUI() throws Exception{
    	if (instance == null){
    		instance = new startGUI();
    	}
    }
    /**
     * If building the window throws, the stack trace is printed and the JVM exits with status 0.
     */
    public static void main(String[] argv) throws Exception{
    	try {
    		allocateUI();
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(0);
		}
    }    
}
