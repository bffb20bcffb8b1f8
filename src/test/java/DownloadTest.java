/*
 * Starts DataExchangeServer once for the whole class, with three dataset files in a shared
 * temporary folder, and waits until its log says "ready". Before each test a fresh, empty working
 * folder is made. A test runs TRECISClient over AMQP on port 5672 or TRECISExternalClient over
 * HTTP on port 8080 in a child JVM through run, which stores the exit code in exitCode as a side
 * effect. The test then checks what the client printed and the gzip files it left, as read back by
 * gzipFiles.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs both clients as users do, each in a JVM of its own, against the stand-in of stubs/ (the
 * broker is started first by stubs/rabbitmq.sh).
 */
class DownloadTest {

	/**
	 * Child JVMs load the clients and their libraries from this path, taking the one Surefire
	 * reports before the JVM's own java.class.path.
	 */
	static String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
	static String weather1 = "{\"topic\":\"Report-Weather\",\"datasetid\":\"flood2020\",\"text\":\"rain\"}";
	static String rescue = "{\"topic\":\"Request-SearchAndRescue\",\"datasetid\":\"flood2020\",\"text\":\"help\"}";
	/**
	 * The non-ASCII text, read under the C locale of run, shows whether a client keeps UTF-8
	 * intact on the way to the gzip file.
	 */
	static String weather2 = "{\"topic\":\"Report-Weather\",\"datasetid\":\"flood2020\",\"text\":\"vent d'été\"}";
	static String stalled = "{\"topic\":\"Report-Weather\",\"datasetid\":\"stall2020\",\"text\":\"rain\"}";
	/**
	 * Names follow "<datasetid>.<topic>.json.gz". weather1 and weather2 share one file even though
	 * rescue arrives between them, and they keep their arrival order.
	 */
	static Map<String, List<String>> flood2020Files = Map.of(
			"flood2020.Report-Weather.json.gz", List.of(weather1, weather2),
			"flood2020.Request-SearchAndRescue.json.gz", List.of(rescue));

	/**
	 * Static, so JUnit makes this folder once and the server reads it for every test.
	 */
	@TempDir
	static Path datasets;
	static Process server;
	/**
	 * Per test, so each test's work folder starts empty.
	 */
	@TempDir
	Path temp;
	Path work;
	int exitCode;

	@BeforeAll
	static void startServer() throws Exception {
		Files.write(datasets.resolve("flood2020.json"), List.of(weather1, rescue, weather2));
		// The line that is not JSON stops either client before END, so the stall rule ends the download.
		Files.write(datasets.resolve("stall2020.json"), List.of(stalled, "not json"));
		Files.write(datasets.resolve("escape2020.json"), List.of("{\"topic\":\"/../../outside\",\"datasetid\":\"escape2020\"}"));
		Path log = datasets.resolve("server.log");
		// The server's source file runs directly, and all its output goes to server.log for the
		// readiness poll.
		server = new ProcessBuilder("java", "-cp", classPath, "stubs/DataExchangeServer.java", datasets.toString())
				.redirectErrorStream(true).redirectOutput(log.toFile()).start();
		// Polls at most 120 times, 500 ms apart, about a minute in all. It fails at once, showing
		// the log, if the server process has exited.
		for (int i = 0; i < 120 && !Files.readString(log).contains("ready"); i++) {
			assertTrue(server.isAlive(), Files.readString(log));
			Thread.sleep(500);
		}
	}

	@AfterAll
	static void stopServer() {
		server.destroy();
	}

	@BeforeEach
	void makeWorkingFolder() throws IOException {
		// This cannot collide with an existing folder, because temp is new for each test.
		work = Files.createDirectory(temp.resolve("work"));
	}

	/** Runs a client in the working folder and returns what it printed; exitCode gets its exit code. */
	String run(int port, String... args) throws Exception {
		// The port picks the transport: 5672 is where the server's broker listens for AMQP, and
		// 8080 is its HTTP server.
		List<String> command = new ArrayList<>(List.of("java", "-Dexchange.host=localhost", "-Dexchange.port=" + port, "-cp", classPath));
		command.addAll(List.of(args));
		// Kept in temp rather than work, so client output never lands in the folder whose files
		// are checked.
		Path output = Files.createTempFile(temp, "output", ".txt");
		// The work directory makes the relative file names a client writes land where gzipFiles
		// looks.
		ProcessBuilder builder = new ProcessBuilder(command).directory(work.toFile()).redirectErrorStream(true).redirectOutput(output.toFile());
		// The C locale makes the default charset ASCII, so a client that decodes with it garbles other text.
		builder.environment().put("LC_ALL", "C");
		Process client = builder.start();
		// A client that hangs is stopped after a minute, and its exit code then fails the test.
		if (!client.waitFor(60, TimeUnit.SECONDS))
			client.destroyForcibly();
		// After destroyForcibly this returns the killed process's non-zero code.
		exitCode = client.waitFor();
		return Files.readString(output);
	}

