package jex.util.sync.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.DataInputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;

import jex.util.sync.file.client.JexFileSyncClient;
import jex.util.sync.file.server.http.JexFileSyncServlet;
import jex.util.sync.file.server.socket.JexFileSyncServer;
import jex.util.sync.file.util.JexFileSyncVersionMaker;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;
import org.junit.jupiter.api.io.TempDir;

@Timeout(value = 30, threadMode = ThreadMode.SEPARATE_THREAD)
class JexFileSyncTest {

	private static final byte[] BIN = new byte[5000];
	static {
		new Random(7).nextBytes(BIN);
	}

	@TempDir
	Path tmp;

	private static void write(Path file, byte[] data) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, data);
	}

	/** 그룹 G (binary 파일, 하위 폴더 파일) 와 a.txt 를 덮어쓰는 대상 I. */
	private Path makeRoot() throws Exception {
		Path root = tmp.resolve("root");
		write(root.resolve("G/ROOT/bin.dat"), BIN);
		write(root.resolve("G/ROOT/sub/b.txt"), "group b".getBytes());
		write(root.resolve("G/ROOT/a.txt"), "group a".getBytes());
		write(root.resolve("G/items/I/ROOT/a.txt"), "item a".getBytes());
		new JexFileSyncVersionMaker().makeVersion(root.toFile());
		return root;
	}

	private static void assertSynced(Path dir) throws Exception {
		assertArrayEquals(BIN, Files.readAllBytes(dir.resolve("bin.dat")));
		assertEquals("group b", Files.readString(dir.resolve("sub/b.txt")));
		assertEquals("item a", Files.readString(dir.resolve("a.txt")));
	}

	private static void sync(String host, Path dir, String... more) throws Exception {
		String[] args = {"host=" + host, "path=" + dir, "group=G", "item=I"};
		String[] all = new String[args.length + more.length];
		System.arraycopy(args, 0, all, 0, args.length);
		System.arraycopy(more, 0, all, args.length, more.length);
		JexFileSyncClient.main(all);
	}

	/** 서버의 main 을 빈 port 로 띄우고 접속 가능할 때까지 기다린다. */
	private static String startMain(String... more) throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = free.getLocalPort();
		}
		String[] args = new String[more.length + 1];
		args[0] = "port=" + port;
		System.arraycopy(more, 0, args, 1, more.length);
		Thread thread = new Thread(() -> {
			try {
				JexFileSyncServer.main(args);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
		for (;;) {
			try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return "127.0.0.1:" + port;
			} catch (java.io.IOException e) {
				Thread.sleep(50);
			}
		}
	}

	/** 호스트가 접속을 받아 첫 전문을 읽은 뒤 JexFileSyncServer 에 넘긴다. */
	private static String host(Path root) throws Exception {
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try (ServerSocket s = server; Socket socket = s.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] length = new byte[9];
				in.readFully(length);
				byte[] header = new byte[Integer.parseInt(new String(length))];
				in.readFully(header);
				JexFileSyncServer sync = new JexFileSyncServer(socket, in, socket.getOutputStream(), root.toString(), header);
				sync.process();
				sync.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		thread.setDaemon(true);
		thread.start();
		return "127.0.0.1:" + server.getLocalPort();
	}

	@Test
	void socketSyncFetchesOnlyWhatChanged() throws Exception {
		Path root = makeRoot();
		String host = startMain("path=" + root);
		Path dir = tmp.resolve("local");
		sync(host, dir);
		assertSynced(dir);

		long old = 1_000_000_000_000L;
		for (String name : new String[] {"bin.dat", "sub/b.txt", "a.txt"}) {
			dir.resolve(name).toFile().setLastModified(old);
		}
		write(root.resolve("G/ROOT/sub/b.txt"), "group b, new".getBytes());
		new JexFileSyncVersionMaker().makeVersion(root.toFile());
		sync(host, dir);
		assertEquals("group b, new", Files.readString(dir.resolve("sub/b.txt")));
		assertEquals(old, dir.resolve("bin.dat").toFile().lastModified());
		assertEquals(old, dir.resolve("a.txt").toFile().lastModified());
	}

	@Test
	void socketSyncWithLengthMask() throws Exception {
		String host = startMain("path=" + makeRoot(), "lengthmask=0000000");
		Path dir = tmp.resolve("local");
		sync(host, dir, "lengthmask=0000000");
		assertSynced(dir);
	}

	@Test
	void hostHandsOverFirstFrame() throws Exception {
		Path dir = tmp.resolve("local");
		sync(host(makeRoot()), dir);
		assertSynced(dir);
	}

	@Test
	void httpSync() throws Exception {
		Server server = new Server(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(JexFileSyncServlet.class, "/JexSync").setInitParameter("path", makeRoot().toString());
		server.setHandler(context);
		server.start();
		try {
			Path dir = tmp.resolve("local");
			sync("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/JexSync", dir);
			assertSynced(dir);
		} finally {
			server.stop();
		}
	}
}
