package com.gartalin.filebrowser;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore.Audio;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Static helpers for file names, MIME types, size and time text, media store rows and the config
 * file.
 */
public class Util {
    static final String TAG = "FileBrowser.Util";

    private static final String PREFERENCES = "filebrowser.preferences";
    private static final String CONFIG_FILE = "/data/data/com.gartalin.filebrowser/config.dat";

    /**
     * Must be set before any media store insert or delete, since those dereference it.
     */
    public static ContextWrapper mContext;

    private static String m_nLastDeletedFilePath; // be deleted file path
    private static int m_nLastDeletedBucketID; // be deleted media file's id

    /**
     * Get the postfix of a file name.
     * 
     * @param fName
     *            The file's name.
     * @return The postfix.
     */
    public static String getPostfix(String fName) {
        // The last dot wins, so "a.tar.gz" gives "gz" and "A.TXT" gives "txt".
        int postfixPos = fName.lastIndexOf(".");
        String end = "*";
        // Index 0 is excluded, so a name like ".profile" and a name with no dot both give "*"; a
        // trailing dot gives "".
        if (postfixPos > 0) {
            end = fName.substring(postfixPos + 1, fName.length())
                    .toLowerCase();
        }
        return end;
    }

    /**
     * To get MIME type of the file. 
     * 
     * @param f File;
     * @param isOpen To get the MIME type only used to open the selected file.
     * @return The MIME type of the file which include content type and subtype.
     */
    public static String getMIMEType(File f, boolean isOpen) {

        String type = "";
        String fName = f.getName();
        String end = getPostfix(fName);

        if (isOpen) {
            // for open
            if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
                    || end.equals("xmf") || end.equals("ogg")
                    || end.equals("wav")) {
                type = "audio/*";
            } else if (end.equals("3gp") || end.equals("mp4")
                    || end.equals("avi") || end.equals("mpg")
                    || end.equals("mpeg") || end.equals("mkv")
                    || end.equals("flv")) {
                type = "video/*";
            } else if (end.equals("jpg") || end.equals("gif")
                    || end.equals("png") || end.equals("jpeg")
                    || end.equals("bmp")) {
                type = "image/*";
            } else if (end.equals("apk")) {
                type = "apk/*";
            } else if (end.equals("sh") || end.equals("wmt!sh")) {
                type = "sh/*";
            } else if (end.equals("doc")
                    || end.equals("dot") || end.equals("rtf")
                    || end.equals("odt")) {
                type = "application/msword";
            } else if (end.equals("xls") || end.equals("xlt")) {
                type = "application/msexcel";
            } else if (end.equals("ppt")
                    || end.equals("pot") || end.equals("pps")) {
                type = "application/mspowerpoint";
            } else if (end.equals("pdf")) {
                type = "application/pdf";
            } else if (end.equals("rc") || end.equals("prop")
                    || end.equals("txt")) {
                type = "text/plain";
            } else if (end.equals("htm") || end.equals("html")) {
                type = "html/*";
            } else {
                type = "*/*";
            }
        } else {
            // for show
            if (end.equals("m4a") || end.equals("mp3") || end.equals("mid")
                    || end.equals("xmf") || end.equals("ogg")
                    || end.equals("wav")) {
                type = "audio";
            } else if (end.equals("3gp") || end.equals("mp4")
                    || end.equals("avi") || end.equals("mpg")
                    || end.equals("mpeg") || end.equals("mkv")
                    || end.equals("flv")) {
                type = "video";
            } else if (end.equals("jpg") || end.equals("gif")
                    || end.equals("png") || end.equals("jpeg")
                    || end.equals("bmp")) {
                type = "image";
            } else if (end.equals("doc")
                    || end.equals("dot") || end.equals("rtf")
                    || end.equals("odt")) {
                type = "word";
            } else if (end.equals("xls") || end.equals("xlt")) {
                type = "excel";
            } else if (end.equals("ppt")
                    || end.equals("pot") || end.equals("pps")) {
                type = "ppt";
            } else if (end.equals("pdf")) {
                type = "pdf";
            } else if (end.equals("apk")) {
                type = "apk";
            } else if (end.equals("sh") || end.equals("wmt!sh")) {
                type = "sh";
            }
        }

