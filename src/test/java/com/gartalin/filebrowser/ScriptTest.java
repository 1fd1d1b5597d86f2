/*
 * Checks which shell scripts FileBrowser passes to the wmtdb daemon when they are tapped, by
 * reading back the commands the shadowed LocalSocket logged under tag wmtdb.
 */
package com.gartalin.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Opening scripts from FileBrowser sends them to the wmtdb stand-in of stubs/robolectric. */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest extends BrowserTestBase {

	/**
	 * Gathers the logged commands in the order they were written, one per NUL-ended command.
	 */
	private static List<String> sent() {
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("wmtdb"))
			sent.add(item.msg);
		return sent;
	}

	@Test
	public void opensLegalScriptsThroughWmtdb() throws Exception {
		File root = tmp.newFolder("root");
		// Every line here passes: blank and indented lines are allowed, and the semicolons sit
		// inside single quotes.
		File sh = file(root, "update.sh",
				"tar xzvf /sdcard/a.tgz\n\n  rm /sdcard/a.tgz\nsetenv cmd 'run a; run b'\nreboot\n");
		File wmt = file(root, "run.wmt!sh", "anything");
		startIn(root);
		click("update.sh");
		click("run.wmt!sh");
		// A .sh file goes out as an ap command with sh before its path, a .wmt!sh file as an sh
		// command with the bare path.
		assertEquals(List.of("wmt_ap_cmd_ sh " + sh.getPath(), "wmt_sh_cmd_" + wmt.getPath()),
				sent());
	}

	@Test
	public void refusesAScriptWithAnotherCommand() throws Exception {
		File root = tmp.newFolder("root");
		// ls on its own line, or after a semicolon outside quotes, gets the whole script refused,
		// so nothing is sent.
		file(root, "list.sh", "rm /sdcard/a.tgz\nls\n");
		file(root, "chain.sh", "rm /sdcard/a.tgz; ls\n");
		startIn(root);
		click("list.sh");
		click("chain.sh");
		assertTrue(sent().isEmpty());
		// Command substitution and an unclosed quote are refused as well; each case overwrites
		// t.sh.
		for (String line : new String[] { "rm \"/sdcard/$(ls)\"", "rm '/sdcard/a" })
			assertFalse(line, Command.isLegalCmdFile(file(root, "t.sh", line).getPath()));
		assertFalse(Command.isLegalCmdFile(new File(root, "missing.sh").getPath()));
	}
}
