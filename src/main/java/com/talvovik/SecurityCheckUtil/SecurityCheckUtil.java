/*
 * Screens chunk file paths in three independent ways: by extension against a fixed allowed set, by
 * a pattern for forbidden characters and parent-directory steps, and by whether the normalized
 * path lies under a repository root. The allowed set and its loaded flag are static and shared by
 * all callers, and IsValidFileExtension fills the set on its first call.
 */
package com.talvovik.SecurityCheckUtil;

import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Logger;

public class SecurityCheckUtil {

	public static Set<String> m_setAllowedExtensions = new HashSet<String>();
	/**
	 * Stops LoadValidExtensions from logging and re-adding the four extensions on every check.
	 */
	public static boolean l_bIsInitialize=false;
	
	public static void LoadValidExtensions(Logger log4j)
	{
		if(!l_bIsInitialize)
		{
			log4j.info("In Extensions Load Function");
			m_setAllowedExtensions.add(".sgcf");
			m_setAllowedExtensions.add(".fbm");
			m_setAllowedExtensions.add(".bdm");
			m_setAllowedExtensions.add(".blkinfo");
			l_bIsInitialize = true;
		}
		else
		{
			log4j.info("Extensions already Loaded");
		}
	}	
	
	// This function checks whether the file to be uploaded has the valid/allowed extension only.
	public static Boolean IsValidFileExtension(String chunkFilePath,Logger log4j)
	{
		LoadValidExtensions(log4j);
		String extension=GetFileExtension(chunkFilePath);
		if(m_setAllowedExtensions.contains(extension))
		{ 
			return true;
		}
		else
		{
			log4j.error("Error while checking for the extension of the filePath::::::"+extension);
			return false;			
		}
	}
	
	public static Boolean CheckForSpecialCharacters(String chunkFilePath,Logger log4j)
	{
		log4j.info("In CheckForSpecialCharacters Function");
		// Matches any of the characters % * ; < >, or a "../" or "..\" step, so "a/../b" is
		// flagged.
		Pattern pattern = Pattern.compile("[%*;<>]|\\.\\./|\\.\\.\\\\");
        Matcher matcher = pattern.matcher(chunkFilePath);
        // find() succeeds on a match anywhere in the path, not only on the whole string.
        boolean matchFound = matcher.find();
        if (matchFound) 
        {
            log4j.error("Error while validating the filePath,Some unauthoised spl chars are included::::::"+chunkFilePath);
            // Unlike the other checks, true here means the path is rejected.
            return true;
        } 
        else 
        {
            return false;
        }
	}
	
	public static String GetFileExtension(String chunkFilePath)
	{
		String extension="";
		int afterDot=chunkFilePath.lastIndexOf(".");
		if(afterDot >= 0)
		{
			// Lower-casing lets "x/a.SGCF" pass as ".sgcf"; a path with no dot yields "", which is
			// never in the allowed set.
			extension=chunkFilePath.substring(afterDot).toLowerCase();
		}		
		return extension;
	}
	
	public static Boolean ValidateFilePathWithRepoName(String chunkFilePath,int repoId,Logger log4j,String a_strRepoPath)
	{
		log4j.info("In ValidateFilePathWithRepoName Function");
		Boolean containsRepoPath;
		try
		{
			// normalize() removes ".." steps before the comparison, and startsWith compares whole
			// path components, so "/repo2/f" is not under "/repo".
			Path repoPath = Paths.get(a_strRepoPath).toAbsolutePath().normalize();
			Path filePath = Paths.get(chunkFilePath).toAbsolutePath().normalize();
			containsRepoPath = filePath.startsWith(repoPath);
		}
		catch (InvalidPathException e)
		{
			// A path string that cannot be parsed counts as outside the repository.
			containsRepoPath = false;
		}
		if (containsRepoPath) 
		{
			return true;
		}
		else
		{
			log4j.error("Error while validating the filePath with repoId base path:::::::"+chunkFilePath);
			return false;
		}
		
	}
	
	
 
	
	
}
