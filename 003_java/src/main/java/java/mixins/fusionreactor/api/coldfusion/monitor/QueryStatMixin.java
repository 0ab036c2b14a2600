/*
 * Replaces setSize on coldfusion/monitor/sql/QueryStat. @Mapping renames Proxy$QueryMonitor to
 * coldfusion/monitor/sql/QueryMonitor, so the static qm field takes that type.
 */
package java.mixins.fusionreactor.api.coldfusion.monitor;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.Mapping;
import java.mixins.fusionreactor.annotations.MethodReplacer;

@ClassMatcher(value = "coldfusion/monitor/sql/QueryStat", interfaceType = QueryStatMixin.$fr$IQueryStatMixin.class, systemKey = "fr.mixin.coldfusion.monitor")
public class QueryStatMixin
{
    long size;
    private static Proxy$QueryMonitor qm;

    public interface $fr$IQueryStatMixin
    {

    }

    private class Proxy$QueryMonitor
    {

    }

    @MethodReplacer(mappings = @Mapping(oldName = "java/mixins/fusionreactor/api/coldfusion/monitor/QueryStatMixin$Proxy$QueryMonitor", newName = "coldfusion/monitor/sql/QueryMonitor"))
    public void setSize(long size) {
        try{
            // While qm is null, the size is stored directly and $fr$setSize is skipped. Once qm is
            // set, or if the check throws, the call goes to $fr$setSize instead.
            if(qm==null) {
                this.size=size;
                return;
            }
        }catch(Throwable e) { }
        $fr$setSize(size) ;
    }

    public void $fr$setSize(long size) {
        return;
    }

}
