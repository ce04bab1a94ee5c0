/*
 * Walks a folder tree of Monkey test logs (files named mky_event_*.txt) and writes one HTML table
 * report, Mky_sysreport.html or Mky_apkreport.html, into the root folder with one row per log. The
 * constructors settle the version string and call initandrun, which resets the totals and has
 * traverse visit each folder depth first. In each folder, traverse loads package whitelists first,
 * then hands each log to analyze, which picks the system or APK parser by mode. The first log
 * parsed creates the shared Html writer and the header rows from its own parameters, and later
 * logs only append rows. After the walk, unmatched whitelist packages get "No Run" rows, system
 * mode adds an average row, and the writer is closed.
 */
package com.melrolia.r3j528.Mkyreporter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

public class Mkyreporter {
	// Help variable
	private boolean binitial = true;
	/**
	 * Parser mode set by initandrun: 0 selects analyzeSys, 1 selects analyzeApk, and any other
	 * value only prints a message for each log.
	 */
	private int mky_mod = 0;
	/**
	 * Number of system-mode rows written so far; it numbers the Target-N cells and divides the
	 * average.
	 */
	private int idx = 0;
	/**
	 * Sum of the event counts of all system-mode rows, used for the average MTTF.
	 */
	private long esum = 0;
	/**
	 * Requested event count, read from the first log's first line only; every finished log reports
	 * this value as its event count.
	 */
	private String ecstr = null;
	/**
	 * Event delay in ms, 500 unless a ":mThrottle:" header line in the first log replaces it; it
	 * is the factor in every MTTF cell.
	 */
	private int ed = 500;
	// Detail variable
	private String seedstr = null;
	private String startstr = null;
	private String endstr = null;
	private String eventstr = null;
	private String dropstr = null;
	/**
	 * A single space means no version was given, which is the case in which the constructors read
	 * the build_id file.
	 */
	private String verstr = " ";
	/**
	 * Set per log when a "// Monkey finished" line is seen; it chooses the requested count over
	 * the last sent event number.
	 */
	private boolean mkydone = false;
	private int events = 0;
	private int drops = 0 ;
	private long tstart = 0;
	private long tend = 0;
	private String rfolder = null;
	/**
	 * Option flags collected from the first log's header, shown in the "Others" row, or a space if
	 * none were set.
	 */
	private StringBuilder others = null;
	// Helper object
	private Html mgen = null;
	private BufferedReader mkyinf = null;
	/**
	 * Per log in system mode: package, then kind ("Crash", "ANR" or "Native crash"), then message,
	 * mapped to an occurrence count; only filled when berrinf is set.
	 */
	private  HashMap<String, HashMap<String, HashMap<String, Integer>>> errinf;
	private boolean berrinf = false;
	/**
	 * First tokens of GroupWhiteList.txt lines; an APK row removes its package, so the entries
	 * that remain are reported as "No Run".
	 */
	private ArrayList<String> whiteList = new ArrayList<String>();
	
	/**
	 * Writes the report as a single table in which every cell is a header cell with a background
	 * color.
	 */
	private class Html {
		public final static String TitleColor = "#FFFF00";
		public final static String ContentColor = "#FFFF99";
		private BufferedWriter outs = null;
		
		/**
		 * Opens the file at the given base name plus ".html", prints its absolute path, and writes
		 * the page head and a title cell spanning 11 columns; on failure the exception is only
		 * printed and no writer is set.
		 */
		public Html(String repname, String title) {
			try {
				File fout = new File(repname + ".html");
				System.out.println(fout.getAbsolutePath());
				outs = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(fout)));
				outs.write("<html>"); outs.newLine();
				outs.write(String.format("<head><title>%s</title></head>", title));
				outs.write("<body>"); outs.newLine();
				outs.write("<table border=1>"); outs.newLine();
				inscol(TitleColor, title, true, 11);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		/**
		 * Every inscol overload writes one cell; with enNew set it then writes "<tr>", so the next
		 * cell begins a new row.
		 */
		public void inscol(String color, String str, boolean enNew) throws IOException {
			outs.write(String.format("<th bgcolor=\"%s\">%s</th>", color, str));
			if (enNew) {outs.write("<tr>"); outs.newLine();}
		}
		public void inscol(String color, String str, String align, boolean enNew) throws IOException {
			outs.write(String.format("<th bgcolor=\"%s\" align=%s>%s</th>", color, align, str));
			if (enNew) {outs.write("<tr>"); outs.newLine();}
		}
		public void inscol(String color, String str, boolean enNew, int colspan) throws IOException {
			outs.write(String.format("<th bgcolor=\"%s\" colspan=%d>%s</th>", color, colspan, str));
			if (enNew) {outs.write("<tr>"); outs.newLine();}
		}
		/**
		 * Escapes log text so that it shows as text in a cell.
		 */
		public String esc(String str) {
			return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		}
		/**
		 * Writes the trailer and closes the writer.
		 */
		public void close() {
			try {
				outs.write("</table></body></html>");
				outs.close();
			} catch (Exception e) {
				System.out.println(e.toString());
			}
		}
	}
	