	/** The gzip files in the working folder, each with its lines. */
	Map<String, List<String>> gzipFiles() throws IOException {
		// A TreeMap lists files in a stable order in failure messages. Comparison with Map.of
		// still goes by content alone.
		Map<String, List<String>> files = new TreeMap<>();
		try (var list = Files.list(work)) {
			// The cast turns the stream into a for-each source, so IOException from the body
			// propagates instead of needing a lambda wrapper.
			for (Path file : (Iterable<Path>) list.filter(f -> f.toString().endsWith(".gz"))::iterator)
				try (InputStream in = new GZIPInputStream(Files.newInputStream(file))) {
					files.put(file.getFileName().toString(), new String(in.readAllBytes(), StandardCharsets.UTF_8).lines().toList());
				}
		}
		return files;
	}

	@Test
	void amqpDownloadWritesOneFilePerTopic() throws Exception {
		String output = run(5672, "TRECISClient", "--noNewLinesInTweet", "flood2020");
		assertEquals(0, exitCode, output);
		assertTrue(output.contains("Download complete"), output);
		assertEquals(flood2020Files, gzipFiles());
	}

	@Test
	void httpDownloadWritesOneFilePerTopic() throws Exception {
		Files.writeString(work.resolve("institution.json"), "{\"institution\":\"Universität\",\"contactname\":\"Ada\",\"email\":\"ada@uni.example\",\"request\":\"flood2020\"}");
		String output = run(8080, "TRECISExternalClient", "institution.json");
		assertEquals(0, exitCode, output);
		// 3 is the number of lines in flood2020.json.
		assertTrue(output.contains("Recieved a total of 3 tweets"), output);
		assertEquals(flood2020Files, gzipFiles());
	}

	@Test
	void incompleteOrUnreadableInstitutionFileEndsTheDownload() throws Exception {
		// The server answers registerDownload with 400 when any of the four fields is missing or
		// empty.
		Files.writeString(work.resolve("empty-email.json"), "{\"institution\":\"Uni\",\"contactname\":\"Ada\",\"email\":\"\",\"request\":\"flood2020\"}");
		String output = run(8080, "TRECISExternalClient", "empty-email.json");
		assertEquals(1, exitCode, output);
		assertTrue(output.contains("Server rejected the InstitutionInfo provided"), output);

		Files.writeString(work.resolve("not-json.json"), "institution: Uni");
		output = run(8080, "TRECISExternalClient", "not-json.json");
		assertEquals(1, exitCode, output);
		assertTrue(output.contains("Failed to parse the InstitutionInfo file"), output);
		// Neither failed run may leave a gzip file.
		assertEquals(Map.of(), gzipFiles());
	}

	@Test
	void missingDatasetEndsOnTheStallRule() throws Exception {
		// No missing2020.json exists, so the server sends nothing, not even END. The client still
		// exits 0 after printing the warning.
		String output = run(5672, "TRECISClient", "--noNewLinesInTweet", "missing2020");
		assertEquals(0, exitCode, output);
		assertTrue(output.contains("YOU MAY NOT HAVE ALL OF THE POSTS"), output);
		assertEquals(Map.of(), gzipFiles());
	}

	@Test
	void stallKeepsTheTweetsAlreadyWritten() throws Exception {
		// Only the line before "not json" can have been written.
		Map<String, List<String>> stall2020Files = Map.of("stall2020.Report-Weather.json.gz", List.of(stalled));
		String output = run(5672, "TRECISClient", "stall2020");
		assertTrue(output.contains("YOU MAY NOT HAVE ALL OF THE POSTS"), output);
		assertEquals(stall2020Files, gzipFiles(), output);
		Files.writeString(work.resolve("institution.json"), "{\"institution\":\"Uni\",\"contactname\":\"Ada\",\"email\":\"ada@uni.example\",\"request\":\"stall2020\"}");
		output = run(8080, "TRECISExternalClient", "institution.json");
		assertTrue(output.contains("YOU MAY NOT HAVE ALL OF THE POSTS"), output);
		// The second client writes into the same folder, and its result must still be a single
		// line, not a duplicate.
		assertEquals(stall2020Files, gzipFiles(), output);
	}

	@Test
	void neitherClientWritesOutsideTheWorkingFolder() throws Exception {
		// "escape2020./../../outside.json.gz" would land in temp, beside the working folder.
		Files.createDirectory(work.resolve("escape2020."));
		Files.writeString(work.resolve("institution.json"), "{\"institution\":\"Uni\",\"contactname\":\"Ada\",\"email\":\"ada@uni.example\",\"request\":\"escape2020\"}");
		String output = run(5672, "TRECISClient", "escape2020");
		assertEquals(0, exitCode, output);
		// Outputs are joined so a failure message shows both runs.
		output += run(8080, "TRECISExternalClient", "institution.json");
		assertEquals(0, exitCode, output);
		// The escape2020. folder lets the ".." steps resolve on the file system. Without it the
		// path would fail to open, and this check would prove nothing.
		assertFalse(Files.exists(temp.resolve("outside.json.gz")), output);
		// gzipFiles lists only top-level .gz files, so the escape2020. folder itself is ignored.
		assertEquals(Map.of(), gzipFiles());
	}
}
