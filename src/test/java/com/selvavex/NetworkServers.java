/*
 * Starts real Samba and Apache WebDAV servers as child processes for the network tests. The Server
 * base makes a temp folder with a share subfolder and picks a free port. Each subclass writes its
 * config and password store into that folder, then calls start(), which launches the program and
 * polls the port until it accepts a connection. close() kills the whole process tree and deletes
 * the folder; read() and write() give tests access to files there, such as access.log.
 */
package com.selvavex;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Real servers from Debian's packages for the network source tests, each configured in a temp
 * folder of its own, listening on 127.0.0.1 on a free port, and stopped (with every process it
 * started) by close(): Samba's smbd (package samba) and Apache with mod_dav (apache2, apache2-utils).
 */
final class NetworkServers {
	private NetworkServers() {
	}

	/** A server process and its folder. */
	abstract static class Server implements AutoCloseable {
		/**
		 * Root of the server's private folder: config, logs, password files and the share all live
		 * under it, and all go away in close().
		 */
		final Path dir;
		final int port;
		/** The folder the server shares; the tests write their WAV files here. */
		final File share;
		/**
		 * Set by start() and cleared by close(), so a second close skips the kill step.
		 */
		Process process;

		Server(String name) throws IOException {
			dir = Files.createTempDirectory(name);
			// Binding port 0 lets the system pick a free port; the socket is closed at once so the
			// server can bind the same number.
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			share = dir.resolve("share").toFile();
			share.mkdirs();
		}

		void start(String... command) throws IOException, InterruptedException {
			// Standard error is merged into out.log, so a failed start can report everything the
			// program printed.
			process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("out.log").toFile()).start();
			// Allows up to 20 seconds with one connection attempt every 50 ms; the first
			// successful connect means the server is listening.
			long end = System.currentTimeMillis() + 20000;
			while (System.currentTimeMillis() < end) {
				try (Socket socket = new Socket("127.0.0.1", port)) {
					return;
				} catch (IOException notYet) {
					// A process that has already exited will never listen, so the loop stops early
					// instead of waiting out the 20 seconds.
					if (!process.isAlive()) {
						break;
					}
					Thread.sleep(50);
				}
			}
			String out = new String(Files.readAllBytes(dir.resolve("out.log")), StandardCharsets.UTF_8);
			// close() ends any process still running and removes the folder before the error is
			// thrown, so a failed start leaves nothing behind.
			close();
			throw new IOException(command[0] + " did not start: " + out);
		}

