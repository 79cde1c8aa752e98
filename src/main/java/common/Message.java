/*
 * Splits a line by a regex into its first token, command, and the remaining tokens.
 */
package common;

public class Message {
	public String command;
	public String[] data;

	public Message(String msg, String sep) {
		String[] st = msg.split(sep);
		command = st[0];
		data = new String[st.length - 1];
		for (int i = 0; i < st.length - 1; i++) {
			data[i] = st[i + 1];
		}
	}

}
