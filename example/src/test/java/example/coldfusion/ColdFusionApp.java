package example.coldfusion;

import coldfusion.filter.FusionContext;
import coldfusion.monitor.Configuration;
import coldfusion.monitor.inmemory.InMemoryMonitoringServiceImpl;
import coldfusion.monitor.sql.QueryMonitor;
import coldfusion.monitor.sql.QueryStat;
import coldfusion.runtime.UDFMethod;
import coldfusion.runtime.async.ExecutionServiceImpl;
import coldfusion.tagext.lang.ThreadTag;

import java.management.fusionreactor.ITransaction;
import java.management.fusionreactor.ITransactionFactory;
import java.management.fusionreactor.Management;
import java.mixins.fusionreactor.api.coldfusion.FusionContextMixin;
import java.mixins.fusionreactor.api.coldfusion.InMemoryMonitoringServiceImplMixin;
import java.mixins.fusionreactor.api.coldfusion.monitor.MonitoringStateHolder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Runs one page on the ColdFusion stand-in as the server would, inside a request transaction that it opens through
 * Management: a cfthread "t1", a runAsync of "report" and one of "mail" (which runs a cfthread "t2" and joins it),
 * then a join of t1. It prints what the agent left on the transactions (the cfthread's properties, the links), then uses the server
 * monitor and a query's statistics, and exits after the agent has shipped the spans.
 */
public class ColdFusionApp {
    private static final ITransactionFactory factory = Management.getTransactionFactory();

    public static void main(String[] args) throws Exception {
        ExecutionServiceImpl executionService = new ExecutionServiceImpl();
        FusionContext page = new FusionContext("/index.cfm");
        FusionContext.setCurrent(page);
        ITransaction request = factory.createTransaction("WebRequest", true);
        request.setDescription("/index.cfm");

        thread("run", "t1", new UDFMethod("t1", ColdFusionApp::work)).doStartTag();
        ITransaction tag = factory.wrapTransaction(context(page).$fr$getTransaction());
        System.out.println("cfthread properties: " + tag.getProperty("action") + " " + tag.getProperty("name") + " "
                + tag.getProperty("priority") + " " + tag.getProperty("duration") + " " + tag.getProperty("timeout"));

        Future<Object> report = executionService.execute(new UDFMethod("report", ColdFusionApp::work));
        Object[] inMail = new Object[2];
        Future<Object> mail = executionService.execute(new UDFMethod("mail", () -> {
            inMail[0] = factory.currentTransaction();
            thread("run", "t2", new UDFMethod("t2", ColdFusionApp::work)).doStartTag();
            thread("join", "t2", null).doStartTag();
            inMail[1] = context(FusionContext.getCurrent()).$fr$getTransaction();
            return null;
        }));
        report.get();
        mail.get();
        thread("join", "t1", null).doStartTag();
        request.close();
        FusionContext.setCurrent(null);

        System.out.println("request links: " + links(request));
        System.out.println("runAsync links: " + links(inMail[0]));
        System.out.println("nested cfthread links: " + links(inMail[1]));
        monitor();
        executionService.shutdown();
        Thread.sleep(1500);
    }

    private static Object work() throws InterruptedException {
        Thread.sleep(50);
        return null;
    }

    private static ThreadTag thread(String action, String name, UDFMethod body) {
        ThreadTag tag = new ThreadTag();
        tag.setAction(action);
        tag.setName(name);
        tag.setPriority("HIGH");
        tag.setDuration(5);
        tag.setTimeout(2000);
        tag.setBody(body);
        return tag;
    }

    private static FusionContextMixin.$fr$IFusionContextMixin context(FusionContext context) {
        return (FusionContextMixin.$fr$IFusionContextMixin) (Object) context;
    }

    /**
     * @return the flavour and description of each transaction that the given one links to, sorted
     */
    private static List<String> links(Object transaction) throws Exception {
        Object txn = factory.wrapTransaction(transaction).unwrap();
        List<String> links = new ArrayList<>();
        for (Object link : (List<?>) txn.getClass().getMethod("getLinks").invoke(txn)) {
            ITransaction linked = factory.wrapTransaction(link);
            links.add(linked.getFlavour() + " " + linked.getDescription());
        }
        Collections.sort(links);
        return links;
    }

    /**
     * Prints isMonitoringEnabled: off, on by the agent's switches alone, off again, on by the server monitor; then a
     * query's size set before and after the query monitor starts, and what the monitor counted.
     */
    private static void monitor() {
        Configuration configuration = new Configuration();
        StringBuilder monitoring = new StringBuilder("monitoring:").append(' ').append(configuration.isMonitoringEnabled());
        MonitoringStateHolder.setRequestMonitoringConfigEnabled(true);
        MonitoringStateHolder.setCfElasticsearchEnabled(false);
        MonitoringStateHolder.MONITORING_ENABLED.set(true);
        monitoring.append(' ').append(configuration.isMonitoringEnabled());
        MonitoringStateHolder.MONITORING_ENABLED.set(false);
        monitoring.append(' ').append(configuration.isMonitoringEnabled());
        Object service = new InMemoryMonitoringServiceImpl(configuration);
        ((InMemoryMonitoringServiceImplMixin.$fr$IInMemoryMonitoringServiceImplMixin) service).startMonitoring();
        System.out.println(monitoring.append(' ').append(configuration.isMonitoringEnabled()));

        QueryStat stat = new QueryStat();
        stat.setSize(42);
        QueryMonitor queryMonitor = new QueryMonitor();
        queryMonitor.start();
        stat.setSize(50);
        System.out.println("query size: " + stat.getSize() + " counted " + queryMonitor.getTotalSize());
    }
}
