package com.talvovik.BDRMySQL;

/**
 * Holds the expiration state for one backup directory: the current expiration time, the previous
 * schedule's expiration time and the max ID of the previous schedule's last chunk. All three start
 * at zero.
 */
public class ExpirationDetails 
{
	
	long m_currentExpirationTIme;
	int m_prevSchMaxIDValueOfLastChunk;
	long m_prevSchExpirationTime;
	
	//Constructor 
	public ExpirationDetails() 
	{
		m_currentExpirationTIme = 0;
		m_prevSchMaxIDValueOfLastChunk = 0;
		m_prevSchExpirationTime = 0;
	}
	
	//Function: to set the current expiration time 
	public void SetCurrentExpirationTime(long expTime)
	{
		m_currentExpirationTIme = expTime;
	}
	
	//Function: to set the previous schedule max id value
	public void SetPrevSchedulesMaxIDValueOfLastChunk(int maxIDVal)
	{
		m_prevSchMaxIDValueOfLastChunk = maxIDVal;
	}
	
	//Function: to set the previous schedule expiration time 
	public void SetPrevSchExpirationTime(long expTime)
	{
		m_prevSchExpirationTime = expTime;
	}
	
	//Function: to get the current expiration time 
	public long GetCurrentExpirationTime()
	{
		return m_currentExpirationTIme;
	}
	
	//Function: to get the previous schedule expiration time
	public long GetPrevSchExpirationTime()
	{
		return m_prevSchExpirationTime;		
	}
	
	//Function: to get the previous schedule max id value
	public int GetPrevSchedulesMaxIDValueOfLastChunk()
	{
		return m_prevSchMaxIDValueOfLastChunk; 
	}
}
