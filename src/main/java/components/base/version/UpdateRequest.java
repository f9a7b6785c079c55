/*
 * A JAXB-mapped record that carries product, platform, customer, license and key data together
 * with update and result fields such as updateAvailable, success and resultMessage, so one object
 * type serves both the query and the answer. getBase64 turns the object into XML through XMLMapper
 * and then into Base64 text. fromBase64 reverses these steps and, between decoding and parsing,
 * rewrites seven German umlaut and sharp-s characters as numeric character references. Public
 * fields are mapped directly, and each Date field passes through DateAdapter.
 */
package components.base.version;

import components.base.mapper.DateAdapter;
import components.base.mapper.XMLMapper;
import components.base.utils.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Facility to make queries to update server
 */

@XmlRootElement
public class UpdateRequest {

    public boolean autoRequest = false;

    public String productId;
    public String productBrand;
    public String productLine;
    public int productType;
    public String productVersion;
    public String productMainVersion;
    public String productBuildno;
    /**
     * Each Date field is converted to and from its XML text by DateAdapter rather than by the
     * default JAXB date handling.
     */
    @XmlJavaTypeAdapter(DateAdapter.class)
    public Date productReleaseDate;

    public String osVersion;
    public String osName;
    public String osArch;
    public String javaVersion;
    public String javaVendor;
    public String javaSpecVersion;
    public String javaMajorVersion;

    public String dealerNo;
    public String customerNo;
    public String customerName;
    public String manufacturer;
    public String model;

    public int usedLicenses;
    public int activatedLicenses;
    public int neededLicenses;
    public int managedDevices;
    public int unmanagedDevices;

    @XmlJavaTypeAdapter(DateAdapter.class)
    public Date productSupportUntil;
    @XmlJavaTypeAdapter(DateAdapter.class)
    public Date productLicenseUntil;

    /**
     * The key lists start as empty ArrayLists, so code can add to a freshly constructed object's
     * lists without a null check.
     */
    public List<String> productKeys = new ArrayList<String>();
    public List<String> productExtKeys = new ArrayList<String>();
    public List<String> supportKeys = new ArrayList<String>();
    public List<String> activationKeys = new ArrayList<String>();
    public List<String> newProductExtKeys = new ArrayList<String>();
    public List<String> newSupportKeys = new ArrayList<String>();

    public boolean updateAvailable = false;
    public boolean updateUseable = false;
    public String updateVersion; // new version
    public String updateBuildno; // new build no
    public String updateRequiredVersion; // minimal version compatible

    @XmlJavaTypeAdapter(DateAdapter.class)
    public Date updateReleaseDate;
    public String updateFileName;

    public boolean success;
    public String resultMessage;

    public String bookingClientId;      // id of the booked client
    public int bookingServiceType;      // booked service type
    public int bookingType;             // booked product type

    // ----------------------------------------------------------------------------

    public UpdateRequest() {
        // JAXB needs this public no-argument constructor to create instances while unmarshalling.
        super();
    }

    // ----------------------------------------------------------------------------

    @XmlTransient
    public String getBase64() throws Exception {
        // The @XmlTransient annotation keeps this getter out of the XML mapping. getBytes uses the
        // platform default charset, which is the same charset fromBase64 relies on when it
        // rebuilds the string from the decoded bytes.
        String xml = XMLMapper.toXML(this);
        return new String(Base64.encode(xml.getBytes()));
    }

    /**
     * Replaces ü, ö, ä, Ä, Ö, Ü and ß with decimal character references, so "Müller" becomes
     * "M&#252;ller" and the parser reads the character from the reference rather than from its
     * encoded bytes; other non-ASCII characters pass unchanged, and a null input throws
     * NullPointerException.
     */
    public static String escapeUml(String input) {
        return input.replace("\u00fc", "&#252;")
                .replace("\u00f6", "&#246;")
                .replace("\u00e4", "&#228;")
                .replace("\u00c4", "&#196;")
                .replace("\u00d6", "&#214;")
                .replace("\u00dc", "&#220;")
                .replace("\u00df", "&#223;");
    }

    public static UpdateRequest fromBase64(String value) throws Exception {
        // The order matters: Base64 is decoded first, the bytes become a string, the umlauts are
        // escaped, and only then does XMLMapper parse the text into a new UpdateRequest.
        return XMLMapper.fromXML(escapeUml(new String(Base64.decode(value))), UpdateRequest.class);
    }


    // ----------------------------------------------------------------------------

    @Override
    public String toString() {
        // Builds a one-line diagnostic string from a fixed subset of the fields; the java*,
        // manufacturer, model, device count, activationKeys, updateBuildno and booking fields do
        // not appear in it.
        return "UpdateRequest [autoRequest=" + autoRequest + ", productId=" + productId + ", productBrand="
                + productBrand + ", productLine=" + productLine + ", productType=" + productType
                + ", productVersion=" + productVersion + ", productMainVersion=" + productMainVersion
                + ", productBuildno=" + productBuildno + ", productReleaseDate=" + productReleaseDate
                + ", osVersion=" + osVersion + ", osName=" + osName + ", osArch=" + osArch + ", dealerNo=" + dealerNo
                + ", customerNo=" + customerNo + ", customerName=" + customerName + ", usedLicenses=" + usedLicenses
                + ", activatedLicenses=" + activatedLicenses
                + ", neededLicenses=" + neededLicenses + ", productSupportUntil=" + productSupportUntil
                + ", productLicenseUntil=" + productLicenseUntil
                + ", productKeys=" + productKeys + ", productExtKeys=" + productExtKeys + ", supportKeys=" + supportKeys
                + ", newProductExtKeys=" + newProductExtKeys + ", newSupportKeys=" + newSupportKeys
                + ", updateAvailable=" + updateAvailable + ", updateUseable=" + updateUseable + ", updateVersion="
                + updateVersion + ", updateRequiredVersion=" + updateRequiredVersion
                + ", updateReleaseDate=" + updateReleaseDate + ", updateFileName=" + updateFileName
                + ", success=" + success + ", resultMessage=" + resultMessage
                + "]";
    }


}
