/*
 * Checks Util's and Common's static helpers against real files made in a JUnit TemporaryFolder,
 * running under Robolectric so Android classes such as StatFs work. Each test builds its own
 * files, calls one group of helpers and compares the results with fixed strings, paths or
 * booleans. The folder rule gives each test a fresh root and deletes it afterwards, so no test
 * sees another's files. Sizes come from sparse files and disk totals from ShadowStatFs rather than
 * the host disk.
 */
package com.gartalin.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

/** The rules the app rests on: Util's names, types, sizes and paths; Common's file helpers. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Creates an empty file under the temporary root and grows it to length bytes with setLength,
	 * so a size test needs no real data.
	 */
	private File sized(String name, long length) throws Exception {
		File f = tmp.newFile(name);
		try (RandomAccessFile r = new RandomAccessFile(f, "rw")) {
			r.setLength(length);
		}
		return f;
	}

	@Test
	public void postfixIsTheLowerCasePartAfterTheLastDot() {
		assertEquals("gz", Util.getPostfix("a.tar.gz"));
		assertEquals("txt", Util.getPostfix("A.TXT"));
		// A dot only at the front, as in .profile, counts as no postfix, the same as a name with
		// no dot, while a trailing dot yields the empty text after it.
		assertEquals("*", Util.getPostfix(".profile"));
		assertEquals("*", Util.getPostfix("README"));
		assertEquals("", Util.getPostfix("name."));
	}

	@Test
	public void mimeTypesForOpeningAndForIcons() {
		String[][] open = { { "a.OGG", "audio/*" }, { "a.mkv", "video/*" },
				{ "a.jpeg", "image/*" }, { "a.apk", "apk/*" }, { "a.wmt!sh", "sh/*" },
				{ "a.rtf", "application/msword" }, { "a.xlt", "application/msexcel" },
				{ "a.pps", "application/mspowerpoint" }, { "a.pdf", "application/pdf" },
				{ "a.prop", "text/plain" }, { "a.htm", "html/*" }, { "a.zip", "*/*" } };
		for (String[] c : open)
			assertEquals(c[0], c[1], Util.getMIMEType(new File(c[0]), true));
		String[][] show = { { "a.wav", "audio" }, { "a.3gp", "video" }, { "a.bmp", "image" },
				{ "a.doc", "word" }, { "a.xls", "excel" }, { "a.ppt", "ppt" },
				{ "a.pdf", "pdf" }, { "a.apk", "apk" }, { "a.sh", "sh" }, { "a.txt", "" } };
		// With false the result is a short icon key, and a txt file maps to no key.
		for (String[] c : show)
			assertEquals(c[0], c[1], Util.getMIMEType(new File(c[0]), false));
	}

	@Test
	public void sizesAreCutToTwoDecimalsInTheirUnit() throws Exception {
		assertEquals("512B", Util.fileSizeMsg(sized("b", 512)));
		assertEquals("1.50KB", Util.fileSizeMsg(sized("k", 1536)));
		// 2047 / 1024 is 1.999..., which is cut to 1.99 rather than rounded to 2.00; this call
		// uses the overload that takes a path string.
		assertEquals("1.99KB", Util.fileSizeMsg(sized("k2", 2047).getPath()));
		assertEquals("3.00MB", Util.fileSizeMsg(sized("m", 3 * 1048576)));
		// 5 * 536870912 = 2684354560 bytes, 2.5 GB, which is past int's range, so the 5L keeps the
		// product a long.
		assertEquals("2.50GB", Util.fileSizeMsg(sized("g", 5L * 536870912)));
		// A directory gets no size text at all.
		assertEquals("", Util.fileSizeMsg(tmp.getRoot()));
	}

	@Test
	public void namesWithSlashesOrDotsAndPathsWithBackslashesAreRefused() {
		assertTrue(Util.checkFilePath("/sdcard/a", "a"));
		// A backslash anywhere in the path is refused even though the name itself is plain.
		assertFalse(Util.checkFilePath("/sdcard/a\\b", "b"));
		assertFalse(Util.checkFilePath("/sdcard/.", "."));
		assertFalse(Util.checkFilePath("/sdcard/a/b", "a/b"));
	}

	@Test
	public void findFirstFileMatchesLowerCaseNamesOfFilesOnly() throws Exception {
		// A folder named like an mp3 must never be returned, because only files count.
		tmp.newFolder("song.mp3");
		tmp.newFile("B.LRC");
		tmp.newFile("a.txt");
		String dir = tmp.getRoot().getPath() + "/";
		// This overload takes a directory ending in a slash and returns only the file name.
		assertEquals("B.LRC", Common.FindFirstFile(dir, ".*\\.LRC", false));
		assertNull(Common.FindFirstFile(dir, ".*\\.mp3", true));
		// The array overload takes the directory without a trailing slash and is expected to
		// return the full path, here of a.txt.
		assertEquals(new File(tmp.getRoot(), "a.txt").getPath(),
				Common.FindFirstFile(tmp.getRoot().getPath(), new String[] { ".*\\.mp3",
						".*\\.txt", ".*\\.lrc" }, true));
	}

	@Test
	public void readersDecodeUtf8AfterABomElseGb2312() throws Exception {
		File utf8 = tmp.newFile("utf8.txt");
		try (FileOutputStream out = new FileOutputStream(utf8)) {
			// The UTF_8_HEAD bytes go in front of the text, so the reader sees the mark and
			// decodes as UTF-8.
			out.write(Common.UTF_8_HEAD);
			out.write("中文\n".getBytes("UTF-8"));
		}
		File gb = tmp.newFile("gb.txt");
		try (FileOutputStream out = new FileOutputStream(gb)) {
			// No mark here, so GetReader must fall back to GB2312 for the same characters.
			out.write("中文\n".getBytes("GB2312"));
		}
		assertEquals("中文", Common.GetReader(utf8.getPath()).readLine());
		BufferedReader reader = Common.GetReader(gb.getPath());
		assertEquals("中文", reader.readLine());
		// A directory cannot be read as text, so GetReader is expected to give null instead of
		// throwing.
		assertNull(Common.GetReader(tmp.getRoot().getPath()));
		assertEquals("中文", Common.GetReaderFromStr("one\n中文").lines().skip(1).findFirst().get());
		Common.ReleaseAll();
	}

	@Test
	public void deletesRemoveWholeTrees() throws Exception {
		File a = tmp.newFolder("a", "b", "c");
		new File(a, "f.txt").createNewFile();
		// delDir has to remove a tree three folders deep with a file at the bottom, and report
		// true.
		assertTrue(Common.delDir(new File(tmp.getRoot(), "a")));
		assertFalse(new File(tmp.getRoot(), "a").exists());
		assertFalse(Common.delFile(new File(tmp.getRoot(), "missing")));

		File d = tmp.newFolder("d", "e");
		new File(d, "g.txt").createNewFile();
		// Delete is checked by looking at the disk afterwards, since the test uses no result from
		// it.
		Common.Delete(new File(tmp.getRoot(), "d").getPath());
		assertFalse(new File(tmp.getRoot(), "d").exists());
	}

	@Test
	public void pathSizesComeFromTheFileSystemsBlocks() {
		// The shadow reports 100 blocks in all, 20 free and 10 available, each of 4096 bytes;
		// available space uses the 10 available blocks rather than the 20 free ones, giving 40960
		// bytes, and the total is 100 * 4096 = 409600.
		ShadowStatFs.registerStats(tmp.getRoot(), 100, 20, 10);
		assertEquals(10L * 4096, Common.GetPathAvalibleSize(tmp.getRoot().getPath()));
		assertEquals(100L * 4096, Common.GetPathTotalSize(tmp.getRoot().getPath()));
	}
}
