package com.gartalin.filebrowser;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.gartalin.wmtserver.WmtServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FileOperationHelper {

	private Context mContext;
	private FileMsgHandler mHandler;
	
	private File mOpenFileCache;
	
	/**
	 * Holds the dialog last built by rename. Its button listeners read this field when clicked, so
	 * it must be assigned before the dialog can be shown.
	 */
	private AlertDialog mRenameDialog;
	
	
	public FileOperationHelper(Context context, FileMsgHandler handler){
		mContext = context;
		mHandler = handler;
	}
	
	

	/**
	 * Builds a crop request for a square result (aspect 1:1, 96 by 96 pixels) and asks for the
	 * cropped image to come back in the result.
	 */
	public static Intent getCropImageIntent(Uri photoUri) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(photoUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 96);
        intent.putExtra("outputY", 96);
        intent.putExtra("return-data", true);
        return intent;
    }
	
	// Asks the launcher to install a shortcut that opens the given file or directory.
	public void createShort2Launcher(File f){
		Intent intent = new Intent();
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		intent.setAction(android.content.Intent.ACTION_VIEW );
		String type = Util.getMIMEType(f, true);
		if (f.isDirectory()) {
			Uri uri = Uri.fromFile(f);
			intent.setDataAndType(uri, "directory/*");
		} else if (type.equals("apk/*")) {
			final String appPackageName = f.getPath();
			if (appPackageName != null && appPackageName.length() > 0) {
				Uri uri = Uri.parse(appPackageName);
				intent.setData(uri);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				intent.setClassName("com.android.packageinstaller",
						"com.android.packageinstaller.PackageInstallerActivity");
			}
			
        } else if (type.equals("swf/*")) {
			intent.setAction(android.content.Intent.ACTION_VIEW );
            final Uri CONTENT_URI_SWF = Uri.parse("file://" + f.getPath());
            intent.setData(CONTENT_URI_SWF);
            intent.setClassName("com.gartalin." + "SwfPlayer", "com." + "wmt." + "SwfPlayer.SwfPlayer");
		} else if (type.equals("html/*")) {
			intent.setAction(android.content.Intent.ACTION_VIEW );
            final Uri CONTENT_URI_BROWSERS = Uri.parse("file://" + f.getPath());
            intent.setData(CONTENT_URI_BROWSERS);
            intent.setClassName("com.android." + "browser", "com." + "android." + "browser.BrowserActivity");
		} else {
			intent.setDataAndType( Uri.fromFile(f), type );
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
		
		String name = f.getName();
		// The icon is passed as a resource of this package, so the launcher loads it by id from
		// this app.
		int iconResId = getFileTypeIconResourceId(f);
		
		Parcelable icon = Intent.ShortcutIconResource.fromContext(mContext, iconResId);
		// The install-shortcut broadcast carries the icon, the label and the launch intent as
		// extras. The label is the bare file name, for example "song.mp3".
		Intent shortcutInten = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		shortcutInten.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", icon);
		shortcutInten.putExtra("android.intent.extra.shortcut.NAME", name);
		shortcutInten.putExtra("android.intent.extra.shortcut.INTENT", intent);
		
		mContext.sendBroadcast(shortcutInten);	
	}
	
	private int getFileTypeIconResourceId(File f) {
		// Asks for the bare category (second argument false). Directories get the folder icon, and
		// any category not listed gets the generic file icon.
		String f_type = Util.getMIMEType(f, false);
		
		int iconResourceId = R.drawable.file;
        if(f.isDirectory()){
        	iconResourceId = R.drawable.folder;
        }else{
        	if("image".equals(f_type)){
        		iconResourceId = R.drawable.image;
        	}else if("audio".equals(f_type)){
        		iconResourceId = R.drawable.audio;
        	}else if("video".equals(f_type)){
        		iconResourceId = R.drawable.video;
        	}else if("apk".equals(f_type)){
        		iconResourceId = R.drawable.apk;
        	}else if("word".equals(f_type)){
        		iconResourceId = R.drawable.word;
        	}else if("excel".equals(f_type)){
        		iconResourceId = R.drawable.excel;
        	}else if("ppt".equals(f_type)){
        		iconResourceId = R.drawable.ppt;
        	}else if("pdf".equals(f_type)){
        		iconResourceId = R.drawable.pdf;
        	}else if("sh".equals(f_type)){
        		iconResourceId = R.drawable.sh;
        	}
        	else{
        		iconResourceId = R.drawable.file;
        	}
        }
        return iconResourceId;
	}
	
	public void openFile(File f) {
		// mContext must be a FileBrowser, or this cast throws ClassCastException.
		FileBrowser activity = (FileBrowser)mContext;
		Intent intent = new Intent();
		
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
		intent.setAction(android.content.Intent.ACTION_VIEW );
		String type = Util.getMIMEType(f, true);
		
		if( Intent.ACTION_GET_CONTENT.equals(activity.getIntent().getAction()) ){
			Uri uri = Uri.parse("file://" + f.getPath());
			Intent result = new Intent(null, uri);
			
			if( type.equals("image/*")){
				try{
					// A "crop" extra equal to "true" sends the image to the crop action and
					// returns without setting a result. replaceExtras swaps in the caller's whole
					// extras bundle, so the defaults from getCropImageIntent are dropped, not
					// merged.
					String crop = activity.getIntent().getStringExtra("crop");
					if (crop!=null && crop.equals("true")){
						Intent intentCrop = getCropImageIntent(uri);
						intentCrop.replaceExtras(activity.getIntent().getExtras());
						activity.startActivityForResult(intentCrop, 2001);
						return;
					} else {
						Uri uriReason = getFileContentUri(mContext, f);
						if (uriReason != null)
							result.setData(uriReason);
						activity.setResult(Activity.RESULT_OK, result);
						activity.finish();
					}
				}catch(Exception e){
					e.printStackTrace();
					// fall back to decoding a downscaled bitmap from the file
					BitmapFactory.Options os = new BitmapFactory.Options();
					os.inSampleSize = 4;
					Bitmap bitmap = BitmapFactory.decodeFile( f.getPath(), os);
					if(bitmap!=null){
						result.putExtra("data", bitmap);
					}
					activity.setResult(Activity.RESULT_OK, result);
					activity.finish();
				}
			}else{
				Uri uriReason = getFileContentUri(mContext, f);
				if (uriReason != null)
					result.setData(uriReason);
				activity.setResult(Activity.RESULT_OK, result);
				activity.finish();
			}
		}else if ( "com.via.android.ota.intent.action.GET_PATH".equals( activity.getIntent().getAction() ) ){
			Uri uri = Uri.parse(f.getPath());
			Intent intentPath = new Intent(null, uri);
			activity.setResult(Activity.RESULT_OK, intentPath);
			activity.finish();
		}else {
			
			// In every other case the file is opened rather than returned.
			if (type.equals("apk/*")) {
				InstallApplicationActivity(f.getPath());
			} 
			else if (type.equals("sh/*")) {
				if (Util.getPostfix(f.getPath()).equals("wmt!sh")) {
					String shName = f.getPath();
					activity.showDialog(7);
					activity.startShReadThread();
					WmtServer.wmtShCmd(shName, activity);
				}
			}
			else if (type.equals("swf/*")) {
				intent.setAction(android.content.Intent.ACTION_VIEW );
				final Uri CONTENT_URI_SWF = Uri.parse("file://" + f.getPath());
				intent.setData(CONTENT_URI_SWF);
				intent.setClassName("com.gartalin." + "SwfPlayer", "com.gartalin."	+ "SwfPlayer.SwfPlayer");
				
				try{
					activity.startActivity(intent);
				}catch(ActivityNotFoundException e){
					Log.e("FileOperationHelper", "start SwfPlayer fail", e);
				}
			}
			else if (type.equals("html/*")) {
				intent.setAction(android.content.Intent.ACTION_VIEW );
				final Uri CONTENT_URI_BROWSERS = Uri.parse("file://" + f.getPath());
				intent.setData(CONTENT_URI_BROWSERS);
				intent.setClassName("com.android." + "browser", "com." + "android." + "browser.BrowserActivity");
				try{
					activity.startActivity( intent);
				}catch(ActivityNotFoundException e){
					Log.e("FileOperationHelper", "start browser fail", e);
				}
			}
			else if ( "*/*".equals(type) ){
				mOpenFileCache = f;
				activity.showDialog(8);
			}
			else {
				intent.setDataAndType( Uri.fromFile(f), type );
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				try {
					activity.startActivity( intent );
				
				} catch(Exception e){
					// A failure, such as no app handling the type, is only logged, using the app
					// name as the tag.
					Log.v( mContext.getString(R.string.app_name), e.getMessage() );
				}
			}
		}
	}
	
	// list of types to choose from when an unknown file type is opened
	public ListAdapter getOpenTypeListAdapter(){
		
		// Returns null when there is no context, so the caller must handle a null adapter.
		if(mContext==null){
			return null;
		}
		
		// Row order sets the position the click listener switches on: 0 text, 1 audio, 2 video, 3
		// image. Reordering these rows means changing that switch too.
		ArrayList<HashMap<String, String>> listData = new ArrayList<HashMap<String, String>>();
		
		HashMap<String, String> fillMap = new HashMap<String, String>();
		fillMap.put( "type", mContext.getResources().getString(R.string.open_type_text) );
		listData.add( fillMap );
		
		fillMap = new HashMap<String, String>();
		fillMap.put( "type", mContext.getResources().getString(R.string.open_type_audio) );
		listData.add( fillMap );
		
		fillMap = new HashMap<String, String>();
		fillMap.put( "type", mContext.getResources().getString(R.string.open_type_video) );
		listData.add( fillMap );
		
		fillMap = new HashMap<String, String>();
		fillMap.put( "type", mContext.getResources().getString(R.string.open_type_image) );
		listData.add( fillMap );
		
		SimpleAdapter openTypeListAdapter = new SimpleAdapter(mContext, listData, android.R.layout.simple_list_item_1, new String[]{"type"}, new int[]{android.R.id.text1} );
		
		return openTypeListAdapter;
	}
	
	public AdapterView.OnItemClickListener getOpenTypeOnItemClickListener(){
		
		OnItemClickListener openTypeListListenerForSDCard = new OnItemClickListener(){
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			
				// Any position outside 0 to 3 keeps the wildcard type.
				String type = "*/*";
				
				switch(position){
				case 0: type = "text/plain"; break;
				case 1: type = "audio/*"; break;
				case 2: type = "video/*"; break;
				case 3: type = "image/*"; break;
				}
		    	
		    	Intent intent = new Intent();
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
				intent.setAction(android.content.Intent.ACTION_VIEW );
				
				// Uses the file stored by openFile's unknown-type branch, so this listener only
				// applies after that branch has run.
				intent.setDataAndType( Uri.fromFile( mOpenFileCache ), type );
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				
				FileBrowser activity = (FileBrowser)mContext;
				// The dialog is dismissed before the launch, so it closes even when startActivity
				// throws.
				activity.dismissDialog(8);
				
				try{
					activity.startActivity( intent);
				}catch(Exception e){
					Log.v( mContext.getString(R.string.app_name), e.getMessage() );
				}
			}};
			
		return openTypeListListenerForSDCard;
	}
	
	/**
	 * Maps a path to a MediaStore content URI. The storage-root prefix picks the volume, the
	 * category picks the table, and the row id is appended. For example, an image under the SD
	 * card root with id 42 becomes the images URI for volume "sdcard" with "/42" appended.
	 */
	public static Uri getFileContentUri(Context context, File f) {
		String path = f.getPath();
		String volume = null;
		// The prefixes are checked in this order and the first match wins. A path outside all
		// three roots returns null without any query.
		if (path.startsWith(FileBrowser.SDCARD_PATH))
			volume = "sdcard";
		else if (path.startsWith(FileBrowser.UDISK_PATH))
			volume = "udisk";
		else if (path.startsWith(FileBrowser.LOCAL_PATH))
			volume = "local";
		
		if (volume == null) {
			return null;
		}
		
		String mime = Util.getMIMEType(f, false);
		Uri baseUri = null;
		if (mime.equals("image")) {
			baseUri = MediaStore.Images.Media.getContentUri(volume);
		} else if (mime.equals("video")) {
			baseUri = MediaStore.Video.Media.getContentUri(volume);
		} else if (mime.equals("audio")) {
			baseUri = MediaStore.Audio.Media.getContentUri(volume);
		} else {
			baseUri = MediaStore.Files.getContentUri(volume);
		}
		
		// The path is passed as a selection argument rather than placed in the selection text, so
		// quotes in a file name cannot change the query.
		Cursor find = context.getContentResolver().query(baseUri, 
				new String []{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA},
				MediaStore.MediaColumns.DATA + " = ?",
				new String []{path}, null);
		if (find == null) {
			return null;
		}
		try {
			if (find.moveToFirst()) {
				do {
					// Each row's DATA value is checked again against the path, and the first exact
					// match gives the id. The finally block closes the cursor on every exit,
					// including the return inside the loop.
					String compare = find.getString(1);
					if (compare != null && compare.equals(path)) {
						int id = find.getInt(0);
						return baseUri.buildUpon().appendPath(String.valueOf(id)).build();
					}
				} while (find.moveToNext());
			}
		} finally {
			find.close();
		}
		
		return null;
	}

	/**
	 * The path is parsed with no scheme and sent to the platform package installer by class name.
	 * An empty path does nothing, and a missing installer is only logged.
	 */
	private void InstallApplicationActivity(String appPackageName) {
		if (appPackageName != null && appPackageName.length() > 0) {
			Uri uri = Uri.parse(appPackageName);  
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			it.setData(uri);
			it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			it.setClassName("com.android.packageinstaller",
						"com.android.packageinstaller.PackageInstallerActivity");
			try{
				mContext.startActivity(it);
			}catch(ActivityNotFoundException e){
				Log.e("FileOperationHelper", "start package installer fail", e);
			}
		}
	}
	
	/**
	 * One dialog serves both rename and new folder. With newFolder true, the folder is created
	 * inside f_old when it is a directory and beside it otherwise.
	 */
	public void rename(final File f_old, final boolean newFolder){	
		
		LayoutInflater li = LayoutInflater.from( mContext );
		View myView = li.inflate( R.layout.rename_alert, null );
		final EditText myEditText = (EditText) myView.findViewById(R.id.rename_edit);
		
		if( newFolder ){
			TextView myTextView = (TextView)myView.findViewById(R.id.rename_text);
			myTextView.setText( R.string.new_folder );
			
			// Builds a free default name in the target directory. If NAME and NAME 2 both exist,
			// the loop tries NAME 2, then NAME 3, and stops there with the counter at 4.
			String newName;
			if (f_old.isDirectory())
				newName = f_old.getAbsolutePath() + "/";
			else
				newName = f_old.getParentFile().getAbsolutePath() + "/";
			newName +=  mContext.getString( R.string.default_dir_name );
			String mainName = newName;
			int postFix = 2;		
			while( new File(newName).exists() ){
				newName = mainName + " ";
				newName += postFix++;
			}

			// Only the last path component is shown for editing.
			myEditText.setText( new File(newName).getName() );
		}else{
			((TextView)myView.findViewById(R.id.rename_text)).setText( R.string.rename );
			myEditText.setText( f_old.getName() );
		}
		
		// The whole name is selected so that typing replaces it.
		myEditText.selectAll();
		
		OnClickListener fileEditListener = new OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
				// keep the dialog open until the input has been accepted
				resetDialogFieldValue(mRenameDialog, false);
				String modName = myEditText.getText().toString();
				modName = modName.trim();
				
				// A name that is empty after trimming shows an error. The dialog stays open
				// because the flag was cleared above.
				if (modName.length() == 0){
					myEditText.setError( mContext.getString(R.string.null_name) );
					return;
				}
				
				// Rejects any name containing one of these characters; for example, "a/b" fails on
				// '/'.
				for(int i=0; i < "*?\":|/\\<>".length(); ++i) {
					char c = "*?\":|/\\<>".charAt(i);
					if(modName.indexOf(c) >= 0) {
						myEditText.setError( mContext.getString(R.string.name_invalid) );
						return;
					}
				}
				
				// Uses the same parent rule as the default-name step, so a renamed item always
				// stays in the directory of f_old.
				String pFile;
				if (f_old.isDirectory() && newFolder)
					pFile = f_old.getAbsolutePath() + "/";
				else
					pFile = f_old.getParentFile().getAbsolutePath() + "/";
				
				String newPath =  pFile + modName;
				File f_new = new File(newPath);
				if(f_new.exists()){
					myEditText.setError( mContext.getString(R.string.name_exist) );
					return;
				}else if( Util.checkFilePath( newPath, modName) == false ){
					myEditText.setError( mContext.getString(R.string.name_invalid) );
					return;
				}
				
				// mkdirs is used for a new folder and renameTo for a rename. A false result from
				// either keeps the dialog open and shows an error.
				if( !(newFolder ? f_new.mkdirs() : f_old.renameTo(f_new) ) ){
					myEditText.setError(	newFolder ? mContext.getString(R.string.create_failed) : mContext.getString(R.string.rename_failed) );
					return;
				}else{
					Toast.makeText(mContext, (newFolder ? R.string.create_success : R.string.rename_success), Toast.LENGTH_SHORT).show();
					// On success, message 1006 is sent to the handler, and then a rescan is
					// requested for the parent directory of the new item.
					mHandler.sendMessage( mHandler.obtainMessage(1006) );
					
					// refresh the media DB
					refreshDataBase( mContext, f_new.getParent() );
				}
				
				// Reached only on success. Setting the flag back to true lets the dialog's usual
				// dismiss after a click go through.
				resetDialogFieldValue(mRenameDialog, true);
				
			}};
		
		OnClickListener cancelListener = new OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// Restores the flag so Cancel closes the dialog even after an earlier failed OK
				// click cleared it.
				resetDialogFieldValue(mRenameDialog, true);	
			}};
		
		AlertDialog.Builder renameDialogBuilder = new AlertDialog.Builder(mContext);
	    renameDialogBuilder.setView(myView);
	    renameDialogBuilder.setNegativeButton(android.R.string.cancel, cancelListener);
	    renameDialogBuilder.setPositiveButton(android.R.string.ok, fileEditListener);
	    // The field is assigned before show so that the listeners find this dialog.
	    mRenameDialog = renameDialogBuilder.create();
	    mRenameDialog.show();
	}
	
