package server;

import common.Message;
import common.Record;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Hashtable;

public class YMemD {
	public Hashtable<String, Record> MemberList;
	public DatagramSocket UDPSocket;
	ServerSocket welcomeSocket;

	public YMemD(String[] args) {
		try {
			this.welcomeSocket = new ServerSocket(Integer.parseInt(args[0]));
		} catch (IOException | IllegalArgumentException portError) {
			System.out.println("Port not available");
			System.exit(-1);
		}
		try {
			this.UDPSocket = new DatagramSocket();
		} catch (SocketException | SecurityException e) {
			System.out.println("UDP socket not available");
			System.exit(-1);
		}
		this.MemberList = new Hashtable<>();
	}

	public static void main(String args[]) {

		Socket socketToClient = null;
		BufferedReader inFromClient = null;
		DataOutputStream outToClient = null;

		// Verifica o numero de args para o programa
		if (args.length != 1) {
			System.out.println("Usage: java YMemD <tcp_port>");
			System.exit(-1);
		}

		YMemD app = new YMemD(args);

		while (true) {
			// Recebe do cliente o pedido de registro
			String readString;
			try {
				socketToClient = app.welcomeSocket.accept();
				inFromClient = new BufferedReader(new InputStreamReader(socketToClient.getInputStream()));
				outToClient = new DataOutputStream(socketToClient.getOutputStream());
			} catch (IOException connectError) {
				System.out.println("client Mis-configuration");
				continue;
			}

			try {
				readString = inFromClient.readLine();
			} catch (IOException readError) {
				System.out.println("Error reading from client");
				continue;
			}
			if (readString == null)
				continue;

			// Pega o conteudo da string lida
			Message msg = new Message(readString, "\\s");

			// Pega o conteudo, para ver se nao tem nada errado
			if (msg.command.equals("HELO") && msg.data.length == 3) {
				String newMemberScreenName;
				String newMemberIP;
				int newMemberPort;

				newMemberScreenName = msg.data[0];
				newMemberIP = msg.data[1];
				try {
					newMemberPort = Integer.parseInt(msg.data[2]);
				} catch (NumberFormatException portFormatError) {
					try {
						outToClient.writeBytes("ERRO" + readString.substring(msg.command.length()) + "\n");
						socketToClient.close();
					} catch (IOException formatError) {
						System.out.println("Error sending to client");
					}
					continue;
				}

				// Esse membro ja existe no grupo
				if (app.MemberList.containsKey(newMemberScreenName)) {
					try {
						outToClient.writeBytes("RJCT " + newMemberScreenName + "\n");
						socketToClient.close();
					} catch (IOException rejectError) {
						System.out.println("Error sending to client");
					}
					continue;
				}

				Record newMemberRecord = new Record(newMemberScreenName, newMemberIP, newMemberPort);

				app.MemberList.put(newMemberScreenName, newMemberRecord);

				// Preparar a string para enviar o ACPT
				String AcptStr = "ACPT ";
				boolean firstTime = true;

				// Enviar para os membros do grupo o member que vai se juntar
				Enumeration<String> e = app.MemberList.keys();
				while (e.hasMoreElements()) {
					String Key = e.nextElement();

					String toSend = "JOIN " + newMemberScreenName + " " + newMemberIP + " " + newMemberPort + "\n";

					// Prepara e envia para todos do membro que vai se registrar
					byte[] sendData = toSend.getBytes();

					// Enviar para os membros registrados os dados do novo membro
					Record memberRecord = app.MemberList.get(Key);
					try {
						DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length,
								InetAddress.getByName(memberRecord.IP), memberRecord.Port);
						app.UDPSocket.send(sendPacket);
					} catch (IOException sendError) {
					}

					// Montar a string de resposta para o cliente (notificar o
					// sucesso)
					if (firstTime) {
						AcptStr += memberRecord.Name + " " + memberRecord.IP + " " + memberRecord.Port;
						firstTime = false;
					} else
						AcptStr += ":" + memberRecord.Name + " " + memberRecord.IP + " " + memberRecord.Port;

				}
				try {
					outToClient.writeBytes(AcptStr + "\n");
				} catch (IOException writeError) {
					continue;
				}


				new Child(newMemberScreenName, inFromClient, app);
			} else {
				try {
					outToClient.writeBytes("ERRO" + readString.substring(msg.command.length()) + "\n");
					socketToClient.close();
				} catch (IOException formatError) {
					System.out.println("Error sending to client");
				}
			}
		}
	}
}
