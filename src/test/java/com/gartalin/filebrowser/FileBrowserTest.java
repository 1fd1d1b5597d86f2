/*
 * Tests browsing in FileBrowser: the list the grid shows for a folder, the title, the empty-folder
 * notice, moving through folders and the disk buttons, and the intent that opens each kind of
 * file. Each test first deletes the config file so that no saved folder overrides the starting
 * intent. Folders come from TemporaryFolder or from Robolectric's external storage directory, and
 * every navigation is wrapped in scan so the assertions see the finished list.
 */
package com.gartalin.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.util.Arrays;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest extends BrowserTestBase {

	@Before
	public void noSavedFolder() {
		CONFIG.delete();
	}

	@Test
	public void startsOnExternalStorageListingFoldersThenFiles() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File root = Environment.getExternalStorageDirectory();
		dir(root, "b");
		dir(root, "a");
		dir(root, ".hidden");
		file(root, "z.txt", "hello");
		file(root, "c.mp3", "");
		file(root, ".profile", "x");
		startFromLauncher();
		// Names starting with a dot are left out, folders come before files, and each group is
		// sorted by name.
		assertEquals(Arrays.asList("a", "b", "c.mp3", "z.txt"), names());
		assertEquals("FileBrowser  --  " + root.getPath(), activity.getTitle().toString());
		// Position 3 is z.txt, whose five bytes show as 5B.
		assertEquals("5B", grid.getAdapter().getView(3, null, grid)
				.<android.widget.TextView>findViewById(R.id.ItemSize).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.EmptyFolderInfo).getVisibility());
	}

	@Test
	public void emptyFolderShowsItsNotice() throws Exception {
		startIn(tmp.newFolder("empty"));
		assertEquals(0, names().size());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.EmptyFolderInfo).getVisibility());
	}

	@Test
	public void navigatesIntoFoldersUpAndToTheDisks() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		file(Environment.getExternalStorageDirectory(), "on_sd.txt", "");
		File root = tmp.newFolder("root");
		file(dir(root, "sub"), "inner.txt", "");
		startIn(root);

		scan(() -> click("sub"));
		assertEquals(Arrays.asList("inner.txt"), names());
		scan(() -> activity.findViewById(R.id.BtnUpFolder).performClick());
		assertEquals(Arrays.asList("sub"), names());
		scan(() -> activity.findViewById(R.id.BtnSDCard).performClick());
		assertEquals(Arrays.asList("on_sd.txt"), names());
		assertEquals(View.GONE, activity.findViewById(R.id.BtnRoot).getVisibility());
	}

	@Test
	public void missingDiskToastsAndKeepsTheList() throws Exception {
		File root = tmp.newFolder("root");
		file(root, "kept.txt", "");
		startIn(root);
		// No /udisk exists under Robolectric, so the button only shows a toast and the list and
		// title stay on root.
		activity.findViewById(R.id.BtnUSBDisk).performClick();
		assertEquals("/udisk does not exist", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("kept.txt"), names());
		assertEquals("FileBrowser  --  " + root.getPath(), activity.getTitle().toString());
	}

	@Test
	public void opensAFileWithTheViewerForItsType() throws Exception {
		File root = tmp.newFolder("root");
		File song = file(root, "song.mp3", "");
		startIn(root);
		click("song.mp3");
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("audio/*", started.getType());
		assertEquals(Uri.fromFile(song), started.getData());
	}

	@Test
	public void opensAnApkInTheInstallerAndAPageInTheBrowser() throws Exception {
		File root = tmp.newFolder("root");
		File apk = file(root, "app.apk", "");
		file(root, "page.html", "");
		startIn(root);
		click("app.apk");
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.packageinstaller", install.getComponent().getPackageName());
		// The installer gets the bare path as its data rather than a file URI, while the page goes
		// to the browser as an htmlfileprovider content URI with the path appended.
		assertEquals(apk.getPath(), install.getData().toString());
		click("page.html");
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.android.browser.BrowserActivity", page.getComponent().getClassName());
		assertEquals("content://com.android.htmlfileprovider" + root.getPath() + "/page.html",
				page.getData().toString());

		// From here on, starting an activity that nothing resolves fails, as it does for the
		// installer and browser; the clicks must handle that and start nothing.
		shadowOf(activity.getApplication()).checkActivities(true); // a device without them
		click("app.apk");
		click("page.html"); // neither throws
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aTapBeforeANewListShowsOpensTheItemShown() throws Exception {
		File root = tmp.newFolder("root");
		File a = dir(root, "a");
		file(dir(a, "inner"), "deep.txt", "");
		dir(root, "b");
		startIn(a);
		Set<Thread> running = Thread.getAllStackTraces().keySet();
		// Records the threads alive before the click, so that the new scan thread can be picked
		// out and joined.
		activity.findViewById(R.id.BtnUpFolder).performClick();
		// the scan of root ends, with its list not yet on the grid
		for (Thread scan : Thread.getAllStackTraces().keySet())
			if (!running.contains(scan))
				scan.join(5000);
		// The scan thread has ended but its result still waits on the main looper, so the grid
		// still shows folder a, and this click must open a/inner and reach deep.txt.
		click("inner");
		waitUntil(() -> names().equals(Arrays.asList("deep.txt")));
	}

	@Test
	public void videoPlayerEntryHandsTheVideoOnAndFinishes() throws Exception {
		Uri video = Uri.parse("file:///sdcard/movie.mp4");
		start(new Intent().setDataAndType(video, "videoplayer/*"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("video/*", started.getType());
		assertEquals(video, started.getData());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void refreshListsTheFolderAgain() throws Exception {
		File root = tmp.newFolder("root");
		startIn(root);
		file(root, "new.txt", "");
		// The refresh menu scans the current folder again and picks up a file made after the first
		// scan.
		scan(() -> shadowOf(activity).clickMenuItem(FileBrowser.MENU_REFRESH));
		assertEquals(Arrays.asList("new.txt"), names());
	}

	@Test
	public void blankAreaLongPressOpensTheFolderMenu() throws Exception {
		File root = tmp.newFolder("root");
		file(root, "a.txt", "");
		startIn(root);
		// Entry 0 of the blank-area menu is Copy; with no item chosen it only shows a toast, and
		// the menu's title is the current folder.
		blankAreaMenu(0);
		assertEquals(root.getPath(), shadowOf(latestDialog()).getTitle().toString());
		assertEquals("Select a file or folder first", ShadowToast.getTextOfLatestToast());
	}
}
