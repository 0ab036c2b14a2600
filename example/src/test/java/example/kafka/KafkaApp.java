/*
 * Runs a one-node Kafka cluster in this JVM and passes three records through it inside a
 * host-style transaction. main creates a temp directory, picks two free loopback ports, starts the
 * broker and creates a one-partition topic. It starts the Streams topology before producing, then
 * produces and consumes; the consumer prints every record with its traceparent header, and the
 * topology prints it as well. A failure prints a stack trace and sets the exit status to 1. Either
 * way the broker is shut down, the directory is deleted, and System.exit ends the JVM with that
 * status.
 */
package example.kafka;

import kafka.server.KafkaConfig;
import kafka.server.KafkaRaftServer;
import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;

import java.io.IOException;
import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.Management;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The application of the Kafka run. It starts a one-node KRaft broker in this JVM (Kafka's own
 * kafka_2.13 server, the version of kafka-clients) on loopback ports that are free at start, sends
 * three records to topic "orders" inside one transaction opened as a host would, and takes them
 * with a plain consumer and with a Kafka Streams topology, printing each record's trace header.
 * It ends by itself after {@code kafka.linger} ms (default 1500) for the agent to ship.
 */
public class KafkaApp {
    /**
     * The single topic shared by producer, consumer and topology.
     */
    static final String TOPIC = "orders";

    public static void main(String[] args) throws Exception {
        Path dir = Files.createTempDirectory("kafka-app");
        // Ports are found before startup because the listeners must name them; one serves clients,
        // the other the controller.
        int brokerPort = freePort();
        KafkaRaftServer broker = startBroker(dir.resolve("log"), brokerPort, freePort());
        // Stays 0 unless a step below throws.
        int status = 0;
        try {
            String bootstrap = "127.0.0.1:" + brokerPort;
            try (Admin admin = Admin.create(Map.of("bootstrap.servers", bootstrap))) {
                // One partition with replication factor 1, the most a single broker can hold; get
                // waits up to 30 s for the topic to be created.
                admin.createTopics(List.of(new NewTopic(TOPIC, 1, (short) 1))).all().get(30, TimeUnit.SECONDS);
            }
            // One count per record; the topology counts it down.
            CountDownLatch streamed = new CountDownLatch(3);
            // Started before produce. Its earliest offset reset lets it read the records even if
            // it subscribes after they were sent.
            KafkaStreams streams = startStreams(bootstrap, dir.resolve("streams"), streamed);
            produce(bootstrap);
            consume(bootstrap);
            // Prints false if the topology has not seen all three records within 60 s; the run
            // goes on regardless.
            System.out.println("streamed all: " + streamed.await(60, TimeUnit.SECONDS));
            streams.close(Duration.ofSeconds(10));
            Thread.sleep(Long.getLong("kafka.linger", 1500));
        } catch (Throwable t) {
            t.printStackTrace();
            status = 1;
        } finally {
            broker.shutdown();
            Utils.delete(dir.toFile());
        }
        // Exits explicitly with the status, so threads left behind by the clients cannot keep the
        // JVM alive.
        System.exit(status);
    }

