package coldfusion.tagext.lang;

import coldfusion.runtime.UDFMethod;
import coldfusion.tagext.GenericTag;
import coldfusion.thread.Task;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for ColdFusion's coldfusion.tagext.lang.ThreadTag, the cfthread tag: action "run" runs the tag's body
 * as a Task on a thread of its own, "join" waits up to timeout ms (0: no limit) for the thread of that name.
 */
public class ThreadTag extends GenericTag {
    private static final Map<String, Thread> threads = new ConcurrentHashMap<String, Thread>();

    private String action = "run";
    private String name;
    private String priority = "NORMAL";
    private long duration;
    private long timeout;
    private UDFMethod body;

    public int doStartTag() throws InterruptedException {
        if ("run".equals(action)) {
            Thread thread = new Thread(new Task(name, fContext, body), name);
            threads.put(name, thread);
            thread.start();
        } else if ("join".equals(action)) {
            Thread thread = threads.remove(name);
            if (thread != null) {
                thread.join(timeout);
            }
        }
        return 0;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPriority() {
        return priority;
    }

    public void setPriority(String priority) {
        this.priority = priority;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public void setBody(UDFMethod body) {
        this.body = body;
    }
}
