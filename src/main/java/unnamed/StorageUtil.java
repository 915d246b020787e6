/*
 * Builds paths on external storage: getOrCreateDirectory makes a named folder under the storage
 * root, getAppDirectory uses the "AoWallpaper" folder, and createOutputPath creates an empty .mp4
 * file there, named by VideoFileNames.
 */
package unnamed;

import android.os.Environment;

import java.io.File;
import java.io.IOException;

/**
 * 
 * 本地存储工具类 文件创建空文件 存储路径目录绝对路径存储路径目录创建方法
 */
public class StorageUtil
{

	public static final String createOutputPath(final  String fileName)
	{
		File videoFile = new File(getAppDirectory(), VideoFileNames.buildFileName(fileName));
		try
		{
			if (!videoFile.exists())
			{
				videoFile.createNewFile();
			}
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		// The path is returned even if createNewFile threw; for "my clip" it names a file like
		// AOmyclip_<timestamp>.mp4 in the app directory.
		return videoFile.getAbsolutePath();
	}

	public static final String getAppDirectory()
	{
		return FileUtils.formatPath(getOrCreateDirectory("AoWallpaper").getAbsolutePath());
	}


	public static File getOrCreateDirectory(final String name)
	{
		File directory = new File(Environment
				.getExternalStorageDirectory(), FileUtils.formatPath(name));
		// A failed mkdirs is only logged, and the File is returned anyway.
		if (!directory.exists()) {
		    // 创建目录失败
			if(!directory.mkdirs()){
				Logger.warn("mkdirs", " fail::" + directory.getAbsolutePath());
			}
		}
		return directory;
	}

}
