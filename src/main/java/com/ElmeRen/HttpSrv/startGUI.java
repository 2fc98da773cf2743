/*
 * Builds and runs the server's AWT control window. One lazily created instance restores log-filter
 * bits from gui.properties and starts the servers through Controler. It waits briefly for the
 * first server, then builds menus and buttons from the current static settings. Listener classes
 * in the package reach its private state through the static accessors at the bottom. Shutdown
 * unloads all servers, saves the server properties and the three log-filter checkbox states, then
 * exits the JVM.
 */
package com.ElmeRen.HttpSrv;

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
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import com.ElmeRen.util.PropertiesStore;
import com.ElmeRen.HttpSrv.clsLdr.LoaderSettings;
import com.ElmeRen.jspCompiler.JspServletLoader;

public class startGUI {

  private final Frame frame;
  /**
   * The log area holds 20 rows by 80 columns and fills the center of the frame. appendLog and
   * logMessage write to it.
   */
  private TextArea logArea = new TextArea(20, 80);
  /**
   * Holds the loader name picked in servletChoice. It stays null until the constructor fills the
   * choice, and stays null if there are no loader names.
   */
  private String selectedName = null;
  private Choice servletChoice = new Choice();
  /**
   * These three items are kept as fields so saveUiState can read their current states at shutdown.
   */
  private CheckboxMenuItem httpRequestsItem;
  private CheckboxMenuItem servletMsgsItem;
  private CheckboxMenuItem serverErrorsItem;

  /**
   * Appends the message, then the full stack trace of ex when one is given. The trace is rendered
   * through an in-memory stream because TextArea only accepts strings.
   */
  private void logMessage(String message, Throwable ex) {
    logArea.append(message);
    if (ex != null) {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ex.printStackTrace(new PrintStream(baos));
      logArea.append(baos.toString());
    }
  }

  /**
   * A startup failure is written to the log area instead of being thrown, and true is still
   * returned, so construction goes on.
   */
  private boolean startServers() {
    try {
      Controler.start();
    } catch (Exception ex) {
      logMessage("Exception doing initLoadServer ", ex);
      logArea.append("Exception in initLoadServers, server might not loaded");
    }

    return true;
  }

