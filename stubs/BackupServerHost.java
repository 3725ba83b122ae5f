// Stand-in for the native backup server, the host that loads this back end over JNI.
// It does the host's part of the cloud upload service and no more: it starts
// ObjectStorageFacade.ObjectStorageUpload on a thread and makes the host's other calls.
//
//   java -cp target/classes:$(cat target/cp.txt) stubs/BackupServerHost.java <globalRepoID> <backupGroupID>
import com.talvovik.ObjectStorageDataHandler.ObjectStorageFacade;

public class BackupServerHost
{
	public static void main(String[] args) throws Exception
	{
		int globalRepoID = Integer.parseInt(args[0]);
		int backupGroupID = Integer.parseInt(args[1]);

		ObjectStorageFacade facade = new ObjectStorageFacade();
		Thread uploader = new Thread(facade::ObjectStorageUpload, "ObjectStorageUploaderThread");
		uploader.start();
		Thread.sleep(10000);

		facade.CheckFunctionCall();
		facade.PopulateBackupDetails("client1", "bkp1", "", 0, backupGroupID, globalRepoID, 1, System.currentTimeMillis() / 1000, 0);
		boolean isWaiting = facade.WaitStatusOfThreads(globalRepoID);
		System.out.println("Upload threads of repository " + globalRepoID + " waiting for the user: " + isWaiting);
		if(isWaiting)
		{
			facade.SetIsCredUpdated(1, globalRepoID);
			facade.NotifyThreadsToProceedUpload(globalRepoID);
		}
		uploader.join();
	}
}
