package com.obsadex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obsadex.stubs.RiskServiceStandIn;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/**
 * The case runner and the sample program, run against the stand-in service started here, with the sample keys as its
 * account.
 */
class ProgramsTest {
	private static HttpsServer server;
	private static int port;

	@BeforeAll
	static void startService() throws Exception {
		server = RiskServiceStandIn.start(0, Map.of("YOUR_ACCESS_KEY", "YOUR_SECRET_KEY"));
		port = server.getAddress().getPort();
	}

	@AfterAll
	static void stopService() {
		server.stop(0);
	}

	/**
	 * Returns everything the program wrote to System.out while it ran, decoded as UTF-8. The old
	 * stream is put back in finally, so a program that throws does not leave later output going
	 * into this buffer.
	 */
	private static String printed(Executable program) throws Throwable {
		PrintStream stdout = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
		try {
			program.execute();
		} finally {
			System.setOut(stdout);
		}
		return out.toString(StandardCharsets.UTF_8);
	}

	@Test
	void accessLayRunsEachCase(@TempDir Path dir) throws Throwable {
		// The example cases, pointed at this test's port, and one whose expected message differs.
		for (File example : new File("cases").listFiles()) {
			// The case files name the service at port 8443, so each copy is rewritten to this
			// run's port. For example, ":8443/" becomes ":" + port + "/". The folder cases is
			// relative, so the working directory must contain it.
			String xml = Files.readString(example.toPath()).replace(":8443/", ":" + port + "/");
			Files.writeString(dir.resolve(example.getName()), xml);
			if (example.getName().equals("wrong_secret.xml")) {
				// This copy keeps the real signature failure but expects a different message, so
				// AccessLay must print FAIL for it rather than PASS.
				Files.writeString(dir.resolve("wrong_message.xml"), xml.replace("signature does not match", "other"));
			}
		}

		String out = printed(() -> AccessLay.main(new String[] {dir.toString()}));

		// Each expected line is the case file's full path, a colon, then PASS or FAIL and the
		// message or result the case produced.
		assertTrue(out.contains(dir.resolve("text_pass.xml") + ":   PASS  {words=[]}"), out);
		assertTrue(out.contains(dir.resolve("appkey_null.xml") + ":   PASS  app key is blank"), out);
		assertTrue(out.contains(dir.resolve("wrong_secret.xml") + ":   PASS  signature does not match"), out);
		assertTrue(out.contains(dir.resolve("wrong_message.xml") + ":   FAIL==============="), out);
	}

	/**
	 * Wraps one element with the given name and text in a data root and returns what setDataMap
	 * mapped for that name. The key is asserted first, so a null value is told apart from a
	 * missing key.
	 */
	private static Object typed(String name, String text) throws Exception {
		Map<?, ?> map = AccessLay.setDataMap(DocumentHelper.parseText(
				"<data><" + name + ">" + text + "</" + name + "></data>").getRootElement());
		assertTrue(map.containsKey(name));
		return map.get(name);
	}

	@Test
	void setDataMapTypesOnlyText() throws Exception {
		// Only an element named text is converted: false becomes a Boolean, null a null value, 007
		// the Long 7 and 3.5 a Double. The text -1, plain words and the element count all stay
		// strings.
		assertEquals(Boolean.FALSE, typed("text", "false"));
		assertNull(typed("text", "null"));
		assertEquals(7L, typed("text", "007"));
		assertEquals(3.5, typed("text", "3.5"));
		assertEquals("-1", typed("text", "-1"));
		assertEquals("hello", typed("text", "hello"));
		assertEquals("5", typed("count", "5"));
	}

	@Test
	void sdkTestPrintsTheResult() throws Throwable {
		// sdkTest takes its service URL from this property, which is cleared in finally so it does
		// not leak into other tests.
		System.setProperty("sdkTest.url", "https://127.0.0.1:" + port + RiskServiceStandIn.PATH);
		String[] lines;
		try {
			lines = printed(() -> sdkTest.main(new String[0])).split("\n");
		} finally {
			System.clearProperty("sdkTest.url");
		}

		String[] resultAndTiming = lines[0].split(" ", 2);
		JSONObject result = new JSONObject(resultAndTiming[0]);
		assertEquals("PASS", result.getString("riskLevel"));
		assertEquals(0, result.getInt("score"));
		assertTrue(resultAndTiming[1].startsWith("GenRequestId=") && resultAndTiming[1].contains(",cost="), lines[0]);
		assertEquals("pass", lines[1]);
	}
}
