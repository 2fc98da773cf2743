package com.ElmeRen.HttpSrv;

import java.net.Socket;

/**
 * Worker thread that sleeps until assign() hands it a socket, serves that one connection, then
 * returns itself to the pool.
 */
public final class HttpsWorker extends ContextThread {
private final ThreadPool pool;
private Socket socket;

public void run() {

    //  Idle loop: wait until a socket is assigned, then handle it.
    while (true) {
        try {

            synchronized (this) {
                while (!ready)
                    wait();
                ready = false;
            }
            // A null socket is the stop signal from halt(), and it ends the thread instead of
            // going back to the pool.
            if (socket == null) {
                return;
            }
            socket.setTcpNoDelay(Controler.tcpNoDelay);

            if (Controler.soTimeout > 0) {
                socket.setSoTimeout(Controler.soTimeout);
            }
            RequestInfo.setSocketOf(requestInfo, socket);
            super.context.handle(requestInfo, socket.getInputStream(),
                socket.getOutputStream(), null);

            closeSocket();

        }
        catch (Throwable e) {
            if (ServerLogger.isDebugMode())
                ServerLogger.logError("HttpsWorker.rootrun(): ", e);
            closeSocket();
        }
        //  Return ourselves to the pool.
        ThreadPool.releaseThread(pool, this);
    }
}
/**
 * Serves the socket on the caller's thread, not the worker thread, and never releases this worker
 * to the pool.
 */
public void serve( Socket clientSocket, int port ){
       
    socket = clientSocket;
    requestInfo.setServerPort(port);

    try{
        socket.setTcpNoDelay(Controler.tcpNoDelay);

        if (Controler.soTimeout > 0) {
            socket.setSoTimeout(Controler.soTimeout);
        }
        RequestInfo.setSocketOf(requestInfo, socket);
        super.context.handle(requestInfo, socket.getInputStream(),
            socket.getOutputStream(),  null);

        closeSocket();
    }
    catch( Throwable e ){
        if (ServerLogger.isDebugMode())
            ServerLogger.logError("HttpsWorker.rootrun(): ", e);
        closeSocket();
    }
}

/**
 * Sets the socket and server port before raising ready, so the woken run loop sees them.
 */
public final void assign(Socket newSocket, int port) { 
    socket = newSocket;
    requestInfo.setServerPort(port);
    synchronized (this) {
        ready = true;
        notify();
    }
}
HttpsWorker(ThreadPool pool, StringSource schemeSource, int id) {
    super(jzHttpSrv.getLoaderFactory(), null, null, "Worker" + id, null);
    requestInfo = new RequestInfo(schemeSource);
    this.pool = pool;
}
/**
 * Closes any current socket, then assigns null so run() returns, and waits for the thread to end.
 */
void halt() {
    closeSocket();
    assign(null, -1);
    try {
        join();
    }
    catch (Exception E) {
        ServerLogger.logError("HttpsWorker.stop(): ", E);
    }
}
private boolean ready = false;
private final RequestInfo requestInfo;
/**
 * On a null socket the close failure is caught too, so calling this twice does no harm.
 */
private final void closeSocket() {
    try {
        socket.close();
    }
    catch (Exception ignored) {
    }
    socket = null;
}
}
