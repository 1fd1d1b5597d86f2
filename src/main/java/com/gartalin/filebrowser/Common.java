package com.gartalin.filebrowser;

import android.os.StatFs;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

public class Common{
    private static final String TAG = "CommonFileCopy";
    public static final int COPY_COMPLETE = 102;
    public static final int COPY_FAILED   = 103;
    public static final int COPY_PERSENT  = 101;
    public static final int COPY_OVERWRITE = 104;
    public static final int COPY_CANCELED = 105;
    public static final int DELETE_FAILED = 106;
    public static final int SPACE_NOT_ENOUGHT = 107;
    public static final int OBJECT_NO_EXIST = 108;
    public static final int MSG_BEGIN  = 100;
    public static final int MSG_END    = 109;
    public static final String GB2312="GB2312";
    public static final String CODE="GB2312";
    public static final String ANSI="ASCII";
    public static final String UTF_8="UTF-8";
	public static final byte[] UTF_8_HEAD = new byte[]{(byte)0xEF, (byte)0xBB, (byte)0xBF};
    public static FileMsgHandler mHandler = null;

    private static boolean isCopyStop = false;

    public static long totalPent = 0;
    public static long total_ontpent = 0;
    public static long Cursize =0 ;

    private static FileInputStream stream = null;
    private static InputStreamReader input = null;
    private static BufferedReader reader = null;
    private static ByteArrayInputStream StrStream = null;


    public static long totolSize = 0;
    public static long copyedSize = 0;
    private static String Copy_name;
    private static String mSrcPath = "/";
    private static boolean mDeleteAfterCopy = false;

