/*
 * Describes getters for the action, duration, timeout and priority fields of the class named by
 * the matcher, and a public wrapper for its private nameAsString method, all reached through
 * IFRLuceeThreadTag. The getter bodies here only return fixed values. The FieldGetter annotation
 * on each getter names the field that getter is tied to.
 */
package java.mixins.fusionreactor.api.lucee;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;
import java.mixins.fusionreactor.annotations.MixinMethod;

@ClassMatcher(value = {"lucee/runtime/tag/ThreadTag"}, interfaceType = LuceeThreadTagMixin.IFRLuceeThreadTag.class, systemKey = "fr.mixin.lucee.threadtag")
public class LuceeThreadTagMixin {
    @FieldGetter("action")
    public int $fr$getAction() {
        return 1;
    }

    @FieldGetter("duration")
    public long $fr$getDuration() {
        return -1L;
    }

    @FieldGetter("timeout")
    public long $fr$getTimeout() {
        return 0L;
    }

    @FieldGetter("priority")
    public int $fr$getPriority() {
        return 5;
    }

    private String nameAsString(boolean flag) {
        return null;
    }

    @MixinMethod
    public String $fr$nameAsString(boolean flag) {
        return nameAsString(flag);
    }

    public interface IFRLuceeThreadTag {
        String $fr$nameAsString(boolean flag);

        int $fr$getAction();

        long $fr$getDuration();

        long $fr$getTimeout();

        int $fr$getPriority();
    }
}
