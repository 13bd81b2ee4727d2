/*
 * Wraps a dotted numeric version string such as "1.2.10" and orders versions part by part as
 * integers, padding the shorter one with zeros; equals and hashCode follow the same rule, so "1.2"
 * and "1.2.0" count as the same version.
 */
package cn.dordator.lbs.bean;

public class Version implements Comparable {

    private String version;

    @Override
    public int compareTo(Object o) {
        return compareVersions((Version) o);
    }

    public final String getVersion() {
        return version;
    }

    public Version(String version) {
        if (version == null)
            throw new IllegalArgumentException("Version can not be null");
        // Accepts one or more digit groups joined by single dots; "", "1." and "1..2" are
        // rejected.
        if (!version.matches("[0-9]+(\\.[0-9]+)*"))
            throw new IllegalArgumentException("Invalid version format");
        this.version = version;
    }

    public int compareVersions(Version other) {
        if (other == null) {
            return 1;
        }
        String[] thisParts = getVersion().split("\\.");
        String[] thatParts = other.getVersion().split("\\.");
        // Missing parts count as 0: "1.2" vs "1.10" compares 2 with 10 and returns -1, while
        // "1.2.0" vs "1.2" returns 0.
        int length = Math.max(thisParts.length, thatParts.length);
        for (int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ? Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ? Integer.parseInt(thatParts[i]) : 0;
            if (thisPart < thatPart)
                return -1;
            if (thisPart > thatPart)
                return 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object that) {
        if (this == that)
            return true;
        if (that == null)
            return false;
        if (this.getClass() != that.getClass())
            return false;
        return this.compareVersions((Version) that) == 0;
    }

    @Override
    public int hashCode() {
        // Trailing zero parts are dropped before hashing so equal versions hash alike: "1.2.0" and
        // "1.2" both give 31 * (31 * 1 + 1) + 2 = 994.
        String[] parts = getVersion().split("\\.");
        int end = parts.length;
        while (end > 0 && Integer.parseInt(parts[end - 1]) == 0)
            end--;
        int result = 1;
        for (int i = 0; i < end; i++)
            result = 31 * result + Integer.parseInt(parts[i]);
        return result;
    }
}