    public static void ReleaseAll() {
        try {
            if (reader != null) {
                reader.close(); //关闭文件
                stream = null;
            }
            if (input != null) {
                input.close();
                input = null;
            }
            if (stream != null) {
                stream.close();
                stream = null;
            }
            if (StrStream!=null) {
                StrStream.close();
                StrStream = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static String FindFirstFile(String dir,String keyWord,
            boolean FullPath) {
        String HitFileStr = null;
        String s=dir.substring(0,dir.charAt(dir.length()-1)=='/'?dir.length()-1:dir.length());   //去掉后面的“/”
        File data = new File(s);
        if (data == null || !data.isDirectory())
            return HitFileStr;

        File[] child = data.listFiles();
        String expr = keyWord.toLowerCase();
        for (int i = 0; child != null && i < child.length; i++) {
            String lowerCaseStr = child[i].getName().toLowerCase();
            if (lowerCaseStr.matches(expr) && child[i].isFile()) {
                if (!FullPath) {
                    HitFileStr = child[i].getName();
                } else {
                    HitFileStr = child[i].getAbsolutePath();
                }
                break;
            } else {
                child[i] = null;
            }
        }
        return HitFileStr;
    }

    public static String FindFirstFile(String dir,String keyWords[] , boolean FullPath) {
        String HitFileStr = null;
        File data = new File(dir);
        if (data == null || !data.isDirectory())
            return HitFileStr;

        File[] child = data.listFiles();
        for (int j = 0; j < keyWords.length; j++) {
            if (child != null) {
                String expr = keyWords[j].toLowerCase();
                for (int i = 0; i < child.length; i++) {
                	if(child[i] == null)
                		break;
                    String lowerCaseStr = child[i].getName().toLowerCase();
                    if (lowerCaseStr == null || !lowerCaseStr.matches(expr)|| !child[i].isFile()) {
                        continue;
                    }
                    if (!FullPath) {
                        HitFileStr = child[i].getName();
                    } else {
                        HitFileStr = child[i].getAbsolutePath();
                    }
                    break;
                }
            }
            if (HitFileStr != null) {
                return HitFileStr;
            }
        }
        return HitFileStr;
    }

    public static BufferedReader GetReader(String path) {
        try {
            ReleaseAll();
            if (path != null) {
                File data = new File(path);
                if (data != null && data.isFile()) {
                    stream = new FileInputStream(data);
                    if (stream != null) {
                        byte[] b=new byte[3];
                        stream.read(b);
                        String Endcode;
                        if(b[0]==UTF_8_HEAD[0]&&b[1]==UTF_8_HEAD[1]&&b[2]==UTF_8_HEAD[2])
                            Endcode=UTF_8;
                        else {
                            Endcode=GB2312;
                            stream.getChannel().position(0); // no BOM: the text starts at byte 0
                        }
                        Log.v(TAG, "lrc Endcode= "+Endcode);
                        input = new InputStreamReader(
                                stream, Endcode);
                        reader = new BufferedReader(input);
                        return reader;
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static BufferedReader GetReaderFromStr(String content) {
        if (content!=null) {
            try {
                ReleaseAll();
                StrStream=new ByteArrayInputStream(content.getBytes(UTF_8));
                if(StrStream!=null){
                    input = new InputStreamReader(StrStream, UTF_8);
                    reader = new BufferedReader(input);
                    return reader;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    //计算总大小, 空间足够时在后台线程中把列表中的文件或目录复制到dst目录下
    public static void copyFile(ArrayList<String> src, String dst, boolean copyStop,
    		FileMsgHandler handler, String Copyname, boolean deletAfterCopy){
    	mHandler = handler;
    	mDeleteAfterCopy = deletAfterCopy;
		isCopyStop =false;
		Copy_name = Copyname+" ";
    	totalPent =0;
    	totolSize =0;
    	copyedSize =0;
    	long freeSize;
    	int len = src.size();
    	ArrayList<String> list = new ArrayList<String> (0);
    	
    	for(int i=0; i<len; i++) {
    		GetDirSize(src.get(i));
    		list.add(src.get(i));
    	}
    	total_ontpent = totolSize/100;
    	freeSize = GetPathAvalibleSize(dst);
    	if (totolSize < freeSize || freeSize <= 0) { //freeSize<=0时不检查空间.
    		new Thread(new CopyRunnable(list, dst)).start();
    	} else { //错误: 空间不够.
    		Log.d(TAG, "Error: free space not enought: totolSize=" + totolSize + " > freeSize=" + freeSize);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(SPACE_NOT_ENOUGHT, 0, 0, dst), 10);
    	}
    }
    
    public static void copyFileCancel() {
    	isCopyStop = true;
    }

	static private void GetDirSize(String src) {
		File srcFile = new File(src); // src is file path
		if (srcFile.isDirectory()) {
			if (src.charAt(src.length() - 1) != '/') {
				src += "/";
			}
			File[] Child = srcFile.listFiles();
			for (int i = 0; Child != null && i < Child.length; i++)
				GetDirSize(Child[i].getAbsolutePath());
		}
		if (srcFile.isFile()) {
			totolSize += srcFile.length();
		}
		return;
	}
	
	// 将文件或目录strSrc复制到目标目录strDst下, 目录递归复制.
	public static void copy(String strSrc, String strDst) throws IOException {
		String srcBak = strSrc;
		String dstBak = strDst;
		File srcFile = new File(strSrc);

		if (srcFile != null && !srcFile.exists()) {
			mHandler.sendMessageDelayed(
					mHandler.obtainMessage(OBJECT_NO_EXIST, 0, 0,
							srcFile.getPath()), 10);
			isCopyStop = true;
			return;
		}

		if (strDst.charAt(strDst.length() - 1) != '/') { // dst must end with '/'
			strDst = strDst + "/";
		}
		if (srcFile.isDirectory() && strSrc.charAt(strSrc.length() - 1) != '/') {
			strSrc += "/";
		}

		if (strDst.indexOf(strSrc) == 0) { // Notice: indexOf()
			Log.d(TAG, "Error: copy from parent directory to sub directory: "
					+ strDst + " -> " + strSrc);
			mHandler.sendMessageDelayed(mHandler.obtainMessage(COPY_FAILED), 10);
			isCopyStop = true;
			return;
		}

		if (srcFile.isDirectory()) {
			if (strSrc.charAt(strSrc.length() - 1) != '/') {
				strSrc += "/";
			}
			String fileName = strSrc.substring(strSrc
					.lastIndexOf('/', strSrc.length() - 2) + 1);
			File fDir = new File(strDst + fileName);

			while (srcBak.equals(mSrcPath) && fDir.exists() && srcFile.getParent().equals(dstBak)) {
				Log.v(TAG, strDst + " exist dir " + " "
						+ fDir.getAbsolutePath());
				fileName = Copy_name + fileName;
				fDir = new File(strDst + fileName);
			}

			if (fDir.exists() && fDir.isDirectory()) {
				int result = mHandler.sendSyncMessage(mHandler
						.obtainMessage(COPY_OVERWRITE, 0, 0, fDir.getPath()));
				if (result == 0) { //No need to overwrite
					Log.d(TAG, "Do not overwrite: " + fDir.getAbsolutePath());
					mHandler.removeMessages(COPY_CANCELED);
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(COPY_CANCELED), 10);
					isCopyStop = true;
					return;
				}
			} else if (!fDir.exists()) {
				if (fDir.mkdir() == false) {
					mHandler.removeMessages(COPY_FAILED);
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(COPY_FAILED), 10);
					isCopyStop = true;
					return;
				}
			}

			File[] Child = srcFile.listFiles();
			if (Child == null)
				throw new IOException("Cannot list " + strSrc);
			for (int i = 0; i < Child.length; i++) {
				copy(Child[i].getAbsolutePath(), fDir.getAbsolutePath()); // 调用递归函数
			}
		}

		String fileName = strSrc.substring(strSrc.lastIndexOf('/') + 1);
		File fNewFile = new File(strDst + fileName);

		while (srcBak.equals(mSrcPath) && srcFile.getParent().equals(dstBak) && fNewFile.exists()) {
			Log.v(TAG, strDst + " exist file " + " "
					+ fNewFile.getAbsolutePath());
			fileName = Copy_name + fileName;
			fNewFile = new File(strDst + fileName);
		}

		if (fNewFile.exists() && fNewFile.isFile()) {
			int result = mHandler.sendSyncMessage(mHandler.obtainMessage(
					COPY_OVERWRITE, 0, 0, fNewFile.getPath()));
			if (result > 0) {//Overwrite
				if (!delFile(fNewFile)) {
					Log.d(TAG, "Delete file failed: " + fNewFile.getAbsolutePath());
					mHandler.removeMessages(COPY_FAILED); //Delete failed
					mHandler.sendMessageDelayed(
							mHandler.obtainMessage(COPY_FAILED), 10);
					isCopyStop = true;
					return;
				}
			}
		}

		if (srcFile.exists() && srcFile.isFile() && srcFile.canRead()
				&& fNewFile.createNewFile()) { // Create the file
				InputStream fosfrom = new FileInputStream(srcFile);
				OutputStream fosto = new FileOutputStream(fNewFile);
				int P_size = 0, Ppent = 0;
				byte bt[] = new byte[4096];
				int len, P_ont_pent;
				P_ont_pent = fosfrom.available() / 100;

				try {
					while ((len = fosfrom.read(bt)) > 0) {
						if (isCopyStop)
							break;
						fosto.write(bt, 0, len);
						copyedSize += len;
						P_size += len;
						if (P_size > P_ont_pent * Ppent) {
							if (mHandler != null) {
								mHandler.removeMessages(COPY_PERSENT);
								mHandler.sendMessageDelayed(mHandler.obtainMessage(
										COPY_PERSENT, Ppent, (int) totalPent, fileName), 10);
							}
							Ppent++;
							if (copyedSize > total_ontpent * totalPent)
								totalPent++;
						}
					}
				} finally {
					fosfrom.close();
					fosto.flush();
					fosto.close();
				}

               if (srcFile.length() != fNewFile.length()) {
	                  fNewFile.delete();
	                  Log.v(TAG, srcFile.length() + ":File length error:" + fNewFile.length());
	                  if (!isCopyStop) // a canceled copy is no failure
	                	  mHandler.sendMessageDelayed(mHandler.obtainMessage(COPY_FAILED), 10);
	                  isCopyStop = true; // the source stays
	            } else {
	                         //Add to media scanner
	                  Util.InsertFileToMediaStore(fNewFile);
	            }

				if (mHandler != null) {
					mHandler.removeMessages(COPY_COMPLETE);
					mHandler.sendMessageDelayed(mHandler.obtainMessage(
							COPY_COMPLETE, Ppent, (int) totalPent,	fileName), 10);

					if (mDeleteAfterCopy && !isCopyStop) { //Delete after copy
						if (!delFile(srcFile)) {
							mHandler.removeMessages(DELETE_FAILED); //Delete failed
							mHandler.sendMessageDelayed(mHandler.obtainMessage(
									DELETE_FAILED), 10);
							isCopyStop = true;
							return;
						}
					}
				}
		        Log.v(TAG, srcFile.getAbsolutePath() + " : " + fNewFile.getAbsolutePath());
		} else if (srcFile.isFile()) { //Create file failed
				Log.d(TAG, "Create file failed: " + fNewFile.getAbsolutePath());
				mHandler.removeMessages(COPY_FAILED);
				mHandler.sendMessageDelayed(mHandler.obtainMessage(COPY_FAILED),
						10);
				isCopyStop = true;
				return;
		}
	}

	public static void Delete(String strSrc) throws IOException {
		File srcFile = new File(strSrc); // src is file path
		if (srcFile.isDirectory()) {
			if (strSrc.charAt(strSrc.length() - 1) != '/') {
				strSrc += "/";
			}
			File[] Child = srcFile.listFiles();
			for (int i = 0; Child != null && i < Child.length; i++) {
				Delete(Child[i].getAbsolutePath()); // 调用递归函数
			}
		}

		if (srcFile.delete() == false) {
			throw new IOException();
		}
        
        //Remove from media store
        Util.deleteFileFromMediaStore(srcFile);
        Log.v(TAG, "delete sussess: " + srcFile.getAbsolutePath());
    }
    
    public static boolean delFile(File f){
    	boolean result = false;
    	try {
    		if (f.exists()) {
    			if (f.delete()) {
    				Util.deleteFileFromMediaStore(f);
    				result = true;
    			}
    		}
    	}
    	catch (Exception e2) {
    		result = false;
    	}
    	return result;
    }
    
    public static boolean delDir(File f){
    	boolean result = false;
    	try {
    		if (f.exists()) {
    			File[] files = f.listFiles();
    			for(int i = 0; i < files.length; i++){
    				if(files[i].isDirectory()){
    					if(!delDir(files[i])){
    						return false;
    					}
    				}
    				else {
	    				if (files[i].delete()) {
		    				Util.deleteFileFromMediaStore(files[i]);
		    			}
    				}
    			}
    			if (f.delete()) {
    				Util.deleteFileFromMediaStore(f);
    				result = true;
    			}
    		}
    	}
    	catch (Exception e2) {
    		result = false;
    	}
    	return result;
    }

    public static long GetPathAvalibleSize(String path) {  
        StatFs stat = new StatFs(path);
        long size = 0;

        if (stat != null)   
            size = (long) stat.getAvailableBlocks() * stat.getBlockSize(); 

        return size;
    }
    
    public static long GetPathTotalSize(String path) {  
        StatFs stat = new StatFs(path);
        long size = 0;

        if (stat != null)   
            size = (long) stat.getBlockCount() * stat.getBlockSize();

        return size;
    }
    
    private static class CopyRunnable implements Runnable {
    	private String Dst;
    	private ArrayList<String> list;
    	public CopyRunnable(ArrayList<String> list, String Dst) {
    		this.list = list;
    		this.Dst = Dst;
    	}
		@Override
		public void run() {
			int len = list.size();
			if (mHandler != null) {
				mHandler.removeMessages(COPY_COMPLETE);
				mHandler.sendMessageDelayed(mHandler.obtainMessage(
						COPY_COMPLETE, 0, 0, list.get(0)), 10);
			}
			for(int i=0; i<len && !isCopyStop; i++) {//可以根据多个文件进行判断是否copy完成！i表示当前拷贝完成的文件个数！
				try {
					mSrcPath = list.get(i);
					copy(list.get(i), Dst);
				} catch (IOException e) {
					mHandler.removeMessages(COPY_FAILED);
					mHandler.sendMessageDelayed(mHandler.obtainMessage(COPY_FAILED), 10);
					isCopyStop = true; // the sources stay
					e.printStackTrace();
				}
				try {
					if (!isCopyStop && mDeleteAfterCopy) {
						File SrcFile = new File(mSrcPath);
						if (SrcFile != null && SrcFile.exists()) {
							Delete(mSrcPath);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
					mHandler.removeMessages(DELETE_FAILED);
        			mHandler.sendMessageDelayed(mHandler.obtainMessage(DELETE_FAILED), 10);
        			isCopyStop = true;
        			break;
				}
			}
			
        	if (mHandler != null) {
	        	mHandler.removeMessages(COPY_COMPLETE);
	        	mHandler.sendMessageDelayed(
	        			mHandler.obtainMessage(COPY_COMPLETE, 100, 100, list.get(len - 1)), 10);
        	}
        	
        	//Release pasteList
        	list.clear();
            list = null;
		}
	}
}
