/*
 * Value type for one alarm occurrence. equals, hashCode and toString all cover the same four
 * fields, so two occurrences are equal only when time, key, alarm id and one-off flag all match.
 */
package app.alarm;

import kotlin.jvm.internal.Intrinsics;

// A single alarm occurrence: when it fires, its key, the id of the alarm that
// produced it, and whether that alarm is one-off.
public final class Occurrence {
    public final long at;
    public final String key;
    public final int alarmId;
    public final boolean oneOff;

    public Occurrence(int alarmId, long at, String key, boolean oneOff) {
        // key must not be null, since checkNotNullParameter throws on null. This also keeps
        // key.hashCode in hashCode from failing.
        Intrinsics.checkNotNullParameter(key, "key");
        this.at = at;
        this.key = key;
        this.alarmId = alarmId;
        this.oneOff = oneOff;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Occurrence)) {
            return false;
        }

        Occurrence that = (Occurrence) obj;

        if (this.at != that.at) {
            return false;
        }

        if (!Intrinsics.areEqual(this.key, that.key)) {
            return false;
        }

        if (this.alarmId != that.alarmId) {
            return false;
        }

        return this.oneOff == that.oneOff;
    }

    @Override
    public final int hashCode() {
        // The fields are folded in the order at, key, alarmId, oneOff with multiplier 31:
        // ((hash(at)*31 + key.hashCode())*31 + hash(alarmId))*31 + hash(oneOff). This keeps
        // hashCode consistent with equals, which compares the same fields.
        int at = Long.hashCode(this.at) * 31;
        int hash = (31 * (this.key.hashCode() + at) + Integer.hashCode(this.alarmId)) * 31;

        return Boolean.hashCode(this.oneOff) + hash;
    }

    @Override
    public final String toString() {
        return "Occurrence(at=" + this.at + ", key=" + this.key + ", alarmId=" + this.alarmId + ", oneOff=" + this.oneOff + ")";
    }
}
