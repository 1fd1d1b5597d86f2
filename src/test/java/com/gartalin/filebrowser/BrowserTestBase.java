/*
 * Base for Robolectric tests that drive FileBrowser through its real grid. start builds the
 * activity and then blocks until the first scan has put an adapter on the grid. Scans hand over
 * their lists asynchronously, so each step that starts one goes through scan, which records the
 * current adapter and waits for a different one. waitUntil alternates main-looper idling with real
 * sleeps so that background threads and delayed messages both move forward. The helpers find items
 * by name through the adapter and reach menus through the latest AlertDialog.
 */
package com.gartalin.filebrowser;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListAdapter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Starts FileBrowser on folders that the tests make, and waits for its background work. */
abstract class BrowserTestBase {
	/**
	 * The tests expect the app to keep its saved folder here; subclasses delete it so that an
	 * earlier start does not choose the opening folder.
	 */
	static final File CONFIG = new File("/data/data/com.gartalin.filebrowser/config.dat");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ActivityController<FileBrowser> controller;
	FileBrowser activity;
	FileGridView grid;

	FileBrowser start(Intent intent) {
		controller = Robolectric.buildActivity(FileBrowser.class, intent).setup();
		activity = controller.get();
		grid = activity.findViewById(R.id.gridview);
		// Passing null accepts any adapter, so this returns as soon as the first list shows.
		awaitScan(null);
		return activity;
	}

	/** Starts FileBrowser with the launcher's intent from the manifest. */
	FileBrowser startFromLauncher() {
		return start(RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.gartalin.filebrowser"));
	}

	/** Starts FileBrowser through its "directory" entry on a folder. */
	FileBrowser startIn(File dir) {
		return start(new Intent().setDataAndType(Uri.parse(dir.getPath()), "directory/*"));
	}

	static void waitUntil(BooleanSupplier condition) {
		// A limit of ten seconds of wall-clock time, checked on each pass of about 10 ms idle plus
		// 10 ms sleep.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// the copy's messages are posted with a delay, so the looper's clock moves on too
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		fail("timed out");
	}

	/** Waits until a scan has put a new adapter on the grid. */
	void awaitScan(ListAdapter old) {
		// Compares by identity: a finished scan is recognised by a new adapter object, not by
		// changed contents.
		waitUntil(() -> grid.getAdapter() != null && grid.getAdapter() != old);
		// Runs the messages posted alongside the new adapter before the test continues.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs an action that starts a scan, and waits for the scan's new list. */
	void scan(Runnable action) {
		// Taken before the action runs, so a scan that finishes during run() still counts.
		ListAdapter old = grid.getAdapter();
		action.run();
		awaitScan(old);
	}

	List<String> names() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			names.add((String) grid.getAdapter().getItem(i));
		return names;
	}

	int position(String name) {
		return names().indexOf(name);
	}

	void click(String name) {
		int i = position(name);
		// The position is also passed as the id, which matches FileListAdapter.getItemId;
		// getChildAt assumes the item is among the children laid out.
		grid.performItemClick(grid.getChildAt(i), i, i);
	}

	/** Long-presses an item and picks an entry of the menu that opens. */
	void longPressMenu(String name, int which) {
		int i = position(name);
		// Calls the item long-click listener directly instead of simulating a touch.
		grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(i), i, i);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
	}

	/** Long-presses the grid where no item lies, and picks an entry of the menu that opens. */
	void blankAreaMenu(int which) {
		long now = SystemClock.uptimeMillis();
		// A down press 5 px in from the bottom-left corner, which the tests rely on falling below
		// the last item.
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5,
				grid.getHeight() - 5, 0));
		// Moves the looper's clock past the long-press timeout so the GestureDetector fires
		// without an ACTION_UP.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		shadowOf(latestDialog()).clickOnItem(which);
	}

	/** Presses a button of the latest dialog and runs what it posts. */
	static void press(int button) {
		latestDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static File file(File dir, String name, String content) throws IOException {
		File f = new File(dir, name);
		try (FileWriter w = new FileWriter(f)) {
			w.write(content);
		}
		return f;
	}

	static File dir(File parent, String name) {
		File d = new File(parent, name);
		d.mkdirs();
		return d;
	}
}