public void delFileOrDir(final List<String> paths){
		
		String strConfirmDel;
		// A single item is named in the confirmation text; more items get a generic message.
		if (paths.size()==1) {
			File f_del = new File(paths.get(0));
			strConfirmDel = String.format(
				mContext.getString(R.string.delete_confirm), f_del.getName());
		} else {
			strConfirmDel = mContext.getString(R.string.delete_all_confirm);
		}
		new AlertDialog.Builder(mContext)
		.setTitle(R.string.delete_dialog_title)
		.setIcon(R.drawable.alert)
		.setMessage(strConfirmDel)
		.setPositiveButton(android.R.string.ok, new OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				((FileBrowser)mContext).showDialog(6);
				mHandler.sendEmptyMessage(110);
				final Thread delThread = new Thread(){
					public void run(){
						boolean result = true;
						File f_del = null;
						// Stops at the first failure. Items processed before it stay deleted,
						// later items are left untouched, and message 7 is sent instead of 109.
						for (int i=0; i<paths.size(); ++i) {
							f_del = new File(paths.get(i));
							boolean isDir = f_del.isDirectory();
							if (isDir) {
								if (!Common.delDir(f_del)) {
									result = false;
									break;
								}
							} else {
								if (!Common.delFile(f_del)) {
									result = false;
									break;
								}
							}
						}
						
						if (result ) {
							mHandler.sendEmptyMessage(109);
							// The rescan uses the parent of the last item processed. With an empty
							// list, f_del stays null, so message 109 is sent with no rescan.
							if (f_del != null)
								refreshDataBase(mContext, f_del.getParent());
						} else {
							mHandler.sendEmptyMessage(7);
						}
					}
				};
				delThread.start();
			}
		})
		.setNegativeButton(android.R.string.cancel, new OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {			
			}}
		)
		.show();
	}
	
	public void pasteAction(final ArrayList<String> srcList, final String destPath, final boolean isCut) {
		// An empty source list does nothing.
		if (srcList.size() > 0) {
			Log.i("FileOperationHelper", "pasteAction : destPath = "+destPath );
			
			if (isCut) {
				Log.d("FileOperationHelper", "cut follow items to "+destPath+":");
				for (int i = 0; i < srcList.size(); ++i) {
					Log.d("FileOperationHelper", srcList.get(i));
					// For a cut, any item whose parent equals destPath stops the whole paste with
					// a toast before anything is touched. This is a plain string match, so
					// destPath must have the same form as getParent returns, for example no
					// trailing slash.
					if (new File(srcList.get(i)).getParent().equals(destPath)) {
						Toast.makeText(mContext, R.string.src_same_as_dest, Toast.LENGTH_SHORT).show();
						return;
					}
				}
			}
			
			FileBrowser activity = (FileBrowser)mContext;
			// Dialog 0 is shown and the screen locks are set before Common.copyFile is called with
			// the handler and the localized copy prefix.
			activity.showDialog(0);
			activity.setScreenLocks();
			Common.copyFile(srcList, destPath, false, mHandler, mContext.getString(R.string.copy_prefix), isCut);
		}
	}
	
	
	// asks the media DB to rescan the given path
	static public void refreshDataBase(Context this_context, String ref_path){
        	Intent ss = new Intent("com.gartalin.dbrefresh"); 
        	ss.setData( Uri.parse( "file://"+ ref_path ) );
        	this_context.sendBroadcast(ss);
	}

	// sets the dialog's internal mShowing flag so a button click can keep it open
	public static void resetDialogFieldValue(AlertDialog dialog, boolean status){
		
		try {
			// Looks up "mShowing" on the superclass of the dialog's runtime class. If that field
			// is not found, the exception is printed, nothing is changed, and the dialog closes
			// after every click as usual.
			Field field = dialog.getClass()
				   .getSuperclass().getDeclaredField("mShowing" );
			field.setAccessible(true);
			field.set(dialog, status );

			} catch (SecurityException e) {
				e.printStackTrace();
			}catch (NoSuchFieldException e) {
				e.printStackTrace();
			}catch (IllegalArgumentException e) {
				e.printStackTrace();
			}catch (IllegalAccessException e) {
				e.printStackTrace();
			}
	}
}
