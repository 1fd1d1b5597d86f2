/*
 * A plain mutable holder for a listed entry's name, path, size text, directory flag and a
 * selection value that starts at 0.
 */
package com.gartalin.filebrowser;

public class FileInfo
{
    public String mName;
    public String mPath;
    public String mSize;
    public boolean mDirectory;
    public int     mSelected;
    public FileInfo(String name, boolean isDir)
    {
        mName = name;
        mDirectory = isDir;
        mSelected = 0;
    }
}
