/*
 * Swing chat client that registers with a membership server over TCP and chats with the other
 * members over UDP. main connects, sends HELO with the local IP and UDP port, and fills MemberList
 * from the ACPT reply. It then loops on datagrams: MESG is displayed, JOIN adds a member, and EXIT
 * removes one or, for its own name, closes both sockets and ends the process. Entered text goes
 * out as MESG to every listed member.
 */
package client;

import common.Message;
import common.Record;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class YChatter extends JFrame {
	JTextField enter;
	JTextArea display;
	JButton quitButton;
	Socket clientSocket;
	BufferedReader inFromServer;
	DataOutputStream outToServer;
	String screenName;
	InetAddress servIPAddr;
	DatagramSocket UDPSocket;
	/**
	 * Other members keyed by screen name; this client's own name is never added, and a repeated
	 * name replaces the earlier record.
	 */
	Hashtable<String, Record> MemberList;

	/* Initialize GUI, UDP socket and member list */

	public YChatter(String sn) throws Exception {
		super(sn);
		screenName = sn;

		Container c = getContentPane();

		enter = new JTextField();
		// Kept disabled until main has opened the server streams.
		enter.setEnabled(false);
		enter.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Echoed locally because MemberList excludes this client, so its own datagram
				// never comes back.
				display.append(screenName + ": " + e.getActionCommand() + "\n");
				sendToAll("MESG " + screenName + ": " + e.getActionCommand()
						+ "\n");
			}
		});

		c.add(enter, BorderLayout.NORTH);

		display = new JTextArea(40, 20);
		c.add(new JScrollPane(display), BorderLayout.CENTER);

		quitButton = new JButton("EXIT");
		quitButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				System.out.println("Quit Pressed");
				quitAction();
			}
		});

		c.add(quitButton, BorderLayout.SOUTH);

		setSize(400, 350);
		show();

		// Bound to a free port, which HELO advertises so other members can reach this client.
		UDPSocket = new DatagramSocket();
		MemberList = new Hashtable<>();
	}

	private void quitAction() {
		try {
			// Only asks the server to remove this client; the process keeps running until an EXIT
			// datagram with its own name arrives.
			outToServer.writeBytes("EXIT \n");
		} catch (IOException e) {
			System.out.println("Socket Problems");
		}
	}

	/* Send a message to every member and clear the input field */
	private void sendToAll(String s) {
		byte[] sendData = s.getBytes();
		Enumeration<String> e = MemberList.keys();

		// Send the message to each member
		while (e.hasMoreElements()) {
			String Key = e.nextElement();
			Record member = MemberList.get(Key);
			try {
				// Each member's IP string is resolved per send; a failure is ignored so the
				// remaining members still receive the message.
				DatagramPacket sendPacket = new DatagramPacket(sendData,
						sendData.length, InetAddress.getByName(member.IP), member.Port);
				UDPSocket.send(sendPacket);
			} catch (IOException e1) {
			}
		}
		enter.setText("");
	}

	public static void main(String[] args) throws Exception {
		String readString;
		byte[] receiveData;

		// If wrong number of parameters complain
		if (args.length != 3) {
			System.out
					.println("Usage: java YChatter <screen Name> <Membership_server_addr> <Membership_server_tcp_port>");
			System.exit(-1);
		}

		/*
		 * Initialize server, address, and port number of the membership server
		 * Connect to the membership server and create in/out streams
		 */

		YChatter app = new YChatter(args[0]);

		// JFrame hides on close by default, so closing the window only sends EXIT and the receive
		// loop later ends the process.
		app.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				app.quitAction();
			}
		});

		app.servIPAddr = InetAddress.getByName(args[1]);
		app.clientSocket = new Socket(args[1], Integer.parseInt(args[2]));
		System.out.println("My Port is: " + app.clientSocket.getLocalPort());
		app.outToServer = new DataOutputStream(app.clientSocket
				.getOutputStream());

		app.inFromServer = new BufferedReader(new InputStreamReader(
				app.clientSocket.getInputStream()));

		// Enable text field
		app.enter.setEnabled(true);

		// Send HELO message
		app.outToServer.writeBytes("HELO " + app.screenName + " "
				+ InetAddress.getLocalHost().getHostAddress() + " "
				+ app.UDPSocket.getLocalPort() + "\n");
		app.outToServer.flush();

		// Read response
		readString = app.inFromServer.readLine();
		// Splitting on whitespace and colons makes data a flat run of name, IP and port tokens.
		Message msg = new Message(readString, "[\\s:]");

		// if accepted add users to memberList
		if (msg.command.equals("ACPT")) {
			for (int i = 0; i < msg.data.length; i += 3) {
				if (!msg.data[i].equals(app.screenName)) {
					Record member = new Record(msg.data[i], msg.data[i + 1],
							Integer.parseInt(msg.data[i + 2]));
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

		while (true) {
			// A fresh 2048-byte buffer each pass; longer datagrams are cut to that size.
			receiveData = new byte[2048];
			DatagramPacket receivePacket = new DatagramPacket(receiveData,
					receiveData.length);

			try {
				app.UDPSocket.receive(receivePacket);
			} catch (IOException e1) {
			}
			// Drops the last byte, the newline sendToAll appends: "MESG y: hi\n" becomes "MESG y:
			// hi".
			readString = new String(receivePacket.getData(), 0,
					receivePacket.getLength() - 1);

			msg = new Message(readString, "\\s");

			if (msg.command.equals("MESG")) {
				// substring(5) strips the five characters "MESG ", leaving "y: hi".
				app.display.append(readString.substring(5) + "\n");
			} else if (msg.command.equals("JOIN")) {
				// A JOIN for this client's own name is only announced, keeping self out of
				// MemberList.
				if (!msg.data[0].equals(app.screenName)) {
					Record member = new Record(msg.data[0], msg.data[1],
							Integer.parseInt(msg.data[2]));
					app.MemberList.put(msg.data[0], member);
					app.display.append(msg.data[0]
							+ " has joined the chatroom\n");
				} else
					app.display.append(msg.data[0]
							+ " has joined the chatroom\n");
			} else if (msg.command.equals("EXIT")) {
				// An EXIT naming this client closes both sockets and ends the process; any other
				// name is dropped from MemberList.
				if (app.screenName.equals(msg.data[0])) {
					app.UDPSocket.close();
					app.clientSocket.close();
					System.exit(0);
				} else {
					app.MemberList.remove(msg.data[0]);
					app.display.append(msg.data[0]
							+ " has left the chatroom\n");
				}
			} else
				System.exit(-1);
		}
	}
}