	// file name filter: directory only
	private static FileFilter dirfilter = new FileFilter() {
		@Override
		public boolean accept(File pathname) {
			if(pathname.isDirectory())
				return true;
			else return false;
		}
	};
	// file name filter: files that start with "mky_event_" and end with ".txt"
	private static FileFilter mkyfilter = new FileFilter(){
		@Override
		public boolean accept(File pathname) {
			// Only files are matched, so a folder with a matching name is still walked as a
			// subfolder and not read as a log.
			if(pathname.isFile() && pathname.getName().startsWith("mky_event_") && 
					pathname.getName().endsWith(".txt"))
				return true;
			else return false;
		}
	};
	// file name filter: GroupWhiteList.txt
	private static FileFilter whitefilter = new FileFilter(){
		@Override
		public boolean accept(File pathname) {
			if(pathname.isFile() && pathname.getName().equals("GroupWhiteList.txt"))
				return true;
			else return false;
		}
	};
	
	/**
	 * A version other than a single space is used as given; otherwise up to the first 10
	 * characters of a build_id file in the root folder become the version.
	 */
	public Mkyreporter(int mode, File folder, String str, boolean err) {
		berrinf = err;
		File file = new File(folder.getAbsolutePath() + System.getProperty("file.separator") + "build_id");
		if (!str.equals(" ")) verstr = str;
		else if (file.exists()) {
			char[] sver = new char[10];
			try {
				FileReader fr = new FileReader(file);
				verstr = new String(sver, 0, fr.read(sver, 0, sver.length));
				fr.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		initandrun(mode, folder);
	}
	/**
	 * Same as the four-argument constructor, but berrinf keeps its default false, so system rows
	 * list no errors.
	 */
	public Mkyreporter(int mode, File folder, String str) {
		File file = new File(folder.getAbsolutePath() + System.getProperty("file.separator") + "build_id");
		if (!str.equals(" ")) verstr = str;
		else if (file.exists()) {
			char[] sver = new char[10];
			try {
				FileReader fr = new FileReader(file);
				verstr = new String(sver, 0, fr.read(sver, 0, sver.length));
				fr.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		initandrun(mode, folder);
	}
	public Mkyreporter(int mode, File folder) {
		initandrun(mode, folder);
	}
	
	/**
	 * Everything runs inside the constructor, so creating the object produces the report; any
	 * exception is printed and stops the run.
	 */
	private void initandrun(int mode, File folder) {
		try {
			mky_mod = mode;
			rfolder = folder.getPath();
			System.out.println("Root : " + rfolder);
			// reset per-run state
			idx = 0;
			esum = 0;
			binitial = true;
			others = new StringBuilder();
			// traverse all folders
			traverse(folder);
			// Leftover packages had no APK log row; each gets a row of a package cell, eight blank
			// cells and a left-aligned "No Run" result cell.
			if (whiteList.size() != 0) {
				System.out.println("still have unfinished jobs!");
				for (String pkg : whiteList) {
					mgen.inscol(Html.ContentColor, pkg, false);
					mgen.inscol(Html.ContentColor, " ", false);
					mgen.inscol(Html.ContentColor, " ", false);
					mgen.inscol(Html.ContentColor, " ", false);
					mgen.inscol(Html.ContentColor, " ", false);
					mgen.inscol(Html.ContentColor, " ", false);
					mgen.inscol(Html.ContentColor, " ", false);
					mgen.inscol(Html.ContentColor, " ", false);
					mgen.inscol(Html.ContentColor, " ", false);
					mgen.inscol(Html.ContentColor, "No Run", "left", true);
				}
			}
			// The average MTTF is total events times delay over the row count, in minutes with two
			// decimals.
			if (mky_mod == 0) {
				// print averages
				mgen.inscol("#00FFFF", "AVERAGE", false);
				mgen.inscol("#00FFFF", " ", false, 5);
				// Example: esum 20000, ed 500, idx 2 gives 10000000/60000 = 166, /2 = 83, and
				// 10000000/600 = 16666, /2 = 8333, %100 = 33, so "83.33".
				mgen.inscol("#00FFFF", String.format("%d.%02d", 
						esum*ed/60000/idx, esum*ed/600/idx%100), false);
				mgen.inscol("#00FFFF", " ", true, 4);
			}
			// binitial is only cleared once a parser has created mgen, so close is skipped when no
			// log started a report.
			if (!binitial) mgen.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Whitelists in a folder are read before its logs and before its subfolders, so a package
	 * listed in a folder can be matched by logs there or deeper; File.listFiles gives no ordering
	 * guarantee, so which log supplies the header depends on the listing.
	 */
	private void traverse (File dir) {
		File[] whiteflst = dir.listFiles(whitefilter);
		if(whiteflst != null) {
			for (File white : whiteflst) {
				analyzeWhite(white);
			}
		}
		// check if the folder includes mky_event_*.txt
		File[] mflst = dir.listFiles(mkyfilter);
		if (mflst != null) {
			// analyze mkylog
			for (File mf : mflst) {
				System.out.println(String.format("Analyze %s ...", mf.getName()));
				analyze(mf);
			}
		}
		// get sub folder lists.
		File[] curdir = dir.listFiles(dirfilter);
		// if curdir == null, means it is end node of the tree
		if(curdir != null) {
			for (File d : curdir) {
				traverse(d);
			}
		}
		return;
	}
	
	private void analyze(File mkylog) {
		if(mky_mod == 0) {
			// system mode
			analyzeSys(mkylog);
		} else if (mky_mod == 1) {
			// apk mode
			analyzeApk(mkylog);
		} else {
			// unexpected mode
			System.out.println("Unkown mode.");
		}
	}
	
	/**
	 * Adds one entry per line: the text before the first space, or the whole line if it has no
	 * space.
	 */
	private void analyzeWhite (File whiteFile) {
		String apk = null;
		try {
			Scanner scan = new Scanner(whiteFile);
			while(scan.hasNext()) {
				apk = scan.nextLine();
				if(apk.split(" ").length != 1)
					whiteList.add(apk.split(" ")[0]);
				else
					whiteList.add(apk);
			}
			scan.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		return;
	}
	
	/**
	 * Parses one system-mode log into one result row, resetting the per-log fields first so
	 * nothing carries over from the previous log.
	 */
	private void analyzeSys(File mkylog) {
		String lineinf = null;
		String[] cur = null;
		mkydone = false;
		drops = 0;
		events = 0; 
		eventstr = null;
		dropstr = null;
		tstart = 0;
		tend = 0;
		startstr = null;
		endstr = null;
		errinf = new HashMap<String, HashMap<String, HashMap<String, Integer>>>();
		try {
			mkyinf = new BufferedReader(
					new InputStreamReader(new FileInputStream(mkylog)));
			// initial all tables
			if (binitial) {
				// The first log opens the report and writes the version, parameters and column
				// title rows; ed, ecstr and the option flags come from this log and apply to all
				// rows.
				mgen = new Html(rfolder + System.getProperty("file.separator") + "Mky_sysreport", 
						"Monkey Android Test Report");
				mgen.inscol(Html.TitleColor, "Version", false);
				mgen.inscol(Html.ContentColor, verstr, true, 10);
				mgen.inscol(Html.TitleColor, "Monkey Test Parameters", true, 11);
				// read first line
				lineinf = mkyinf.readLine();
				// Splitting on a space, lowercase word and "=" keeps the values in order; a line
				// like ":Monkey: seed=123 count=1000" gives seed "123" and count "1000".
				cur = lineinf.split(" [a-z]+=");
				seedstr = cur[1];
				ecstr = cur[2];
				// catch event's delay
				while(!(lineinf = mkyinf.readLine()).startsWith("//")) {
					if (lineinf.startsWith(":mIgnoreCrashes:")) {
						cur = lineinf.split(" ");
						if (cur[1].equals("true")) {
							others.append(" --ignore-crashes");
						}
					} else if (lineinf.startsWith(":mIgnoreTimeouts:")) {
						cur = lineinf.split(" ");
						if (cur[1].equals("true")) {
							others.append(" --ignore-timeouts");
						}
					} else if (lineinf.startsWith(":mIgnoreSecurityExceptions:")) {
						cur = lineinf.split(" ");
						if (cur[1].equals("true")) {
							others.append(" --ignore-security-exceptions");
						}
					} else if (lineinf.startsWith(":mMonitorNativeCrashes:")) {
						cur = lineinf.split(" ");
						if (cur[1].equals("true")) {
							others.append(" --monitor-native-crashes");
						}
					} else if (lineinf.startsWith(":mIgnoreNativeCrashes:")) {
						cur = lineinf.split(" ");
						if (cur[1].equals("true")) {
							others.append(" --ignore-native-crashes");
						}
					} else if (lineinf.startsWith(":mKillProcessAfterError:")) {
						cur = lineinf.split(" ");
						if (cur[1].equals("true")) {
							others.append(" --kill-process-after-error");
						}
					} else if (lineinf.startsWith(":mThrottle:")){
						cur = lineinf.split(" ");
						ed = Integer.parseInt(cur[1]);
					}
				}
				mgen.inscol(Html.TitleColor, "Event delay (ms)", false);
				mgen.inscol(Html.ContentColor, Integer.toString(ed), true, 10);
				mgen.inscol(Html.TitleColor, "Event counts", false);
				mgen.inscol(Html.ContentColor, ecstr, true, 10);
				mgen.inscol(Html.TitleColor, "Others", false);
				mgen.inscol(Html.ContentColor, others.toString().isEmpty() ? " " : others.toString(), true, 10);
				mgen.inscol(Html.TitleColor, "Test Result", true, 11);
				mgen.inscol(Html.TitleColor, "Device", false);
				mgen.inscol(Html.TitleColor, "SIM", false);
				mgen.inscol(Html.TitleColor, "Seed", false);
				mgen.inscol(Html.TitleColor, "Accumulative<br>event counts", false);
				mgen.inscol(Html.TitleColor, "Total Dropped<br>Event", false);
				mgen.inscol(Html.TitleColor, "Event drop<br>rate(%)", false);
				mgen.inscol(Html.TitleColor, "Event Count Based<br>MTTF (minutes)", false);
				mgen.inscol(Html.TitleColor, "Start-Time", false);
				mgen.inscol(Html.TitleColor, "End-Time", false);
				mgen.inscol(Html.TitleColor, "Earth-Time", false);
				mgen.inscol(Html.TitleColor, "Result", true);
				binitial = false;
			} else {
				// read first line
				lineinf = mkyinf.readLine();
				// Later logs only take the seed from the first line; their header lines are
				// skipped by the calendar-time search below.
				cur = lineinf.split(" [a-z]+=");
				seedstr = cur[1];
			}
			// skip to the first calendar time line (start time)
			while((lineinf = mkyinf.readLine()).indexOf("//[calendar_time:")==-1);
			startstr = lineinf;
			// Lines read ahead by the crash and ANR branches are consumed there and are not tested
			// again by this loop.
			while((lineinf = mkyinf.readLine())!=null) {
				if (lineinf.indexOf("//[calendar_time:")!=-1) {
					endstr = lineinf;
				} else if (lineinf.indexOf("// Sending event #")!=-1) {
					eventstr = lineinf;
				} else if (lineinf.indexOf(":Dropped:")!=-1) {
					dropstr = lineinf;
				} else if (lineinf.startsWith("// Monkey finished")) {
					mkydone = true;
				} else if (berrinf){
					// The package is the third space-separated token, for example "com.x" in "//
					// CRASH: com.x (pid 12)".
					if(lineinf.startsWith("// CRASH:")) {
						String inf[] = lineinf.split(" ");
						HashMap<String, HashMap<String, Integer>> errmsgctr = null;
						errmsgctr = errinf.get(inf[2]);
						String longMsg = null;
						// Reads ahead to the "// Long Msg:" line; if the log ends first, the
						// message key stays null.
						while((longMsg = mkyinf.readLine())!=null) {
							if (longMsg.startsWith("// Long Msg:")) {
								// Drops the 13-character "// Long Msg: " prefix and joins the
								// first two colon-separated parts without their colon, escaped for
								// HTML.
								String[] temp = longMsg.substring(13).split(":");
								longMsg = mgen.esc(temp.length == 1 ? temp[0] : temp[0] + temp[1]);
								break;
							}
						}
						// Three cases: first error for the package, first crash for a known
						// package, or a crash message seen before, whose count rises by one.
						if (errmsgctr == null) {
							errmsgctr = new HashMap<String, HashMap<String, Integer>>();
							HashMap<String, Integer> msgctr = new HashMap<String, Integer>();
							msgctr.put(longMsg, new Integer(1));
							errmsgctr.put("Crash", msgctr);
							errinf.put(inf[2], errmsgctr);
						} else if (errmsgctr.get("Crash")==null) {
							HashMap<String, Integer> msgctr = new HashMap<String, Integer>();
							msgctr.put(longMsg, new Integer(1));
							errmsgctr.put("Crash", msgctr);
						} else {
							Integer ctr = errmsgctr.get("Crash").get(longMsg);
							if (ctr == null) {
								HashMap<String, Integer> msgctr = errmsgctr.get("Crash"); 
								msgctr.put(longMsg, new Integer(1));
								errmsgctr.put("Crash", msgctr);
							} else
								errmsgctr.get("Crash").put(longMsg, new Integer(ctr+1));
						}
					} else if (lineinf.startsWith("// NOT RESPONDING:")) {
						// Here the package is the fourth token, since "NOT RESPONDING:" takes two
						// tokens.
						String inf[] = lineinf.split(" ");
						HashMap<String, HashMap<String, Integer>> errmsgctr = null;
						errmsgctr = errinf.get(inf[3]);
						String reason = null;
						while((reason = mkyinf.readLine())!=null) {
							// ANR, PID and Reason lines are read through; the text after ": " on
							// the Reason line is the key, and any other line ends the search with
							// "N/A".
							if(reason.startsWith("ANR") || reason.startsWith("PID:") || reason.startsWith("Reason:")) {
								if(reason.startsWith("Reason:")){
									reason = reason.split(": ")[1];
									break;
								}
							} else {
								reason = "N/A";
								break;
							}
						}
						if (errmsgctr == null) {
							errmsgctr = new HashMap<String, HashMap<String, Integer>>();
							HashMap<String, Integer> anrctr = new HashMap<String, Integer>();
							anrctr.put(reason, new Integer(1));
							errmsgctr.put("ANR", anrctr);
							errinf.put(inf[3], errmsgctr);
						} else if(errmsgctr.get("ANR")==null) {
							HashMap<String, Integer> anrctr = new HashMap<String, Integer>();
							anrctr.put(reason, new Integer(1));
							errmsgctr.put("ANR", anrctr);
							errinf.put(inf[3], errmsgctr);
						} else {
							Integer ctr = errmsgctr.get("ANR").get(reason);
							if (ctr == null) {
								HashMap<String, Integer> anrctr = errmsgctr.get("ANR"); 
								anrctr.put(reason, new Integer(1));
								errmsgctr.put("ANR", anrctr);
							} else
								errmsgctr.get("ANR").put(reason, new Integer(ctr+1));
						}
					} else if (lineinf.startsWith("**native crash detected, and it's caused by current AP:")) {
						// The text after the first colon, minus its last two characters, is used
						// as the package key; every native crash of a package counts under the
						// empty message.
						String inf[] = lineinf.split(":");
						HashMap<String, HashMap<String, Integer>> errctr = null;
						errctr = errinf.get(inf[1].substring(0, inf[1].length()-2));
						if (errctr == null) {
							errctr = new HashMap<String, HashMap<String, Integer>>();
							HashMap<String, Integer> tombstonectr = new HashMap<String, Integer>();
							tombstonectr.put("", new Integer(1));
							errctr.put("Native crash", tombstonectr);
							errinf.put(inf[1].substring(0, inf[1].length()-2), errctr);
						} else {
							Integer ctr = errctr.get("Native crash") == null ? null : errctr.get("Native crash").get("");
							if (ctr == null) {
								HashMap<String, Integer> tombstonectr = new HashMap<String, Integer>();
								tombstonectr.put("", new Integer(1));
								errctr.put("Native crash", tombstonectr);
							} else
								errctr.get("Native crash").put("", new Integer(ctr+1));
						}
					}
				}
			}
			mkyinf.close();
			// caculate informations
			if (startstr != null) {
				// The uptime is the text after "system_uptime:" minus its last character, so
				// "system_uptime:123456]" gives 123456.
				cur = startstr.split("system_uptime:");
				tstart = Long.parseLong(cur[1].substring(0, cur[1].length()-1));
			}
			if(endstr != null) {
				cur = endstr.split("system_uptime:");
				tend = Long.parseLong(cur[1].substring(0, cur[1].length()-1));
			}
			// A finished run reports the requested count; otherwise the number of the last "//
			// Sending event #" line, or 0 if there was none.
			if (mkydone) {
				events = Integer.parseInt(ecstr);
			} else if (eventstr != null) {
				cur = eventstr.split("Sending event #");
				events = Integer.parseInt(cur[1]);
			}
			drops = 0;
			if (dropstr != null) {
				// Each value of the last ":Dropped:" line is summed, cutting any "//" suffix;
				// "keys=1 pointers=2" gives 3.
				cur = dropstr.split(" [a-z]+=");
				for(int k = 1; k<cur.length; k++) {
					if (cur[k].split("//").length>1) {
						drops += Integer.parseInt(cur[k].split("//")[0]);
					} else {
						drops += Integer.parseInt(cur[k]);
					}
				}
			}
			// print result
			mgen.inscol(Html.ContentColor, String.format("Target-%d", idx+1), false);
			mgen.inscol(Html.ContentColor, " ", false);
			mgen.inscol(Html.ContentColor, seedstr, false);
			mgen.inscol(Html.ContentColor, Integer.toString(events), false);
			mgen.inscol(Html.ContentColor, Integer.toString(drops), false);
			// Drop rate as a percentage with two truncated decimals: 5 drops in 1000 events give 0
			// and 50000/1000 % 100 = 50, so "0.50".
			if(events>0) mgen.inscol(Html.ContentColor, 
					String.format("%d.%02d", (drops*100)/events, (drops*10000L)/events%100), false);
			else mgen.inscol(Html.ContentColor, "0", false);
			// MTTF is events times delay in minutes: 1000 events at 500 ms give 500000/60000 = 8
			// and 833 % 100 = 33, so "8.33".
			mgen.inscol(Html.ContentColor, 
					String.format("%d.%02d", (events*(long)ed)/60000, (events*(long)ed)/600%100), false);
			mgen.inscol(Html.ContentColor, Long.toString(tstart), false);
			mgen.inscol(Html.ContentColor, Long.toString(tend), false);
			// Run time in minutes with the elapsed ms divided by 60 as thousandths: 90000 ms gives
			// 1 and 1500 % 1000 = 500, so "1.500".
			mgen.inscol(Html.ContentColor, 
					Long.toString((tend-tstart)/60000)+"."+String.format("%03d", (tend-tstart)/60%1000), false);
			StringBuilder sb = new StringBuilder();
			// Renders the error map as the package, then per kind the kind name followed by
			// "(count)message" lines.
			for(Map.Entry<? extends String, ? extends HashMap<String, HashMap<String, Integer>>> entry:errinf.entrySet()) {
				sb.append(entry.getKey() + "<br>");
				HashMap<String, HashMap<String, Integer>> c = entry.getValue();
				for (Map.Entry<? extends String, ? extends HashMap<String, Integer>> ent:c.entrySet()) {
					sb.append("&nbsp;&nbsp;" + ent.getKey() + " : ");
					for (Map.Entry<? extends String, ? extends Integer> et:ent.getValue().entrySet()) {
						sb.append("&nbsp;&nbsp;(" + et.getValue().toString() + ")" + et.getKey() + "<br>");
					}
				}
				sb.append("<br>");
			}
			// "Done" heads the result cell only when the run finished; an empty map adds nothing
			// more.
			mgen.inscol(Html.ContentColor, ( mkydone ?  "Done<br>" : " ") + sb.toString(), "left", true);
			// add to summary
			esum += events;
			idx++;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Parses one APK-mode log into one result row; the package comes from ":AllowPackage:" lines
	 * and the result lists each crash, ANR, native crash or finish in order.
	 */
	private void analyzeApk(File mkylog) {
		String lineinf = null;
		String[] cur = null;
		String pkg = null;
		// Each crash, ANR, native crash or finish adds the next result. If nothing is found, the
		// result is "Unfinish".
		ArrayList<String> res_str = new ArrayList<String>();
		mkydone = false;
		events = 0; 
		eventstr = null;
		dropstr = null;
		try {
			mkyinf = new BufferedReader(new InputStreamReader(new FileInputStream(mkylog)));
			// initial all tables
			if (binitial) {
				mgen = new Html(rfolder + System.getProperty("file.separator") + "Mky_apkreport", 
						"APK Monkey Android Test Report");
				mgen.inscol(Html.TitleColor, "Version", false);
				mgen.inscol(Html.ContentColor, verstr, true, 10);
				mgen.inscol(Html.TitleColor, "Monkey Test Parameters", true, 10);
				// read first line
				lineinf = mkyinf.readLine();
				// Same split as in system mode, but only the count is taken here; the seed comes
				// from the "// Seeded:" line.
				cur = lineinf.split(" [a-z]+=");
				ecstr = cur[2];
				System.out.println(":"+ecstr);
				// A count with other characters keeps only its digits, so "1000]" becomes "1000"
				// and can be parsed for finished runs.
				if (!ecstr.matches("\\d+")) {
					StringBuilder sb = new StringBuilder();
					for (char c : ecstr.toCharArray()) {
						if (Character.isDigit(c)) {
							sb.append(c);
						}
					}
					System.out.println("->Event count type error, change it from " + ecstr + " to " + sb.toString());
					ecstr = sb.toString();
				}
				// catch event's delay
				while(!(lineinf = mkyinf.readLine()).startsWith("//")) {
					// An ":AllowPackage:" line in the first log's header sets the package too;
					// later logs pick it up in the seed search.
					if (lineinf.startsWith(":AllowPackage:")) {
						cur = lineinf.split(" ");
						pkg = cur[1];
					} else if (lineinf.startsWith(":mIgnoreCrashes:")) {
						cur = lineinf.split(" ");
						if (cur[1].equals("true")) {
							others.append(" --ignore-crashes");
						}
					} else if (lineinf.startsWith(":mIgnoreTimeouts:")) {
						cur = lineinf.split(" ");
						if (cur[1].equals("true")) {
							others.append(" --ignore-timeouts");
						}
					} else if (lineinf.startsWith(":mIgnoreSecurityExceptions:")) {
						cur = lineinf.split(" ");
						if (cur[1].equals("true")) {
							others.append(" --ignore-security-exceptions");
						}
					} else if (lineinf.startsWith(":mMonitorNativeCrashes:")) {
						cur = lineinf.split(" ");
						if (cur[1].equals("true")) {
							others.append(" --monitor-native-crashes");
						}
					} else if (lineinf.startsWith(":mIgnoreNativeCrashes:")) {
						cur = lineinf.split(" ");
						if (cur[1].equals("true")) {
							others.append(" --ignore-native-crashes");
						}
					} else if (lineinf.startsWith(":mKillProcessAfterError:")) {
						cur = lineinf.split(" ");
						if (cur[1].equals("true")) {
							others.append(" --kill-process-after-error");
						}
					} else if (lineinf.startsWith(":mThrottle:")){
						cur = lineinf.split(" ");
						ed = Integer.parseInt(cur[1]);
					}
				}
				mgen.inscol(Html.TitleColor, "Event delay (ms)", false);
				// APK tables have 10 columns, so the value cells span 9 against 10 in system mode.
				mgen.inscol(Html.ContentColor, Integer.toString(ed), true, 9);
				mgen.inscol(Html.TitleColor, "Event counts", false);
				mgen.inscol(Html.ContentColor, ecstr, true, 9);
				mgen.inscol(Html.TitleColor, "Others", false);
				mgen.inscol(Html.ContentColor, others.toString().isEmpty() ? " " : others.toString(), true, 9);
				mgen.inscol(Html.TitleColor, "Test Result", true, 10);
				mgen.inscol(Html.TitleColor, "APK", false);
				mgen.inscol(Html.TitleColor, "Ver", false);
				mgen.inscol(Html.TitleColor, "Device", false);
				mgen.inscol(Html.TitleColor, "SIM", false);
				mgen.inscol(Html.TitleColor, "Seed", false);
				mgen.inscol(Html.TitleColor, "Accumulative<br>event counts", false);
				mgen.inscol(Html.TitleColor, "Total Dropped<br>Event", false);
				mgen.inscol(Html.TitleColor, "Event drop<br>rate(%)", false);
				mgen.inscol(Html.TitleColor, "Event Count Based<br>MTTF (minutes)", false);
				mgen.inscol(Html.TitleColor, "Result", true);
				binitial = false;
			}
			// skip to the seed line, picking up the package name on the way
			while(!(lineinf = mkyinf.readLine()).startsWith("// Seeded:"))
				if (lineinf.startsWith(":AllowPackage:")) {
					cur = lineinf.split(" ");
					pkg = cur[1];
				}
			// The seed is the third space-separated token, "123" in "// Seeded: 123".
			cur = lineinf.split(" ");
			seedstr = cur[2];
			// Unlike system mode, start and end times are not read here and no totals are kept.
			while((lineinf = mkyinf.readLine())!=null) {
				if (lineinf.indexOf("// Sending event #")!=-1) {
					eventstr = lineinf;
				} else if (lineinf.indexOf(":Dropped:")!=-1) {
					dropstr = lineinf;
				} else if (lineinf.startsWith("// CRASH:")) {
					StringBuilder sb = new StringBuilder();
					sb.append(mgen.esc(lineinf) + "<br>");
					// Collects the crash line and the "//" lines after it, each escaped; the first
					// line without "//" ends the block and is consumed.
					while((lineinf = mkyinf.readLine())!=null) {
						if(lineinf.startsWith("//")) 
							sb.append(mgen.esc(lineinf) + "<br>");
						else
							break;
					}
					res_str.add(sb.toString());
				} else if (lineinf.startsWith("// NOT RESPONDING:")) {
					String curline = lineinf, anr = curline;
					while((lineinf = mkyinf.readLine())!=null) {
						if(lineinf.startsWith("Reason:")) {
							res_str.add(anr + "<br>" + lineinf);
							break;
						} else {
							// Until a "Reason:" line arrives, the result is the header plus the
							// latest line, so it keeps only the line just before the reason. The
							// reason is then appended.
							anr = curline + "<br>" + lineinf;
						}
					}					
				} else if (lineinf.startsWith("**native crash detected, and it's caused by current AP:")) {
					// The native crash line is added as it stands, without escaping.
					res_str.add(lineinf);
				} else if (lineinf.startsWith("// Monkey finished")) {
					// A finish adds "Pass" after any errors already listed, so a row can show
					// errors and "Pass".
					res_str.add("Pass");
					mkydone = true;
				}
			}
			mkyinf.close();
			// caculate informations
			if (mkydone) {
				// Same event count rule as in system mode.
				events = Integer.parseInt(ecstr);
			} else if (eventstr != null) {
				cur = eventstr.split("Sending event #");
				events = Integer.parseInt(cur[1]);
			}
			drops = 0;
			if (dropstr != null) {
				cur = dropstr.split(" [a-z]+=");
				for(int k = 1; k<cur.length; k++) {
					// Each value is cut at "//" before parsing, which also handles values with no
					// "//".
					drops += Integer.parseInt(cur[k].split("//")[0]);
				}
			}
			// print result
			mgen.inscol(Html.ContentColor, pkg, false);
			mgen.inscol(Html.ContentColor, " ", false);
			mgen.inscol(Html.ContentColor, " ", false);
			mgen.inscol(Html.ContentColor, " ", false);
			mgen.inscol(Html.ContentColor, seedstr, false);
			mgen.inscol(Html.ContentColor, Integer.toString(events), false);
			mgen.inscol(Html.ContentColor, Integer.toString(drops), false);
			if(events>0) mgen.inscol(Html.ContentColor, 
					String.format("%d.%02d", (drops*100)/events, (drops*10000L)/events%100), false);
			else mgen.inscol(Html.ContentColor, "0", false);
			mgen.inscol(Html.ContentColor, 
					String.format("%d.%02d", (events*(long)ed)/60000, (events*(long)ed)/600%100), false);
			// The results are joined with line breaks.
			mgen.inscol(Html.ContentColor, res_str.isEmpty() ? "Unfinish" : String.join("<br>", res_str), "left", true);
			// Removes one occurrence of the package, so its "No Run" row is not written at the
			// end.
			if (whiteList.contains(pkg))
				whiteList.remove(pkg);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads "-m sys|apk", "-o folder", "-v version" and "--errinf"; option names match by prefix,
	 * and a value-taking option last in the list is ignored.
	 */
	public static void main(String[] args) {
		int mkymod = -1;
		String log = null;
		String verstr = " ";
		boolean errinf = false;
		for(int i = 0; i < args.length; i++) {
			if (args[i].startsWith("-m")) {
				if (i+1 < args.length) {
					// Any value other than "sys" or "apk" is still consumed but leaves the mode at
					// -1, which falls back to system mode.
					if (args[i+1].equals("sys")) mkymod = 0;
					else if (args[i+1].equals("apk")) mkymod = 1;
					i++;
				}
			} else if (args[i].startsWith("-o")) {
				if (i+1 < args.length) {
					log = args[++i];
				}
			} else if (args[i].startsWith("-v")) {
				if(i+1 < args.length) {
					verstr = args[++i];
				}
			} else if (args[i].startsWith("--errinf")) {
				errinf = true;
			}
		}
		// Without a folder no report is made; only the usage text is printed.
		if (log == null) System.out.println("Please give log folder.");
		if (mkymod < 0) System.out.println("Don't give Monkey mode. Default is sys.");
		if (log != null) {
			// The default version is a single space, which makes the constructor look for a
			// build_id file.
			new Mkyreporter(mkymod<0 ? 0 : mkymod, new File(log), verstr, errinf);
		} else {
			System.out.println("Usage: -o <log folder> [-m <sys|apk>] [-v <software version>] [--errinf]");
		}
	}
}
