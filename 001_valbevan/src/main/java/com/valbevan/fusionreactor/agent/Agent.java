package com.valbevan.fusionreactor.agent;

import com.valbevan.apm.transit.Transit;
import com.valbevan.fusionreactor.agent.advice.AdviceDispatcher;
import com.valbevan.fusionreactor.agent.osgi.PluginHost;
import com.valbevan.fusionreactor.agent.pointcuts.IPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.coldfusion.CFTaskInvokeMethodPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.coldfusion.CFThreadTagPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.coldfusion.CallableUDFMethodPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.coldfusion.ExecutionServiceImplPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.tracing.MongoCommandListenerInjector;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.tracing.asyncpropagation.BaseClusterPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.database.mongodb.version3.tracing.asyncpropagation.InternalStreamConnectionPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey.GrizzlyContainerServicePointCut;
import com.valbevan.fusionreactor.agent.pointcuts.frameworks.jersey.WebApplicationPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.kafka.clients.ConsumerRecordsPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.kafka.clients.KafkaConsumerPollPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.kafka.streams.KafkaPartitionGroupPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.kafka.streams.KafkaStreamTaskPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.kafka.streams.KafkaStreamThreadPointCut;
import com.valbevan.fusionreactor.agent.pointcuts.kafka.streams.RecordDeserializerPointCut;
import com.valbevan.fusionreactor.agent.transaction.TransactionFactory;
import com.valbevan.fusionreactor.agent.transformer.PointCutTransformer;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinUtils;
import com.valbevan.fusionreactor.agent.transformer.mixin.MixinWeaver;

import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.management.fusionreactor.IInterposerFactory;
import java.management.fusionreactor.Management;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

/**
 * The agent's entry point, named by the agent jar's Premain-Class. The jar's Boot-Class-Path has already put the
 * boot API (Management and the mixin templates) on the boot class path when premain runs.
 */
public class Agent {
    private static volatile Instrumentation instrumentation;
    private static volatile PluginHost pluginHost;

    /**
     * Starts the agent: the log, the transit service and the transaction factory are handed to Management, then the
     * advice dispatcher; the mixin weaver (unless MixinUtils.MIXIN_ENABLED is off) and then the class transformer
     * with every pointcut are installed, then the plugin host starts with the transit service. A failure is reported and the application starts without the agent (or, when only
     * the plugin host fails, without its plugins).
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        try {
            instrumentation = inst;
            AgentLog log = new AgentLog(System.err);
            Management.setLogger(log);

            Transit transit = new Transit();
            Management.setTransactionFactory(new TransactionFactory(transit));
            // The mixin templates interpose streams through this factory (the grizzly Request's body stream).
            Management.setiInterposerFactory((IInterposerFactory) transit::getInterposedInputStream);

            if (MixinUtils.MIXIN_ENABLED) {
                final MixinWeaver weaver = new MixinWeaver();
                ClassFileTransformer mixins = new ClassFileTransformer() {
                    @Override
                    public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                                            ProtectionDomain protectionDomain, byte[] classfileBuffer) {
                        return classBeingRedefined == null ? weaver.transform(loader, className, classfileBuffer) : null;
                    }
                };
                warmUp(mixins);
                inst.addTransformer(mixins);
            }

            List<IPointCut> pointCuts = createPointCuts();
            Management.setFusionReactorAgent(new AdviceDispatcher(pointCuts));
            PointCutTransformer transformer = new PointCutTransformer(pointCuts);
            warmUp(transformer);
            inst.addTransformer(transformer, true);
            log.log("agent", Level.INFO, "Agent started with " + pointCuts.size() + " pointcuts.", null);

            try {
                pluginHost = PluginHost.start(transit);
            } catch (Throwable t) {
                log.log("agent", Level.SEVERE, "The plugin host could not start.", t);
            }
        } catch (Throwable t) {
            System.err.println("[agent] The agent could not start; the application runs without it.");
            t.printStackTrace();
        }
    }

    public static Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public static PluginHost getPluginHost() {
        return pluginHost;
    }

    /**
     * @return one instance of every pointcut of the agent
     */
    public static List<IPointCut> createPointCuts() {
        return Arrays.<IPointCut>asList(
                new GrizzlyContainerServicePointCut(),
                new WebApplicationPointCut(),
                new ConsumerRecordsPointCut(),
                new KafkaConsumerPollPointCut(),
                new KafkaStreamThreadPointCut(),
                new KafkaStreamTaskPointCut(),
                new KafkaPartitionGroupPointCut(),
                new RecordDeserializerPointCut(),
                new MongoCommandListenerInjector(),
                new BaseClusterPointCut(),
                new InternalStreamConnectionPointCut(),
                new CallableUDFMethodPointCut(),
                new CFTaskInvokeMethodPointCut(),
                new CFThreadTagPointCut(),
                new ExecutionServiceImplPointCut());
    }

    /**
     * Runs the transformer once over a class that no pointcut matches, so that the classes it needs for every class
     * are loaded before it is installed and no class load inside it comes back to it half loaded.
     */
    private static void warmUp(ClassFileTransformer transformer) throws Exception {
        InputStream in = Agent.class.getResourceAsStream("Agent.class");
        if (in != null) {
            try {
                byte[] bytes = new byte[in.available()];
                int n = 0;
                while (n < bytes.length) {
                    int r = in.read(bytes, n, bytes.length - n);
                    if (r < 0) {
                        break;
                    }
                    n += r;
                }
                transformer.transform(Agent.class.getClassLoader(), "com/valbevan/fusionreactor/agent/Agent", null, null, bytes);
            } finally {
                in.close();
            }
        }
    }
}
