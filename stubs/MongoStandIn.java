// Stand-in for MongoDB: de.bwaldvogel:mongo-java-server (Maven Central) with its in-memory backend,
// listening on 127.0.0.1:27017 (the port the program's MongoClient uses).
//
//   mvn -q dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile=target/cp-test.txt
//   java -cp $(cat target/cp-test.txt) stubs/MongoStandIn.java
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoStandIn
{
	public static void main(String[] args)
	{
		MongoServer server = new MongoServer(new MemoryBackend());
		server.bind("127.0.0.1", 27017);
		System.out.println("MongoDB stand-in listening on 127.0.0.1:27017");
	}
}
