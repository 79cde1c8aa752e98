/*
 * Watches one registered member's TCP connection on its own thread, started by the constructor.
 * When that connection yields a line, ends or fails, it sends an EXIT datagram to every entry in
 * the parent's shared MemberList and then removes the member.
 */
package server;

import common.Record;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Enumeration;

class Child implements Runnable {
    String screenName;
    BufferedReader inp;
    YMemD parent;

    Child(String sn, BufferedReader in, YMemD p) {
        screenName = sn;
        inp = in;
        parent = p;

        Thread t = new Thread(this);
        t.start();
    }

    @Override
    public void run() {
        // Linha lida que significa que, o cliente se retirou do grupo!
        try {
            // Any line, end of stream or read error counts as leaving; the line's content is
            // ignored.
            inp.readLine();
        } catch (IOException | NullPointerException e) {
        }



        // Avisar todos os membros do grupo que o cliente saiu
        Enumeration<String> e = parent.MemberList.keys();

        // The departing member is still listed here, so it also receives its own EXIT; failed
        // sends are skipped.
        while (e.hasMoreElements()) {
            String Key = e.nextElement();

            Record memberRecord = parent.MemberList.get(Key);


            String toSend = "EXIT " + this.screenName + "\n";


            byte[] sendData = toSend.getBytes();

            try {
                DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(memberRecord.IP), memberRecord.Port);
                this.parent.UDPSocket.send(sendPacket);
            } catch (IOException sendError) {
            }
        }

        parent.MemberList.remove(screenName);
        try {
            inp.close();
        } catch (IOException closeError) {
        }
    }
}
