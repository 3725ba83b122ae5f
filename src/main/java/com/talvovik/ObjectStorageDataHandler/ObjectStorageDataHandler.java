/*
 * Drives uploads for one global repo ID. run reads local XML configuration, opens its own database
 * connection, and starts five worker threads on the shared ObjectStorageWrapper. It then fetches
 * pending upload rows every five minutes and appends them to the wrapper's uploadDetailsQueue
 * under the wrapper's lock. Rows are paged by ID, each query starting from the last ID of the
 * previous batch. ParseSGConfiguration must run before the cluster lookups because it sets
 * isClusterEnabled, clusterName and storeGridID.
 */
package com.talvovik.ObjectStorageDataHandler;

import com.talvovik.BDRMySQL.MySQLWrapper;

import java.io.File;
import java.util.ArrayDeque;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ObjectStorageDataHandler implements Runnable{

    int isClusterEnabled;
    int clusterID;
    int subDomainID;
    int m_globalRepoID;
    int m_repoType;
    String storeGridID;
    String clusterName;
    boolean m_isS3Enabled = false;
    /**
     * Created in the constructor; the facade reads and signals it, and every worker thread started
     * by this handler runs on it.
     */
    ObjectStorageWrapper objectStorageWrapper;

    public ObjectStorageDataHandler(int globalRepoID, int repoType) {
        m_globalRepoID = globalRepoID;
        m_repoType = repoType;
        objectStorageWrapper = new ObjectStorageWrapper(m_globalRepoID);
    }

    public void run() {
        ParseSGConfiguration();
        objectStorageWrapper.SetRepositoryType(m_repoType, m_isS3Enabled);
        int idVal = 0;
        int status = 0;
        long sleepTime = 0;
        ArrayDeque<MySQLWrapper.UploadDetails> l_uploadDetailsQueue = new ArrayDeque<>();
        MySQLWrapper mySQL = new MySQLWrapper();
        mySQL.SetLoggerObject(ObjectStorageWrapper.m_log4j);
        mySQL.Initialize("", -1);
        // Without a Cluster element, or when parsing failed, isClusterEnabled stays 0, and
        // clusterID and subDomainID go into the query as 0.
        if (isClusterEnabled == 1) {
            clusterID  = mySQL.GetClusterID(clusterName);
            subDomainID = mySQL.GetSubDomainID(clusterID, storeGridID);
        }

        // Start several worker threads that share the same wrapper and its upload queue
        for (int iter=0; iter < 5; ++iter) {
            // Each call starts another thread running the same Runnable instance, so all five
            // share its state.
            StartListAndUploadFilesThread();
        }

        while(true) {

            mySQL.CheckAndUpdateConnection();

            ObjectStorageWrapper.m_log4j.info("Values for querying::" + 
                    "GlobalRepoID:" + m_globalRepoID +
                    "::clusterID:" + clusterID +
                    "::SubDomainID:" + subDomainID +
                    "::isClusterEnabled::" + isClusterEnabled + 
                    "::IDVal:" + idVal );
            // sleepTime grows by 300000 per cycle and is not reset by a non-empty batch; after 13
            // sleeps it reaches 3900000, the first value above 3600000, so one query asks for
            // UPLOAD_FAILED rows and the count restarts.
            if (sleepTime > 3600000) {
                status = MySQLWrapper.UPLOAD_STATUS.UPLOAD_FAILED.ordinal();
                sleepTime = 0;
            }
            l_uploadDetailsQueue =
                    mySQL.GetDetailsFromCloudFileMaster(isClusterEnabled,clusterID,
                            subDomainID, m_globalRepoID, idVal, status,
                            mySQL.IsImmutableStorageConfiguredForRepoID(m_globalRepoID) ? 1 : 0);
            
            // Cleared right after the query, so the failed-status query happens once per counted
            // hour.
            status = 0;
            if (l_uploadDetailsQueue.isEmpty()) {
                idVal = 0;
                ObjectStorageWrapper.m_log4j.info("uploadDetailsQueue is empty");
            } else {
                // The last row's ID becomes the starting point, so the next query continues after
                // this batch; an empty batch instead restarts paging from 0.
                idVal  = l_uploadDetailsQueue.getLast().ID;
                ObjectStorageWrapper.m_log4j.info("Lat ID value received::" + idVal);
                objectStorageWrapper.lock.lock();
                // Appended while holding the wrapper's lock, the same lock the facade takes for
                // that wrapper's fields.
                objectStorageWrapper.uploadDetailsQueue.addAll(l_uploadDetailsQueue);
                objectStorageWrapper.lock.unlock();
            }


            try {
                sleepTime+=300000;
                Thread.sleep(300000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    public void StartListAndUploadFilesThread() {
        new Thread(objectStorageWrapper).start();
    }

    public void ParseSGConfiguration() {
        try {
            File xmlConfFile = new File("conf/SGConfiguration.conf");
            DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
            // These three features turn off external entity expansion and external DTD loading for
            // this parse.
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
            Document doc = dBuilder.parse(xmlConfFile);
            // Only the first element of each tag name is read; a missing element leaves its fields
            // unchanged.
            Element dbEle = (Element) doc.getElementsByTagName("StoreGrid").item(0);
            if(dbEle != null){
                storeGridID = ((dbEle).getAttribute("ID"));
            }
            dbEle = (Element) doc.getElementsByTagName("Cluster").item(0);
            if(dbEle != null){
                // A missing or non-numeric Enabled attribute makes parseInt throw, so the S3Backup
                // element is then never read.
                isClusterEnabled = Integer.parseInt(((dbEle).getAttribute("Enabled")));
                if(isClusterEnabled == 1)
                    clusterName = ((dbEle).getAttribute("ClusterName"));
            }
            dbEle = (Element) doc.getElementsByTagName("S3Backup").item(0);
            if(dbEle != null){
                int s3Enabled = Integer.parseInt(((dbEle).getAttribute("Enabled")));
                if(s3Enabled == 1)
                    m_isS3Enabled = true;
            }
        }catch(Exception e){
            // Any failure is only printed; fields already set keep their values and the rest keep
            // their defaults of 0, null or false.
            e.printStackTrace();
        }

    }
}
