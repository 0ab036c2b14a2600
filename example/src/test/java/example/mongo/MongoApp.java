package example.mongo;

import com.mongodb.MongoClientSettings;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import org.bson.Document;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * An application that uses the MongoDB driver 3.12 against an in-memory MongoDB wire-protocol server on loopback:
 * inside a transaction that it opens as a host would, it inserts two documents and reads them back, once with the
 * sync API and once with the async API. Prints what it read and what the async transaction links to; exits after
 * giving the agent time to ship.
 */
public class MongoApp {

    public static void main(String[] args) throws Exception {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("127.0.0.1", 0);
        InetSocketAddress address = server.getLocalAddress();
        List<ServerAddress> hosts = Collections.singletonList(new ServerAddress(address.getHostString(), address.getPort()));
        try {
            ITransaction sync = Management.getTransactionFactory().createTransaction("MongoApp", "sync", true);
            try (MongoClient client = MongoClients.create(MongoClientSettings.builder()
                    .applyToClusterSettings(cluster -> cluster.hosts(hosts)).build())) {
                MongoCollection<Document> orders = client.getDatabase("shop").getCollection("orders");
                orders.insertMany(Arrays.asList(new Document("n", 1), new Document("n", 2)));
                System.out.println("sync read " + orders.find().into(new ArrayList<>()).size());
            } finally {
                sync.close();
            }

            ITransaction async = Management.getTransactionFactory().createTransaction("MongoApp", "async", true);
            com.mongodb.async.client.MongoClient client = com.mongodb.async.client.MongoClients.create(
                    com.mongodb.async.client.MongoClientSettings.builder()
                            .applyToClusterSettings(cluster -> cluster.hosts(hosts)).build());
            try {
                com.mongodb.async.client.MongoCollection<Document> items = client.getDatabase("shop").getCollection("items");
                CompletableFuture<List<Document>> read = new CompletableFuture<>();
                items.insertMany(Arrays.asList(new Document("n", 1), new Document("n", 2)), (done, error) -> {
                    if (error != null) {
                        read.completeExceptionally(error);
                    } else {
                        items.find().into(new ArrayList<>(), (documents, findError) -> {
                            if (findError != null) {
                                read.completeExceptionally(findError);
                            } else {
                                read.complete(documents);
                            }
                        });
                    }
                });
                System.out.println("async read " + read.get(20, TimeUnit.SECONDS).size());
                // what the agent's model of this transaction links to
                Object model = async.unwrap();
                System.out.println("async links " + model.getClass().getMethod("getLinks").invoke(model));
            } finally {
                async.close();
                client.close();
            }
            Thread.sleep(1500);
        } finally {
            server.shutdownNow();
        }
    }
}
