/*
 * Holds a current version and a required version, each as three ints parsed from a dotted string
 * such as "4.2.1", and compares other versions against either one. Parsing takes at most the first
 * three parts and stores -1 for any part that is absent, and the compare methods skip a major or
 * sub part when either side is -1. Comparisons return -1 when the argument is newer, 1 when it is
 * older, and 0 when no compared part differs. load and save move the whole object to and from an
 * XML file through XMLMapper.
 */
package components.base.version;

import components.base.mapper.XMLMapper;

import java.io.IOException;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.stream.XMLStreamException;

/**
 * Facility to handle software versions <p>
 *
 * Each version is devided into the following parts: <p>
 *
 * 0. <main version>.<major version>.<sub version>
 */

@XmlRootElement
public class VersionInfo {

    // ---------------------------------------------------------------------------

    private int mainVersion;
    /**
     * A value of -1 in any of these fields means that part was missing from the parsed string.
     */
    private int majorVersion;
    private int subVersion;
    private int reqMainVersion;
    private int reqMajorVersion;
    private int reqSubVersion;

    // ---------------------------------------------------------------------------

    public VersionInfo() {
        super();
    }

    /**
     * Both strings must be non-null and numeric in each part; otherwise the parsers throw
     * NullPointerException or NumberFormatException.
     */
    public VersionInfo(String version, String requiredVersion) {
        super();
        setVersion(version);
        setReqVersion(requiredVersion);
    }

    // ---------------------------------------------------------------------------

    public synchronized int getMainVersion() {
        // The single-field accessors are synchronized on this object, while setVersion,
        // setReqVersion and the compare methods read and write the fields without that lock.
        return mainVersion;
    }

    public synchronized void setMainVersion(int value) {
        mainVersion = value;
    }

    public synchronized int getMajorVersion() {
        return majorVersion;
    }

    public synchronized void setMajorVersion(int value) {
        majorVersion = value;
    }

    public synchronized int getSubVersion() {
        return subVersion;
    }

    public synchronized void setSubVersion(int value) {
        subVersion = value;
    }

    public synchronized int getReqMainVersion() {
        return reqMainVersion;
    }

    public synchronized void setReqMainVersion(int value) {
        reqMainVersion = value;
    }

    public synchronized int getReqMajorVersion() {
        return reqMajorVersion;
    }

    public synchronized void setReqMajorVersion(int value) {
        reqMajorVersion = value;
    }

    public synchronized int getReqSubVersion() {
        return reqSubVersion;
    }

    public synchronized void setReqSubVersion(int value) {
        reqSubVersion = value;
    }

    public void setReqVersion(String value) {
        // The split uses a literal dot and drops trailing empty parts, so "4.2" and "4.2." both
        // set the sub part to -1 and parts after the third are ignored; an empty string, or an
        // empty middle part as in "4..2", throws NumberFormatException.
        String[] components = value.split("\\.");
        int mainVersion = -1;
        int majorVersion = -1;
        int subVersion = -1;

        if (components.length >= 1)
            mainVersion = Integer.valueOf(components[0]);
        if (components.length >= 2)
            majorVersion = Integer.valueOf(components[1]);
        if (components.length >= 3)
            subVersion = Integer.valueOf(components[2]);

        // assign version parts at the end -> undefined values may be possible otherwise
        reqMainVersion = mainVersion;
        reqMajorVersion = majorVersion;
        reqSubVersion = subVersion;
    }

    public int compareReqVersion(String value) {
        String[] components = value.split("\\.");
        int mainVersion = -1;
        int majorVersion = -1;
        int subVersion = -1;

        if (components.length >= 1)
            mainVersion = Integer.valueOf(components[0]);
        if (components.length >= 2)
            majorVersion = Integer.valueOf(components[1]);
        if (components.length >= 3)
            subVersion = Integer.valueOf(components[2]);

        // The parsed parts go to the int overload, so a shorter string compares only as many parts
        // as it has.
        return compareReqVersion(mainVersion, majorVersion, subVersion);
    }

    /**
     * Example: a required version of 3.2 is stored as 3, 2, -1. The argument 3.2.9 matches main
     * and major, and its sub part is skipped because the required sub part is -1, so the result is
     * 0. The argument 3.3.0 returns -1 and 2.9 returns 1.
     */
    public int compareReqVersion(int mainVersion, int majorVersion, int subVersion) {
        // lexikographical comparison on "mainVersion, majorVersion, subVersion"
        if (mainVersion > reqMainVersion)
            return -1;
        if (mainVersion < reqMainVersion)
            return 1;
        if (majorVersion > reqMajorVersion && majorVersion != -1 && reqMajorVersion != -1)
            return -1;
        if (majorVersion < reqMajorVersion && majorVersion != -1 && reqMajorVersion != -1)
            return 1;
        if (subVersion > reqSubVersion && subVersion != -1 && reqSubVersion != -1)
            return -1;
        if (subVersion < reqSubVersion && subVersion != -1 && reqSubVersion != -1)
            return 1;
        return 0;
    }

    /**
     * Parses the string the same way as setReqVersion, but into the current version fields.
     */
    public void setVersion(String value) {
        String[] components = value.split("\\.");
        int mainVersion = -1;
        int majorVersion = -1;
        int subVersion = -1;

        if (components.length >= 1)
            mainVersion = Integer.valueOf(components[0]);
        if (components.length >= 2)
            majorVersion = Integer.valueOf(components[1]);
        if (components.length >= 3)
            subVersion = Integer.valueOf(components[2]);

        // assign version parts at the end -> undefined values may be possible otherwise
        this.mainVersion = mainVersion;
        this.majorVersion = majorVersion;
        this.subVersion = subVersion;
    }

    public int compareVersion(String value) {
        String[] components = value.split("\\.");
        int mainVersion = -1;
        int majorVersion = -1;
        int subVersion = -1;

        if (components.length >= 1)
            mainVersion = Integer.valueOf(components[0]);
        if (components.length >= 2)
            majorVersion = Integer.valueOf(components[1]);
        if (components.length >= 3)
            subVersion = Integer.valueOf(components[2]);

        return compareVersion(mainVersion, majorVersion, subVersion);
    }

    /**
     * Example: with the stored version 1.2.7, the argument 1.3.0 returns -1 at the major step,
     * 1.2.3 returns 1 at the sub step, and 1.2 returns 0 because its sub part is -1.
     */
    public int compareVersion(int mainVersion, int majorVersion, int subVersion) {
        // lexikographical comparison on "mainVersion, majorVersion, subVersion"
        if (mainVersion > this.mainVersion)
            return -1;
        if (mainVersion < this.mainVersion)
            return 1;
        if (majorVersion > this.majorVersion && majorVersion != -1 && this.majorVersion != -1)
            return -1;
        if (majorVersion < this.majorVersion && majorVersion != -1 && this.majorVersion != -1)
            return 1;
        if (subVersion > this.subVersion && subVersion != -1 && this.subVersion != -1)
            return -1;
        if (subVersion < this.subVersion && subVersion != -1 && this.subVersion != -1)
            return 1;
        return 0;
    }

    // -----------------------------------------------------------------------

    public static VersionInfo load(String path) throws XMLStreamException, IOException {
        // Reads the XML file at path into a new VersionInfo. Because the fields are private, JAXB
        // fills the six parts through the public getter and setter pairs.
        return XMLMapper.fromXMLFile(path, VersionInfo.class);
    }

    public void save(String path) throws XMLStreamException, IOException {
        // Writes the six version parts of this object as XML to path.
        XMLMapper.toXMLFile(this , path);
    }

}