        return type;
    }

    /**
     * all image file will be insert into data base automic
     * 
     * @param f
     * 			All the file
     */
    public static void insertImageToMediaStore(final File f) {
        ContentValues values = new ContentValues();
        values.put(Images.ImageColumns.DATA, f.getPath());
        values.put(Images.ImageColumns.DISPLAY_NAME, f.getName());
        values.put(Images.ImageColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(getPostfix(f.getName())));
        values.put(Images.ImageColumns.TITLE, f.getName());
        ContentResolver cr = mContext.getContentResolver();
        cr.insert(Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * all image file will be delete from data base automic
     * @param f
     * 			All the file
     */
    public static void deleteImageFromMediaStore(final File f) {
        ContentResolver cr = mContext.getContentResolver();
        // Rows are matched by the exact DATA path string, so the path must be spelled as it was
        // when inserted.
        cr.delete(Images.Media.EXTERNAL_CONTENT_URI, Images.Media.DATA + "=?",
                new String[] { f.getPath() });
    }

    /**
     * all video file will be insert into data base automic
     * @param f
     * 			Selected file
     */
    public static void insertVideoToMediaStore(final File f) {
        ContentValues values = new ContentValues();
        values.put(Video.VideoColumns.DATA, f.getPath());
        values.put(Video.VideoColumns.DISPLAY_NAME, f.getName());
        values.put(Video.VideoColumns.MIME_TYPE, "video/mpeg");
        values.put(Video.VideoColumns.TITLE, f.getName());
        ContentResolver cr = mContext.getContentResolver();
        cr.insert(Video.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * all video file will be delete from data base automic
     * @param f
     * 			Selected file
     */
    public static void deleteVideoFromMediaStore(final File f) {
        ContentResolver cr = mContext.getContentResolver();
        cr.delete(Video.Media.EXTERNAL_CONTENT_URI, Video.Media.DATA + "=?",
                new String[] { f.getPath() });
    }

    /**
     * all audio file will be insert into data base automic
     * 
     * @param f
     * 			All the file
     */
    public static void insertAudioToMediaStore(final File f) {
        ContentValues values = new ContentValues();
        values.put(Audio.AudioColumns.DATA, f.getPath());
        values.put(Audio.AudioColumns.DISPLAY_NAME, f.getName());
        values.put(Audio.AudioColumns.MIME_TYPE, "audio/mpeg");
        values.put(Audio.AudioColumns.TITLE, f.getName());
        ContentResolver cr = mContext.getContentResolver();
        cr.insert(Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    /**
     * all audio file will be delete from data base automic
     * 
     * @param f
     * 			All the file
     */
    public static void deleteAudioFromMediaStore(final File f) {
        ContentResolver cr = mContext.getContentResolver();
        cr.delete(Audio.Media.EXTERNAL_CONTENT_URI, Audio.Media.DATA + "=?",
                new String[] { f.getPath() });
    }

    /**
     * there are three type file will be add to data base automic
     * 
     * @param f  
     * 			All the file		
     */
    public static void InsertFileToMediaStore(final File f) {
        // Only audio, video and image files get a row; any other file is ignored.
        if (getMIMEType(f, true).equals("audio/*")) {
            insertAudioToMediaStore(f);
        } else if (getMIMEType(f, true).equals("video/*")) {
            insertVideoToMediaStore(f);
        } else if (getMIMEType(f, true).equals("image/*")) {
            insertImageToMediaStore(f);
        }
    }

    /**
     * there are three type file will be delete from data base automic
     * @param f
     * 			All the file
     */
    public static void deleteFileFromMediaStore(final File f) {
        // Only audio, video and image rows are removed; any other file is ignored.
        if (getMIMEType(f, true).equals("audio/*")) {
            deleteAudioFromMediaStore(f);
        } else if (getMIMEType(f, true).equals("video/*")) {
            deleteVideoFromMediaStore(f);
        } else if (getMIMEType(f, true).equals("image/*")) {
            deleteImageFromMediaStore(f);
        }
    }

    /**
     * according to the file size to set the picture size
     * 
     * @param f
     * 			All the file
     * 
     * @return Bitmap
     * 			Value to be return		
     */
    public static Bitmap fitSizePic(File f) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Larger files are decoded at a coarser sample. For example, a 409600-byte (400 KB) file
        // uses 6, which reads about one pixel in six along each side. Returns null if the file
        // can't be decoded.
        if (f.length() < 20480) { // 0-20k
            opts.inSampleSize = 1;
        } else if (f.length() < 51200) { // 20-50k
            opts.inSampleSize = 2;
        } else if (f.length() < 307200) { // 50-300k
            opts.inSampleSize = 4;
        } else if (f.length() < 819200) { // 300-800k
            opts.inSampleSize = 6;
        } else if (f.length() < 1048576) { // 800k-1M
            opts.inSampleSize = 8;
        } else { // >1M
            opts.inSampleSize = 10;
        }

        Bitmap bm = BitmapFactory.decodeFile(f.getPath(), opts);
        return bm;
    }

    /**
     * get the file size message
     */
    public static String fileSizeMsg(File f) {
        String show = "";

        // Directories and missing files give "".
        if (f.isFile()) {
            long length = f.length();
            if (length >= 1073741824) {
                // sub_index is where the point falls in the float text. The appended "000"
                // guarantees two digits after it, so the value is cut, not rounded, to two
                // decimals. For example, 1536 bytes gives "1.5000" and so "1.50KB"; 2047 bytes
                // gives "1.9990234" and so "1.99KB".
                int sub_index = (String.valueOf((float) length / 1073741824))
                        .indexOf(".");
                show = ((float) length / 1073741824 + "000")
                        .substring(0, sub_index + 3) + "GB";
            } else if (length >= 1048576) {
                int sub_index = (String.valueOf((float) length / 1048576))
                        .indexOf(".");
                show = ((float) length / 1048576 + "000")
                        .substring(0, sub_index + 3) + "MB";
            } else if (length >= 1024) {
                int sub_index = (String.valueOf((float) length / 1024))
                        .indexOf(".");
                show = ((float) length / 1024 + "000").substring(0,
                        sub_index + 3) + "KB";
            } else if (length < 1024) {
                // Under 1024 bytes the whole byte count is shown, e.g. "512B".
                show = String.valueOf(length) + "B";
            }
        }
        return show;
    }

    /**
     * to get the file size message
     * @param path
     * 			The path of the file
     * 
     * @return String
     * 			Value to be return
     */
    public static String fileSizeMsg(String path) {
        File f = new File(path);
        String show = "";

        // Same unit steps and two-decimal cut as fileSizeMsg(File), here for a path; non-files
        // give "".
        if (f != null && f.isFile()) {
            long length = f.length();
            if (length >= 1073741824) {
                int sub_index = (String.valueOf((float) length / 1073741824))
                        .indexOf(".");
                show = ((float) length / 1073741824 + "000")
                        .substring(0, sub_index + 3) + "GB";
            } else if (length >= 1048576) {
                int sub_index = (String.valueOf((float) length / 1048576))
                        .indexOf(".");
                show = ((float) length / 1048576 + "000")
                        .substring(0, sub_index + 3) + "MB";
            } else if (length >= 1024) {
                int sub_index = (String.valueOf((float) length / 1024))
                        .indexOf(".");
                show = ((float) length / 1024 + "000").substring(0,
                        sub_index + 3) + "KB";
            } else if (length < 1024) {
                show = String.valueOf(length) + "B";
            }
        }
        return show;
    }

    /**
     * check the folder path: it must not contain a backslash
     * 
     * @param dirPath
     * 			The path of the file
     * 
     * @return boolean
     * 			Value to be return
     */
    public static boolean checkDirPath(String dirPath) {
        boolean ret = false;
        // Only a backslash makes the path invalid; an empty path passes.
        if (dirPath.indexOf("\\") == -1) {
            ret = true;
        } else {
            ret = false;
        }
        return ret;
    }

    /**
     * check the file aspect
     * @param dirPath
     * 			The path of the file
     * @param fileName
     * 			The fileName of the file
     * 
     * @return boolean
     * 			Value to be return	
     */
    public static boolean checkFilePath(String dirPath, String fileName) {
        if (!checkDirPath(dirPath))
            return false;
        // Rejects "." and "..", and any slash. A null name throws.
        if (fileName.equals(".") || fileName.equals(".."))
            return false;
        else {
            if (fileName.indexOf("/") >= 0)
                return false;
        }
        return true;
    }

    /**
     * load the configuration file
     * 
     * @return Properties
     * 				Value to be return
     */
    public static Properties loadConfig() {
        // A missing or unreadable file is only logged, so callers always get a non-null, possibly
        // empty Properties.
        Properties properties = new Properties();
        try (FileInputStream inputStream = new FileInputStream(CONFIG_FILE)) {
            properties.load(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return properties;
    }

    /**
     * save the configuration file
     * 
     * @param properties
     * 			The configuration file 
     */
    public static void saveConfig(Properties properties) {
        File desFile = new File(CONFIG_FILE);
        // The file is created if absent, then fully replaced, since append is false. Errors are
        // only logged, so the caller can't tell that a save failed.
        if (!desFile.exists()) {
            try {
                desFile.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }

        try (FileOutputStream outputStream = new FileOutputStream(CONFIG_FILE,
                    false)) {
            properties.store(outputStream, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * get file's modify time
     * 
     * @param f
     * 			The file to be checked
     * 
     * @return String
     * 			Value to be return
     */
    public static String fileTimeMsg(File f) {
        // lastModified is 0 for a missing file, which formats as the epoch in the device's time
        // zone, e.g. "1970-01-01 08:00:00" at UTC+8.
        long nt = f.lastModified();
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(new Date(nt));
    }

    /**
     * about 
     * 
     * @param context
     * 			Application context
     */
    private void showAboutDialog(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            // The package info is fetched only to confirm the package exists; if it doesn't, no
            // dialog is shown.
            manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return;
        }

        LayoutInflater factory = LayoutInflater.from(context);
        View myView = factory.inflate(R.layout.about_alert, null);

        TextView dialogMsg = (TextView) myView.findViewById(R.id.message);
        dialogMsg.setText(R.string.about_content);

        new AlertDialog.Builder(context)
                .setTitle(R.string.about_title)
                .setView(myView)
                .setPositiveButton(R.string.about_ok,
                        new DialogInterface.OnClickListener() {
                            // The empty listener means the button only closes the dialog.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
    }
}
