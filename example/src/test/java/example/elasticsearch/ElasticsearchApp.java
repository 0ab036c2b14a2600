/*
 * Starts a single-node Elasticsearch node in this JVM on loopback, with a temporary home and ports
 * the node chooses, and drives it through two clients. Inside a WebRequest transaction opened
 * through Management it runs highLevel, then jest; each one indexes, searches, bulk-indexes and
 * searches a missing index, and highLevel also sends two async searches. After that transaction is
 * closed, throwingHandlers sends one async request per client whose handler throws. Results go to
 * stdout as lines the test reads. The program then sleeps for the agent to ship spans, and the
 * node and its home are removed.
 */
package example.elasticsearch;

import io.searchbox.client.JestClient;
import io.searchbox.client.JestClientFactory;
import io.searchbox.client.JestResult;
import io.searchbox.client.JestResultHandler;
import io.searchbox.client.config.HttpClientConfig;
import io.searchbox.core.Bulk;
import io.searchbox.core.Index;
import io.searchbox.core.Search;
import org.apache.http.HttpHost;
import org.elasticsearch.action.ActionListener;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.search.SearchRequest;
import org.elasticsearch.action.search.SearchResponse;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.client.indices.GetIndexRequest;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.TransportAddress;
import org.elasticsearch.http.HttpServerTransport;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.transport.Netty4Plugin;

import java.io.File;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Issue 13: an Elasticsearch 7.13 node on loopback, and inside a transaction opened as a host would, with each client
 * (high-level REST client, then Jest): two documents indexed, a search, a bulk request and a search of a missing index,
 * then with the high-level client two async searches, of the index and of the missing one; then, outside it, an async
 * request of each client whose handler throws. Prints "rhlc ...", "jest ..." and "done", then lingers for the agent to ship.
 */