  /**
   * The shutdown timer is started before the unloading and saving steps run. Any exception from
   * those steps is printed, and the JVM still exits with status 0.
   */
  private void shutdown() {
    try {
      new ShutdownTimer(this).start();

      jzHttpSrv.unloadAllServerInstances();
      jzHttpSrv.saveStaticProperties();
      saveUiState();
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    System.exit(0);
  }

  /**
   * A missing or unreadable gui.properties throws IOException to the caller; the constructor
   * ignores it. Each key whose value parses as true (case-insensitive, e.g. "TRUE") ORs its bit
   * into Controler.uiLogCTL. A false, missing or other value such as "yes" leaves the bit
   * unchanged and never clears it.
   */
  private void loadUiState() throws IOException {
    Properties p = new Properties();
    FileInputStream in = new FileInputStream(
        ServerConfig.CONFIG_DIR + "gui.properties");
    try {
      p.load(in);
    } finally {
      in.close();
    }

    try {
      String value = p.getProperty("ListenToHttpRequests");
      if (value != null && Boolean.valueOf(value).booleanValue()) {
        Controler.uiLogCTL |= Controler.LOGHTTP;
      }
    } catch (Exception ex) { /* nothing */
    }

    try {
      String value = p.getProperty("ListenToServletMsgs");
      if (value != null && Boolean.valueOf(value).booleanValue()) {
        Controler.uiLogCTL |= Controler.LOGSLT;
      }
    } catch (Exception ex) { /* nothing */
    }

    try {
      String value = p.getProperty("ListenToServerErrors");
      if (value != null && Boolean.valueOf(value).booleanValue()) {
        Controler.uiLogCTL |= Controler.LOGERR;
      }
    } catch (Exception ex) { /* nothing */
    }

  }

  /**
   * Requires that the constructor has built the three checkbox items, since their states are read
   * here. Each state is stored as the string "true" or "false", which loadUiState reads back.
   */
  private void saveUiState() throws IOException {
    Properties p = new Properties();

    p.put("ListenToHttpRequests", new Boolean(httpRequestsItem.getState()).toString());
    p.put("ListenToServletMsgs", new Boolean(servletMsgsItem.getState()).toString());
    p.put("ListenToServerErrors", new Boolean(serverErrorsItem.getState()).toString());

    PropertiesStore.save(p,
        new FileOutputStream(ServerConfig.CONFIG_DIR + "gui.properties"),
        "UI's state");
  }

  public final void setFrameVisible(boolean visible) {
    if (visible == true) {
      this.frame.setVisible(true);
    } else {
      this.frame.setVisible(false);
    }
  }

  /**
   * Every element must be a Throwable, or the cast throws ClassCastException. Each one is logged
   * with its toString as the message.
   */
  private final void logExceptions(Vector exceptions) {
    for (int i = 0; i < exceptions.size(); i++) {
      Throwable ex = (Throwable) exceptions.elementAt(i);
      ServerLogger.logError(ex.toString(),
          ex);
    }
  }

  /**
   * The order matters here. The UI state is loaded before the checkboxes read uiLogCTL, and the
   * instance is published before the servers start so appendLog output reaches the log area. The
   * menus are built only after the wait for the first server.
   */
  private
  startGUI() throws Exception {
    try {
      loadUiState();
    } catch (Exception ex) { /* ignore */
    }

    Frame frame = new Frame(jzHttpSrv.getVersion());
    this.frame = frame;
    frame.setSize(400, 240);

    frame.add(logArea, "Center");
    // Setting instance here, before getInstance returns, lets appendLog write lines during server
    // startup.
    instance = this;

    if (startServers() == false) {
      return;
    }
    // The servers start on a thread of their own: wait (5 s at most) for the first listener, so
    // the loaders and the settings read with them are there for the menus and the choice below.
    for (int i = 0; i < 50 && jzHttpSrv.getServerCount() == 0; i++) {
      Thread.sleep(100);
    }

    frame.addWindowListener(new ExitWindowListener(this));
    MenuBar menuBar = new MenuBar();
    Menu fileMenu = new Menu("File");
    MenuItem exitItem = new MenuItem("Exit");
    exitItem.addActionListener(new ExitActionListener(this));
    fileMenu.add(exitItem);
    fileMenu.add(new MenuItem("-"));
    MenuItem s = new MenuItem("Hide UI");
    s.addActionListener(new HideUiListener(this));
    fileMenu.add(s);
    fileMenu.add(new MenuItem("-"));

    // Each log-filter checkbox starts checked when its bit in uiLogCTL is set. For example, with
    // uiLogCTL holding only LOGERR, only the server-errors item starts checked.
    httpRequestsItem = new CheckboxMenuItem(
        "Show Http Requests", (Controler.uiLogCTL & Controler.LOGHTTP) != 0);
    httpRequestsItem.addItemListener(new UiLogBit1Listener(this));
    fileMenu.add(httpRequestsItem);

    servletMsgsItem = new CheckboxMenuItem(
        "Listen to Servlet Msgs", (Controler.uiLogCTL & Controler.LOGSLT) != 0);
    servletMsgsItem.addItemListener(new UiLogBit2Listener(this));
    fileMenu.add(servletMsgsItem);

    serverErrorsItem = new CheckboxMenuItem(
        "Listen to Server Error Messages", (Controler.uiLogCTL & Controler.LOGERR) != 0);
    serverErrorsItem.addItemListener(new UiLogBit4Listener(this));

    fileMenu.add(serverErrorsItem);
    fileMenu.add(new MenuItem("-"));
    CheckboxMenuItem logErrorItem = new CheckboxMenuItem("Log Server Error to file",
        jzHttpSrv.logErrorMessages);
    logErrorItem.addItemListener(new ErrorLogFileToggleListener(this));

    fileMenu.add(logErrorItem);
    CheckboxMenuItem logHttpItem = new CheckboxMenuItem("Log Http Msg to file",
        jzHttpSrv.logHttpMessages);
    logHttpItem.addItemListener(new HttpLogFileToggleListener(this));

    fileMenu.add(logHttpItem);

    CheckboxMenuItem reloadItem = new CheckboxMenuItem("Allow Http Log ",
        LoaderSettings.allowHttpLog);

    reloadItem.addItemListener(new AllowHttpLogToggle(this, reloadItem));
    fileMenu.add(reloadItem);


    CheckboxMenuItem preloadItem = new CheckboxMenuItem("Pre Load Wars",
        LoaderSettings.preloadWars);

    preloadItem.addItemListener(new PreLoadWarsToggle(this, preloadItem));
    fileMenu.add(preloadItem);

    fileMenu.add(new MenuItem("-"));
    MenuItem clientLoggerSetterItem = new MenuItem("Set Custom Http logger");
    clientLoggerSetterItem.addActionListener(new LoggerDialogOpener(this));
    fileMenu.add(clientLoggerSetterItem);

    menuBar.add(fileMenu);

    Menu servers = new Menu("Servers");
    MenuItem listItem = new MenuItem("List active servers");
    listItem.addActionListener(new ListServersListener(this, frame));
    servers.add(listItem);

    servers.add(new MenuItem("-"));
    CheckboxMenuItem autoreloadItem = new CheckboxMenuItem("Set Autoreload",
        LoaderSettings.checkModified);
    autoreloadItem.addItemListener(new AutoreloadItemListener(this, autoreloadItem));
    servers.add(autoreloadItem);
    CheckboxMenuItem beanAutoreloadItem = new CheckboxMenuItem(
        "Set Autoreload jsp bean",
        LoaderSettings.jspBeanAutoReload);

    beanAutoreloadItem.addItemListener(new BeanAutoreloadItemListener(this, beanAutoreloadItem));
    servers.add(beanAutoreloadItem);

    CheckboxMenuItem encryptItem = new CheckboxMenuItem(
        "Encrypt password",
        jzHttpSrv.encPassword);

    encryptItem.addItemListener(new EncryptPasswordItemListener(this, encryptItem));
    servers.add(encryptItem);

    CheckboxMenuItem illegalStateCheckItem = new CheckboxMenuItem(
        "Check and throw illegal states",
        jzHttpSrv.checkIllegalStates);
    illegalStateCheckItem.addItemListener(new IllegalStatsToggleListener(this, illegalStateCheckItem));

    servers.add(illegalStateCheckItem);

    CheckboxMenuItem dynIncStaticToggleItem = new CheckboxMenuItem(
        "Allow Bynamic Include of staticly included pages ",
        JspServletLoader.enabled);
    dynIncStaticToggleItem.addItemListener(new DynIncStaticToggleListener(this, dynIncStaticToggleItem));
    servers.add(dynIncStaticToggleItem);

    CheckboxMenuItem lowResourceCompileItem = new CheckboxMenuItem(
        "Low resource compile ",
        JspCompiler.lowResourceCompile);
    lowResourceCompileItem.addItemListener(new LowResourceCompileToggleListener(this, lowResourceCompileItem));
    servers.add(lowResourceCompileItem);

    // The checkbox shows the inverse of forceUnicode: it is checked when forceUnicode is false.
    CheckboxMenuItem forceUnicodeToggleItem = new CheckboxMenuItem(
        "Force Locale based String encoding",
        !jzHttpSrv.forceUnicode);
    forceUnicodeToggleItem.addItemListener(new ForceUnicodeToggleListener(this, forceUnicodeToggleItem));
    servers.add(forceUnicodeToggleItem);

    CheckboxMenuItem useContentEncodingItem = new CheckboxMenuItem(
        "Force use content-encoding to decode URL",
        jzHttpSrv.useContentEncoding);
    useContentEncodingItem.addItemListener(new ContentEncodingToggleListener(this, useContentEncodingItem));
    servers.add(useContentEncodingItem);

    CheckboxMenuItem jspLineNumberToggleItem = new CheckboxMenuItem(
        "Show Jsp line # in Jsp Exception ",
        LoaderSettings.wrapJspException);
    jspLineNumberToggleItem.addItemListener(new JspLineNumberToggleListener(this, jspLineNumberToggleItem));
    servers.add(jspLineNumberToggleItem);


    menuBar.add(servers);

    Menu j2ee = new Menu("J2EE");
    MenuItem restartJndiItem = new MenuItem("Restart JNDI");
    restartJndiItem.addActionListener(new RestartJndiListener(this));

    j2ee.add(restartJndiItem);
    menuBar.add(j2ee);

    frame.setMenuBar(menuBar);
    Panel buttons = new Panel();
    Button reinit = new Button("Unload Servlet/JSP");
    reinit.addActionListener(new ReinitListener(this));
    buttons.add(reinit);

    buttons.add(createClearSessionsButton());
    buttons.add(createClearCacheButton());

    Panel allButons = new Panel();
    // Three rows: unload, clear sessions and clear cache; then debug, reload classpath and reload
    // wars; then the loader choice, free-jar-buffer and clear screen.
    allButons.setLayout(new GridLayout(3, 1));
    allButons.add(buttons);

    buttons = new Panel();
    buttons.add(createDebugButton());
    buttons.add(createReloadClasspathButton());
    buttons.add(createReloadWarsButton());
    allButons.add(buttons);
    buttons = new Panel();

    // The choice is filled once, here, after the servers started; loader names that appear later
    // are not added.
    Enumeration wars = jzHttpSrv.getLoaderNames();
    while (wars.hasMoreElements()) {
      String name = (String) wars.nextElement();
      servletChoice.add(name);
    }
    // Choice selects its first added item, so this is the first loader name, or null when no names
    // were added.
    selectedName = servletChoice.getSelectedItem();
    servletChoice.addItemListener(new ChoiceListener(this));
    buttons.add(servletChoice);

    Button flushBut = new Button("Free Jar buf");
    flushBut.addActionListener(new FlushListener(this));
    buttons.add(flushBut);
    reinit = new Button("clear screen");
    reinit.addActionListener(new ClearLogListener(this));
    buttons.add(reinit);
    allButons.add(buttons);
    frame.add(allButons, "South");
    frame.setVisible(true);
  }

  private Button createReloadClasspathButton() {
    Button reloadClasspathButton = new Button("Reload classpath");
    reloadClasspathButton.addActionListener(new ReloadClasspathListener(
        this));
    return reloadClasspathButton;
  }

  private Button createReloadWarsButton() {
    Button reloadWarButton = new Button("Reload Wars");
    reloadWarButton.addActionListener(new ReloadWareListener(this));
    return reloadWarButton;
  }

  private Button createClearSessionsButton() {
    Button clearSessionsButton = new Button("Clear Sessions");
    clearSessionsButton.addActionListener(new ClearSessionsListener(this));
    return clearSessionsButton;
  }

  private Button createClearCacheButton() {
    Button clearCacheButton = new Button("Clear Cache");
    clearCacheButton.addActionListener(new ClearCacheListener(this));
    return clearCacheButton;
  }

  /**
   * The label names the action a click performs. It reads "Debug Off" when debug mode is already
   * on.
   */
  private Button createDebugButton() {
    Button debugButton = new Button("Debug On");
    if (ServerLogger.isDebugMode()) {
      debugButton.setLabel("Debug Off");
    }
    debugButton.addActionListener(new DebugToggleListener(this));
    return debugButton;
  }

  /**
   * Lines that arrive before the constructor publishes the instance are dropped.
   */
  final static void appendLog(String line) {
    if (instance != null) {
      instance.logArea.append(line);
    }
  }

  private static startGUI instance = null;

  /**
   * Synchronized so concurrent callers create at most one window. Later calls return the existing
   * instance.
   */
  public final static
  synchronized startGUI getInstance() throws Exception {
    if (instance == null) {
      instance = new startGUI();
    }
    return instance;
  }

  /**
   * Any failure while building the window is printed, and the JVM exits with status 0.
   */
  public static void main(String[] args) throws Exception {
    try {
      startGUI.getInstance();
    } catch (Exception ex) {
      ex.printStackTrace();
      System.exit(0);
    }
  }

  /**
   * These package-level static accessors let the listener classes reach the private members.
   */
  static void shutdownGui(startGUI gui) {
    gui.shutdown();
  }

  static Frame getFrame(startGUI gui) {
    return gui.frame;
  }

  static TextArea getLogArea(startGUI gui) {
    return gui.logArea;
  }

  static void logGuiExceptions(startGUI gui, Vector exceptions) {
    gui.logExceptions(exceptions);
  }

  static String getSelectedName(startGUI gui) {
    return gui.selectedName;
  }

  /**
   * Returns the name it was given, so a caller can store and use the value in one expression.
   */
  static String setSelectedName(startGUI gui, String name) {
    gui.selectedName = name;
    return name;
  }
}
