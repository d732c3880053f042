/*
 * Runs OsProcessAdapter against real /bin/sh processes and checks its result document: the exit
 * code, the Base64 StdOut and StdErr, how the environment is handled, which working directory is
 * chosen, feeding stdin, the echoed Copy element, which streams are collected, and the error text
 * when a program cannot start. Each test builds its request through sh, which passes the script as
 * the argument after -c, and execute, which wraps it in a Request element, calls init with the
 * shared Status and then calls doExecute. JUnit 4 makes a new instance for each test, so
 * configuration changes never carry over from one test to the next.
 */
package de.lanritro.integration.adapter.osprocess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OsProcessAdapterTest {
	/**
	 * Creates a fresh directory before each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private final OsProcessAdapter adapter = new OsProcessAdapter();
	/**
	 * This is the adapter's own bean, so setters called on it affect every later sh call in the
	 * same test.
	 */
	private final OsProcessAdapter.Configuration configuration = (OsProcessAdapter.Configuration) adapter.getConfigurationBean();
	private final Status status = new Status();

	private X4Document execute(String request) throws Exception {
		// init runs before every call with the same Status, so a test that calls sh twice checks
		// the status each time against the same object.
		adapter.init(status, 1);
		return adapter.doExecute(X4DocumentFactory.createX4Document("<Request>" + request + "</Request>", "UTF-8", null));
	}
	private Element sh(String script, String more) throws Exception {
		// The script goes into the XML unescaped, which is why tests write > and & as &gt; and
		// &amp;. The parser turns them back before the shell sees them.
		String request = "<Application>/bin/sh</Application><Argument>-c</Argument><Argument>" + script + "</Argument>";
		return execute(request + more).getAsDocument().getRootElement();
	}
	private static String decoded(Element result, String name) {
		// Uses the MIME decoder because it skips line breaks inside the Base64 text.
		return new String(Base64.getMimeDecoder().decode(result.elementText(name)), StandardCharsets.UTF_8);
	}

	@Test
	public void executesWithArgumentsAndReportsExitCodeAndStreams() throws Exception {
		Element result = sh("echo out; echo err &gt;&amp;2; exit 3", "");
		assertEquals("3", result.elementText("ExitCode"));
		assertEquals("out\n", decoded(result, "StdOut"));
		assertEquals("err\n", decoded(result, "StdErr"));
		assertEquals(0, status.getStatus());
	}

	@Test
	public void environmentEntriesReachTheCommandAndClearDropsTheInherited() throws Exception {
		// ${HOME:+home} prints "home" only when HOME is set and not empty. The output therefore
		// shows whether the inherited environment reached the shell, which assumes HOME is set
		// where the tests run.
		String script = "echo \"$V:${HOME:+home}\"";
		assertEquals("v:home\n", decoded(sh(script, "<Environment><Entry name=\"V\">v</Entry></Environment>"), "StdOut"));
		assertEquals(Status.OK, status.getStatus());
		assertEquals("v:\n", decoded(sh(script, "<Environment clear=\"true\"><Entry name=\"V\">v</Entry></Environment>"), "StdOut"));
	}

	@Test
	public void workingDirectoryComesFromTheRequestElseTheConfiguration() throws Exception {
		File requested = folder.newFolder("requested");
		File configured = folder.newFolder("configured");
		configuration.setWorkingDirectory(configured.getPath());
		String inRequest = "<WorkingDirectory>" + requested.getPath() + "</WorkingDirectory>";
		// pwd -P prints the physical path, so the expected value is the canonical path, because
		// the temporary folder may lie behind a symlink.
		assertEquals(requested.getCanonicalPath() + "\n", decoded(sh("pwd -P", inRequest), "StdOut"));
		assertEquals(configured.getCanonicalPath() + "\n", decoded(sh("pwd -P", ""), "StdOut"));
		String missing = "<WorkingDirectory>" + new File(requested, "missing") + "</WorkingDirectory>";
		// The configuration still names "configured" here, yet a missing requested directory gives
		// the JVM's own current directory.
		assertEquals(new File("").getCanonicalPath() + "\n", decoded(sh("pwd -P", missing), "StdOut"));
	}

	@Test(timeout = 20000)
	public void inputIsWrittenToStdin() throws Exception {
		// This is 9 × 100000 = 900000 bytes. If stdin were written in full before stdout was read,
		// cat would block and the timeout would fail the test.
		String text = "to stdin\n".repeat(100000); // more than a pipe holds, while cat writes it back
		String input = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
		assertEquals(text, decoded(sh("cat", "<Input>" + input + "</Input>"), "StdOut"));
	}

	@Test
	public void copyComesBackInTheResult() throws Exception {
		assertEquals("42", sh("true", "<Copy><Id>42</Id></Copy>").element("Copy").elementText("Id"));
	}

	@Test(timeout = 20000)
	public void configurationChoosesWhichStreamsAreCollected() throws Exception {
		String script = "echo out; echo err &gt;&amp;2";
		String overfill = "head -c 100000 /dev/zero"; // more than a pipe holds
		configuration.setCollectStdOut(false);
		Element result = sh(overfill + "; " + script, "");
		// An uncollected stream gives an empty element rather than none, since a missing element
		// would make elementText return null.
		assertEquals("", result.elementText("StdOut"));
		assertEquals("err\n", decoded(result, "StdErr"));
		configuration.setCollectStdOut(true);
		configuration.setCollectStdErr(false);
		assertEquals("", sh(overfill + " &gt;&amp;2; " + script, "").elementText("StdErr"));
		configuration.setCollectStdErr(true);
		configuration.setMergeStdErrIntoStdOut(true);
		// Both streams are collected and merging is on: stderr lines appear in StdOut after the
		// stdout line, and StdErr stays empty.
		result = sh(script, "");
		assertEquals("out\nerr\n", decoded(result, "StdOut"));
		assertEquals("", result.elementText("StdErr"));
	}

	@Test
	public void applicationThatCannotStartGivesAnErrorDocument() throws Exception {
		X4Document result = execute("<Application>/no/such/program</Application>");
		assertEquals(Status.ERROR, status.getStatus());
		// The result is plain text, not XML: it starts with the IOException's toString from the
		// failed process start.
		assertTrue(result.getAsString(), result.getAsString().startsWith("java.io.IOException: Cannot run program \"/no/such/program\""));
	}
}
