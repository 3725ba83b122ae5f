// Stand-in for the native backup server, the host that loads this back end over JNI.
// It does the host's part of the cloud upload service and no more: it starts
// ObjectStorageFacade.ObjectStorageUpload on a thread and makes the host's other calls with the
// backup's details given on its command line; with "credentials-updated" at the end it also
// tells the upload threads that the user changed the repository's credentials.
//
//   java -cp target/classes:$(cat target/cp.txt) stubs/BackupServerHost.java <globalRepoID> <backupGroupID>
//       <clientName> <backupName> <agentUUID> <pluginType> <dirID> <expirationTime> <maxCFID> [credentials-updated]
import com.talvovik.ObjectStorageDataHandler.ObjectStorageFacade;

public class BackupServerHost
{
	public static void main(String[] args) throws Exception
	{
		int globalRepoID = Integer.parseInt(args[0]);
		int backupGroupID = Integer.parseInt(args[1]);
		boolean credentialsUpdated = args.length > 9 && args[9].equals("credentials-updated");

		ObjectStorageFacade facade = new ObjectStorageFacade();
		Thread uploader = new Thread(facade::ObjectStorageUpload, "ObjectStorageUploaderThread");
		uploader.start();
		Thread.sleep(10000);

		facade.CheckFunctionCall();
		facade.PopulateBackupDetails(args[2], args[3], args[4], Integer.parseInt(args[5]), backupGroupID, globalRepoID,
			Integer.parseInt(args[6]), Long.parseLong(args[7]), Integer.parseInt(args[8]));
		boolean isWaiting = facade.WaitStatusOfThreads(globalRepoID);
		System.out.println("Upload threads of repository " + globalRepoID + " waiting for the user: " + isWaiting);
		if(credentialsUpdated)
		{
			facade.SetIsCredUpdated(1, globalRepoID);
			facade.NotifyThreadsToProceedUpload(globalRepoID);
		}
		uploader.join();
	}
}
