package jex.util.sync.file;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import jex.util.sync.file.client.JexFileSyncClient;
import jex.util.sync.file.client.JexFileSyncSocketTRHandler;
import jex.util.sync.file.server.IJexFileSyncEventListener;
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

/**
 * The test body runs on its own thread, so a socket read that never returns fails the test after
 * 30 seconds instead of hanging the build.
 */
@Timeout(value = 30, threadMode = ThreadMode.SEPARATE_THREAD)
class JexFileSyncTest {

	private static final byte[] BIN = new byte[5000];
	static {
		// A fixed seed makes the 5000 bytes the same on every run, giving non-text content whose
		// copy can be compared byte for byte.
		new Random(7).nextBytes(BIN);
	}

	@TempDir
	Path tmp;

	private static void write(Path file, byte[] data) throws Exception {
		Files.createDirectories(file.getParent());
		Files.write(file, data);
	}

	/** 그룹 G (binary 파일, 하위 폴더 파일, 빈 파일) 와 a.txt 를 덮어쓰는 대상 I. */
	private Path makeRoot() throws Exception {
		Path root = tmp.resolve("root");
		write(root.resolve("G/ROOT/bin.dat"), BIN);
		write(root.resolve("G/ROOT/sub/b.txt"), "group b".getBytes());
		write(root.resolve("G/ROOT/a.txt"), "group a".getBytes());
		write(root.resolve("G/items/I/ROOT/a.txt"), "item a".getBytes());
		write(root.resolve("G/ROOT/sub2/empty.txt"), new byte[0]);
		// This must run after every file is written, because the version.prop files it writes are
		// the lists the server serves.
		new JexFileSyncVersionMaker().makeVersion(root.toFile());
		return root;
	}

	/**
	 * a.txt must hold the item text, so the item copy under items/I/ROOT takes the place of the
	 * group copy.
	 */
	private static void assertSynced(Path dir) throws Exception {
		assertArrayEquals(BIN, Files.readAllBytes(dir.resolve("bin.dat")));
		assertEquals("group b", Files.readString(dir.resolve("sub/b.txt")));
		assertEquals("item a", Files.readString(dir.resolve("a.txt")));
		assertEquals(0, Files.size(dir.resolve("sub2/empty.txt")));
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
		// A free port is found by binding port 0 and closing it again before the server binds it.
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
		// As a daemon, the server thread does not keep the JVM alive after the tests end.
		thread.setDaemon(true);
		thread.start();
		// Polls until the server accepts; if it never starts, only the class timeout ends this
		// loop.
		for (;;) {
			try (Socket probe = new Socket(InetAddress.getLoopbackAddress(), port)) {
				return "127.0.0.1:" + port;
			} catch (IOException e) {
				Thread.sleep(50);
			}
		}
	}

	private Thread _hostThread = null;

	/** 호스트가 접속 하나를 받아 JexFileSyncServer 에 넘긴다. firstFrame 이면 첫 전문을 먼저 읽는다. */
	private String host(Path root, IJexFileSyncEventListener listener, boolean firstFrame) throws Exception {
		// The socket is bound before the thread starts, so its port can be returned at once and a
		// client may connect before accept runs.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		_hostThread = new Thread(() -> {
			// Accepts exactly one connection, then closes both sockets.
			try (ServerSocket s = server; Socket socket = s.accept()) {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] header = null;
				if (firstFrame) {
					// The first frame is a 9-character decimal length and then that many bytes;
					// "000000042" means a 42-byte header.
					byte[] length = new byte[9];
					in.readFully(length);
					header = new byte[Integer.parseInt(new String(length))];
					in.readFully(header);
				}
				JexFileSyncServer sync = new JexFileSyncServer(socket, in, socket.getOutputStream(), root.toString(), header);
				sync.setEventListener(listener);
				sync.process();
				sync.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		_hostThread.setDaemon(true);
		_hostThread.start();
		return "127.0.0.1:" + server.getLocalPort();
	}

	@Test
	void socketSyncFetchesOnlyWhatChanged() throws Exception {
		Path root = makeRoot();
		String host = startMain("path=" + root);
		Path dir = tmp.resolve("local");
		sync(host, dir);
		assertSynced(dir);

		// A fixed time no sync would set: a file that keeps it was not fetched again.
		long old = 1_000_000_000_000L;
		for (String name : new String[] {"bin.dat", "sub/b.txt", "a.txt"}) {
			dir.resolve(name).toFile().setLastModified(old);
		}
		write(root.resolve("G/ROOT/sub/b.txt"), "group b, new".getBytes());
		// Only b.txt's hash changes, so only b.txt should be fetched again.
		new JexFileSyncVersionMaker().makeVersion(root.toFile());
		write(dir.resolve("sub/old.txt"), "unlisted".getBytes());
		sync(host, dir);
		assertEquals("group b, new", Files.readString(dir.resolve("sub/b.txt")));
		assertEquals(old, dir.resolve("bin.dat").toFile().lastModified());
		assertEquals(old, dir.resolve("a.txt").toFile().lastModified());

		// 목록에 없는 로컬 파일은 .delete/D<오늘> 로 옮겨진다.
		String today = "D" + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
		assertFalse(dir.resolve("sub/old.txt").toFile().exists());
		assertEquals("unlisted", Files.readString(dir.resolve(".delete/" + today + "/sub/old.txt")));
	}

