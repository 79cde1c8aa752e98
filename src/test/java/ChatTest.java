import static org.junit.jupiter.api.Assertions.*;

import java.awt.Robot;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/* Drives the three programs as processes, on a free port of 127.0.0.1. */
class ChatTest {
	static final String JAVA = System.getProperty("java.home") + "/bin/java -cp target/classes ";
	final List<Proc> procs = new ArrayList<>();
	int port;

	class Proc {
		final Process p;
		final StringBuffer out = new StringBuffer();
		final Thread reader;

		Proc(String command) throws IOException {
			p = new ProcessBuilder("bash", "-c", command).redirectErrorStream(true).start();
			procs.add(this);
			reader = new Thread(() -> {
				try (InputStream in = p.getInputStream()) {
					for (int c; (c = in.read()) != -1;)
						out.append((char) c);
				} catch (IOException e) {
				}
			});
			reader.setDaemon(true);
			reader.start();
		}

		void await(String text) throws InterruptedException {
			for (long end = System.nanoTime() + 10_000_000_000L; !out.toString().contains(text);) {
				assertTrue(System.nanoTime() < end, "no \"" + text + "\" in: " + out);
				Thread.sleep(50);
			}
		}

		int exitCode() throws Exception {
			assertTrue(p.waitFor(10, TimeUnit.SECONDS), "still running: " + out);
			reader.join(1000);
			return p.exitValue();
		}

		void type(String keys) throws IOException {
			OutputStream in = p.getOutputStream();
			in.write(keys.getBytes());
			in.flush();
		}
	}

	Proc server(int port) throws IOException {
		return new Proc(JAVA + "server.YMemD " + port);
	}

	/* A console client in a pseudo-terminal: what is written to its input is typed. */
	Proc console(String name) throws IOException {
		return new Proc("script -qfec '" + JAVA + "client.YChatterCLI \"" + name + "\" 127.0.0.1 " + port + "' /dev/null");
	}

	Proc joined(String name) throws Exception {
		Proc client = console(name);
		client.await(name + " accepted to the chatroom");
		return client;
	}

	@BeforeEach
	void startServer() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		server(port);
		for (long end = System.nanoTime() + 10_000_000_000L;; Thread.sleep(50)) {
			try (Socket probe = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException notYet) {
				assertTrue(System.nanoTime() < end, "server did not listen");
			}
		}
	}

	@AfterEach
	void stopAll() {
		procs.forEach(proc -> proc.p.descendants().forEach(ProcessHandle::destroyForcibly));
		procs.forEach(proc -> proc.p.destroyForcibly());
	}

	@Test
	void serverRefusesWrongArgumentsAndTakenPort() throws Exception {
		Proc usage = new Proc(JAVA + "server.YMemD");
		assertEquals(255, usage.exitCode());
		assertTrue(usage.out.toString().contains("Usage: java YMemD <tcp_port>"), usage.out.toString());

		Proc second = server(port);
		assertEquals(255, second.exitCode());
		assertTrue(second.out.toString().contains("Port not available"), second.out.toString());
		assertFalse(second.out.toString().contains("Exception"), second.out.toString());
	}

	@Test
	void joinShowsEachMemberToTheOther() throws Exception {
		Proc ann = joined("ann");
		Proc bob = joined("bob");
		bob.await("ann is in the chatroom");
		ann.await("bob has joined the chatroom");
	}

	@Test
	void takenNameIsRejected() throws Exception {
		joined("ann");
		Proc again = console("ann");
		again.await("Screen Name already exists: ann");
		assertEquals(0, again.exitCode());
	}

	@Test
	void malformedRegistrationIsAnsweredAndServerGoesOn() throws Exception {
		Proc carl = console("carl smith");
		carl.await("Error: Wrong format for screen name: carl");
		assertEquals(255, carl.exitCode());

		try (Socket raw = new Socket("127.0.0.1", port)) {
			raw.setSoTimeout(10_000);
			raw.getOutputStream().write("HELO dan 127.0.0.1 x\n".getBytes());
			BufferedReader reply = new BufferedReader(new InputStreamReader(raw.getInputStream()));
			assertEquals("ERRO dan 127.0.0.1 x", reply.readLine());
			assertNull(reply.readLine(), "connection left open");
		}
		joined("carl");
	}

	@Test
	void typedLineReachesTheOtherMember() throws Exception {
		Proc ann = joined("ann");
		Proc bob = joined("bob");
		bob.await("ann is in the chatroom");
		bob.type("hello ann\n");
		ann.await("bob: hello ann");
	}

	@Test
	void endOfInputLeavesTheRoom() throws Exception {
		Proc ann = joined("ann");
		Proc bob = joined("bob");
		bob.type("\u0004");
		bob.await("Good Bye");
		assertEquals(0, bob.exitCode());
		ann.await("bob has left the chatroom");
	}

	static void click(Robot robot, int y) {
		robot.mouseMove(200, y);
		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
	}

	@Test
	void windowClientJoinsChatsAndLeaves() throws Exception {
		Proc ann = joined("ann");
		Proc window = new Proc(JAVA + "client.YChatter carol 127.0.0.1 " + port);
		ann.await("carol has joined the chatroom");

		// Without a window manager the 400x350 frame sits at 0,0: the field at the top, EXIT at the bottom
		Robot robot = new Robot();
		robot.setAutoDelay(20);
		click(robot, 10);
		for (int key : new int[] { KeyEvent.VK_H, KeyEvent.VK_I, KeyEvent.VK_ENTER }) {
			robot.keyPress(key);
			robot.keyRelease(key);
		}
		ann.await("carol: hi");

		click(robot, 338);
		ann.await("carol has left the chatroom");
		assertEquals(0, window.exitCode());
	}
}
