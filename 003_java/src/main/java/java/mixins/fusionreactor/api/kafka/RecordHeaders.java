/*
 * Matches Kafka's RecordHeaders and, through IFRRecordHeaders, reads its isReadOnly field, so a
 * caller can test that flag before adding or removing headers.
 */
package java.mixins.fusionreactor.api.kafka;

import java.mixins.fusionreactor.annotations.ClassMatcher;
import java.mixins.fusionreactor.annotations.FieldGetter;

@ClassMatcher(
    value = "org/apache/kafka/common/header/internals/RecordHeaders",
    interfaceType = RecordHeaders.IFRRecordHeaders.class,
    systemKey = "fr.mixin.kafka"
)
public class RecordHeaders {

    @FieldGetter(value = "isReadOnly")
    public boolean $fr$isReadOnly() {
        return false;
    }

    public interface IFRRecordHeaders {
        boolean $fr$isReadOnly();
    }
}