public class ElasticsearchApp {
    public static void main(String[] args) throws Exception {
        // A fresh temporary home per run; the outer finally deletes it.
        File home = Files.createTempDirectory("es-home").toFile();
        // Ports of 0 let the node choose free ones, which are read back below. Single-node
        // discovery forms a cluster without peers. The disk threshold is turned off so shards are
        // allocated whatever the free disk. The search and write pools are kept at two threads
        // each.
        Settings settings = Settings.builder()
                .put("path.home", home.getPath())
                .put("cluster.name", "issue13")
                .put("node.name", "node")
                .put("network.host", "127.0.0.1")
                .put("http.port", "0")
                .put("transport.port", "0")
                .put("discovery.type", "single-node")
                .put("http.type", "netty4")
                .put("transport.type", "netty4")
                .put("cluster.routing.allocation.disk.threshold_enabled", false)
                .put("thread_pool.search.size", 2)
                .put("thread_pool.write.size", 2)
                .build();
        // The empty anonymous subclass reaches the Node constructor that takes classpath plugins.
        // Netty4Plugin provides the netty4 http and transport types named in the settings.
        Node node = new Node(InternalSettingsPreparer.prepareEnvironment(settings, Collections.emptyMap(), null, () -> "node"),
                List.of(Netty4Plugin.class), true) {
        }.start();
        try {
            // The HTTP port the node actually bound, since 0 was requested.
            TransportAddress address = node.injector().getInstance(HttpServerTransport.class).boundAddress().publishAddress();
            String url = "http://127.0.0.1:" + address.getPort();
            // Every request of highLevel and jest runs while this transaction is open. It is
            // closed in finally, so it ends even when a client call throws.
            ITransaction host = Management.getTransactionFactory().createTransaction("WebRequest", "GET", true);
            host.setDescription("issue13");
            try {
                highLevel(url);
                jest(url);
            } finally {
                host.close();
            }
            // Runs after the host transaction is closed, so these requests have no enclosing
            // transaction.
            throwingHandlers(url);
            System.out.println("done");
            // example.linger, in ms, keeps the JVM alive so the agent can ship spans.
            Thread.sleep(Long.getLong("example.linger", 2000));
        } finally {
            node.close();
            try (var files = Files.walk(home.toPath())) {
                // Reverse order lists children before their directories, so each directory is
                // empty when its turn comes; failed deletes are ignored.
                files.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    /**
     * Seven requests go through the high-level client: two indexes, a search, a bulk, the
     * missing-index search and two async searches. try-with-resources closes the client.
     */
    private static void highLevel(String url) throws Exception {
        try (RestHighLevelClient client = new RestHighLevelClient(RestClient.builder(HttpHost.create(url)))) {
            client.index(new IndexRequest("books").id("1").source(Map.of("title", "one")), RequestOptions.DEFAULT);
            // The refresh policy on the second index makes both documents searchable before the
            // next search.
            client.index(new IndexRequest("books").id("2").source(Map.of("title", "two")).setRefreshPolicy("true"), RequestOptions.DEFAULT);
            System.out.println("rhlc search " + client.search(new SearchRequest("books"), RequestOptions.DEFAULT).getHits().getTotalHits());
            BulkRequest bulk = new BulkRequest().add(new IndexRequest("books").id("3").source(Map.of("title", "three")));
            System.out.println("rhlc bulk " + client.bulk(bulk, RequestOptions.DEFAULT).status());
            try {
                // Searching an index that does not exist throws here; only the exception's class
                // name is printed.
                client.search(new SearchRequest("missing"), RequestOptions.DEFAULT);
            } catch (Exception e) {
                System.out.println("rhlc missing " + e.getClass().getSimpleName());
            }
            // The latch is counted down on success or on failure, so it reaches zero once both
            // async searches have answered either way; await prints false if that takes over 30 s.
            CountDownLatch answers = new CountDownLatch(2);
            ActionListener<SearchResponse> listener = ActionListener.wrap(response -> answers.countDown(), e -> answers.countDown());
            client.searchAsync(new SearchRequest("books"), RequestOptions.DEFAULT, listener);
            client.searchAsync(new SearchRequest("missing"), RequestOptions.DEFAULT, listener);
            System.out.println("rhlc async answered " + answers.await(30, TimeUnit.SECONDS));
        }
    }

    /**
     * An untracked async request of each client whose own handler throws: prints how often the handler ran.
     */
    private static void throwingHandlers(String url) throws Exception {
        // Shared by both clients' handlers and reset before the Jest request.
        AtomicInteger calls = new AtomicInteger();
        try (RestHighLevelClient client = new RestHighLevelClient(RestClient.builder(HttpHost.create(url)))) {
            // The index is missing, so the failure handler runs; it counts the call before
            // throwing.
            client.indices().getAsync(new GetIndexRequest("missing"), RequestOptions.DEFAULT, ActionListener.wrap(response -> { },
                    e -> {
                        calls.incrementAndGet();
                        throw new IllegalStateException("the application's failure handler fails");
                    }));
            System.out.println("rhlc throwing failure handler ran " + settled(calls));
        }
        JestClientFactory factory = new JestClientFactory();
        factory.setHttpClientConfig(new HttpClientConfig.Builder(url).build());
        JestClient client = factory.getObject();
        try {
            calls.set(0);
            // films exists from jest, so completed is the expected path: it counts, then throws.
            // failed only counts.
            client.executeAsync(new Search.Builder("{}").addIndex("films").build(), new JestResultHandler<JestResult>() {
                public void completed(JestResult result) {
                    calls.incrementAndGet();
                    throw new IllegalStateException("the application's result handler fails");
                }

                public void failed(Exception e) {
                    calls.incrementAndGet();
                }
            });
            System.out.println("jest throwing result handler ran " + settled(calls));
        } finally {
            client.close();
        }
    }

    /** The count once it has stopped changing for a second (at most 30 s). */
    private static int settled(AtomicInteger calls) throws InterruptedException {
        // Each pass samples the count, sleeps a second and compares; the loop also goes on while
        // the count is still zero. Example: a handler that runs once after 300 ms gives 0 then 1
        // (changed), then 1 and 1, so 1 is returned after about 2 s. If it never runs, 0 is
        // returned once 30 s have passed, checked only after a sleep.
        long deadline = System.currentTimeMillis() + 30000;
        int last;
        do {
            last = calls.get();
            Thread.sleep(1000);
        } while ((calls.get() != last || last == 0) && System.currentTimeMillis() < deadline);
        return calls.get();
    }

    /**
     * Mirrors highLevel on index films with type _doc: two indexes, a search, a bulk and a search
     * of a missing index, five requests in all.
     */
    private static void jest(String url) throws Exception {
        JestClientFactory factory = new JestClientFactory();
        factory.setHttpClientConfig(new HttpClientConfig.Builder(url).build());
        JestClient client = factory.getObject();
        try {
            client.execute(new Index.Builder(Map.of("title", "four")).index("films").type("_doc").id("1").build());
            // refresh(true) makes both documents visible to the search that follows.
            client.execute(new Index.Builder(Map.of("title", "five")).index("films").type("_doc").id("2").refresh(true).build());
            System.out.println("jest search " + client.execute(new Search.Builder("{}").addIndex("films").build()).getResponseCode());
            Bulk bulk = new Bulk.Builder().defaultIndex("films").defaultType("_doc")
                    .addAction(new Index.Builder(Map.of("title", "six")).id("3").build()).build();
            System.out.println("jest bulk " + client.execute(bulk).getResponseCode());
            // Jest hands back the error as a result, so its response code is printed rather than
            // an exception being caught.
            System.out.println("jest missing " + client.execute(new Search.Builder("{}").addIndex("missing").build()).getResponseCode());
        } finally {
            // The client is closed even when a request throws.
            client.close();
        }
    }
}
