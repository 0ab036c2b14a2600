package coldfusion.filter;

/**
 * Stands in for ColdFusion's coldfusion.filter.FusionContext: the context of one page request, current on the thread
 * that runs the page. A thread that the page starts (cfthread, runAsync) runs with a copy of it.
 */
public class FusionContext implements Cloneable {
    /**
     * The context of the page that the thread runs.
     */
    static final ThreadLocal<FusionContext> current = new ThreadLocal<FusionContext>();

    private final String pagePath;

    public FusionContext(String pagePath) {
        this.pagePath = pagePath;
    }

    public static FusionContext getCurrent() {
        return current.get();
    }

    /**
     * @param context the context of the page that this thread now runs, null when it runs none
     */
    public static void setCurrent(FusionContext context) {
        if (context == null) {
            current.remove();
        } else {
            current.set(context);
        }
    }

    public String getPagePath() {
        return pagePath;
    }

    /**
     * @return a copy of every field, for another thread of the same page
     */
    @Override
    public FusionContext clone() {
        try {
            return (FusionContext) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
