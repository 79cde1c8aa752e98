/*
 * Holds one member's screen name, IP string and UDP port.
 */
package common;

public class Record {

	public String Name;
	public String IP;
	public int Port;

	public Record(String sn, String ip, int port) {
		Name = sn;
		IP = ip;
		Port = port;
	}
}
