/*
 * Models a checksum setting that Jackson reads from JSON through a Lombok-generated builder; the
 * nested enum converts exact name strings, and the required algorithm field rejects null when the
 * object is built or the setter is called.
 */
package zalmerio.flux.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@AllArgsConstructor
@EqualsAndHashCode
@ToString
@JsonDeserialize(builder = Checksum.ChecksumBuilderImpl.class)
public class Checksum {
    public enum Algorithm {
        NONE,
        MD5,
        SHA1,
        CRC32
        ;

        /**
         * Matches only exact, case-sensitive constant names, so "md5" or a non-string value yields
         * null, which the non-null algorithm field then rejects.
         */
        @JsonCreator
        public static Algorithm unmarshal(Object value) {
            for (Algorithm algorithm : Algorithm.values()) {
                if (algorithm.name().equals(value)) return algorithm;
            }
            return null;
        }
    }

    @NonNull @Getter @Setter
    private Algorithm algorithm;

    @JsonPOJOBuilder(withPrefix = "", buildMethodName = "build")
    static final class ChecksumBuilderImpl extends ChecksumBuilder<Checksum, ChecksumBuilderImpl> {
    }
}
