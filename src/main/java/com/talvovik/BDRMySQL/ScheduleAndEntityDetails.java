package com.talvovik.BDRMySQL;

import java.util.HashMap;
import java.util.Map;

public class ScheduleAndEntityDetails 
{
	public String m_clientName = "";
	public String m_backupName = "";
	public int m_pluginType = 0;
	public Map <Integer,ExpirationDetails> m_expirationDetailsMap = new HashMap<Integer,ExpirationDetails >();
	public Map <String,Integer> m_agentUUIDAndHostIDMap;
	public ScheduleAndEntityDetails() 
	{
		m_expirationDetailsMap.clear();
		m_agentUUIDAndHostIDMap = new HashMap<String, Integer>();
		m_agentUUIDAndHostIDMap.clear();
	}
	
	/**
	 * Stores the caller's map itself, so later changes by either side show in both.
	 */
	public void SetExpirationDetailsMap(Map <Integer,ExpirationDetails> expDetailsMap) 
	{
		m_expirationDetailsMap = expDetailsMap;
	}
	
	public void SetHostDetailsMap(Map <String,Integer> hostDetailsMap) 
	{
		m_agentUUIDAndHostIDMap = hostDetailsMap;
	}
	
	public void Initialize(String clientName,String backupName,int pluginType)
	{
		m_clientName = clientName;
		m_backupName = backupName;
		m_pluginType = pluginType;
		
	}
	
	
	/**
	 * Creates the entry on the first call for a dirID, and shifts it on later calls. Times 100
	 * then 200 leave current 200 and previous 100. After only one call the previous time stays 0,
	 * and the max ID is overwritten on every call.
	 */
	public void PopulateExpirationDetailsMap(int dirID,long expirationTime,int idValueOfMaxCFID) 
	{
		//If the entry is not already present in the map then create a new entry 
		if(!m_expirationDetailsMap.containsKey(dirID))
		{
			ExpirationDetails expDetails = new ExpirationDetails();
			expDetails.SetCurrentExpirationTime(expirationTime);
			expDetails.SetPrevSchedulesMaxIDValueOfLastChunk(idValueOfMaxCFID);
			System.out.println("Insert into expDetailsMap::DirID::"+dirID+"::expTime::"+expirationTime+"::idValueOfMaxCFID::"+
					idValueOfMaxCFID);
			m_expirationDetailsMap.put(dirID, expDetails);
		}
		else
		{
			//Get the current expiration date from the map
			ExpirationDetails expDetails = m_expirationDetailsMap.get(dirID);
			
			// Read before the next line overwrites the current time, or the previous value would
			// be lost.
			long prevSchExpTime = expDetails.GetCurrentExpirationTime();
			//update the previous and current expiration time values and also update the sentinel value
			m_expirationDetailsMap.get(dirID).SetCurrentExpirationTime(expirationTime);
			m_expirationDetailsMap.get(dirID).SetPrevSchExpirationTime(prevSchExpTime);
			m_expirationDetailsMap.get(dirID).SetPrevSchedulesMaxIDValueOfLastChunk(idValueOfMaxCFID);
			
			System.out.println("update into expDetailsMap::DirID::"+dirID+"::expTime::"+expirationTime+"::idValueOfMaxCFID::"+
					idValueOfMaxCFID);
		}
			
	}
	
	public void UpdatePrevSchIDValOfMaxChunkFile(int dirID,int idValOfMaxChunkFile)
	{
		//Update the sentinel value for the schedule based on the previously fetched value
		if(m_expirationDetailsMap.containsKey(dirID))
		{
			m_expirationDetailsMap.get(dirID).SetPrevSchedulesMaxIDValueOfLastChunk(idValOfMaxChunkFile);
			System.out.println("update into expDetailsMap::DirID::"+dirID+"::expTime::"+idValOfMaxChunkFile);
		}
	}
	
	//get the expiration details entry from the map for the dirID
	public ExpirationDetails GetExpirationDetailsFromMap(int backupDirID)
	{
		ExpirationDetails expDetails = null;
		// A missing dirID returns a new all-zero ExpirationDetails rather than null. It is not
		// added to the map, so changes made to it are not kept.
		if(m_expirationDetailsMap.containsKey(backupDirID))
		{
			expDetails = m_expirationDetailsMap.get(backupDirID);
		}
		else
		{
			System.out.println("backupDirID not found in m_expirationDetailsMap:"+backupDirID);
			expDetails = new ExpirationDetails() ;
		}
		return expDetails;
		
	}
	
	//Create or update the entry in the map for the agentUUID
	public void PopulateHostDetailsMap(String agentUUID,int hostID)
	{
		//If the entry is not already present in the map then create a new entry
		if(!m_agentUUIDAndHostIDMap.containsKey(agentUUID))
		{
			System.out.println("Insert into m_agentUUIDAndHostIDMap::hostID::"+hostID+"::agentUUID::"+agentUUID);
			m_agentUUIDAndHostIDMap.put(agentUUID, hostID);
		}
		else
		{
			ExpirationDetails expDetails = m_expirationDetailsMap.get(agentUUID);			
			m_agentUUIDAndHostIDMap.replace(agentUUID, hostID);
			System.out.println("update into expDetailsMap::agentUUID::"+agentUUID+"::hostID::"+hostID);			
		}
	}
	//get the hostID entry from the map for the agentUUID
	public int GetHostIDForAgentUUID(String agentUUID)
	{
		// An unknown agentUUID yields 0, which cannot be told apart from a stored host ID of 0.
		int hostID = 0; 
		if(m_agentUUIDAndHostIDMap.containsKey(agentUUID))
		{
			System.out.println("Get from m_agentUUIDAndHostIDMap::agentUUID::"+agentUUID);
			hostID = m_agentUUIDAndHostIDMap.get(agentUUID);
		}	
		
		return hostID;
		
	}
}
