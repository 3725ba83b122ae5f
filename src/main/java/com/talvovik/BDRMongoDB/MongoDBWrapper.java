/*
 * Wraps a MongoDB connection for block-metadata bookkeeping. It finds the host and base database
 * name (from MySQL, else an XML file, else defaults), points the shared db and collection fields
 * at one collection, and runs queries, counts, removals and reversible flag updates on it. Updates
 * to many databases are queued in ordered bulk operations, one slot per key tracked in
 * mongoDBBulkMap, and ExecuteBulkOperations sends them all. Several methods reassign db and
 * collection, so the collection a later call works on depends on which method ran last. Clients
 * are cached per host and closed by Finalize.
 */
package com.talvovik.BDRMongoDB;

import com.mongodb.AggregationOptions;
import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.BulkWriteOperation;
import com.mongodb.Cursor;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoException;
import com.talvovik.BDRMySQL.MySQLWrapper;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MongoDBWrapper {
	
	
	public MongoClient mongoDB = null;
	public DB db;
	public DBCollection collection = null;
	
	
	/**
	 * One ordered bulk per key of mongoDBBulkMap; it is sized to three slots per database on the
	 * server when a new host is connected or when InitializeBulkOperation runs.
	 */
	BulkWriteOperation []bulkOp;
	BulkWriteOperation bulkDel;
	BulkWriteOperation bulkDelDedupe;
	
	/**
	 * Maps a database name, or a base database name with a _bdm or _fbm suffix, to its slot in
	 * bulkOp.
	 */
	HashMap<String,Integer> mongoDBBulkMap;
	HashMap<String, Boolean> mongoDBIndexMap;
	TreeSet<Integer> usedMongoIDs;
	int bulkDBSize;
	int bulkDelFlag = 0; 
	int bulkDedupeFlag = 0;
	int bulkDBCount = 0;
	String mongoDBName;
	
	/**
	 * Clients keyed by host name, so repeated SetDBandCollectionName calls for one host reuse a
	 * single MongoClient.
	 */
	Map<String,MongoClient> mongoHostConn;
	
	public MongoDBWrapper()
	{
		
		usedMongoIDs = new TreeSet<Integer>();
		mongoDBBulkMap = new HashMap<String,Integer>();
		mongoDBIndexMap = new HashMap<String,Boolean>();
		mongoHostConn = new TreeMap<>();
	
	}
	
	public void Initialize()
	{	
	}
	
	/**
	 * Forgets all bulk slots, so the next InitializeBulkOperationForDB calls start again at slot 0
	 * with fresh bulks; cached clients and the bulkOp array stay.
	 */
	public void Reset()
	{	
		mongoDBBulkMap.clear();
		usedMongoIDs.clear();
		bulkDBSize =0;
		bulkDelFlag = 0;
		bulkDedupeFlag = 0;
		bulkDBCount = 0;
	}
	
	/**
	 * Closes every cached client; call SetDBandCollectionName again before any further use.
	 */
	public void Finalize()
	{	
		for(Map.Entry<String, MongoClient> iter : mongoHostConn.entrySet())
		{
			iter.getValue().close();
		}
		mongoHostConn.clear();
		
	}
	
	public void AddIndexesToMongoDB() 
	{
		// Compound ascending index matching the cFID + isDel + sPos filter used by the
		// seek-position queries, which also sort on sPos.
		collection.ensureIndex(new BasicDBObject("cFID", 1).append("isDel", 1).append("sPos",1));
		
	}
	
	/**
	 * Returns the sPos values in [startOffset, endOffset], both ends inclusive, for the chunk
	 * file's blocks with the given isDel, in ascending order; e.g. offsets 0..4096 with blocks at
	 * 0, 4096 and 8192 give [0.0, 4096.0]. It queries whatever collection is current.
	 */
	public ArrayList<Double> getSeekPosSet(int cFID, int startOffset, int endOffset, int isDel,int isDup)
	{
		
		ArrayList<Double> SeekPosList= new ArrayList<Double>();
		SeekPosList.clear();
		
		BasicDBObject query = new BasicDBObject("cFID", cFID)
	       .append("isDel", isDel) 
	       .append("sPos", new BasicDBObject("$gte", startOffset).append("$lte", endOffset));
		
		// The projection keeps only sPos (and _id), so less data is sent per document.
		BasicDBObject toFind = new BasicDBObject("sPos", 1);
		
		DBCursor cursor = collection.find(query,toFind).sort(new BasicDBObject("sPos", 1));
		Double seekPos = 0.0;



		while(cursor.hasNext()) {
		
			DBObject doc = cursor.next();
			// Parsing through toString turns both integer and floating sPos values into a Double.
			seekPos = new Double(doc.get("sPos").toString());

			SeekPosList.add(seekPos);
		}

		if(cursor != null)
		{
			cursor.close();
			cursor = null;
		}

		return SeekPosList;
	}
	
	

	
	/**
	 * Uses the same filter as getSeekPosSet but without sorting, and hands back the open cursor:
	 * the caller iterates it and must close it.
	 */
	public DBCursor getSeekPosSetFBMBDM(int sCFID, int startOffset, int endOffset, int isDel)
	{
		DBCursor cursor;
		BasicDBObject query = new BasicDBObject("cFID", sCFID)
	       .append("isDel", isDel) 
	       .append("sPos", new BasicDBObject("$gte", startOffset).append("$lte", endOffset));
		
		BasicDBObject toFind = new BasicDBObject("sPos", 1);

		cursor = collection.find(query,toFind);

		return cursor;
	}
	
		
	public long GetTotalBlockCountForDB() {
		
		// Matches documents whose sBID is a number above -1; documents without sBID do not match.
		BasicDBObject query = new BasicDBObject("sBID", new BasicDBObject("$gt", -1));
		
		return collection.count(query);
	}
	
	
	
	public String GetMongoDBName() {
		
		return mongoDBName;
	}
	
	
	
	public void SetDBandCollectionName(String dbN, String collN) 
	{	
		String mongohostName = "";
		
		// Looks up the shard's MongoDB host for dbN in MySQL, using repository id 1.
		MySQLWrapper mySQL = new MySQLWrapper();
		mySQL.SetRepoID(1);
		
		mySQL.Initialize("", 0);
		
		mongohostName = mySQL.GetShardMongoDBHostName(dbN);
		
		
		mySQL.Finalize();
		
		// The XML fallback runs when MySQL gave no host or when the base name has never been set,
		// so the first call always reads the file.
		if (mongohostName == null || mongohostName.length() <= 0 || mongoDBName == null) {
			// Host name or database name not yet known, fall back to the XML configuration
			
			try {
	            File xmlConfFile = new File("conf/SGFSConf.xml");
	            DocumentBuilderFactory dbFactory 
	               = DocumentBuilderFactory.newInstance();
	            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
	            Document doc = dBuilder.parse(xmlConfFile);
				// The first NoSQL element supplies the host name (only when MySQL gave none), and
				// the second supplies the base database name.
				Element dbEle = (Element) doc.getElementsByTagName("NoSQL").item(0);
				Element mongoDbEle = (Element) doc.getElementsByTagName("NoSQL").item(1);
					
				if (dbEle != null && (mongohostName == null || mongohostName.length() <= 0)) {
					mongohostName = dbEle.getAttribute("ServerName");
				}
				if (mongoDbEle != null) {
					mongoDBName = mongoDbEle.getAttribute("DatabaseName");
				}
				
			} catch (Exception e) {
			}
			
			// Any parse or I/O error above is ignored, and these defaults apply: localhost for the
			// host and sgserver for the base name.
			if (mongohostName.length() <= 0) {
				mongohostName = "localhost";
			}

			if (mongoDBName == null || mongoDBName.length() <= 0) {
				mongoDBName = "sgserver";
			}		

		} 
		
		System.out.println("$$$ Mongo host name :" + mongohostName);
		System.out.println("$$$ Mongo DB name :" + mongoDBName);
		
		
		try{
			
			// Reusing a cached client leaves the existing bulkOp array and index map untouched.
			if(mongoHostConn.containsKey(mongohostName))
			{
				mongoDB = mongoHostConn.get(mongohostName);
			}
			else
			{
				mongoDB = new MongoClient(mongohostName);
				InitializeIndexMap();
				List<String> mongoDBNames = mongoDB.getDatabaseNames();
				// Three slots per database cover InitializeBulkOperation's largest case, where a
				// base database takes one slot each for seek positions, _bdm and _fbm.
				bulkOp = new BulkWriteOperation[mongoDBNames.size() * 3 ];
				mongoHostConn.put(mongohostName, mongoDB);
				
			}
		}catch(UnknownHostException ex){
			
			ex.printStackTrace();
		}
				
				
		db = mongoDB.getDB(dbN);
		collection = db.getCollection(collN);	
		
	}
	
	/**
	 * Records each database name on the server with the flag false.
	 */
	public void InitializeIndexMap()
	{
		List<String> mongoDBNames = mongoDB.getDatabaseNames();
		
		for(String dbNm : mongoDBNames)
		{
			mongoDBIndexMap.put(dbNm, false);
		}
	}
	
	
	/**
	 * Creates one ordered bulk per matching database and records its slot; db and collection are
	 * left pointing at the last collection opened.
	 */
	public void InitializeBulkOperation()
	{
		List<String> mongoDBNames = mongoDB.getDatabaseNames();
		bulkOp = new BulkWriteOperation[mongoDBNames.size() * 3 ];
		int i = 0;
		for(String dbNm : mongoDBNames)
		{
			// The _blockinfo_ and _dedupedb_ tests must come first, because those names also
			// contain the base name plus an underscore and would otherwise fall into the last
			// branch.
			if(dbNm.contains(mongoDBName + "_blockinfo_"))
			{
				db = mongoDB.getDB(dbNm);
				collection = db.getCollection("block_info");
				bulkOp[i] = collection.initializeOrderedBulkOperation();
				mongoDBBulkMap.put(dbNm,i++);
			}
			else if(dbNm.contains(mongoDBName + "_dedupedb_"))
			{
				db = mongoDB.getDB(dbNm);
				collection = db.getCollection("block_check_sum");
				bulkOp[i] = collection.initializeOrderedBulkOperation();
				mongoDBBulkMap.put(dbNm,i++);
			}
			else if(dbNm.contains(mongoDBName + "_"))
			{
				// With base name sgserver, database sgserver_7 gets the keys sgserver_7,
				// sgserver_7_bdm and sgserver_7_fbm on three consecutive slots.
				db = mongoDB.getDB(dbNm);
				collection = db.getCollection("block_seek_pos");
				bulkOp[i] = collection.initializeOrderedBulkOperation();
				mongoDBBulkMap.put(dbNm,i++);
				db = mongoDB.getDB(dbNm);
				collection = db.getCollection("backup_directories_chunk_details");
				bulkOp[i] = collection.initializeOrderedBulkOperation();
				mongoDBBulkMap.put(dbNm+"_bdm",i++);
				db = mongoDB.getDB(dbNm);
				collection = db.getCollection("full_backup_chunk_details");
				bulkOp[i] = collection.initializeOrderedBulkOperation();
				mongoDBBulkMap.put(dbNm+"_fbm",i++);
			}
		}
		
		// Both counters equal the number of slots used, so InitializeBulkOperationForDB appends
		// any new keys after them.
		bulkDBSize = i;
		bulkDBCount = i;
	}
	
	
	/**
	 * Lazily creates a bulk at slot bulkDBCount for a key not yet in mongoDBBulkMap; known keys
	 * are left as they are. It changes db and collection as a side effect.
	 */
	public void InitializeBulkOperationForDB(String dbName)
	{
		if(!mongoDBBulkMap.containsKey(dbName))
		{
			// Keys ending in _fbm / _bdm refer to the chunk detail collections of the base database
			if(dbName.contains("_fbm"))
			{	
				// Example: sgserver_5_fbm opens full_backup_chunk_details in database sgserver_5.
				db = mongoDB.getDB(dbName.substring(0, dbName.indexOf("_fbm")));
				collection = db.getCollection("full_backup_chunk_details");
				bulkOp[bulkDBCount] = collection.initializeOrderedBulkOperation();
			}
			else if(dbName.contains("_bdm"))
			{
				db = mongoDB.getDB(dbName.substring(0, dbName.indexOf("_bdm")));
				collection = db.getCollection("backup_directories_chunk_details");
				bulkOp[bulkDBCount] = collection.initializeOrderedBulkOperation();
			}
			else if(dbName.contains(mongoDBName + "_blockinfo_"))
			{
				db = mongoDB.getDB(dbName);
				collection = db.getCollection("block_info");
				bulkOp[bulkDBCount] = collection.initializeOrderedBulkOperation();
			}
			else if(dbName.contains(mongoDBName + "_dedupedb_"))
			{
				db = mongoDB.getDB(dbName);
				collection = db.getCollection("block_check_sum");
				bulkOp[bulkDBCount] = collection.initializeOrderedBulkOperation();
			}
			else
			{
				// Any other name is treated as a base database, and its block_seek_pos collection
				// is used.
				db = mongoDB.getDB(dbName);
				collection = db.getCollection("block_seek_pos");
				bulkOp[bulkDBCount] = collection.initializeOrderedBulkOperation();
			}
		
			mongoDBBulkMap.put(dbName,bulkDBCount);
			bulkDBCount++;
			
		}

	}
	
	
	/**
	 * Queues, without sending, a single-document update for the block at skPos; the branch is
	 * chosen by the kind of database named. Positions are compared with exact double equality, so
	 * a new sPos or sSpos is written only when the value differs.
	 */
	public void UpdateBulkForTheBlock(String dbNm, int isDel, double skPos, double newSkPos, int isDupl, int cFID)
	{
		InitializeBulkOperationForDB(dbNm);
		int i = mongoDBBulkMap.get(dbNm).intValue();
		
		if (dbNm.contains(mongoDBName + "_blockinfo_")) {
			
			// In block_info, the isDup marks -1 (when it was 0) and 2 (otherwise) are the ones
			// RevertIsDupChanges maps back to 0 and 1.
			if (isDupl == 0) {
				
				if(skPos == newSkPos){
					bulkOp[i].find(new BasicDBObject("sCFID", cFID).append("sSpos", skPos).append("isDup", isDupl)).updateOne(new BasicDBObject("$set", new BasicDBObject("isDup", -1)));
				}
				else {
					bulkOp[i].find(new BasicDBObject("sCFID", cFID).append("sSpos", skPos).append("isDup", isDupl)).updateOne(new BasicDBObject("$set", new BasicDBObject("isDup", -1).append("sSpos", newSkPos)));
				}
			}
			else{
				
				if(skPos == newSkPos){
					bulkOp[i].find(new BasicDBObject("sCFID", cFID).append("sSpos", skPos).append("isDup", isDupl)).updateOne(new BasicDBObject("$set", new BasicDBObject("isDup", 2)));
				}
				else {	
					bulkOp[i].find(new BasicDBObject("sCFID", cFID).append("sSpos", skPos).append("isDup", isDupl)).updateOne(new BasicDBObject("$set", new BasicDBObject("isDup", 2).append("sSpos", newSkPos)));	
				}
			}
			
		}
		
		else if (dbNm.contains(mongoDBName + "_dedupedb_")) {
			
			// Only live rows (isDel 0) match; they become isDel -1, which RevertIsDelChanges turns
			// back into 0.
			if(skPos != newSkPos){
				
				bulkOp[i].find(new BasicDBObject("cFID", cFID).append("sPos", skPos).append("isDel", 0)).updateOne(new BasicDBObject("$set", new BasicDBObject("isDel", -1).append("sPos", newSkPos)));
			}
			else {
				bulkOp[i].find(new BasicDBObject("cFID", cFID).append("sPos", skPos).append("isDel", 0)).updateOne(new BasicDBObject("$set", new BasicDBObject("isDel", -1)));
			}

		}
		
		
		else {
			
			// Seek-position databases: a unique block moves both sPos and sSpos, while a duplicate
			// keeps sPos, records the new sSpos and is marked isDel -1.
			if(isDupl == 0){
				
				bulkOp[i].find(new BasicDBObject("cFID", cFID).append("isDel", isDel).append("sPos", skPos)).updateOne(new BasicDBObject("$set", new BasicDBObject("sPos", newSkPos).append("sSpos", newSkPos)));

			}
			else{
				
				bulkOp[i].find(new BasicDBObject("cFID", cFID).append("sPos", skPos).append("isDel", isDel)).updateOne(new BasicDBObject("$set", new BasicDBObject("isDel", -1).append("sSpos", newSkPos)));
				
			}
		}
	}
	
	
	public void UpdateBulkForUniquesDup(String dbName, String chksm, double skPos, double newSkPos)
	{
	}
	
	public void UpdateBulkUniqueIsDel3(String dbName,int cFID, String chksm, int isDelf)
	{
	}
	
	/**
	 * Sends every queued bulk, one per mapping entry, and continues past failures; the first
	 * MongoException seen is rethrown after all have been tried, so one failing database does not
	 * stop the others.
	 */
	public void ExecuteBulkOperations()
	{
		MongoException failure = null;
		try{
			for(Map.Entry<String, Integer> entry : mongoDBBulkMap.entrySet())
			{
				
				try {
					// The driver throws IllegalStateException for a bulk with no queued requests
					// or one already executed; such slots are skipped quietly.
					bulkOp[entry.getValue().intValue()].execute();	
				}catch(IllegalStateException e)
				{
				}catch(MongoException me)
				{
					me.printStackTrace();
					if(failure == null)
						failure = me;
				}
			}
			  
		}catch(MongoException me)
		{
	 		me.printStackTrace();
		}
		if(failure != null)
			throw failure;
	}

	
	/**
	 * Reads the mID of the block at chunkFID and seekPos in the current collection; the cast
	 * requires mID to be stored as a string.
	 */
	public String GetDBNameForBlock(int chunkFID, double seekPos)
	{
		BasicDBObject query = new BasicDBObject("cFID", chunkFID).append("sPos",seekPos);

		DBObject doc = collection.findOne(query);

		String mDBName = (String)doc.get("mID");

		System.out.println(mDBName);

		return mDBName;
	}
	
	
	
	/**
	 * Lists the distinct mID values of duplicate (isDup 1) rows with this checksum and turns each
	 * into a database name; e.g. mID 4 with base name sgserver gives sgserver_4.
	 */
	public ArrayList<String> GetDBNamesForDuplicates(String cksm)
	{
		
		ArrayList<Integer> dbNamesList= new ArrayList<Integer>();
		ArrayList<String> dbNameStr= new ArrayList<String>();

		BasicDBObject query = new BasicDBObject("chkSum", cksm).append("isDup",1);
		
		dbNamesList = (ArrayList<Integer>)collection.distinct("mID",query);
		
		for(int dbID : dbNamesList)
		{
			dbNameStr.add(mongoDBName+"_"+dbID);
		}
		
		
		return dbNameStr;
	}
	
	/**
	 * Queues removal of the chunk file's isDel 1 rows in dbName's bulk; nothing is deleted until
	 * ExecuteBulkOperations runs.
	 */
	public void CleanAllDeletedBlocks(int sCFID, String dbName)
	{	
		InitializeBulkOperationForDB(dbName);
		int i = mongoDBBulkMap.get(dbName).intValue();
		
		bulkOp[i].find(new BasicDBObject("cFID", sCFID).append("isDel", 1)).remove();
	}
	
	
	public void CleanAllDeletedBlocksInDedupeDB(int sCFID)
	{
		
		// Removes immediately from the current collection, not through a bulk.
		collection.remove(new BasicDBObject("cFID", sCFID).append("isDel",0));
		
	}

	

	public void CleanAllDeletedBlocksInBlockInfo(int sCFID)
	{

		// Two removals clear the chunk's rows flagged isDup 1 and isDup 0; rows with other isDup
		// values stay.
		collection.remove(new BasicDBObject("sCFID", sCFID).append("isDup", 1));
		collection.remove(new BasicDBObject("sCFID", sCFID).append("isDup", 0));
		
	}
	
	
	/**
	 * Undoes the interim isDel marks across the whole current collection, not just one chunk file.
	 */
	public void RevertIsDelChanges()
	{
		//updating isDel = -1 to 0
		collection.updateMulti(new BasicDBObject("isDel", -1), new BasicDBObject("$set",new BasicDBObject("isDel", 0)));
		//updating isDel = 3 to 1
		collection.updateMulti(new BasicDBObject("isDel",3),new BasicDBObject("$set", new BasicDBObject("isDel",1)));
	}
	
	
	/**
	 * Works across the whole current collection; rows marked by UpdateBulkForTheBlock go back to
	 * their earlier isDup.
	 */
	public void RevertIsDupChanges(int sCFID)
	{
		//updating isDup = -1 to 0
		collection.updateMulti(new BasicDBObject("isDup", -1), new BasicDBObject("$set",new BasicDBObject("isDup", 0)));
		//updating isDup = 2 to 1
		collection.updateMulti(new BasicDBObject("isDup",2),new BasicDBObject("$set", new BasicDBObject("isDup",1)));
	}


	/**
	 * Queues a move of a live block's sPos in the bulk for dbName and marks it isDel -1; the slot
	 * is also recorded in usedMongoIDs.
	 */
	public void UpdateBDMFBMSeekPos(String dbName, int cFID, double skPos, double newSkPos)
	{
		InitializeBulkOperationForDB(dbName);
		
		
		int i = mongoDBBulkMap.get(dbName).intValue();
		
		usedMongoIDs.add(i);
		
		bulkOp[i].find(new BasicDBObject("cFID", cFID).append("sPos", skPos).append("isDel", 0)).updateOne(new BasicDBObject("$set", new BasicDBObject("sPos",newSkPos).append("isDel", -1)));		
		
	}

	
	
	
	/**
	 * Returns an aggregation cursor giving, for each chunk file with at least one isDel 1 row,
	 * totBlocks (row count) and delBlocks (sum of isDel); e.g. rows with isDel 1, 0, 1 give
	 * totBlocks 3 and delBlocks 2. It returns null when no chunk file qualifies, so callers must
	 * check.
	 */
	public Cursor getBlockCountsAndCFID(){
		
		System.out.println("Going to Fetch distinct chunkFileID with ISDEL = 1 :");
		long startTime = System.currentTimeMillis();	
		Vector<Integer> chunkIDVector = new Vector<Integer>();

		ArrayList<Integer> chunkNamesList= new ArrayList<Integer>();

		BasicDBObject query = new BasicDBObject("isDel", new BasicDBObject("$eq", 1));

		chunkNamesList = (ArrayList<Integer>)collection.distinct("cFID",query);


		long endTime = System.currentTimeMillis();
		long totalTimetaken = endTime - startTime;
		System.out.println("Time Taken to Fetch distinct chunkFileID with ISDEL = 1 :"+totalTimetaken+"::chunkNamesList.size()::"+chunkNamesList.size());
		
		Cursor out_var = null;
		
		if(chunkNamesList.size()!= 0){
			
			for(int cID : chunkNamesList)
			{
				chunkIDVector.add(new Integer(cID));
			}
			
			BasicDBList list = new BasicDBList();

			for(int i =0;i<chunkIDVector.size();i++)

			{
				BasicDBObject matchvariable = new BasicDBObject("cFID", new BasicDBObject("$eq",chunkIDVector.get(i)));

				list.add(matchvariable);
			}

			long sTime = System.currentTimeMillis();	

			DBObject collectionVar= ( new BasicDBObject( "$match", new BasicDBObject("$or" , list)));		    //match any of the chunk file IDs collected above

			DBObject groupVar= ( new BasicDBObject( "$group", new BasicDBObject( "_id", "$cFID").append("totBlocks" , new BasicDBObject("$sum",1)).append("delBlocks", new BasicDBObject("$sum","$isDel"))));
																	//per cFID: total block count and sum of isDel

			List<DBObject> pipeList = Arrays.asList(collectionVar,groupVar);

			// Cursor output with allowDiskUse lets the $group stage spill to disk when many chunk
			// files match.
			AggregationOptions aggregrationOptions = AggregationOptions.builder().outputMode(AggregationOptions.OutputMode.CURSOR).allowDiskUse(true).build();

			out_var = collection.aggregate(pipeList, aggregrationOptions);

			long eTime = System.currentTimeMillis();

			long totalTime = eTime - sTime;

			System.out.println("Time Taken to Fetch TotalBlocksCount with ISDel blocks::"+totalTime);

		}

		return out_var;
	}
	
	
	
	public ArrayList<Integer> GetDistinctDeletedCFIDs()
	{
		/**
		 * Get distinct cFID's where isDel = 1 from the current collection.
		 */
		
		System.out.println("Going to Fetch distinct chunkFileID with ISDEL = 1 :");
		long startTime = System.currentTimeMillis();	

		ArrayList<Integer> chunkNamesList= new ArrayList<Integer>();

		BasicDBObject query = new BasicDBObject("isDel", new BasicDBObject("$eq", 1));

		chunkNamesList = (ArrayList<Integer>)collection.distinct("cFID",query);


		long endTime = System.currentTimeMillis();
		long totalTimetaken = endTime - startTime;
		System.out.println("Time Taken to Fetch distinct chunkFileID with ISDEL = 1 :"+totalTimetaken+"::chunkNamesList.size()::"+chunkNamesList.size());
		
		return chunkNamesList;
	}
	
	
	
	/**
	 * Picks the collection from the chunk name: .sgcf gives block_seek_pos, .fbm gives
	 * full_backup_chunk_details, and anything else gives backup_directories_chunk_details; e.g.
	 * 17.bdm takes the last branch.
	 */
	public String GetCorrespondingCollection(String chunkName)
	{
		String tableName = "";
		
		if(chunkName.contains(".sgcf"))
		{
			tableName = "block_seek_pos";
		}
		
		else if(chunkName.contains(".fbm"))
		{
			tableName = "full_backup_chunk_details";
		}
		else
		{
			tableName = "backup_directories_chunk_details";
		}
		
		return tableName;
	}
	
	
	
	
	/**
	 * Switches the shared collection field to the chunk's collection in the current db before
	 * counting, so later calls that use collection work on it too.
	 */
	public long GetDeletedBlockCount(String chunkName, Integer cFID)
	{
		
		String collN = GetCorrespondingCollection(chunkName);
		
		collection = db.getCollection(collN);
		
		BasicDBObject query = new BasicDBObject("cFID", cFID).append("isDel", 1);
		
		return collection.count(query);
	}
	
	
	/**
	 * Counts all rows of the chunk file, deleted or not; together with GetDeletedBlockCount this
	 * gives the deleted share.
	 */
	public long GetTotalBlockCount(String chunkName, Integer cFID)
	{
		String collN = GetCorrespondingCollection(chunkName);
		collection = db.getCollection(collN);
		
		BasicDBObject query = new BasicDBObject("cFID", cFID);
		
		return collection.count(query);
	}
	
	
	
}
