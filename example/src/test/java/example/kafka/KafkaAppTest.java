package example.kafka;

import example.AgentRun;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * The Kafka run: KafkaApp with the agent attached and messaging type "link" sends three records inside a host's
 * transaction and takes them with a plain consumer and with a Kafka Streams topology.
 */
class KafkaAppTest {
    private static AgentRun run;

    @BeforeAll
    static void runKafkaApp() throws Exception {
        Path settings = Files.createTempFile("kafka-settings", ".properties");
        Files.writeString(settings, "observability.trace.propagation.messaging.type=link\n");
        try {
            run = AgentRun.run(KafkaApp.class, "fr.settings=" + settings);
        } finally {
            Files.delete(settings);
        }
    }

    @Test
    void sendInjectsTheHostTransactionsTraceIntoEachRecord() {
        List<String> batch = run.spansWith("name=Batch");
        assertEquals(1, batch.size(), run.output + run.backendOutput);
        String traceparent = "traceparent=00-" + field(batch.get(0), "trace") + "-" + field(batch.get(0), "id") + "-";
        assertEquals(3, run.output.lines().filter(line -> line.startsWith("consumed ") && line.contains(traceparent)).count(), run.output);
    }

    @Test
    void plainConsumerTakesEachRecordAsAProcessSpanLinkedToTheProducer() {
        assertProcessSpans("thread.name=main,", "plain");
    }

    @Test
    void streamsTopologyProcessesEachRecordAsAProcessSpanLinkedToTheProducer() {
        assertProcessSpans("-StreamThread-1,", "orders-stream");
    }

    /**
     * Each record is one process span, a child of the receive span of the poll that gave it, with one link (the
     * producer's context from the record's headers) and the consumer's group taken over from the poll.
     */
    private static void assertProcessSpans(String thread, String group) {
        Set<String> polls = run.spansWith("name=orders receive", thread, "messaging.kafka.consumer_group=" + group).stream()
                .map(span -> "parent=" + field(span, "id") + " ").collect(Collectors.toSet());
        assertFalse(polls.isEmpty(), run.output + run.backendOutput);
        for (int offset = 0; offset < 3; offset++) {
            List<String> process = run.spansWith("name=orders process", "kind=SPAN_KIND_CONSUMER", "links=1", thread,
                    "messaging.kafka.offset=" + offset + ",", "messaging.kafka.message_key=order-" + (offset + 1) + ",",
                    "messaging.kafka.consumer_group=" + group);
            assertEquals(1, process.size(), run.backendOutput);
            assertEquals(1, polls.stream().filter(process.get(0)::contains).count(), process.get(0));
        }
    }

    private static String field(String span, String name) {
        Matcher matcher = Pattern.compile(" " + name + "=([0-9a-f]+) ").matcher(span);
        return matcher.find() ? matcher.group(1) : null;
    }
}
