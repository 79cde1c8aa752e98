package client;

import java.io.Console;

class UserInputReader implements Runnable {
	private String youSaid;
	String screenName;
	Console cnsl;
	Thread myThread;

	public UserInputReader(String s) {
		screenName = s;
		cnsl = System.console();

		// start thread and call the run method of this class
		myThread = new Thread(this);
		myThread.start();
	}

	@Override
	public void run() {
		while ((youSaid = cnsl.readLine(screenName + ":")) != null) {
			YChatterCLI.sendToAll("MESG " + screenName + ": " + youSaid + "\n");
		}
	 	YChatterCLI.quitAction();
	}
}
