/*
 * Reads chat lines on a thread started by the constructor, prompting on the console or else
 * reading standard input, and sends each through YChatterCLI.sendToAll.
 */
package client;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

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
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try {
			while ((youSaid = cnsl != null ? cnsl.readLine(screenName + ":") : in.readLine()) != null) {
				YChatterCLI.sendToAll("MESG " + screenName + ": " + youSaid + "\n");
			}
		} catch (IOException e) {
		}
	 	// End of input or a read error triggers the EXIT request.
	 	YChatterCLI.quitAction();
	}
}
