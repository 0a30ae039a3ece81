/*
 * Runs the socket server over loopback TCP and checks the bytes it sends back. Each in-process
 * test picks a free port, starts the server on a daemon thread with the same work mode given for
 * both mode arguments, polls until it can connect, writes raw bytes and reads an exact number of
 * bytes back. The quit test instead launches a child JVM through this class's main, so the test
 * can watch that process exit.
 */
package com.huawei.exam;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ExamSocketServerTest {
	/**
	 * Turns "abc" into the five bytes "ABC\r\n".
	 */
	private static final Command UPPER = c -> (new String(c).toUpperCase() + "\r\n").getBytes();

	//子JVM入口:在指定端口上启动服务
	public static void main(String[] args) {
		new ExamSocketServer(UPPER, Integer.parseInt(args[0])).start();
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static int serve(Command cmd, WorkModeEnum mode) throws Exception {
		int port = freePort();
		Thread t = new Thread(() -> new ExamSocketServer(cmd, port, mode, mode).start());
		// A daemon thread keeps a server that never returns from holding the test JVM open.
		t.setDaemon(true);
		t.start();
		return port;
	}

	//等待服务监听后连接
	private static Socket connect(int port) throws Exception {
		// Retries every 50 ms and rethrows after the 102nd failed attempt, about five seconds.
		for (int i = 0; ; i++) {
			try {
				Socket s = new Socket("127.0.0.1", port);
				// A missing reply then fails the read instead of blocking the test.
				s.setSoTimeout(5000);
				return s;
			} catch (Exception e) {
				if (i > 100)
					throw e;
				Thread.sleep(50);
			}
		}
	}

	private static byte[] read(Socket s, int n) throws Exception {
		return s.getInputStream().readNBytes(n);
	}

	@Test(timeout = 10000)
	public void asciiSplitsOnCrLfAndSkipsEmptyReplies() throws Exception {
		List<String> got = new ArrayList<>();
		int port = serve(c -> {
			String s = new String(c);
			got.add(s);
			// The 10 expected bytes hold only the ABC and DEF replies, so neither null nor an
			// empty array writes anything, and the blank line never reaches the command.
			return "n".equals(s) ? null : "e".equals(s) ? new byte[0] : UPPER.command(c);
		}, WorkModeEnum.WORK_MODE_ASCII);
		try (Socket s = connect(port)) {
			s.getOutputStream().write("abc\r\n\r\nn\r\ne\r\ndef\r\n".getBytes());
			assertEquals("ABC\r\nDEF\r\n", new String(read(s, 10)));
		}
		assertEquals(Arrays.asList("abc", "n", "e", "def"), got);
	}

	@Test(timeout = 10000)
	public void hexHandsEachReadWhole() throws Exception {
		List<byte[]> got = new ArrayList<>();
		int port = serve(c -> {
			got.add(c);
			return c;
		}, WorkModeEnum.WORK_MODE_HEX);
		byte[] data = {0x41, 0x0D, 0x0A, (byte) 0xFF, 0x00};
		try (Socket s = connect(port)) {
			s.getOutputStream().write(data);
			assertArrayEquals(data, read(s, data.length));
		}
		// The CR, LF and zero bytes do not split the data; the whole write arrives as one command.
		assertEquals(1, got.size());
		assertArrayEquals(data, got.get(0));
	}

	@Test(timeout = 10000)
	public void secondClientServedWhileFirstIsOpen() throws Exception {
		int port = serve(UPPER, WorkModeEnum.WORK_MODE_ASCII);
		// Both sockets stay open, so b's reply shows the server serves a second client while the
		// first is still connected.
		try (Socket a = connect(port); Socket b = connect(port)) {
			a.getOutputStream().write("abc\r\n".getBytes());
			assertEquals("ABC\r\n", new String(read(a, 5)));
			b.getOutputStream().write("xyz\r\n".getBytes());
			assertEquals("XYZ\r\n", new String(read(b, 5)));
		}
	}

	@Test(timeout = 20000)
	public void quitEndsTheProcess() throws Exception {
		int port = freePort();
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
				ExamSocketServerTest.class.getName(), String.valueOf(port)).inheritIO().start();
		try (Socket s = connect(port)) {
			s.getOutputStream().write("quit".getBytes());
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
		} finally {
			// Kills the child even when an assertion fails.
			p.destroyForcibly();
		}
	}

	@Test(timeout = 10000)
	public void startReturnsWhenPortIsTaken() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		try (ServerSocket taken = new ServerSocket(0)) {
			// start must return rather than block, because the port is already bound.
			System.setOut(new PrintStream(buf, true));
			new ExamSocketServer(UPPER, taken.getLocalPort()).start();
		} finally {
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("System can't start"));
	}
}