		/** A folder in the share that the server's workers may write. */
		File folder(String name) throws IOException {
			File folder = new File(share, name);
			// mkdir returns false when the folder already exists; the permissions are set either
			// way.
			folder.mkdir();
			// rwxrwxrwx lets workers running as another user, such as Apache's nobody when the
			// tests run as root, create and delete files here.
			Files.setPosixFilePermissions(folder.toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
			return folder;
		}

		/** The text of a file in the server's folder ("" when it is missing). */
		String read(String name) throws IOException {
			Path file = dir.resolve(name);
			// A missing file reads as empty, so a caller polling a log before the server has
			// written it gets "" rather than an exception.
			return Files.exists(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
		}

		void write(String name, String text) throws IOException {
			Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
		}

		/** A program of the server's package, found also where sbin is not on the PATH. */
		static String bin(String name) {
			// The sbin folder is tried first. If neither folder has an executable, the bare name
			// is returned for ProcessBuilder to look up on the PATH.
			for (String bin : new String[] {"/usr/sbin/", "/usr/bin/"}) {
				if (new File(bin + name).canExecute()) {
					return bin + name;
				}
			}
			return name;
		}

		/** Stops the server and whatever it started, and removes its folder. */
		@Override
		public void close() throws IOException {
			if (process != null) {
				ProcessHandle handle = process.toHandle();
				// The list holds every descendant plus the server itself, so workers forked by
				// smbd or Apache are stopped too. It is gathered before any destroy call.
				List<ProcessHandle> all = Stream.concat(handle.descendants(), Stream.of(handle)).collect(Collectors.toList());
				all.forEach(ProcessHandle::destroy);
				for (ProcessHandle one : all) {
					try {
						// Each process gets up to 10 seconds to exit after the normal destroy; on
						// a timeout or any other failure it is killed forcibly.
						one.onExit().get(10, TimeUnit.SECONDS);
					} catch (Exception e) {
						one.destroyForcibly();
					}
				}
				process = null;
			}
			// close() can run twice, because NetworkTest closes servers inside the try and
			// try-with-resources closes them again. Once the folder is gone there is nothing left
			// to do.
			if (!Files.exists(dir)) {
				return;
			}
			try (Stream<Path> files = Files.walk(dir)) {
				// Reverse order of the walked paths puts every file before the folder holding it,
				// so each folder is empty when its delete runs.
				files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			}
		}
	}

	/** smbd with a share "music" for one user (the login the tests run under) and a password. */
	static final class Samba extends Server {
		/**
		 * The share admits only this login, so tests pass smb.user as the user name.
		 */
		final String user = System.getProperty("user.name");
		final String password;

		Samba(String password) throws IOException, InterruptedException {
			super("samba");
			this.password = password;
			String d = dir.toString();
			// smb.conf below points each of Samba's state folders into dir, so they must exist
			// before smbpasswd and smbd run.
			for (String sub : new String[] {"private", "lock", "state", "cache", "pid", "ncalrpc"}) {
				Files.createDirectories(dir.resolve(sub));
			}
			// SMB1 is allowed, since the app asks jcifs for SMB1 to SMB 2.1.
			write("smb.conf", "[global]\n workgroup = WORKGROUP\n netbios name = SELVATEST\n server role = standalone server\n"
				+ " smb ports = " + port + "\n interfaces = 127.0.0.1\n bind interfaces only = yes\n disable netbios = yes\n"
				+ " private dir = " + d + "/private\n lock directory = " + d + "/lock\n state directory = " + d + "/state\n"
				+ " cache directory = " + d + "/cache\n pid directory = " + d + "/pid\n ncalrpc dir = " + d + "/ncalrpc\n"
				+ " log file = " + d + "/log.smbd\n passdb backend = tdbsam:" + d + "/private/passdb.tdb\n"
				+ " server min protocol = NT1\n load printers = no\n printcap name = /dev/null\n disable spoolss = yes\n"
				+ "[music]\n path = " + share + "\n read only = no\n valid users = " + user + "\n");
			// -s makes smbpasswd read the new password twice from standard input instead of a
			// terminal, and -a adds the user to the passdb named in this config.
			Process passwd = new ProcessBuilder(bin("smbpasswd"), "-c", d + "/smb.conf", "-a", "-s", user).redirectErrorStream(true)
				.redirectOutput(dir.resolve("passwd.log").toFile()).start();
			// Closing standard input after the two lines gives smbpasswd end of input, so it does
			// not wait for more.
			try (OutputStream in = passwd.getOutputStream()) {
				in.write((password + "\n" + password + "\n").getBytes(StandardCharsets.UTF_8));
			}
			// A non-zero exit means the user was not added; smbpasswd's output goes into the
			// exception.
			if (passwd.waitFor() != 0) {
				throw new IOException("smbpasswd failed: " + read("passwd.log"));
			}
			// Not --no-process-group: smbd ends by signalling its whole process group, which must be
			// its own and not the test's.
			start(bin("smbd"), "--foreground", "-s", d + "/smb.conf");
		}

		/** The address as the add-server dialog takes it: server[:port][/share]. */
		String address() {
			// There is no scheme here: the SMB test hands this to the dialog as it is, and expects
			// SourceConfig.host to equal it.
			return "127.0.0.1:" + port + "/music";
		}

	}

	/**
	 * Apache with mod_dav_fs serving the share at /dav/ to one user by Basic auth, and logging each
	 * request with its Range header to access.log.
	 */
	static final class WebDav extends Server {
		WebDav(String user, String password) throws IOException, InterruptedException {
			super("webdav");
			String d = dir.toString();
			Files.createDirectories(dir.resolve("lock"));
			// As root, the workers run as nobody, who must reach the folder and write the share.
			boolean root = "root".equals(System.getProperty("user.name"));
			if (root) {
				Files.setPosixFilePermissions(dir, PosixFilePermissions.fromString("rwxr-xr-x"));
				Files.setPosixFilePermissions(dir.resolve("lock"), PosixFilePermissions.fromString("rwxrwxrwx"));
				Files.setPosixFilePermissions(share.toPath(), PosixFilePermissions.fromString("rwxrwxrwx"));
			}
			// -c creates the users file anew and -b takes the password from the command line, so
			// nothing has to be written to the process.
			Process htpasswd = new ProcessBuilder(bin("htpasswd"), "-bc", d + "/users", user, password).redirectErrorStream(true)
				.redirectOutput(dir.resolve("passwd.log").toFile()).start();
			if (htpasswd.waitFor() != 0) {
				throw new IOException("htpasswd failed: " + read("passwd.log"));
			}
			// Modules are loaded by absolute path from this folder, while ServerRoot and every
			// other path point into dir.
			String modules = "/usr/lib/apache2/modules/mod_";
			StringBuilder conf = new StringBuilder("ServerRoot " + d + "\nDefaultRuntimeDir " + d + "\nPidFile " + d + "/httpd.pid\n");
			for (String module : new String[] {"mpm_event", "authz_core", "authn_core", "auth_basic", "authn_file", "authz_user", "alias", "dav", "dav_fs"}) {
				conf.append("LoadModule ").append(module).append("_module ").append(modules).append(module).append(".so\n");
			}
			// Apache started as root switches its workers to nobody; the permissions set above are
			// what let them into the folder.
			if (root) {
				conf.append("User nobody\nGroup nogroup\n");
			}
			// Each access.log line holds method, path, Range header and status, such as "GET
			// /dav/one.wav bytes=N- 206", with "-" when the request has no Range.
			conf.append("Listen 127.0.0.1:").append(port).append("\nServerName 127.0.0.1\nErrorLog ").append(d).append("/error.log\n")
				.append("LogFormat \"%m %U %{Range}i %>s\" dav\nCustomLog ").append(d).append("/access.log dav\n")
				.append("DavLockDB ").append(d).append("/lock/DavLock\nAlias /dav ").append(share).append("\n")
				.append("<Directory ").append(share).append(">\n Dav On\n AuthType Basic\n AuthName dav\n AuthUserFile ").append(d)
				.append("/users\n Require valid-user\n</Directory>\n");
			write("httpd.conf", conf.toString());
			start(bin("apache2"), "-f", d + "/httpd.conf", "-DFOREGROUND");
		}

		/** The address as the add-server dialog takes it, after the http:// button. */
		String address() {
			return "127.0.0.1:" + port + "/dav";
		}
	}
}
