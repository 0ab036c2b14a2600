package coldfusion.tagext;

import coldfusion.filter.FusionContext;

/**
 * Stands in for ColdFusion's coldfusion.tagext.GenericTag: the base of the runtime's tags, made by the page that
 * runs the tag and holding that page's fusion context.
 */
public abstract class GenericTag {
    protected FusionContext fContext = FusionContext.getCurrent();
}
