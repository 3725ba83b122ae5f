/*
 * Connects to a MongoDB server on the local host, opens the block_seek_pos collection of the
 * sgserver_2 database and prints its first document; only an unknown-host failure is caught and
 * printed.
 */
package com.talvovik.BDRMongoDB;

import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.net.UnknownHostException;

public class MongoDBTest {

	
    public static void main( String[] args )
    {   
    	try{
    	MongoClient mongoClient = new MongoClient("localhost");
    	
    	System.out.println("Connected to mongo DB");
    	
    	DB db = mongoClient.getDB("sgserver_2");
        System.out.println("Connected to DB");
    	
    	DBCollection coll = db.getCollection("block_seek_pos");
    	System.out.println("In block_seek_pos ");
    	
    	DBObject myDoc = coll.findOne();
        System.out.println( myDoc );
    	
    	}catch(UnknownHostException ex){
    		
    		ex.printStackTrace();
    		
    	}
    }
}
