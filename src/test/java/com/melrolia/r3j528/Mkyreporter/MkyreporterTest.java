/*
 * Tests the Monkey log reporter end to end: each test writes Monkey-style event logs under a
 * temporary folder, runs Mkyreporter.main with that folder as -o, and reads back the HTML report
 * it writes there. The helpers build the log headers and uptime stamps, assemble arguments and
 * locate a report row. The checks cover the system report, the per-package apk report, the usage
 * message and per-package error summaries.
 */
package com.melrolia.r3j528.Mkyreporter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MkyreporterTest {
	/**
	 * JUnit creates a fresh folder before each test and deletes it afterwards, so logs and reports
	 * never leak between tests.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The two non-breaking spaces that the report puts around each error label.
	 */
	private static final String NBSP = "&nbsp;&nbsp;";

	/** Writes sub/mky_event_sub.txt: Monkey's header lines for seed, count and package, then body. */
	private void log(String sub, String seed, String count, String pkg, String... body) throws IOException {
		File dir = new File(tmp.getRoot(), sub);
		dir.mkdirs();
		// Seed and count are written twice, and the mThrottle value of 300 is the one the reports
		// show as the event delay.
		List<String> lines = new ArrayList<String>(Arrays.asList(
				":Monkey: seed=" + seed + " count=" + count,
				":AllowPackage: " + pkg,
				":IncludeCategory: android.intent.category.LAUNCHER",
				":mThrottle: 300",
				":mIgnoreCrashes: true",
				"// Selecting main activities from category android.intent.category.LAUNCHER",
				"// Seeded: " + seed));
		lines.addAll(Arrays.asList(body));
		// Each log sits in its own subfolder, named after that subfolder, and the folder name
		// becomes the device.
		Files.write(new File(dir, "mky_event_" + sub + ".txt").toPath(), lines, StandardCharsets.UTF_8);
	}

	/**
	 * Only the system_uptime value varies, so elapsed time is the difference between the first and
	 * last stamps in a log.
	 */
	private static String uptime(long ms) {
		return "    //[calendar_time:2026-12-01 10:00:00.000  system_uptime:" + ms + "]";
	}

	private String run(String report, String... args) throws IOException {
		// "-o" always comes first, so callers pass only the options under test.
		List<String> all = new ArrayList<String>(Arrays.asList("-o", tmp.getRoot().getPath()));
		all.addAll(Arrays.asList(args));
		Mkyreporter.main(all.toArray(new String[0]));
		// main writes the report into the log folder, so the named report is read from the
		// temporary root.
		return new String(Files.readAllBytes(new File(tmp.getRoot(), report).toPath()), StandardCharsets.UTF_8);
	}

	/** The report's line (one table row) that holds text. */
	private static String row(String html, String text) {
		for (String line : html.split("\n")) {
			if (line.contains(text)) return line;
		}
		// Fails loudly with the whole report, rather than returning null and passing a later
		// contains check by accident.
		throw new AssertionError("no row with " + text + " in\n" + html);
	}

	private static String cells(String... values) {
		StringBuilder sb = new StringBuilder();
		// Builds the exact run of yellow header cells a row must contain, so a test can check
		// several columns in order at once.
		for (String v : values) sb.append("<th bgcolor=\"#FFFF99\">").append(v).append("</th>");
		return sb.toString();
	}

	@Test
	public void systemReportListsEachLogAndTheAverage() throws IOException {
		log("dev1", "1111", "1000", "com.example.alpha", uptime(100000), "    // Sending event #500",
				":Dropped: keys=1 pointers=2 trackballs=0 flips=0 rotations=0", uptime(400000), "// Monkey finished");
		log("dev2", "2222", "1000", "com.example.alpha", uptime(50000), "    // Sending event #600",
				"    // Sending event #700", ":Dropped: keys=0 pointers=6 trackballs=0 flips=0 rotations=0",
				uptime(260000));
		String html = run("Mky_sysreport.html", "-v", "SW-1.0");

		assertTrue(html.contains("Version</th><th bgcolor=\"#FFFF99\" colspan=10>SW-1.0</th>"));
		assertTrue(html.contains("Event delay (ms)</th><th bgcolor=\"#FFFF99\" colspan=10>300</th>"));
		assertTrue(html.contains("Event counts</th><th bgcolor=\"#FFFF99\" colspan=10>1000</th>"));
		assertTrue(html.contains("Others</th><th bgcolor=\"#FFFF99\" colspan=10> --ignore-crashes</th>"));
		String done = row(html, ">1111<");
		// The log ends with "Monkey finished", so the row shows the full count of 1000 and "Done"
		// rather than the last event #500. Dropped is 1+2=3, which gives 0.30, and the uptime
		// stamps give 400000-100000=300000 ms, shown as 5.00 and 5.000.
		assertTrue(done.contains(cells(" ", "1111", "1000", "3", "0.30", "5.00", "100000", "400000", "5.000")
				+ "<th bgcolor=\"#FFFF99\" align=left>Done<br></th><tr>"));
		String unfinished = row(html, ">2222<");
		// With no finish line, the last event #700 is shown and the status is blank. Dropped is 6
		// and gives 0.85, and 260000-50000=210000 ms gives 3.50.
		assertTrue(unfinished.contains(cells(" ", "2222", "700", "6", "0.85", "3.50", "50000", "260000", "3.500")
				+ "<th bgcolor=\"#FFFF99\" align=left> </th><tr>"));
		assertTrue(html.contains(">Target-1<") && html.contains(">Target-2<"));
		// The average is taken over the two logs: (5.000+3.500)/2=4.25.
		assertTrue(html.contains("AVERAGE</th><th bgcolor=\"#00FFFF\" colspan=5> </th><th bgcolor=\"#00FFFF\">4.25</th>"));
	}

	@Test
	public void apkReportListsPassUnfinishAndWhiteListedPackagesWithoutLog() throws IOException {
		// Without -v, the version comes from build_id cut to ten characters, so it reads
		// "QP1A.19071".
		Files.write(new File(tmp.getRoot(), "build_id").toPath(), "QP1A.190711.020\n".getBytes(StandardCharsets.UTF_8));
		// A white-list line may carry text after the package name. com.example.norun has no log,
		// so it should appear only as a No Run row.
		Files.write(new File(tmp.getRoot(), "GroupWhiteList.txt").toPath(),
				Arrays.asList("com.example.alpha 1.0", "com.example.norun"), StandardCharsets.UTF_8);
		// The count "5,000" is reported as 5000.
		log("dev1", "3333", "5,000", "com.example.alpha", "    // Sending event #100",
				":Dropped: keys=0 pointers=5 trackballs=0 flips=0 rotations=0", "// Monkey finished");
		log("dev2", "4444", "5,000", "com.example.beta", "    // Sending event #1200");
		String html = run("Mky_apkreport.html", "-m", "apk");

		assertTrue(html.contains("Version</th><th bgcolor=\"#FFFF99\" colspan=10>QP1A.19071</th>"));
		assertTrue(html.contains("Event counts</th><th bgcolor=\"#FFFF99\" colspan=9>5000</th>"));
		// Finished, so events are 5000, and 5 dropped gives 0.10. These logs have no uptime
		// stamps, and the time shown matches events times the 300 ms delay: 5000*300=1500000
		// ms=25.00.
		assertTrue(html.contains(cells("com.example.alpha", " ", " ", " ", "3333", "5000", "5", "0.10", "25.00")
				+ "<th bgcolor=\"#FFFF99\" align=left>Pass</th><tr>"));
		// Unfinished at event #1200: 1200*300=360000 ms=6.00.
		assertTrue(html.contains(cells("com.example.beta", " ", " ", " ", "4444", "1200", "0", "0.00", "6.00")
				+ "<th bgcolor=\"#FFFF99\" align=left>Unfinish</th><tr>"));
		assertTrue(row(html, "No Run").startsWith(cells("com.example.norun")));
		// Splitting with limit -1 keeps trailing pieces, so the count of "No Run" is exact.
		// com.example.alpha is white-listed but has a log, so it gets no such row.
		assertEquals(1, html.split("No Run", -1).length - 1);
	}

	@Test
	public void mainWithoutLogFolderPrintsUsageAndWritesNoReport() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Captures the usage text that main prints when -o is missing.
		System.setOut(new PrintStream(buf));
		try {
			Mkyreporter.main(new String[] {"-m", "sys"});
		} finally {
			// Restores stdout even if main throws, so later tests still print normally.
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("Usage: -o <log folder> [-m <sys|apk>] [-v <software version>] [--errinf]"));
		assertFalse(buf.toString().contains("Mky_sysreport.html"));
	}

	@Test
	public void errinfCountsCrashesAnrsAndNativeCrashesPerPackage() throws IOException {
		// Native crash lines name the package after "AP:", so gamma gets 2 and alpha 1. Beta's two
		// ANRs merge into one count, and delta's ANR has no Reason line.
		log("dev1", "1", "100", "com.example.alpha", uptime(0),
				"// CRASH: com.example.alpha (pid 100)",
				"// Short Msg: java.lang.NullPointerException",
				"// Long Msg: java.lang.NullPointerException: boom",
				"    // Sending event #10",
				"**native crash detected, and it's caused by current AP:com.example.gamma**",
				"**native crash detected, and it's caused by current AP:com.example.gamma**",
				"**native crash detected, and it's caused by current AP:com.example.alpha**",
				"// NOT RESPONDING: com.example.beta (pid 555)", "ANR in com.example.beta (com.example.beta/.Main)",
				"PID: 555", "Reason: Input dispatching timed out",
				"// NOT RESPONDING: com.example.beta (pid 556)", "ANR in com.example.beta (com.example.beta/.Main)",
				"PID: 556", "Reason: Input dispatching timed out",
				"// NOT RESPONDING: com.example.delta (pid 7)",
				"    // Sending event #20",
				uptime(60000));
		String result = row(run("Mky_sysreport.html", "--errinf"), "Target-1");

		assertTrue(result.contains("com.example.gamma<br>" + NBSP + "Native crash : " + NBSP + "(2)<br>"));
		assertTrue(result.contains("com.example.alpha<br>"));
		// The crash text is the Long Msg with the colon after the exception class dropped.
		assertTrue(result.contains(NBSP + "Crash : " + NBSP + "(1)java.lang.NullPointerException boom<br>"));
		assertTrue(result.contains(NBSP + "Native crash : " + NBSP + "(1)<br>"));
		assertTrue(result.contains("com.example.beta<br>" + NBSP + "ANR : " + NBSP + "(2)Input dispatching timed out<br>"));
		// An ANR with no Reason line is reported as N/A.
		assertTrue(result.contains("com.example.delta<br>" + NBSP + "ANR : " + NBSP + "(1)N/A<br>"));
	}

	@Test
	public void apkResultListsEveryResultOfALog() throws IOException {
		log("dev1", "5", "100", "com.example.alpha",
				"// CRASH: com.example.alpha (pid 100)", "// Long Msg: java.lang.IllegalStateException: one",
				":Sending Touch (ACTION_DOWN): 0:(10.0,20.0)",
				"// CRASH: com.example.alpha (pid 101)", "// Long Msg: java.lang.IllegalStateException: two",
				":Sending Touch (ACTION_UP): 0:(10.0,20.0)",
				"// NOT RESPONDING: com.example.alpha (pid 101)", "ANR in com.example.alpha", "PID: 101",
				"Reason: Input dispatching timed out",
				"// Monkey finished");
		log("dev2", "6", "100", "com.example.beta", "    // Sending event #40");
		String html = run("Mky_apkreport.html", "-m", "apk");

		// Each crash or ANR block is listed line by line, with touch events and the "ANR in" line
		// left out, a blank break after each crash block, and the status appended last.
		assertTrue(row(html, ">com.example.alpha<").endsWith("<th bgcolor=\"#FFFF99\" align=left>"
				+ "// CRASH: com.example.alpha (pid 100)<br>// Long Msg: java.lang.IllegalStateException: one<br><br>"
				+ "// CRASH: com.example.alpha (pid 101)<br>// Long Msg: java.lang.IllegalStateException: two<br><br>"
				+ "// NOT RESPONDING: com.example.alpha (pid 101)<br>PID: 101<br>Reason: Input dispatching timed out<br>"
				+ "Pass</th><tr>"));
		// A log with no errors still gets its own row, keyed by package name.
		assertTrue(row(html, ">com.example.beta<").startsWith(cells("com.example.beta")));
	}
}
