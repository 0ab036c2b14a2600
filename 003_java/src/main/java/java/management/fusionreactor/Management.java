/*
 * Holds process-wide static slots for services that the agent registers at runtime, such as the
 * transaction factory, logger, JSON tracker and tracing wrapper, so instrumented code can look
 * them up through plain static getters. Setters typed as Object cast on assignment, so passing the
 * wrong type throws ClassCastException there rather than at first use. Getters return null until
 * their setter runs, except the trace API wrapper and trace injector, which fall back to no-op
 * versions. The span helpers at the end combine the transaction factory with the tracing wrapper
 * to open and close a transaction for one annotated method call.
 */
package java.management.fusionreactor;

import java.lang.reflect.InvocationHandler;

/**
 * Management Jar Helper
 *
 */
public class Management {
    private static InvocationHandler __fusionreactorAgent;
    private static ITransactionFactory transactionFactory;
    private static ISystemUtils systemUtils;
    private static ILuceeClassLoader luceeClassLoader;
    private static ICatalinaClassLoaderLogManager catalinaClassLoaderLogManager;
    private static ILogTracker logTracker;
    private static IInterposerFactory iInterposerFactory;
    private static IJsonDataTracker iJsonDataTracker;
    private static IFRLog logger;
    private static ITraceAPIWrapper tracesAPIWrapper;
    /**
     * Starts as a no-op so callers get a usable injector before the agent registers one.
     */
    private static ITraceInjector traceInjector = new ITraceInjector.NoopTraceInjector();

    public static void setLogger(IFRLog logger) {
        Management.logger = logger;
    }

    public static IFRLog getLogger() {
        return Management.logger;
    }

    public static InvocationHandler getFusionReactorAgent() {
        return Management.__fusionreactorAgent;
    }

    public static void setFusionReactorAgent(InvocationHandler fusionReactorAgent) {
        Management.__fusionreactorAgent = fusionReactorAgent;
    }

    public static void setTransactionFactory(Object factory) {
        Management.transactionFactory = (ITransactionFactory) factory;
    }

    public static ITransactionFactory getTransactionFactory() {
        return Management.transactionFactory;
    }

    public static void setSystemUtils(Object systemUtils) {
        Management.systemUtils = (ISystemUtils)systemUtils;
    }

    public static ISystemUtils getSystemUtils() {
        return Management.systemUtils;
    }

    /**
     * Sets the Lucee class loader.
     *
     * @param luceeClassLoader
     */
    public static void setLuceeClassLoader(ILuceeClassLoader luceeClassLoader) {
        Management.luceeClassLoader = luceeClassLoader;
    }

    public static ILuceeClassLoader getLuceeClassLoader() {
        return Management.luceeClassLoader;
    }

    /**
     * Gets the Catalina class loader log manager.
     *
     * @return The Catalina class loader log manager
     */
    public static ICatalinaClassLoaderLogManager getCatalinaClassLoaderLogManager() {
        return catalinaClassLoaderLogManager;
    }

    /**
     * Sets the Catalina class loader log manager.
     *
     * @param catalinaClassLoaderLogManager
     */
    public static void setCatalinaClassLoaderLogManager(ICatalinaClassLoaderLogManager catalinaClassLoaderLogManager) {
        Management.catalinaClassLoaderLogManager = catalinaClassLoaderLogManager;
    }

    public static IInterposerFactory getInterposerFactory() {
        return iInterposerFactory;
    }

    public static void setiInterposerFactory(Object iInterposerFactory) {
        Management.iInterposerFactory = (IInterposerFactory) iInterposerFactory;
    }

    
    public static ILogTracker getLogTracker() {
		return logTracker;
	}

	public static void setLogTracker(Object logTracker) {
		Management.logTracker = (ILogTracker)logTracker;
	}

	public static IJsonDataTracker getJsonDataTracker() {
        return iJsonDataTracker;
    }

    public static void setJsonDataTracker(Object jsonDataTracker) {
        Management.iJsonDataTracker = (IJsonDataTracker) jsonDataTracker;
    }
    
    public static ITraceAPIWrapper getTracesAPIWrapper() {
    	// Until a wrapper is set each caller gets a no-op, which holds no state. It is not stored, so
    	// it can never replace a wrapper set at the same moment.
    	ITraceAPIWrapper wrapper = Management.tracesAPIWrapper;
    	if (wrapper == null) {
    		wrapper = new ITraceAPIWrapper.NoopTraceAPIWrapper();
    	}
    	
    	return wrapper;
    }
    
    public static void setTracesAPIWrapper(Object tracesAPIWrapper) {
    	Management.tracesAPIWrapper = (ITraceAPIWrapper)tracesAPIWrapper;
    }
    
    
	public static ITraceInjector getTraceInjector() {
		// Falls back to a fresh no-op when the field has been set to null, so callers never
		// receive null.
		return traceInjector != null ? traceInjector : new ITraceInjector.NoopTraceInjector();
	}
    
	public static void setTraceInjector(Object traceInjector) {
		Management.traceInjector = (ITraceInjector)traceInjector;
	}   
    /**
     * Annotation Span Helpers
     */
    
	public static ITransaction startSpan(String cls, String mtd, String desc, String spanName, String kind) {
		// Without a span name the simple class name and method form the description: cls
		// "org/example/Foo" with mtd "bar" gives "Foo.bar".
		String description = (null != spanName) ? spanName : cls.substring(cls.lastIndexOf('/')+1)+"."+mtd;
		// The transaction is not made current on the thread and may be forwarded; a null result
		// means no span is opened, so callers must accept null.
		ITransaction txn = transactionFactory.createTracingTransaction("SpanAnnotation", "WithSpan", false, true);
		
		if (txn == null) {
			return null;
		}

		// The span is started with no explicit parent and made current; its returned object is not
		// kept, and the step is skipped when no wrapper is registered.
		if (tracesAPIWrapper != null) { 
			tracesAPIWrapper.startSpan(txn, null, true, kind);
		}

		// The name uses the dotted class name plus method and desc, e.g. "org.example.Foo.bar"
		// followed directly by desc.
		txn.setTransactionName(cls.replaceAll("/", ".")+"."+mtd+desc, "WITHSPANANNOTATION");
		txn.setDescription(description);
		txn.setInternalProperty("spanName", description);
		return txn;
	}

	public static void endSpan(ITransaction txn) {
		if (txn != null) {
			txn.close();
		}
	}
	
	public static ITrackedSpan getCurrentSpan() {
		// Answers null directly when no wrapper is set, the same result the no-op wrapper from
		// getTracesAPIWrapper would give.
		if (Management.tracesAPIWrapper == null) {
			return null;
		}
		return Management.tracesAPIWrapper.getCurrentSpan();
	}
	
	
}
