/*
 * Tests FileBrowser's file operations through its menus: creating, renaming and deleting, copy,
 * cut and paste with overwrite prompts and cancelling, multi-select, properties, about, and
 * remembering the folder. Items are acted on through the item long-press menu and pastes go
 * through the blank-area menu, both indexed by the constants below. A paste runs on Common's copy
 * thread while a progress dialog is showing. awaitCopy therefore waits for the dialog to close, a
 * new list to arrive and that thread to end, because a cut deletes its sources only once the copy
 * is done. Deleting the config file before and after each test keeps the tests independent of one
 * another.
 */
package com.gartalin.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.provider.MediaStore;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowContentResolver.InsertStatement;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileOperationsTest extends BrowserTestBase {
	/**
	 * Positions of the entries in the long-press menu, which the blank-area menu also uses;
	 * position 5 is not used here.
	 */
	private static final int COPY = 0, CUT = 1, PASTE = 2, RENAME = 3, DELETE = 4,
			PROPERTIES = 6, SELECT_ALL = 7;

	private File root;
	/**
	 * Set only when a test created the config folder, so teardown removes only a folder that it
	 * made.
	 */
	private boolean madeConfigDir;

	@Before
	public void setUp() throws Exception {
		CONFIG.delete();
		root = tmp.newFolder("root");
	}

	@After
	public void removeConfig() {
		CONFIG.delete();
		if (madeConfigDir)
			CONFIG.getParentFile().delete();
	}

	private void answer(String name) {
		// The new-folder and rename dialogs share one rename_edit field; this fills it and
		// confirms.
		EditText edit = latestDialog().findViewById(R.id.rename_edit);
		edit.setText(name);
		press(AlertDialog.BUTTON_POSITIVE);
	}

	/** Pastes from the blank area's menu and waits for the copy and the new list. */
	private void paste() {
		ListAdapter old = grid.getAdapter();
		blankAreaMenu(PASTE);
		awaitCopy(old);
	}

	/** Waits until the copy has ended, its dialog is gone and the list is new. */
	private void awaitCopy(ListAdapter old) {
		// All three conditions are needed: the dialog can close before the list is replaced, and a
		// cut's deletes happen after both.
		waitUntil(() -> !activity.mProgressDialog.isShowing() && grid.getAdapter() != old
				&& !copying());
	}

	/** Whether Common's copy thread still runs; a cut deletes its sources on that thread. */
	private static boolean copying() {
		// Looks for a CopyRunnable frame in the stack of any live thread, which holds only while
		// that runnable is executing.
		return Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.anyMatch(e -> e.getClassName().equals(Common.class.getName() + "$CopyRunnable"));
	}

	/**
	 * Marks new a.txt and b.txt, copies or cuts them and pastes them into dst, which already holds
	 * the given names, until the overwrite prompt shows; returns the list from before the paste.
	 */
	private ListAdapter pasteOntoExisting(int copyOrCut, String... existing) throws Exception {
		file(root, "a.txt", "new a");
		file(root, "b.txt", "new b");
		File dst = dir(root, "dst");
		for (String name : existing)
			file(dst, name, "old " + name.charAt(0));
		startIn(root);
		// Turns on multi-select, so the two clicks mark a.txt and b.txt and the long-press menu
		// then copies or cuts both.
		activity.findViewById(R.id.BtnMultiSelect).performClick();
		click("a.txt");
		click("b.txt");
		longPressMenu("a.txt", copyOrCut);
		scan(() -> click("dst"));
		ListAdapter old = grid.getAdapter();
		blankAreaMenu(PASTE);
		awaitOverwritePrompt();
		return old;
	}

	private void awaitOverwritePrompt() {
		// The overwrite question is any showing dialog other than the progress dialog.
		waitUntil(() -> latestDialog() != activity.mProgressDialog && latestDialog().isShowing());
	}

	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	@Test
	public void newFolderOffersAFreeDefaultNameAndCreatesIt() throws Exception {
		dir(root, "New Folder");
		startIn(root);
		activity.findViewById(R.id.BtnNewFolder).performClick();
		EditText edit = latestDialog().findViewById(R.id.rename_edit);
		// New Folder already exists, so the suggested default gets the suffix 2.
		assertEquals("New Folder 2", edit.getText().toString());
		scan(() -> press(AlertDialog.BUTTON_POSITIVE));
		assertEquals("Folder created", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("New Folder", "New Folder 2"), names());

		shadowOf(activity).clickMenuItem(FileBrowser.MENU_ADD);
		scan(() -> answer("made"));
		assertTrue(new File(root, "made").isDirectory());
	}

	@Test
	public void namesAreCheckedBeforeCreatingOrRenaming() throws Exception {
		dir(root, "taken");
		file(root, "a.txt", "");
		startIn(root);
		// A name that is blank after trimming, an existing name, and .. are each refused with
		// their own toast, by both new folder and rename.
		String[][] cases = { { "  ", "The name is empty" },
				{ "taken", "That name already exists" }, { "..", "That name is not valid" } };
		for (String[] c : cases) {
			activity.findViewById(R.id.BtnNewFolder).performClick();
			answer(c[0]);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
			longPressMenu("a.txt", RENAME);
			answer(c[0]);
			assertEquals(c[1], ShadowToast.getTextOfLatestToast());
		}
		// None of the six refused attempts created or renamed anything.
		assertEquals(Arrays.asList("taken", "a.txt"), names());
	}

	@Test
	public void renamesAnItem() throws Exception {
		file(root, "old.txt", "x");
		startIn(root);
		longPressMenu("old.txt", RENAME);
		scan(() -> answer("new.txt"));
		assertEquals("Renamed", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("new.txt"), names());
	}

	@Test
	public void deletesAFileWithItsMediaRowAndAFolderWithContent() throws Exception {
		File song = file(root, "song.mp3", "x");
		file(dir(dir(root, "full"), "deep"), "f.txt", "x");
		file(root, "stays.txt", "");
		startIn(root);

		longPressMenu("song.mp3", DELETE);
		assertEquals("Delete song.mp3?", shadowOf(latestDialog()).getMessage().toString());
		scan(() -> press(DialogInterface.BUTTON_POSITIVE));
		assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
		ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
		// Deleting a media file also deletes its row from the audio table, selected by its path.
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, resolver.getDeletedUris().get(0));
		assertEquals(song.getPath(), resolver.getDeleteStatements().get(0).getSelectionArgs()[0]);

		longPressMenu("full", DELETE);
		scan(() -> press(DialogInterface.BUTTON_POSITIVE));
		// A folder is deleted together with everything under it.
		assertFalse(new File(root, "full").exists());
		assertEquals(Arrays.asList("stays.txt"), names());
	}

	@Test
	public void copiesIntoAnotherFolderHoldingTheLocksUntilItEnds() throws Exception {
		file(root, "a.mp3", "content");
		File dst = dir(root, "dst");
		startIn(root);
		longPressMenu("a.mp3", COPY);
		scan(() -> click("dst"));

		ListAdapter old = grid.getAdapter();
		blankAreaMenu(PASTE);
		// The wake lock and the keep-screen-on flag are checked right after the paste starts,
		// before the wait.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		awaitCopy(old);

		assertEquals("content", read(new File(dst, "a.mp3")));
		InsertStatement row = shadowOf(activity.getContentResolver()).getInsertStatements().get(0);
		assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getUri());
		// A pasted media file is added to the matching MediaStore table with its new path as
		// _data.
		assertEquals(dst.getPath() + "/a.mp3", row.getContentValues().getAsString("_data"));
		assertTrue(new File(root, "a.mp3").exists());
		assertEquals(Arrays.asList("a.mp3"), names());
		// Both are released once the copy ends.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		flags = activity.getWindow().getAttributes().flags;
		assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Test
	public void copyIntoTheSameFolderTakesThePrefixedName() throws Exception {
		file(root, "a.txt", "content");
		dir(root, "d");
		startIn(root);
		longPressMenu("a.txt", COPY);
		paste();
		longPressMenu("d", COPY);
		paste();
		// Pasting into the source's own folder copies under a name that starts with "Copy of ",
		// for folders as well as files.
		assertEquals("content", read(new File(root, "Copy of a.txt")));
		assertTrue(new File(root, "Copy of d").isDirectory());
	}

	@Test
	public void overwriteAsksYesYesToAllOrNo() throws Exception {
		File dst = new File(root, "dst");
		ListAdapter old = pasteOntoExisting(COPY, "a.txt", "b.txt");
		// The prompt names the first clash, a.txt.
		assertEquals(dst.getPath() + "/a.txt already exists. Overwrite it?",
				shadowOf(latestDialog()).getMessage().toString());
		// Neutral means yes to all: b.txt is overwritten too, without a second prompt.
		press(DialogInterface.BUTTON_NEUTRAL);
		awaitCopy(old);
		assertEquals("new a", read(new File(dst, "a.txt")));
		assertEquals("new b", read(new File(dst, "b.txt")));

		file(root, "a.txt", "newer a");
		scan(() -> activity.findViewById(R.id.BtnUpFolder).performClick());
		longPressMenu("a.txt", COPY);
		scan(() -> click("dst"));
		ListAdapter before = grid.getAdapter();
		blankAreaMenu(PASTE);
		awaitOverwritePrompt();
		// Negative means no: the existing a.txt keeps its content.
		press(DialogInterface.BUTTON_NEGATIVE);
		awaitCopy(before);
		assertEquals("new a", read(new File(dst, "a.txt")));
	}

	@Test
	public void cancelStopsTheCopyAndACutKeepsItsSources() throws Exception {
		File dst = new File(root, "dst");
		ListAdapter old = pasteOntoExisting(CUT, "a.txt");
		// Cancel is pressed while the overwrite prompt for a.txt is still waiting, so the copy
		// stops before it reaches b.txt.
		activity.mProgressDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		press(DialogInterface.BUTTON_POSITIVE); // Yes: a.txt is being copied when it stops
		waitUntil(() -> grid.getAdapter() != old && !ShadowPowerManager.getLatestWakeLock().isHeld()
				&& !copying());
		// The stopped cut copied nothing more and deleted neither source.
		assertFalse(new File(dst, "b.txt").exists());
		assertEquals("new a", read(new File(root, "a.txt")));
		assertTrue(new File(root, "b.txt").exists());
	}

	@Test
	public void pasteRefusesNothingCopiedAndAFolderIntoItsOwnSubfolder() throws Exception {
		File sub = dir(dir(root, "d"), "sub");
		startIn(root);
		// Nothing has been copied yet, so paste only shows a toast.
		blankAreaMenu(PASTE);
		assertEquals("Select a file or folder first", ShadowToast.getTextOfLatestToast());

		longPressMenu("d", COPY);
		scan(() -> click("d"));
		scan(() -> click("sub"));
		paste();
		// Pasting folder d into d/sub is refused, which leaves sub empty.
		assertEquals("Operation failed", ShadowToast.getTextOfLatestToast());
		assertEquals(0, sub.list().length);
	}

	@Test
	public void pasteRefusesACopyLargerThanTheFreeSpace() throws Exception {
		File dst = dir(root, "d");
		// A file of 5000 NUL characters, larger than the single 4096-byte block registered as free
		// below.
		file(root, "a.txt", new String(new char[5000]));
		startIn(root);
		longPressMenu("a.txt", COPY);
		scan(() -> click("d"));
		ShadowStatFs.registerStats(dst, 100, 1, 1); // one block of 4096 bytes free
		blankAreaMenu(PASTE);
		waitUntil(() -> "Not enough free space".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(new File(dst, "a.txt").exists());
	}

	@Test
	public void cutMovesAndRefusesTheSameFolder() throws Exception {
		file(root, "a.txt", "content");
		file(root, "b.txt", "");
		File dst = dir(root, "dst");
		startIn(root);
		longPressMenu("b.txt", CUT);
		// Cutting and pasting into the same folder is refused at once with a toast.
		blankAreaMenu(PASTE);
		assertEquals("Source and destination are the same folder",
				ShadowToast.getTextOfLatestToast());

		longPressMenu("a.txt", CUT);
		scan(() -> click("dst"));
		paste();
		assertEquals("content", read(new File(dst, "a.txt")));
		// A successful cut removes the source.
		assertFalse(new File(root, "a.txt").exists());
	}

	@Test
	public void cutKeepsItsSourceWhenTheCopyFails() throws Exception {
		file(dir(root, "d"), "x.txt", "x");
		file(root, "a.txt", "a");
		File dst = dir(root, "dst");
		// A file named d in dst blocks copying folder d, and a folder named a.txt blocks copying
		// file a.txt, so both cuts fail.
		file(dst, "d", "a file where the folder would go");
		dir(dst, "a.txt");
		for (String name : new String[] { "d", "a.txt" }) {
			startIn(root);
			longPressMenu(name, CUT);
			scan(() -> click("dst"));
			// Cleared so that the assertion sees this paste's toast and not the one from the
			// previous round.
			ShadowToast.reset();
			paste();
			assertEquals(name, "Operation failed", ShadowToast.getTextOfLatestToast());
		}
		// A failed cut leaves both sources in place with their content.
		assertEquals("x", read(new File(root, "d/x.txt")));
		assertEquals("a", read(new File(root, "a.txt")));
	}

	@Test
	public void multiSelectMarksItemsThatCopyAndDeleteActOn() throws Exception {
		file(root, "a.txt", "a");
		file(root, "b.txt", "b");
		file(root, "c.txt", "c");
		startIn(root);
		ImageButton multi = activity.findViewById(R.id.BtnMultiSelect);
		multi.performClick();
		assertEquals("Multi-select: tap items to mark them", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.multi_select_focus,
				shadowOf(multi.getDrawable()).getCreatedFromResId());
		click("a.txt");
		click("b.txt");
		// A second click on b.txt unmarks it, so only a.txt stays green.
		click("b.txt");
		TextView a = grid.getChildAt(position("a.txt")).findViewById(R.id.ItemText);
		TextView b = grid.getChildAt(position("b.txt")).findViewById(R.id.ItemText);
		assertEquals(android.graphics.Color.GREEN, a.getCurrentTextColor());
		assertEquals(android.graphics.Color.WHITE, b.getCurrentTextColor());

		// Select all marks every item, and delete then asks once for all of them.
		longPressMenu("a.txt", SELECT_ALL);
		longPressMenu("a.txt", DELETE);
		assertEquals("Delete all selected items?", shadowOf(latestDialog()).getMessage().toString());
		scan(() -> press(DialogInterface.BUTTON_POSITIVE));
		assertEquals(0, root.list().length);
	}

	@Test
	public void propertiesShowNameSizeAndTime() throws Exception {
		File f = file(root, "a.txt", "12345");
		// Sets a fixed modification time; the expected text comes from Util.fileTimeMsg on the
		// same file.
		f.setLastModified(0);
		startIn(root);
		longPressMenu("a.txt", PROPERTIES);
		assertEquals("File: " + f.getPath() + "\nSize: 5B\nModified: " + Util.fileTimeMsg(f),
				shadowOf(latestDialog()).getMessage().toString());
	}

	@Test
	public void aboutShowsTitleAndVersion() throws Exception {
		startIn(root);
		shadowOf(activity).clickMenuItem(FileBrowser.MENU_ABOUT);
		TextView message = latestDialog().findViewById(R.id.message);
		assertEquals("File Browser\nVersion 1.0", message.getText().toString());
	}

	@Test
	public void remembersTheFolderForTheNextStart() throws Exception {
		// The config's folder may not exist under Robolectric; mkdirs reports whether this test
		// created it, so teardown knows what to remove.
		madeConfigDir = CONFIG.getParentFile().mkdirs();
		File sub = dir(root, "sub");
		startIn(root);
		scan(() -> click("sub"));
		// The folder is saved somewhere in pause, stop or destroy, and is then read back through
		// Util.loadConfig.
		controller.pause().stop().destroy();
		Properties saved = Util.loadConfig();
		assertEquals(sub.getPath(), saved.getProperty("current_path"));

		// A launcher start, whose intent names no folder, opens the saved one.
		startFromLauncher();
		assertEquals("FileBrowser  --  " + sub.getPath(), activity.getTitle().toString());
	}
}
