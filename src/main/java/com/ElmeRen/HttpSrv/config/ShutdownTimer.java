package com.ElmeRen.HttpSrv.config;

// Forces the process to exit once 15 seconds have passed.
class ShutdownTimer extends Thread
{
    private final srvConfig config;

    ShutdownTimer(srvConfig config) {
        this.config = config;
    }

	public void run()
	{
		try
		{
			// Interrupting this sleep skips the exit; the empty catch just ends the thread.
			Thread.sleep(15000);
			System.out.println("15 second mark reached, forcing server shutdown");
			System.exit(0);
		}
		catch(Exception e) 
		{}
	}
}
