/*
 * Console variant of the chat client: same HELO/ACPT registration over TCP and the same UDP
 * receive loop, but output goes to standard output and input comes from a UserInputReader thread.
 * outToServer, UDPSocket and MemberList are static so that thread can call sendToAll and
 * quitAction; the constructor and main must set them before the thread starts.
 */
package client;

import common.Message;
import common.Record;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;

public class YChatterCLI {

	Socket clientSocket;
	BufferedReader inFromServer;
	static DataOutputStream outToServer;
	String screenName;
	InetAddress servIPAddr;
	static DatagramSocket UDPSocket;
	/**
	 * Written by the receive loop and read by the input thread; Hashtable methods are
	 * synchronized.
	 */
	static Hashtable<String, Record> MemberList;

	/*
	 * Initialize UDP Socket and HashTable as well as other data members
	 */

	public YChatterCLI(String sn) throws Exception {

		screenName = sn;

		// Each construction replaces the shared static socket and member list.
		UDPSocket = new DatagramSocket();
		MemberList = new Hashtable<>();
	}

	/* Send "EXIT" message to the membership server */

	static void quitAction() {
		try {
			// Called by UserInputReader at end of input; the program exits later, when an EXIT
			// datagram naming this client arrives.
			outToServer.writeBytes("EXIT \n");
		} catch (IOException e) {
			System.out.println("Socket Problems");
		}
	}

	/* Send a message to every member */
	static void sendToAll(String s) {
		byte[] sendData = s.getBytes();
		Enumeration<String> e = MemberList.keys();

		// Send the message to each member
		while (e.hasMoreElements()) {
			String Key = e.nextElement();
			Record member = MemberList.get(Key);
			try {
				// A failed lookup or send is ignored per member so the others still get the
				// message.
				DatagramPacket sendPacket = new DatagramPacket(sendData,
						sendData.length, InetAddress.getByName(member.IP), member.Port);
				UDPSocket.send(sendPacket);
			} catch (IOException e1) {
			}
		}
	}

	public static void main(String[] args) throws Exception {
		String readString;
		byte[] receiveData;

		// If wrong number of parameters complain
		if (args.length != 3) {
			System.out
					.println("Usage: java YChatterCLI <screen Name> <Membership_server_addr> <Membership_server_tcp_port>");
			System.exit(-1);
		}

		/*
		 * Initialize server, address, and port number of the membership server
		 * Connect to the membership server and create in/out streams
		 */

		YChatterCLI app = new YChatterCLI(args[0]);

		app.servIPAddr = InetAddress.getByName(args[1]);
		app.clientSocket = new Socket(args[1], Integer.parseInt(args[2]));
		System.out.println("My Port is: " + app.clientSocket.getLocalPort());
		outToServer = new DataOutputStream(app.clientSocket.getOutputStream());

		app.inFromServer = new BufferedReader(new InputStreamReader(
				app.clientSocket.getInputStream()));

		// Send HELO message
		outToServer.writeBytes("HELO " + app.screenName + " "
				+ InetAddress.getLocalHost().getHostAddress() + " "
				+ app.UDPSocket.getLocalPort() + "\n");
		outToServer.flush();

		// Read response
		readString = app.inFromServer.readLine();
		// Same [\s:] split as the GUI client, so data holds name, IP, port triples.
		Message msg = new Message(readString, "[\\s:]");

		// if accepted add users to memberList
		if (msg.command.equals("ACPT")) {
			// Lists each existing member before joining, skipping this client's own entry.
			for (int i = 0; i < msg.data.length; i += 3) {
				if (!msg.data[i].equals(app.screenName)) {
					Record member = new Record(msg.data[i], msg.data[i + 1],
							Integer.parseInt(msg.data[i + 2]));
					System.out.println(msg.data[i]
							+ " is in the chatroom");
					app.MemberList.put(msg.data[i], member);
				}
			}

			// else exit
		} else if (msg.command.equals("RJCT")) {
			System.out.println("Screen Name already exists: " + msg.data[0]);
			System.exit(0);

		} else {
			System.out.println("Error: Wrong format for screen name: "
					+ msg.data[0]);
			System.exit(-1);
		}
		
		// Started only after ACPT so typed lines go to an already filled MemberList; it runs
		// beside this loop.
		new UserInputReader(app.screenName);

		while (true) {
			receiveData = new byte[2048];
			DatagramPacket receivePacket = new DatagramPacket(receiveData,
					receiveData.length);

			try {
				app.UDPSocket.receive(receivePacket);
			} catch (IOException e1) {
			}
			// getLength() - 1 drops the trailing newline from the sender.
			readString = new String(receivePacket.getData(), 0,
					receivePacket.getLength() - 1);

			msg = new Message(readString, "\\s");

			if (msg.command.equals("MESG")) {
				// Strips "MESG "; the extra \n prints a blank line after each message.
				System.out.println(readString.substring(5) + "\n");
			} else if (msg.command.equals("JOIN")) {
				// Only other names join MemberList; the own JOIN just confirms acceptance.
				if (!msg.data[0].equals(app.screenName)) {
					Record member = new Record(msg.data[0], msg.data[1],
							Integer.parseInt(msg.data[2]));
					app.MemberList.put(msg.data[0], member);
					System.out.println(msg.data[0]
							+ " has joined the chatroom\n");
				} else
					System.out.println(msg.data[0]
							+ " accepted to the chatroom\n");
			} else if (msg.command.equals("EXIT")) {
				// Own EXIT closes both sockets and ends the process, which also stops the input
				// thread.
				if (app.screenName.equals(msg.data[0])) {
					app.UDPSocket.close();
					app.clientSocket.close();
					System.out.println("Good Bye");
					System.exit(0);
				} else {
					app.MemberList.remove(msg.data[0]);
					System.out.println(msg.data[0]
							+ " has left the chatroom\n");
				}
			} else
				System.exit(-1);
		}

	}
}
