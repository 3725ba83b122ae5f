/*
 * Wraps common file-system operations: deleting a file, listing every file under a folder as paths
 * relative to that folder, checking whether a path exists without following links, and creating a
 * directory tree. The constructor sets up the shared logger, which DeleteFile uses to report
 * errors; the other methods print to the console or report through their return value.
 */
package com.talvovik.FileUtil;

import com.talvovik.SGLogger.SGLogger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

public class FileUtil {

	SGLogger logger = new SGLogger();
	public FileUtil()
	{
		// The logger is set up under the "CloudOperations" name as soon as the object is built, so
		// DeleteFile can log from its first call.
		this.InitializeLogger();
	}
	
	public boolean DeleteFile(String fileName)
	{
		File fileObj = new File(fileName); 
		boolean delStatus = false;

		try
		{
			// File.delete returns false rather than throwing when the file is missing or cannot be
			// removed, so a false result covers both cases; only the catch blocks below log
			// anything.
			delStatus = fileObj.delete();
		}
		catch(SecurityException secExcp)
		{
			logger.error("SecurityExcp catched for file::"+secExcp.getMessage());
			logger.error(secExcp);
			secExcp.printStackTrace();
		}
		catch(Throwable th)
		{
			logger.error("Throwable catched for file::"+th.getMessage());
			logger.error(th);
			th.printStackTrace();
		}
		return delStatus;
	}


	/* Get list of files under a folder */
	public ArrayList<String> ListSubFiles(String Folder) 
	{
		File folder = new File(Folder);
		System.out.println("Folder path::" + Folder);
		File[] listOfFiles = folder.listFiles(); 
		ArrayList<String> fileList =new ArrayList<String>();
		// listFiles gives null when the path is not a directory or cannot be read, so such a
		// folder yields an empty list rather than an exception.
		if (listOfFiles == null)
			return fileList;
		for (int i = 0; i < listOfFiles.length; i++) 
		{
			if (listOfFiles[i].isFile()) 
			{
				System.out.println("Folder path::" + listOfFiles[i].getName());
				fileList.add(listOfFiles[i].getName());
			} 
			else if (listOfFiles[i].isDirectory()) 
			{
				ArrayList<String> subFileList =new ArrayList<String>();
				// Recursing into a subfolder and prefixing its results with the subfolder name
				// keeps every entry relative to the top folder: a folder "a" holding "b/c.txt"
				// returns "b/c.txt".
				subFileList=this.ListSubFiles(Folder+"/"+listOfFiles[i].getName());
				for(int iter=0;iter<subFileList.size();iter++)
					fileList.add(fileList.size(),listOfFiles[i].getName()+"/"+subFileList.get(iter));
			}
		}
		return fileList;
	}

	/* Check whether a path exists, without following links */
	public boolean IsFileExists(String filePath)
	{
		boolean existsStatus = false;

		// getting file path from
		// pathname String 
		Path paths = Paths.get(filePath);

		// With NOFOLLOW_LINKS, a symbolic link counts as existing even when its target is missing.
		existsStatus = Files.exists(paths, new LinkOption[] { LinkOption.NOFOLLOW_LINKS });
		return existsStatus;
	}

	/* Create a directory with its parents and report whether it exists */
	public boolean MkDir(String filePath)
	{
		Path mkDirStatus = null;

		// getting file path from
		// pathname String 
		Path path = Paths.get(filePath);

		try 
		{
			mkDirStatus = Files.createDirectories(path);
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		}
		// Success is judged by checking the path after the attempt, so a directory that already
		// existed also gives true.
		return IsFileExists(filePath);
	}

	public void InitializeLogger()
	{
		logger.InitializeAllLogger("CloudOperations", "");
	}
}
