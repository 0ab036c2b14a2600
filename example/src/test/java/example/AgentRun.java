/*
 * Starts the given main class in a child JVM that runs with the agent jar and sends its traces to
 * a TraceBackend running in this JVM. It waits for the child to end, then keeps three things: the
 * span lines the backend holds, the child's merged stdout and stderr, and the text the backend
 * printed. spansWith filters those span lines by substrings for the tests' assertions.
 */
package example;

import stubs.backend.TraceBackend;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs a main class of the test class path in a JVM with the agent attached (the README's start
 * command) and the tracing backend stand-in in this JVM, and keeps what both printed.
 */
public class AgentRun {
    /**
     * Span lines as the backend holds them at the end of the run; spansWith matches against their
     * text.
     */
    public final List<String> spans;
    /**
     * Everything the child wrote to stdout and stderr, merged and decoded as UTF-8.
     */
    public final String output;
    /**
     * What the backend printed through its PrintStream during the run.
     */
    public final String backendOutput;

    private AgentRun(List<String> spans, String output, String backendOutput) {
        this.spans = spans;
        this.output = output;
        this.backendOutput = backendOutput;
    }

    /**
     * @param mainClass the application
     * @param systemProperties extra -D settings, as "name=value"
     */
    public static AgentRun run(Class<?> mainClass, String... systemProperties) throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The backend prints into a buffer whose text becomes backendOutput, which the tests add
        // to assertion messages. It is created before the command because its port goes into the
        // endpoint property.
        TraceBackend backend = new TraceBackend(0, new PrintStream(printed, true, "UTF-8"));
        try {
            // The child uses the java binary of the running JVM and the agent jar resolved against
            // the working directory. All these options come before -cp and the main class, since
            // the java launcher passes anything after the class name to the program as arguments.
            List<String> command = new ArrayList<>(Arrays.asList(
                    new File(System.getProperty("java.home"), "bin/java").getPath(),
                    "-javaagent:" + new File("../agent_dist/target/fr-agent.jar").getAbsolutePath(),
                    "-Dfr.observability.trace.endpoint=http://127.0.0.1:" + backend.getPort() + "/traces/v1/",
                    "-Dfr.observability.trace.sampling.ratio=1",
                    "-Dfr.observability.trace.ship.rate=500",
                    "-Dcom.google.protobuf.use_unsafe_pre22_gencode=true"));
            for (String property : systemProperties) {
                command.add("-D" + property);
            }
            // The child gets this JVM's class path, so the test classes and their libraries are
            // visible to the application.
            command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), mainClass.getName()));
            // Merging stderr into stdout lets one thread drain both; a child whose output pipe is
            // never drained can block once the buffer fills.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            Thread reader = new Thread(() -> {
                try {
                    process.getInputStream().transferTo(output);
                } catch (Exception ignored) {
                }
            });
            reader.start();
            // After 120 s the child is killed, and the run still returns whatever was captured.
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
            // Gives the reader up to 5 s to copy the last output after the process ends.
            reader.join(5000);
            return new AgentRun(backend.spans, output.toString(StandardCharsets.UTF_8), printed.toString(StandardCharsets.UTF_8.name()));
        } finally {
            // Stops the backend whether the run returned or threw, including when the process
            // could not start.
            backend.stop();
        }
    }

    /** The span lines whose text holds every one of the given parts. */
    public List<String> spansWith(String... parts) {
        // Keeps the order of spans. With no parts, allMatch on an empty stream is true, so every
        // span is returned.
        List<String> found = new ArrayList<>();
        for (String span : spans) {
            if (Arrays.stream(parts).allMatch(span::contains)) {
                found.add(span);
            }
        }
        return found;
    }
}