	@Test
	void badEntrySkipsOnlyItself() throws Exception {
		Path root = makeRoot();
		// 서버에서는 ROOT 안, 클라이언트에서는 path 밖인 이름: 받지 않는다.
		Files.writeString(root.resolve("G/version.prop"), "../ROOT/sub/b.txt=0\n", StandardOpenOption.APPEND);
		Path dir = tmp.resolve("local");
		// .down 을 만들 수 없는 파일: 건너뛰고 같은 접속의 다음 요청은 그대로 된다.
		Files.createDirectories(dir.resolve("bin.dat.down"));
		sync(startMain("path=" + root), dir);
		assertFalse(tmp.resolve("ROOT/sub/b.txt").toFile().exists());
		assertEquals("group b", Files.readString(dir.resolve("sub/b.txt")));
		assertEquals("item a", Files.readString(dir.resolve("a.txt")));
	}

	@Test
	void socketSyncWithLengthMask() throws Exception {
		// The same mask is given to client and server.
		String host = startMain("path=" + makeRoot(), "lengthmask=0000000");
		Path dir = tmp.resolve("local");
		sync(host, dir, "lengthmask=0000000");
		assertSynced(dir);
	}

	@Test
	void unknownSessionGetsNewHandshake() throws Exception {
		String[] host = startMain("path=" + makeRoot()).split(":");
		JexFileSyncSocketTRHandler handler = new JexFileSyncSocketTRHandler(host[0], Integer.parseInt(host[1]));
		// A session id the server does not know; the sync must still finish through a fresh
		// handshake.
		handler.setSessionId("SS0_expired");
		Path dir = tmp.resolve("local");
		JexFileSyncClient client = new JexFileSyncClient(dir.toString(), "G", "I", handler);
		client.process();
		client.close();
		assertSynced(dir);
	}

	@Test
	void hostHandsOverFirstFrame() throws Exception {
		Path dir = tmp.resolve("local");
		sync(host(makeRoot(), null, true), dir);
		assertSynced(dir);
	}

	@Test
	void listenerHearsEachEventOnce() throws Exception {
		// Events are added on the host thread and read on the test thread.
		List<String> events = Collections.synchronizedList(new ArrayList<String>());
		IJexFileSyncEventListener listener = new IJexFileSyncEventListener() {
			public void accept(String groupId, String itemId) { events.add("accept " + groupId + " " + itemId); }
			public void getList(String groupId, String itemId, File file) { events.add("getList " + groupId + " " + itemId); }
			public void getFile(String groupId, String itemId, File file) { events.add("getFile " + groupId + " " + itemId); }
			public void error(String groupId, String itemId, Throwable e) { events.add("error " + groupId + " " + itemId); }
			public void end(String groupId, String itemId) { events.add("end " + groupId + " " + itemId); }
		};
		Path root = makeRoot();
		Path dir = tmp.resolve("local");
		sync(host(root, listener, false), dir);
		// Joining the host thread first makes sure "end" is recorded before the list is compared.
		_hostThread.join();
		// The two lists (group and item) and the four files the client ends up with, each reported
		// once.
		assertEquals(List.of("accept G I", "getList G I", "getList G I",
				"getFile G I", "getFile G I", "getFile G I", "getFile G I", "end G I"), events);

		// 목록의 이름이 서버에서는 폴더: error 후 서버가 접속을 끊는다.
		Files.createDirectories(root.resolve("G/ROOT/dir"));
		// A 0 hash never matches, so the client asks for "dir", which is a folder on the server.
		Files.writeString(root.resolve("G/version.prop"), "dir=0\n", StandardOpenOption.APPEND);
		events.clear();
		// The client may fail when the server drops the connection; only the events are checked.
		try {
			sync(host(root, listener, false), dir);
		} catch (IOException e) {}
		_hostThread.join();
		assertTrue(events.contains("error G I"), events.toString());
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
			// The port is read only after start, because the server was bound to port 0.
			sync("http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/JexSync", dir);
			assertSynced(dir);
		} finally {
			server.stop();
		}
	}
}