    /** Three records in one transaction of the host's, whose trace the records carry. */
    static void produce(String bootstrap) throws Exception {
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(Map.of("bootstrap.servers", bootstrap),
                new StringSerializer(), new StringSerializer())) {
            // Each send is awaited before the next, so all three are acknowledged while this
            // transaction is open. It is closed in finally even if a send fails or times out.
            ITransaction batch = Management.getTransactionFactory().createTransaction("Batch", "SendOrders", true);
            try {
                for (int i = 1; i <= 3; i++) {
                    producer.send(new ProducerRecord<>(TOPIC, "order-" + i, "item " + i)).get(30, TimeUnit.SECONDS);
                }
            } finally {
                batch.close();
            }
        }
    }

    /** A plain consumer that takes each record from the iterator of what poll gives. */
    static void consume(String bootstrap) {
        // Group plain with earliest reset starts from the topic's first offset, since the group
        // has no committed offset yet and the records were produced before it subscribed.
        try (KafkaConsumer<String, String> consumer = new KafkaConsumer<>(Map.of("bootstrap.servers", bootstrap,
                "group.id", "plain", "auto.offset.reset", "earliest"), new StringDeserializer(), new StringDeserializer())) {
            consumer.subscribe(List.of(TOPIC));
            int taken = 0;
            long end = System.currentTimeMillis() + 30000;
            // Polls in 200 ms steps until three records are taken or 30 s pass; a poll that
            // returns more than three prints all of them.
            while (taken < 3 && System.currentTimeMillis() < end) {
                for (ConsumerRecord<String, String> record : consumer.poll(Duration.ofMillis(200))) {
                    taken++;
                    // lastHeader gives null when there is no traceparent header, and header then
                    // yields null, which is printed as "null".
                    System.out.println("consumed " + record.key() + " traceparent=" + header(record.headers().lastHeader("traceparent")));
                }
            }
        }
    }

    static KafkaStreams startStreams(String bootstrap, Path stateDir, CountDownLatch streamed) {
        StreamsBuilder builder = new StreamsBuilder();
        // Prints and counts down for every record, so three records bring streamed to zero.
        builder.<String, String>stream(TOPIC).foreach((key, value) -> {
            System.out.println("streamed " + key);
            streamed.countDown();
        });
        Properties props = new Properties();
        props.put(StreamsConfig.APPLICATION_ID_CONFIG, "orders-stream");
        props.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrap);
        // Streams keeps its local state under the run's temp directory, which is deleted with it.
        props.put(StreamsConfig.STATE_DIR_CONFIG, stateDir.toString());
        props.put(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.StringSerde.class);
        props.put(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG, Serdes.StringSerde.class);
        props.put("auto.offset.reset", "earliest");
        KafkaStreams streams = new KafkaStreams(builder.build(), props);
        streams.start();
        return streams;
    }

    /** One node that is both controller and broker; its log directory is formatted as the storage tool does. */
    static KafkaRaftServer startBroker(Path logDir, int brokerPort, int controllerPort) throws IOException {
        Files.createDirectories(logDir);
        // Written by hand in the storage tool's format. node.id must match the node.id property
        // below, and a new random cluster id is used on each run.
        Files.writeString(logDir.resolve("meta.properties"),
                "version=1\ncluster.id=" + Uuid.randomUuid() + "\nnode.id=1\n");
        Properties props = new Properties();
        props.put("process.roles", "broker,controller");
        props.put("node.id", "1");
        props.put("listeners", "PLAINTEXT://127.0.0.1:" + brokerPort + ",CONTROLLER://127.0.0.1:" + controllerPort);
        props.put("advertised.listeners", "PLAINTEXT://127.0.0.1:" + brokerPort);
        props.put("controller.listener.names", "CONTROLLER");
        props.put("listener.security.protocol.map", "PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT");
        // The only voter is this node, id 1, at the controller port.
        props.put("controller.quorum.voters", "1@127.0.0.1:" + controllerPort);
        props.put("log.dirs", logDir.toString());
        // The internal offsets and transaction-state topics get replication factor 1 because there
        // is only one broker.
        props.put("offsets.topic.replication.factor", "1");
        props.put("offsets.topic.num.partitions", "1");
        props.put("transaction.state.log.replication.factor", "1");
        props.put("transaction.state.log.min.isr", "1");
        // No initial rebalance delay, so consumer groups get their partitions without waiting.
        props.put("group.initial.rebalance.delay.ms", "0");
        KafkaRaftServer server = new KafkaRaftServer(KafkaConfig.fromProps(props), Time.SYSTEM);
        server.startup();
        return server;
    }

    private static int freePort() throws IOException {
        // Binding port 0 lets the operating system choose a free port; the socket is closed on
        // return, so the broker can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    private static String header(Header header) {
        // A missing header gives null; otherwise the header's bytes are read as UTF-8.
        return header == null ? null : new String(header.value(), StandardCharsets.UTF_8);
    }
}
