/*
 * Shows a directory's contents in a grid and lets the user open files, switch between storage
 * roots, and copy, cut, paste, rename, create, delete and inspect entries. Listing runs on a
 * background thread started by runFileScanner. getFileAndDir builds the names, paths and sizes,
 * and the result reaches the UI thread as a SCAN_FINISHED message on mHandler, which replaces the
 * shown lists. Copy and move run through Common.copyFile, which reports progress, overwrite
 * questions and failures through the same handler. The handler then closes the progress dialog,
 * releases the wake and screen locks and rescans. The last directory shown is saved under
 * CURRENT_PATH in onDestroy and read back in onCreate.
 */
package com.gartalin.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalin.libs.Protect;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The activity is itself the long-click listener for grid items; plain clicks and long presses on
 * blank grid space go to the two inner listener classes at the end.
 */
public class FileBrowser extends Activity implements
		OnCreateContextMenuListener, OnItemLongClickListener {

	final static String TAG = "FileBrowser";
	protected static final int PROGRESS_DIALOG = 0;

	/**
	 * mItems, mPaths, mSizes and mStatus are parallel by index. Entry i has display name
	 * mItems[i], full path mPaths[i] and size text mSizes[i], which is empty for directories.
	 * mStatus[i] is 1 when the entry is selected and 0 when not. All four are replaced together on
	 * SCAN_FINISHED.
	 */
	private FileListAdapter mAdapter = null;
	private List<String> mItems = null;
	private List<String> mPaths = null;
	private List<String> mSizes = null;
	private int[] mStatus = null;

	/**
	 * Fixed roots for the shortcut buttons; mSDCardPath is replaced in onCreate by the external
	 * storage directory when it is mounted.
	 */
	private String mRootPath = "/";
	private String mSDCardPath = "/sdcard";
	private String mUSBDiskPath = "/udisk";
	private String mLocalDiskPath = "/LocalDisk";
	private String mCurrentPath = "/sdcard";

	ProgressDialog mProgressDialog;
	/**
	 * Clipboard state: copy or cut fills mSrcPaths and sets mDeleteAfterCopy (true for cut), and
	 * paste reads both and sets mDestPath.
	 */
	private boolean mDeleteAfterCopy = false;
	private List<String> mSrcPaths = null;
	private String mDestPath = "";

	protected static final int MENU_ADD = Menu.FIRST;
	protected static final int MENU_SET = Menu.FIRST + 1;
	protected static final int MENU_ABOUT = Menu.FIRST + 2;
	protected static final int MENU_REFRESH = Menu.FIRST + 3;

	protected static final String CURRENT_PATH = "current_path";
	private Properties mProp;
	private FileGridView mGridView;
	private ProgressBar mProgressBar;
	private TextView mEmptyFolderInfoTextView;

	private boolean mMultiSelect = false;

	private static final int START_PROGRESSBAR = 997;
	private static final int SCAN_FINISHED = 998;
	private static final int SCAN_CANCELED = 999;
	/**
	 * Handles both the scanner's results and the copy operation's reports. toastInfo is a field,
	 * so the text chosen in the switch carries into the shared tail after it.
	 */
	final FileMsgHandler mHandler = new FileMsgHandler() {
		int toastInfo = -1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// arg2 is the percentage and obj the text to show. Reaching 100 ends the operation:
			// locks released, default overwrite answer reset, dialog closed, list rescanned.
			case Common.COPY_PERSENT:
				mProgressDialog.setMessage((String) msg.obj);
				mProgressDialog.setProgress(msg.arg2);
				if (msg.arg2 >= 100) {
					releaseLocks();
					// Clears the "yes to all" answer that overwriteConfirm may have set, so the
					// next copy asks about overwrites again.
					setSyncMsgDefaultResult(0, false);
					dismissDialog(PROGRESS_DIALOG);
					runFileScanner(mCurrentPath);
				}
				return;
			case Common.COPY_COMPLETE:
				Log.d(TAG, "COPY_COMPLETE:" + msg.arg2);
				// obj may be null for this message, so the dialog text is only replaced when one
				// is sent.
				if (msg.obj != null)
					mProgressDialog.setMessage((String) msg.obj);
				if (msg.arg2 >= 100) {
					releaseLocks();
					setSyncMsgDefaultResult(0, false);
					dismissDialog(PROGRESS_DIALOG);
					runFileScanner(mCurrentPath);
				}
				return;
			// Failure and cancel cases break instead of returning, so the tail below closes the
			// dialog, rescans and shows the chosen toast.
			case Common.COPY_FAILED:
				Log.d(TAG, "copy failed!");
				releaseLocks();
				toastInfo = R.string.operation_failed;
				break;
			// The copy waits for an answer here; the dialog stays open because the operation
			// continues after the user replies through setSyncMsgResult.
			case Common.COPY_OVERWRITE:
				overwriteConfirm((String) msg.obj);
				return;
			case Common.COPY_CANCELED:
				releaseLocks();
				Log.d(TAG, "copy canceled!");
				toastInfo = R.string.operation_canceled;
				break;
			case Common.DELETE_FAILED:
				releaseLocks();
				Log.d(TAG, "delete canceled!");
				toastInfo = R.string.delete_failed;
				break;
			case Common.SPACE_NOT_ENOUGHT:
				releaseLocks();
				Log.d(TAG, "space not enought!");
				toastInfo = R.string.space_not_enought;
				break;
			case Common.OBJECT_NO_EXIST:
				releaseLocks();
				Log.d(TAG, "object no exist: " + msg.obj);
				toastInfo = R.string.object_no_exist;
				break;
			// runFileScanner posts this with a 1500 ms delay, and the scan thread removes it when
			// done, so the spinner only appears when a scan is slow.
			case START_PROGRESSBAR:
				FileBrowser.this.mProgressBar.setVisibility(View.VISIBLE);
				return;
			case SCAN_FINISHED:
				// the scan's lists are taken over here, on the thread that reads them
				Object[] scan = (Object[]) msg.obj;
				FileBrowser.this.mCurrentPath = (String) scan[0];
				FileBrowser.this.mItems = (List<String>) scan[1];
				FileBrowser.this.mPaths = (List<String>) scan[2];
				FileBrowser.this.mSizes = (List<String>) scan[3];
				// A fresh all-zero array the size of the new list, so every rescan drops the
				// previous selection.
				FileBrowser.this.mStatus = new int[FileBrowser.this.mItems.size()];
				FileBrowser.this.mAdapter = new FileListAdapter(FileBrowser.this,
						FileBrowser.this.mItems, mPaths, FileBrowser.this.mSizes,
						FileBrowser.this.mStatus, 0);
				FileBrowser.this.mGridView.setAdapter(FileBrowser.this.mAdapter);
				if (FileBrowser.this.mItems.size() == 0) {
					FileBrowser.this.mEmptyFolderInfoTextView
							.setVisibility(View.VISIBLE);
				} else
					FileBrowser.this.mEmptyFolderInfoTextView
							.setVisibility(View.GONE);
				FileBrowser.this.setTitleWithDir(FileBrowser.this.mCurrentPath);
				FileBrowser.this.mProgressBar.setVisibility(View.GONE);
				Log.d(TAG, "SCAN_FINISHED:" + FileBrowser.this.mCurrentPath);
				return;
			// runFileScanner already put the aborted path into the title, so it is set back to the
			// directory still shown.
			case SCAN_CANCELED:
				FileBrowser.this.setTitleWithDir(FileBrowser.this.mCurrentPath);
				FileBrowser.this.mProgressBar.setVisibility(View.GONE);
				return;
			}
			// copy/delete results end the operation and refresh the list
			if ((msg.what > Common.MSG_BEGIN) && (msg.what < Common.MSG_END)) {
				setSyncMsgDefaultResult(0, false);
				dismissDialog(PROGRESS_DIALOG);
				runFileScanner(mCurrentPath);
				if (toastInfo > 0)
					Toast.makeText(FileBrowser.this, toastInfo, Toast.LENGTH_SHORT)
							.show();
			}
			// Only reached by the break cases and by codes this switch does not handle.
			super.handleMessage(msg);
		}
	};

	/**
	 * Shared between the UI thread and the scan thread, hence volatile. mInScanning is true while
	 * a scan thread runs; mAbortScanning asks it to stop, and getFileAndDir checks it after every
	 * entry.
	 */
	private volatile boolean mInScanning = false;
	private volatile boolean mAbortScanning = false;
	/**
	 * Read by the scan thread when it starts; runFileScanner sets it just before starting the
	 * thread.
	 */
	private String mScanningPath;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		menu.add(0, MENU_ADD, 0, R.string.add_dir).setIcon(
				R.drawable.ic_menu_add);
		menu.add(0, MENU_REFRESH, 0, R.string.refresh).setIcon(
				R.drawable.ic_menu_refresh);
		menu.add(0, MENU_ABOUT, 0, R.string.about).setIcon(
				android.R.drawable.ic_menu_info_details);
		return true;
	}

	/**
	 * MENU_ADD opens the create-folder dialog for the current directory; refresh rescans it in
	 * place.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		switch (item.getItemId()) {
		case MENU_ADD:
			rename(new File(mCurrentPath), true);
			break;
		case MENU_ABOUT:
			about();
			break;
		case MENU_REFRESH:
			runFileScanner(mCurrentPath);
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		getContentResolver();
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Lets the window appear above the lock screen.
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		super.onCreate(savedInstanceState);
		// Util's helpers use this static context, so it is set before any of them are called
		// below.
		Util.mContext = this;

		boolean useExtDir = false;

		Intent intent = getIntent();
		String type = intent.getType();
		Uri tempUri = intent.getData();
		String data = (tempUri == null) ? null : tempUri.toString();
		Log.d(TAG, "***** type = " + type + ", data = " + data);
		// A type beginning with "directory" makes the intent's data string the start folder, and
		// the saved CURRENT_PATH is not read.
		if (type != null) {
			if (type.indexOf("directory") == 0) {
				useExtDir = true;
				mCurrentPath = data;
			} else if (type.indexOf("videoplayer") == 0) {
				try {
					intent.setComponent(null);
					intent.setAction(Intent.ACTION_VIEW);
					intent.setDataAndType(tempUri, "video/*");
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
					}
					startActivity(intent);
				} catch (Exception e) {
					Log.d(TAG, e.getMessage());
				}
				finish();
			}
		}
		
		// As above, finish() here does not stop the setup below from running.
		if (Protect.verify() != true)
		{
			finish();
		}

		super.setContentView(R.layout.file_browser);
		mProgressBar = (ProgressBar) this.findViewById(R.id.Progress);
		mProgressBar.setVisibility(View.GONE);

		mGridView = (FileGridView) this.findViewById(R.id.gridview);
		mEmptyFolderInfoTextView = (TextView) this
				.findViewById(R.id.EmptyFolderInfo);
		mEmptyFolderInfoTextView.setVisibility(View.GONE);

		// The saved path falls back to the SD card root when external storage is mounted and to
		// "/" otherwise.
		mProp = Util.loadConfig();
		String storageState = Environment.getExternalStorageState();
		if (storageState.equals(Environment.MEDIA_MOUNTED)) {
			File sdDir = Environment.getExternalStorageDirectory();
			mSDCardPath = sdDir.getPath();

			if (!useExtDir) {
				mCurrentPath = mProp.getProperty(CURRENT_PATH, mSDCardPath);
			}
		} else {
			if (!useExtDir) {
				mCurrentPath = mProp.getProperty(CURRENT_PATH, mRootPath);
			}
		}

		// A restored path that was removed or is no longer a directory is replaced by the SD card
		// path, or by mLocalDiskPath when no card is mounted.
		File fCheck = new File(mCurrentPath);
		if (!fCheck.exists() || !fCheck.isDirectory()) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
				mCurrentPath = mSDCardPath;
			else
				mCurrentPath = mLocalDiskPath;
		}

		this.findViewById(R.id.BtnRoot).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						runFileScanner(mRootPath);
					}
				});
		// The root shortcut is wired but hidden.
		this.findViewById(R.id.BtnRoot).setVisibility(View.GONE);

		this.findViewById(R.id.BtnLocalDisk).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						runFileScanner(mLocalDiskPath);
					}
				});
		this.findViewById(R.id.BtnSDCard).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						runFileScanner(mSDCardPath);
					}
				});
		this.findViewById(R.id.BtnUSBDisk).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						runFileScanner(mUSBDiskPath);
					}
				});

		this.findViewById(R.id.BtnNewFolder).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						setMultiSelectMode(false, false);
						rename(new File(mCurrentPath), true);
					}
				});

		this.findViewById(R.id.BtnUpFolder).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// getParent() returns null at "/", which runFileScanner ignores, so the
						// button does nothing at the top.
						runFileScanner(new File(mCurrentPath).getParent());
					}
				});

		this.findViewById(R.id.BtnMultiSelect).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Leaving multi-select clears every selection and resets the text colour
						// of each grid child that exists before the mode flips.
						if (mMultiSelect) {
							int itemCnt = mItems.size();
							for (int i = 0; i < itemCnt; i++) {
								View aView = mGridView.getChildAt(i);
								if (aView != null) {
									TextView itemText = (TextView) aView
											.findViewById(R.id.ItemText);
									itemText.setTextColor(Color.WHITE);
								}
								mStatus[i] = 0;
							}
							mAdapter.setStatus(mStatus);
						}
						setMultiSelectMode(!mMultiSelect, true);
					}
				});

		// The first scan starts before the click listeners are attached; item clicks only matter
		// once SCAN_FINISHED has filled the lists.
		runFileScanner(mCurrentPath);
		mGridView.setOnItemClickListener(new ItemClickListener());
		mGridView.setOnItemLongClickListener(this);
		mGridView.setOnBlankAreaLongClickListener(new BlankAreaLongClickListener());
	}

	/**
	 * Stores the directory being shown so the next onCreate can reopen it.
	 */
	public void onDestroy() {
		Log.d(TAG, "onDestroy: mCurrentPath=" + mCurrentPath);
		mProp.setProperty(CURRENT_PATH, mCurrentPath);
		Util.saveConfig(mProp);
		super.onDestroy();
	}

	/**
	 * Sets the flag that ItemClickListener reads and swaps the button icon; the toast appears only
	 * when entering the mode and showToast is true.
	 */
	private void setMultiSelectMode(boolean isMultiSelect, boolean showToast) {
		mMultiSelect = isMultiSelect;
		if (mMultiSelect) {
			((ImageButton) this.findViewById(R.id.BtnMultiSelect))
					.setImageResource(R.drawable.multi_select_focus);
			if (showToast)
				Toast.makeText(FileBrowser.this, R.string.multi_select,
						Toast.LENGTH_SHORT).show();
		} else {
			((ImageButton) this.findViewById(R.id.BtnMultiSelect))
					.setImageResource(R.drawable.multi_select);
		}
	}

	/**
	 * Every touch on the activity is consumed; only the release position is logged.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();

		if (event.getAction() == MotionEvent.ACTION_UP) {
			Log.d("TEST", "onTouchEvent: (x, y)=" + x + "," + y);
		}
		return true;
	}

	/**
	 * Opens the operations menu for the pressed entry; returning true keeps the press from also
	 * counting as a click.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		File file = new File(this.mPaths.get(position));
		fileOrDirHandle(file, "long", position);
		return true;
	}

	/**
	 * The activity calls this the first time showDialog(PROGRESS_DIALOG) runs and reuses the
	 * dialog after that, so mProgressDialog keeps pointing at the same instance. Cancel stops the
	 * copy through Common and rescans.
	 */
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case PROGRESS_DIALOG:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMessage(this.getString(R.string.copy_prepare));
			mProgressDialog.setCancelable(false);
			mProgressDialog.setButton(this.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							Common.copyFileCancel();
							dialog.cancel();
							FileBrowser.this.runFileScanner(mCurrentPath);
						}
					});
			return mProgressDialog;
		default:
			return null;
		}
	}

	/**
	 * flag "long" is a long press on an entry, "nothing" a long press on blank space, where file
	 * is the current directory and fileID is -1. Any other flag, as "short" from a tap, opens a
	 * directory or file directly. The listener's which indices follow list_file order: 0 copy, 1
	 * cut, 2 paste, 3 rename, 4 delete, 5 new folder, 6 properties, 7 select all.
	 */
	private void fileOrDirHandle(final File file, final String flag, final int fileID) {
		DialogInterface.OnClickListener listener_list = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Blank space has no entry, so copy, cut, rename and delete are refused before
				// mStatus[-1] could be read.
				if ((flag.equals("nothing"))
						&& ((which == 0) || (which == 1) || (which == 3)
								|| (which == 4))) {
					Toast.makeText(FileBrowser.this,
							R.string.must_select_object, Toast.LENGTH_SHORT)
							.show();
				} else if ((which == 0) || (which == 1)) {
					mSrcPaths = new ArrayList<String>();
					// An unselected pressed entry is copied alone; a selected one stands for the
					// whole selection. For example, with entries 1 and 3 selected, a long press on
					// 3 copies both paths.
					if (mStatus[fileID] == 0) {
						mSrcPaths.add(file.getPath());
					} else {
						for (int i = 0; i < mStatus.length; i++) {
							if (mStatus[i] == 1)
								mSrcPaths.add(mPaths.get(i));
						}
					}

					if (which == 0)
						mDeleteAfterCopy = false;
					else {
						mDeleteAfterCopy = true;
					}
					// The paths are now in mSrcPaths, so the visual selection and multi-select
					// mode are cleared.
					selectall(false);
				} else if (which == 2) {
					if ((mSrcPaths == null) || (mSrcPaths.size() == 0)) {
						Toast.makeText(FileBrowser.this,
								R.string.must_select_object, Toast.LENGTH_SHORT)
								.show();
					} else {
						// On blank space the destination is the directory itself; on an entry it
						// is that entry's parent, which is the directory shown either way.
						mDestPath = flag.equals("nothing") ? file.getPath()
								: file.getParent();
						// A cut is refused when any source already sits in the destination, as
						// with /sdcard/a cut and pasted into /sdcard.
						if (mDeleteAfterCopy) {
							Log.d(TAG, "cut follow items to " + mDestPath + ":");
							for (int i = 0; i < mSrcPaths.size(); i++) {
								Log.d(TAG, mSrcPaths.get(i));
								File d = new File(mSrcPaths.get(i));
								String parentPath = d.getParent();
								if (parentPath.equals(mDestPath)) {
									Toast.makeText(FileBrowser.this,
											R.string.src_same_as_dest,
											Toast.LENGTH_SHORT).show();
									return;
								}
							}
						}
						// The dialog and locks are set before the copy starts; mHandler releases
						// them when the copy reports its end, failure or cancel.
						showDialog(PROGRESS_DIALOG);
						setScreenLocks();
						// The cast holds because mSrcPaths is only ever assigned an ArrayList
						// above.
						Common.copyFile(
								(ArrayList<String>) mSrcPaths,
								mDestPath,
								false,
								mHandler,
								FileBrowser.this.getString(R.string.copy_prefix),
								mDeleteAfterCopy);
					}
				} else if (which == 3) {
					rename(file, false);
				} else if (which == 4) {
					List<String> paths = new ArrayList<String>();
					if (mStatus[fileID] == 0) {
						paths.add(file.getPath());
					} else {
						for (int i = 0; i < mStatus.length; i++) {
							if (mStatus[i] == 1)
								paths.add(mPaths.get(i));
						}
					}
					delFileOrDir(paths);
				} else if (which == 5) {
					// rename with addNew creates inside a directory argument, so blank space adds
					// a folder to the current directory and an entry adds one beside it.
					rename(flag.equals("nothing") ? file : new File(file
							.getParent()), true);
				} else if (which == 6) {
					properties(file);
				} else if (which == 7) {
					selectall(true);
				}
			}
		};

		if ((flag.equals("long")) || (flag.equals("nothing"))) {
			String[] list_file = { getString(R.string.copy),
					getString(R.string.cut), getString(R.string.paste),
					getString(R.string.rename), getString(R.string.delete),
					getString(R.string.add_dir),
					getString(R.string.properties),
					getString(R.string.select_all) };
			String title = file.getPath();
			// " ..." marks that the pressed entry is part of a multi-selection; fileID -1 skips
			// the check.
			if ((fileID >= 0) && (mStatus[fileID] == 1)) {
				title = title + " ...";
			}
			new AlertDialog.Builder(this)
					.setTitle(title)
					.setIcon(R.drawable.operations)
					.setItems(list_file, listener_list)
					.setPositiveButton(getString(R.string.cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		} else if (file.isDirectory()) {
			runFileScanner(file.getPath());
		} else {
			openFile(file);
		}
	}

	/**
	 * The title shows the app name, a separator and the directory.
	 */
	private void setTitleWithDir(String dir) {
		String title = this.getString(R.string.app_name) + "  --  ";
		setTitle(title + dir);
	}

	/**
	 * Always leaves multi-select first, and ignores a null or empty path. A valid directory is
	 * listed on a new thread. Otherwise the current list stays with a "no exist" toast, or, when
	 * the current directory is gone too, the parent of the requested path is tried, and so on
	 * upward.
	 */
	private void runFileScanner(String filePath) {
		this.setMultiSelectMode(false, false);

		if ((filePath == null) || (filePath.length() == 0)) {
			return;
		}

		// wait until the running scan has stopped
		if (mInScanning) {
			mAbortScanning = true;
			while (true) {
				if (!mInScanning)
					break;
			}
		}

		File fDest = new File(filePath);
		if (fDest.isDirectory() && fDest.exists()) {
			// The title shows the requested directory at once; SCAN_CANCELED resets it if the scan
			// is aborted.
			mScanningPath = filePath;
			setTitleWithDir(mScanningPath);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(START_PROGRESSBAR), 1500);
			mAbortScanning = false;
			mInScanning = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					// getFileAndDir returns null when aborted, and then SCAN_CANCELED is sent
					// instead of the result.
					Object[] scan = getFileAndDir(mScanningPath);
					if (!mAbortScanning) {
						mHandler.removeMessages(START_PROGRESSBAR);
						// Drops any older queued result so only this scan's lists are applied.
						mHandler.removeMessages(SCAN_FINISHED);
						mHandler.sendMessage(mHandler
								.obtainMessage(SCAN_FINISHED, scan));
					} else {
						mHandler.removeMessages(START_PROGRESSBAR);
						mHandler.removeMessages(SCAN_CANCELED);
						mHandler.sendMessage(mHandler
								.obtainMessage(SCAN_CANCELED));
					}
					// Cleared only after the message is queued, so a caller waiting in
					// runFileScanner resumes after this scan's message.
					mInScanning = false;
				}
			}).start();

		} else {
			File fCurrent = new File(mCurrentPath);

			if (fCurrent.isDirectory() && fCurrent.exists()) {
				setTitleWithDir(mCurrentPath);
				mProgressBar.setVisibility(View.GONE);

				String content = String.format(
						getString(R.string.no_exist), filePath);
				Toast.makeText(FileBrowser.this, content, Toast.LENGTH_SHORT)
						.show();
			} else {
				// For example, with /sdcard/a/b requested and both it and the current directory
				// missing, /sdcard/a is tried next, then /sdcard.
				runFileScanner(fDest.getParent());
			}
		}
	}

	/**
	 * Returns {filePath, names, paths, sizes}. Directories come first, then files, each group
	 * sorted by plain String order, which is case-sensitive. Names starting with "." are left out.
	 * When listFiles() returns null the lists are empty, and the method returns null as soon as an
	 * abort is noticed.
	 */
	private Object[] getFileAndDir(String filePath) {
		List<String> items = new ArrayList<String>();
		List<String> fileItems = new ArrayList<String>();
		List<String> paths = new ArrayList<String>();
		List<String> sizes = new ArrayList<String>();

		File f = new File(filePath);
		File[] files = f.listFiles();

		if (files != null) {
			for (int i = 0; i < files.length; i++) {
				if (files[i].isDirectory()) {
					String name = files[i].getName();
					if ((name.length() > 0) && (!name.startsWith(("."))))
						items.add(name);
				}
				if (mAbortScanning) {
					Log.d(TAG, "scan abort1: "+i+"/"+files.length);
					return null;
				}
			}
			Collections.sort(items);
			int nDir = items.size();

			String s = filePath + "/";
			for (int i = 0; i < nDir; i++) {
				paths.add(s + items.get(i));
				sizes.add("");
			}

			for (int i = 0; i < files.length; i++) {
				if (files[i].isFile()) {
					String name = files[i].getName();
					if ((name.length() > 0) && (!name.startsWith(("."))))
						fileItems.add(name);
				}
				if (mAbortScanning) {
					Log.d(TAG, "scan abort2: "+i+"/"+files.length);
					return null;
				}
			}
			Collections.sort(fileItems);
			for (int i = 0; i < fileItems.size(); i++) {
				items.add(fileItems.get(i));
			}
			// paths already holds nDir directory entries, so index i in paths matches index i in
			// items, and the size text is computed from that path.
			for (int i = nDir; i < items.size(); i++) {
				paths.add(s + items.get(i));
				sizes.add(Util.fileSizeMsg(paths.get(i)));
			}
		}

		return new Object[] { filePath, items, paths, sizes };
	}

	/**
	 * The path string itself is passed as the data URI to the named package installer activity;
	 * when that activity does not exist, only a log line is written.
	 */
	private void InstallApplicationActivity(String apkPath) {
		if ((apkPath == null) || (apkPath.length() <= 0))
			return;
		Uri uri = Uri.parse(apkPath);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		it.setData(uri);
		it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		it
				.setClassName("com.android.packageinstaller",
						"com.android.packageinstaller.PackageInstallerActivity");
		try {
			startActivity(it);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no package installer", e);
		}
	}

	/**
	 * Chooses the handler from the type that Util.getMIMEType gives: install for apk, Command.run
	 * for scripts, the stock browser for html, and a generic ACTION_VIEW for the rest.
	 */
	private void openFile(File f) {
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setAction(android.content.Intent.ACTION_VIEW);

		String type = Util.getMIMEType(f, true);
		Log.d(TAG, "openFile.type = " + type);

		if (type.equals("apk/*")) {
			InstallApplicationActivity(f.getPath());
		} else if (type.equals("sh/*")) {
			// Scripts run only with these two postfixes, and a plain "sh" file also needs
			// Command.isLegalCmdFile to accept it; any other script is ignored.
			if (Util.getPostfix(f.getPath()).equals("wmt!sh")) {
				String cmd = "wmt_sh_cmd_" + f.getPath();
				Command.run(cmd);
			} else if (Util.getPostfix(f.getPath()).equals("sh")
					&& Command.isLegalCmdFile(f.getPath())) {
				String cmd = "wmt_ap_cmd_ sh " + f.getPath();
				Command.run(cmd);
			}
		} else if (type.equals("html/*")) {
			intent.setAction("android.intent.action.VIEW");
			// The file path is appended to the provider authority to form the content URI, which
			// the browser component is then asked to view.
			Uri CONTENT_URI_BROWSERS = Uri
					.parse("content://com.android.htmlfileprovider" + f.getPath());
			intent.setData(CONTENT_URI_BROWSERS);
			intent.setClassName("com.android.browser",
					"com.android.browser.BrowserActivity");
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "no browser", e);
			}
		} else {
			// Other types go to whatever activity handles the file URI and type; a missing handler
			// is only logged.
			intent.setDataAndType(Uri.fromFile(f), type);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				startActivity(intent);
			} catch (Exception e) {
				Log.v(this.getString(R.string.app_name), e.getMessage());
			}
		}
	}

	/**
	 * Serves both rename (addNew false) and create folder (addNew true). When creating, the folder
	 * goes inside f if it is a directory, or beside it otherwise.
	 */
	private void rename(File f, final boolean addNew) {
		final File f_old = f;
		final View myView = LayoutInflater.from(this).inflate(
				R.layout.rename_alert, null);
		final EditText myEditText = (EditText) myView
				.findViewById(R.id.rename_edit);

		if (addNew) {
			int postFix = 2;
			String newName;

			if (f_old.isDirectory())
				newName = f_old.getAbsolutePath() + "/";
			else
				newName = f_old.getParentFile().getAbsolutePath() + "/";
			newName = newName + this.getString(R.string.default_dir_name);
			String mainName = newName;

			// mainName keeps the base so each try replaces the suffix: if the default name is
			// taken " 2" is tried, then " 3", until a free name is found.
			while (new File(newName).exists()) {
				newName = mainName + " ";
				newName = newName + postFix++;
			}

			myEditText.setText(new File(newName).getName());
		} else {
			myEditText.setText(f_old.getName());
		}
		myEditText.selectAll();

		DialogInterface.OnClickListener listenerFileEdit = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String modName = myEditText.getText().toString();
				// Surrounding spaces are dropped; a name that is empty after trimming is refused
				// with a toast.
				modName = modName.trim();

				if (modName.length() == 0) {
					Toast.makeText(FileBrowser.this, R.string.null_name,
							Toast.LENGTH_SHORT).show();
				} else {
					String pFile;
					// Mirrors the suggestion above: a new folder goes inside a directory, and a
					// rename stays in the entry's own parent.
					if (f_old.isDirectory() && addNew) {
						pFile = f_old.getAbsolutePath() + "/";
					} else
						pFile = f_old.getParentFile().getAbsolutePath() + "/";

					String newPath = pFile + modName;
					File f_new = new File(newPath);

					// Util.checkFilePath must accept the name for either the "exists" message or
					// the create or rename; a rejected name shows name_invalid even when the
					// target exists.
					if (f_new.exists() && Util.checkFilePath(newPath, modName)) {
						Toast.makeText(FileBrowser.this, R.string.name_exist,
								Toast.LENGTH_SHORT).show();
					} else if (Util.checkFilePath(newPath, modName)) {
						boolean tag;
						if (addNew) {
							// tag is true on failure, since mkdirs and renameTo return true on
							// success.
							tag = !f_new.mkdirs();
						} else {
							tag = !f_old.renameTo(f_new);
						}
						if (tag) {
							Toast
									.makeText(
											FileBrowser.this,
											addNew ? R.string.create_failed
													: R.string.rename_failed,
											Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(
									FileBrowser.this,
									addNew ? R.string.create_success
											: R.string.rename_success,
									Toast.LENGTH_SHORT).show();
							runFileScanner(pFile);
							Intent intent = new Intent(
									Intent.ACTION_MEDIA_MOUNTED, Uri
											.parse("file://"));
							sendBroadcast(intent);
						}
					} else {
						Toast.makeText(FileBrowser.this, R.string.name_invalid,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		};

		AlertDialog renameDialog = new AlertDialog.Builder(FileBrowser.this)
				.create();
		renameDialog.setView(myView);
		((TextView) myView.findViewById(R.id.rename_text)).setText(f_old.getPath());
		renameDialog.setTitle(addNew ? R.string.add_dir : R.string.rename);
		renameDialog.setButton(this.getString(R.string.ok), listenerFileEdit);
		renameDialog.setButton2(this.getString(R.string.cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		renameDialog.show();
	}

	/**
	 * After confirmation, deletes the paths in order and stops at the first failure, leaving
	 * earlier deletions in place. Deleted files are also removed from the media store, and
	 * removing any folder sends the same broadcast as rename. Only full success rescans, using the
	 * parent of the first path.
	 */
	private void delFileOrDir(final List<String> paths) {
		String content;
		if (paths.size() == 1) {
			content = String.format(getString(R.string.delete_confirm),
					(new File(paths.get(0))).getName());
		} else
			content = getString(R.string.delete_all_confirm);
		new AlertDialog.Builder(FileBrowser.this)
				.setTitle(R.string.delete_dialog_title)
				.setIcon(R.drawable.alert).setMessage(content)
				.setPositiveButton(R.string.ok,

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						boolean result = true;
						boolean haveDir = false;
						for (int i = 0; i < paths.size(); i++) {
							File f_del = new File(paths.get(i));
							if (f_del.isDirectory()) {
								if (!Common.delDir(f_del)) {
									result = false;
									break;
								} else
									haveDir = true;
							} else if (!Common.delFile(f_del)) {
								result = false;
								break;
							} else {
								Util.deleteFileFromMediaStore(f_del);
							}
						}
						if (haveDir) {
							Intent intent = new Intent(
									Intent.ACTION_MEDIA_MOUNTED, Uri
											.parse("file://"));
							sendBroadcast(intent);
						}
						if (result) {
							Toast.makeText(FileBrowser.this,
									R.string.delete_success, Toast.LENGTH_SHORT)
									.show();
							runFileScanner(new File(paths.get(0)).getParent());
						} else {
							Toast.makeText(FileBrowser.this,
									R.string.delete_failed, Toast.LENGTH_SHORT)
									.show();
						}
					}
				}).setNegativeButton(R.string.cancel,

		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	/**
	 * Answers the copy's overwrite question: 1 overwrites and 0 skips. A null path or one of at
	 * most one character is answered 0 without asking. "Yes to all" also sets default answer 1 so
	 * later collisions are not asked, until the handler resets it when the copy ends. The dialog
	 * cannot be cancelled, so a button always sends an answer.
	 */
	private void overwriteConfirm(final String path) {
		if (path == null)
			mHandler.setSyncMsgResult(0);
		else if (path.length() <= 1)
			mHandler.setSyncMsgResult(0);
		else {
			String content = String.format(
					getString(R.string.overwrite_confirm), path);
			new AlertDialog.Builder(this)
					.setTitle(R.string.prompt)
					.setIcon(R.drawable.alert)
					.setMessage(content)
					.setCancelable(false)
					.setPositiveButton(R.string.yes,

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mHandler.setSyncMsgResult(1);
						}
					}).setNeutralButton(R.string.yes2all,

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mHandler.setSyncMsgResult(1);
							mHandler.setSyncMsgDefaultResult(1, true);
						}
					}).setNegativeButton(R.string.no,

					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							mHandler.setSyncMsgResult(0);
						}
					}).show();
		}
	}

	/**
	 * Builds a text of name, size (files only) and modification time from Util's formatters and
	 * shows it in a dialog.
	 */
	private void properties(File f) {
		String fp = "";

		if (f.isFile())
			fp += getString(R.string.file_name);
		else
			fp += getString(R.string.folder_name);
		fp = fp + f.getPath() + "\n";

		if (f.isFile()) {
			fp = fp + getString(R.string.file_size);
			fp = fp + Util.fileSizeMsg(f) + "\n";
		}
		fp = fp + getString(R.string.modified_time);
		fp = fp + Util.fileTimeMsg(f);

		new AlertDialog.Builder(this)
				.setTitle(R.string.properties)
				.setMessage(fp)
				.setPositiveButton(R.string.ok,

				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
	}

	/**
	 * Selecting all enters multi-select and marks every entry; deselecting leaves the mode and
	 * clears every mark. Only grid children that exist are recoloured, while mStatus is updated
	 * for every entry.
	 */
	private void selectall(boolean bSelect) {
		this.setMultiSelectMode(bSelect, false);
		int itemCnt = mItems.size();
		int color = bSelect ? Color.GREEN : Color.WHITE;
		int status = bSelect ? 1 : 0;
		for (int i = 0; i < itemCnt; i++) {
			View aView = mGridView.getChildAt(i);
			if (aView != null) {
				TextView itemText = (TextView) aView
						.findViewById(R.id.ItemText);
				itemText.setTextColor(color);
			}
			mStatus[i] = status;
			mAdapter.setStatus(mStatus);
		}
	}

	private void about() {
		String content = String.format(getString(R.string.about_content),
				this.getString(R.string.app_title), com.gartalin.libs.Util.getPackageVersion(this));
		View aboutView = LayoutInflater.from(this).inflate(
				R.layout.about_alert, null);
		TextView aboutTextView = (TextView) aboutView.findViewById(R.id.message);
		aboutTextView.setText(content);
		
		new AlertDialog.Builder(this).setTitle(R.string.about_title).setView(
				aboutView).setPositiveButton(R.string.about_ok,

		new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}

	/**
	 * Keeps the CPU and screen awake during a copy; every path through mHandler that ends the copy
	 * calls releaseLocks.
	 */
	private void setScreenLocks() {
		AlarmAlertWakeLock.acquireCpuWakeLock(this);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private synchronized void releaseLocks() {
		AlarmAlertWakeLock.release();
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * In multi-select a tap toggles the entry between selected (green, 1) and unselected (white,
	 * 0); otherwise the tap opens the entry through fileOrDirHandle with flag "short".
	 */
	class ItemClickListener implements OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			if (FileBrowser.this.mMultiSelect) {
				if (FileBrowser.this.mStatus[position] == 1) {
					TextView itemText = (TextView) view
							.findViewById(R.id.ItemText);
					itemText.setTextColor(Color.WHITE);
					FileBrowser.this.mStatus[position] = 0;
				} else {
					TextView itemText = (TextView) view
							.findViewById(R.id.ItemText);
					itemText.setTextColor(Color.GREEN);
					FileBrowser.this.mStatus[position] = 1;
				}
			} else {
				File file = new File(
						FileBrowser.this.mPaths.get(position));
				FileBrowser.this.fileOrDirHandle(file, "short", position);
			}
		}
	}

	/**
	 * A long press on empty grid space opens the operations menu for the current directory with
	 * fileID -1; returning false leaves the event marked as not consumed.
	 */
	class BlankAreaLongClickListener implements OnLongClickListener {
		@Override
		public boolean onLongClick(View v) {
			File file = new File(FileBrowser.this.mCurrentPath);
			FileBrowser.this.fileOrDirHandle(file, "nothing", -1);
			return false;
		}
	}
}
