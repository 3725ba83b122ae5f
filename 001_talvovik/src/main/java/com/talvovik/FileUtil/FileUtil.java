/*
 * Local file-system helpers: one deletes a single file by path, and the other walks a folder tree
 * to collect file paths relative to its root. Security failures during deletion go to the static
 * logger on ObjectStorageWrapper.
 */
package com.talvovik.FileUtil;

import com.talvovik.ObjectStorageDataHandler.ObjectStorageWrapper;

import java.io.File;
import java.util.ArrayList;

public class FileUtil 
{

	/**
	 * Returns false if the file is absent or the delete fails; a SecurityException is logged and
	 * swallowed, so it also yields false.
	 */
	public boolean DeleteFile(String fileName)
	{
	   File fileObj = new File(fileName);
	   boolean delStatus = false;
	   try
	   {
		   delStatus = fileObj.delete(); 
	   }
       catch(SecurityException secExcp)
       {
    	   ObjectStorageWrapper.m_log4j.error("SecurityExcp catched for file::"+secExcp.getMessage());
    	   ObjectStorageWrapper.m_log4j.error(secExcp);
    	   secExcp.printStackTrace();
       }
       return delStatus;
	}
	
	// Lists all files below Folder recursively, as paths relative to Folder.
	public ArrayList<String> ListSubFiles(String Folder)
	{
		    File folder = new File(Folder);
		    System.out.println("Folder path::"+Folder);
	        File[] listOfFiles = folder.listFiles(); 
	        ArrayList<String> fileList = new ArrayList<String>();
	        // listFiles gives null when the path is not a readable directory, so an empty list is
	        // returned.
	        if (listOfFiles == null)
	        {
	            return fileList;
	        }
	        for (int i = 0; i < listOfFiles.length; i++) 
	        {
	          if (listOfFiles[i].isFile()) 
	          {
	            System.out.println("Folder path::"+listOfFiles[i].getName());
	            fileList.add(listOfFiles[i].getName());
	          } 
	          else if (listOfFiles[i].isDirectory()) 
	          {
	            ArrayList<String> subFileList = new ArrayList<String>();
	            subFileList = ListSubFiles(Folder+"/"+listOfFiles[i].getName());
	            for(int iter=0; iter < subFileList.size(); iter ++)
	            {
	               // Each subfolder result is prefixed with that subfolder's name, so file c.txt
	               // in Folder/a/b becomes "a/b/c.txt".
	               fileList.add(fileList.size(),listOfFiles[i].getName()+"/"+subFileList.get(iter));	
	            }
	          }
	        }
			return fileList;
	}
}
