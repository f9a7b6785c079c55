/*
 * Holds the fields of one software licence and turns them into a dash-grouped key string and back.
 * generateKey packs the fields into a byte layout chosen by the key type and appends a four-byte
 * checksum. It then encrypts the bytes with AES in CBC mode without padding and renders them as
 * z-base-32 groups. decodeKey reverses these steps and rejects keys whose checksum does not match.
 * The date and runtime fields feed getLicenseUntil and getSupportUntil, which the active and
 * runout checks compare with the current time; the setParams overloads fill fields from request
 * objects and the setValues overloads copy them out to result objects.
 */
package components.base.license;

import components.base.cipher.AESFile;
import components.base.license.params.ActivationKeyParams;
import components.base.license.params.DemoKeyParams;
import components.base.license.params.MacActivationKeyParams;
import components.base.license.params.ProductExtensionKeyParams;
import components.base.license.params.ProductKeyParams;
import components.base.license.params.SupportKeyParams;
import components.base.license.values.ActivationKeyValues;
import components.base.license.values.DemoKeyValues;
import components.base.license.values.MacActivationKeyValues;
import components.base.license.values.ProductExtensionKeyValues;
import components.base.license.values.ProductKeyValues;
import components.base.license.values.SupportKeyValues;
import components.base.mapper.DateAdapter;
import components.base.utils.Base32;
import components.base.utils.ByteUtils;
import components.base.utils.ZBase32;

import java.security.Key;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * JAXB maps the public getter and setter pairs to XML, and the XmlTransient marks keep the marked
 * fields out of it.
 */
@XmlRootElement
public class LicenseKey {

	/**
	 * Both encode and decode derive the AES key from these characters, so a key string decodes
	 * only with the same characters used to build it.
	 */
	@XmlTransient
	private final char[] defPwd = { 'C', 'H', 'A', 'N', 'G', 'E', 'M', 'E' };

	@XmlTransient
	public final static String clearLicensesKeyLock = "00900-00900-00000-00876-123456";
	@XmlTransient
	public final static String clearLicensesKeyUnLock = "00900-00900-00000-00876-654321";
	@XmlTransient
	public final static String clearLicensesKey = "00000-00000-00000-00000-000000";

	/**
	 * Ids, the dealer number and the licence count are held as char, an unsigned 16-bit value; the
	 * int setters truncate through the cast, so 70000 becomes 4464.
	 */
	private char licenseId = 0;
	private char baseLicenseId = 0;
	/**
	 * Key type and product type share one byte in the encoded key, four bits each, so each must
	 * stay between 0 and 15 to survive a round trip.
	 */
	private byte keyType = 1;
	private byte productType = 1;
	private UUID agentId;
	private char dealerNo = 10000;
	private char numberOfLicesenses = 1;
	/**
	 * Each runtime unit and runtime value also share one byte when encoded: the unit takes the top
	 * bit and the value the low seven, so runtimes range from 0 to 127.
	 */
	private byte runtimeUnitSupport = 1;
	private byte runtimeSupport = 0;
	private byte runtimeUnitLicense = 1;
	private byte runtimeLicense = 0;
	/**
	 * activationDate anchors the runtime of activation, MAC activation and demo keys; licenseDate
	 * anchors product, extension and support keys.
	 */
	private Date activationDate;
	private Date licenseDate;

	/**
	 * The fields from here on are not written into the encoded key; they track the key's state
	 * after it is issued or decoded.
	 */
	private String hwAddress;
	private Date deactivationDate;
	private boolean deactivated;
	private boolean invalid;
	private boolean extended;
	private int activatedLicesenses = 0;
	private int activatedSupportLicesenses = 0;
	/**
	 * Holds the last key string produced by generateKey or accepted by decodeKey.
	 */
	private String licenseKey = "";
	private Date addDate;

	public LicenseKey() {
		super();
	}

	public LicenseKey(LicenseKeyTypes keyType) {
		super();
		this.setKeyType(keyType);
	}

	/**
	 * Resets the header and most layout fields before a decode; runtimeUnitLicense,
	 * runtimeLicense, licenseDate, hwAddress, invalid and extended keep their values.
	 */
	public void clear() {

		this.licenseId = 0;
		this.baseLicenseId = 0;
		this.keyType = 0;
		this.productType = 0;
		this.agentId = null;
		this.dealerNo = 0;
		this.numberOfLicesenses = 0;
		this.runtimeUnitSupport = 0;
		this.runtimeSupport = 0;
		this.activationDate = null;
		this.deactivationDate = null;
		this.addDate = null;
		this.licenseKey = "";
		this.deactivated = false;
		this.activatedLicesenses = 0;
		this.activatedSupportLicesenses = 0;
	}

	/**
	 * Once deactivated, isSupportActive and isLicenseActive return false whatever the dates say.
	 */
	public void deactivateKey() {

		this.deactivated = true;
		this.deactivationDate = new Date();
	}

	/**
	 * A null support end date counts as unlimited support; otherwise support is active only while
	 * that date lies in the future, and never for a deactivated or invalid key.
	 */
	public synchronized boolean isSupportActive() {
		if (this.deactivated) {
			return false;
		}
		if (this.invalid) {
			return false;
		}

		boolean active = false;

		Date validUntil = this.getSupportUntil();

		if (null != validUntil) {
			if (validUntil.after(new Date())) {
				active = true;
			}
		} else {
			// license with no date limit
			active = true;
		}

		return active;
	}

	/**
	 * Uses the same rules as isSupportActive but checks getLicenseUntil, so a zero runtimeLicense
	 * or a product key for the SCAgent product gives a null end date and an unlimited licence.
	 */
	public synchronized boolean isLicenseActive() {
		if (this.deactivated) {
			return false;
		}
		if (this.invalid) {
			return false;
		}

		boolean active = false;

		Date validUntil = this.getLicenseUntil();

		if (null != validUntil) {
			if (validUntil.after(new Date())) {
				active = true;
			}
		} else {
			// license with no date limit
			active = true;
		}
		return active;
	}

	public synchronized void setLicenseRunout(boolean runout) {
	}

	/**
	 * Unlike isLicenseActive, this ignores the deactivated and invalid flags. A key runs out when
	 * its licence end date is already past, unless it is flagged as extended, and a null end date
	 * never runs out.
	 */
	public synchronized boolean isLicenseRunout() {

		boolean runout = false;
		Calendar cLicenseDate = Calendar.getInstance();
		Date validUntil = this.getLicenseUntil();

		if (null != validUntil) {
			Calendar now = Calendar.getInstance();
			now.setTime(new Date());

			cLicenseDate.setTime(validUntil);
			if (cLicenseDate.before(now)) {
				runout = true;
			}
		}

		if (this.isLicenseExtended()) {
			runout = false;
		}

		return runout;
	}

	public synchronized void setLicenseActivated(boolean license) {

	}

	public synchronized boolean isInvalid() {
		return invalid;
	}

	/**
	 * Neither clear nor decoding touches this flag, so it keeps whatever the caller set.
	 */
	public synchronized void setInvalid(boolean invalid) {
		this.invalid = invalid;
	}

	public synchronized int getLicenseId() {
		return licenseId;
	}

	public synchronized void setLicenseId(int licenseId) {
		this.licenseId = (char) licenseId;
	}

	public synchronized int getBaseLicenseId() {
		return baseLicenseId;
	}

	public synchronized void setBaseLicenseId(int baseLicenseId) {
		this.baseLicenseId = (char) baseLicenseId;
	}

	/**
	 * Maps the stored byte back to the enum; encoding, parsing and the end-date methods all switch
	 * on this result.
	 */
	public synchronized LicenseKeyTypes getKeyType() {
		return LicenseKeyTypes.get(keyType);
	}

	public synchronized void setKeyType(LicenseKeyTypes keyType) {
		this.keyType = (byte) keyType.getValue();
	}

	public synchronized ProductTypes getProductType() {
		return ProductTypes.get(productType);
	}

	public synchronized String getProductName() {
		return ProductTypes.get(productType).getDisplayName();
	}

	public synchronized void setProductType(ProductTypes productType) {
		this.productType = (byte) productType.getValue();
	}

	public synchronized String getAgentId() {
		return agentId == null ? null : agentId.toString();
	}

	/**
	 * Keeps only the first 36 characters, the length of a canonical UUID string, so trailing text
	 * is dropped; shorter input throws StringIndexOutOfBoundsException.
	 */
	public synchronized void setAgentId(String agentId) {
		this.agentId = UUID.fromString(agentId.substring(0, 36));
	}

	public synchronized int getDealerNo() {
		return dealerNo;
	}

	public synchronized void setDealerNo(int dealerNo) {
		this.dealerNo = (char) dealerNo;
	}

	public synchronized int getNumberOfLicesenses() {
		return numberOfLicesenses;
	}

	public synchronized void setNumberOfLicesenses(int numberOfLicesenses) {
		this.numberOfLicesenses = (char) numberOfLicesenses;
	}

	public synchronized int getRuntimeSupport() {
		return runtimeSupport;
	}

	public synchronized void setRuntimeSupport(int runtimeSupport) {
		this.runtimeSupport = (byte) runtimeSupport;
	}

	public synchronized int getRuntimeLicense() {
		return runtimeLicense;
	}

	public synchronized void setRuntimeLicense(int runtimeLicense) {
		this.runtimeLicense = (byte) runtimeLicense;
	}

	public synchronized Date getActivationDate() {
		return activationDate;
	}

	@XmlJavaTypeAdapter(DateAdapter.class)
	public synchronized void setActivationDate(Date activationDate) {
		this.activationDate = activationDate;
	}

	public synchronized Date getLicenseDate() {
		return licenseDate;
	}

	@XmlJavaTypeAdapter(DateAdapter.class)
	public synchronized void setLicenseDate(Date licenseDate) {
		this.licenseDate = licenseDate;
	}

	public synchronized RuntimeUnits getRuntimeUnitSupport() {
		return RuntimeUnits.get(runtimeUnitSupport);
	}

	public synchronized void setRuntimeUnitSupport(RuntimeUnits runtimeUnitSupport) {
		this.runtimeUnitSupport = (byte) runtimeUnitSupport.getValue();
	}

	public synchronized RuntimeUnits getRuntimeUnitLicense() {
		return RuntimeUnits.get(runtimeUnitLicense);
	}

	public synchronized void setRuntimeUnitLicense(RuntimeUnits runtimeUnitLicense) {
		this.runtimeUnitLicense = (byte) runtimeUnitLicense.getValue();
	}

	public synchronized int getActivatedLicesenses() {
		return activatedLicesenses;
	}

	public synchronized void setActivatedLicesenses(int activatedLicesenses) {
		this.activatedLicesenses = activatedLicesenses;
	}

	public synchronized int getActivatedSupportLicesenses() {
		return activatedSupportLicesenses;
	}

	public synchronized void setActivatedSupportLicesenses(int activatedSupportLicesenses) {
		this.activatedSupportLicesenses = activatedSupportLicesenses;
	}

	public synchronized String getLicenseKey() {
		return licenseKey;
	}

	public synchronized void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	public synchronized Date getAddDate() {
		return addDate;
	}

	@XmlJavaTypeAdapter(DateAdapter.class)
	public synchronized void setAddDate(Date addDate) {
		this.addDate = addDate;
	}

	public synchronized Date getDeactivationDate() {
		return deactivationDate;
	}

	@XmlJavaTypeAdapter(DateAdapter.class)
	public synchronized void setDeactivationDate(Date deactivationDate) {
		this.deactivationDate = deactivationDate;
	}

	public synchronized boolean isDeactivated() {
		return deactivated;
	}

	public synchronized void setDeactivated(boolean deactivated) {
		this.deactivated = deactivated;
	}

	public synchronized String getHwAddress() {
		return hwAddress;
	}

	public synchronized void setHwAddress(String hwAddress) {
		this.hwAddress = hwAddress;
	}

	public synchronized boolean isLicenseExtended() {
		return extended;
	}

	public synchronized void setLicenseExtended(boolean extended) {
		this.extended = extended;
	}

	/**
	 * getDecodedKeyBytes may replace a null activationDate or licenseDate with the current time as
	 * a side effect, so read the dates after this call.
	 */
	public String generateKey() throws Exception {
		licenseKey = this.formatKey(this.encode());
		return licenseKey;
	}

	/**
	 * The key string is stored only after decoding succeeds; a checksum failure throws after the
	 * fields have already been cleared.
	 */
	public void decodeKey(String key) throws Exception {
		this.decode(this.unFormatKey(key));
		licenseKey = key;
	}

	/**
	 * With no padding, getDecodedKeyBytes must return a multiple of 16 bytes. Given the widths the
	 * parser reads, the payload is 32 bytes for activation, MAC activation and demo keys and 16
	 * bytes for support, product and extension keys.
	 */
	public byte[] encode() throws Exception {
		Key key = AESFile.generateKeyFromPassword(defPwd);
		byte[] iv = new byte[]{7, 5, 3, 8, 1, 5, 14, 12, 9, 11, 3, 4, 8, 11, 2, 12};
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
		byte[] encrypted = cipher.doFinal(this.getDecodedKeyBytes());

		return encrypted;

	}

	/**
	 * Must match encode in key derivation, IV and mode. An input whose length is not a multiple of
	 * 16 makes doFinal throw before any field is cleared.
	 */
	public void decode(byte[] encKey) throws Exception {
		Key key = AESFile.generateKeyFromPassword(defPwd);
		byte[] iv = new byte[]{7, 5, 3, 8, 1, 5, 14, 12, 9, 11, 3, 4, 8, 11, 2, 12};
		IvParameterSpec ivSpec = new IvParameterSpec(iv);

		Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
		cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
		byte[] decrypted = cipher.doFinal(encKey);
		this.parseDecodedKeyBytes(decrypted);
	}

	/**
	 * These helpers wrap three text codecs, but formatKey and unFormatKey use only the z-base-32
	 * pair.
	 */
	public byte[] decodeBase32(String key) throws Exception {

		Base32 base32 = new Base32();

		return base32.Decode(key);
	}

	public byte[] decodeZBase32(String key) throws Exception {

		ZBase32 base32 = new ZBase32();

		return base32.Decode(key);
	}

	public byte[] decodeBase64(String key) throws Exception {

		return DatatypeConverter.parseBase64Binary(key);
	}

	public String encodeBase32(byte[] key) throws Exception {
		Base32 base32 = new Base32();

		return base32.Encode(key);
	}

	public String encodeZBase32(byte[] key) throws Exception {

		ZBase32 base32 = new ZBase32();

		return base32.Encode(key);
	}

	public String encodeBase64(byte[] key) throws Exception {

		return DatatypeConverter.printBase64Binary(key);
	}

	/**
	 * Splits the z-base-32 text into dash-separated groups according to the key type. The long
	 * layout needs at least 52 characters and takes exactly 52, grouped as 6, eight groups of 5,
	 * then 6. The short layout emits four groups of 5 and then the rest.
	 */
	public String formatKey(byte[] key) throws Exception {
		String result = "";
		switch (this.getKeyType()) {
			case ActivationKey:
			case MacActivationKey:
			case DemoKey:
				String base32val = this.encodeZBase32(key);
				result += base32val.substring(0, 6) + "-";
				int index = 6;
				// The index steps through 6, 11 and so on up to 41, producing eight five-character
				// groups that end at 46, where the final six-character group starts.
				while (index <= 41) {
					result += base32val.substring(index, index + 5) + "-";
					index += 5;
				}
				result += base32val.substring(46, 52);
				break;
			case SupportKey:
			case ProductKey:
			case ProductExtensionKey:
				base32val = this.encodeZBase32(key);
				index = 0;
				// Groups start at 0, 5, 10 and 15; at 20 the remainder is appended without a
				// trailing dash.
				while (index <= 20) {
					if (index == 20) {
						result += base32val.substring(index, base32val.length());
					} else {
						result += base32val.substring(index, index + 5) + "-";
					}
					index += 5;
				}

				break;
		}

		return result;
	}

	/**
	 * Every dash is removed, so the grouping of the input does not matter and any grouping of the
	 * same characters decodes alike.
	 */
	public byte[] unFormatKey(String key) throws Exception {

		byte[] keyData = null;
		keyData = this.decodeZBase32(key.replace("-", ""));

		return keyData;
	}

	/**
	 * Builds the plaintext: a five-byte header of type byte, licence id and dealer number, then
	 * the type-specific fields, then a checksum over everything before it.
	 */
	private byte[] getDecodedKeyBytes() {
		byte[] agentIdLeft = null;
		byte[] agentIdRight = null;
		byte[] keyBytes = new byte[100];

		byte[] licenseId = ByteUtils.charToBytes(this.licenseId);
		byte[] baseLicenseId = ByteUtils.charToBytes(this.baseLicenseId);
		// key type in the high nibble, product type in the low nibble
		byte[] keyType = new byte[]{(byte) (this.keyType << 4)};
		// Masking keeps the product type out of the key-type nibble; key type 3 with product type
		// 2 gives 0x32.
		keyType[0] |= this.productType & 0xF;

		Date activationDate;
		Date licenseDate;

		// The UUID is written low half first and high half second; the parser reads in the same
		// order and rebuilds it with new UUID(msb, lsb).
		if (this.agentId != null) {
			agentIdLeft = ByteUtils.longToBytes(this.agentId.getLeastSignificantBits());
		}
		if (this.agentId != null) {
			agentIdRight = ByteUtils.longToBytes(this.agentId.getMostSignificantBits());
		}
		byte[] dealerNo = ByteUtils.charToBytes(this.dealerNo);
		byte[] numberOfLicesenses = ByteUtils.charToBytes(this.numberOfLicesenses);
		// A missing date is replaced by the current time; the switch below writes it back to the
		// field only for key types that encode that date.
		if (this.activationDate == null) {
			activationDate = new java.util.Date();
		} else {
			activationDate = this.activationDate;
		}
		byte[] activationDateBytes = ByteUtils.pdateToBytes(activationDate);
		if (this.licenseDate == null) {
			licenseDate = new java.util.Date();
		} else {
			licenseDate = this.licenseDate;
		}
		byte[] licenseDateBytes = ByteUtils.pdateToBytes(licenseDate);
		// runtime unit in the top bit, runtime value in the lower 7 bits
		byte[] runtimeUnitSupportSupport = new byte[]{(byte) (this.runtimeUnitSupport << 7
				| this.runtimeSupport & 0x7f)};
		// With unit 1 and runtime 12 this gives (1 << 7) | 12 = 0x8C, and the parser reads the top
		// bit back as 1 and the low seven bits as 12.
		byte[] runtimeUnitLicense = new byte[]{(byte) (this.runtimeUnitLicense << 7
				| this.runtimeLicense & 0x7f)};

		// Each byteCopy returns the offset just past what it wrote, so the order of these calls
		// fixes the byte layout the parser expects.
		int index = 0;
		index = this.byteCopy(keyBytes, keyType, index);
		index = this.byteCopy(keyBytes, licenseId, index);

		index = this.byteCopy(keyBytes, dealerNo, index);

		// Field order in each case must match the same case in parseDecodedKeyBytes. The
		// activation, MAC activation and demo cases copy both halves of agentId, so agentId must
		// be set before encoding those types.
		switch (this.getKeyType()) {
			case ActivationKey:
				index = this.byteCopy(keyBytes, agentIdLeft, index);
				index = this.byteCopy(keyBytes, agentIdRight, index);
				index = this.byteCopy(keyBytes, baseLicenseId, index);
				index = this.byteCopy(keyBytes, numberOfLicesenses, index);
				index = this.byteCopy(keyBytes, activationDateBytes, index);
				index = this.byteCopy(keyBytes, runtimeUnitLicense, index);
				this.activationDate = activationDate;
				break;
			case MacActivationKey:
				index = this.byteCopy(keyBytes, agentIdLeft, index);
				index = this.byteCopy(keyBytes, agentIdRight, index);
				index = this.byteCopy(keyBytes, baseLicenseId, index);
				index = this.byteCopy(keyBytes, numberOfLicesenses, index);
				index = this.byteCopy(keyBytes, activationDateBytes, index);
				index = this.byteCopy(keyBytes, runtimeUnitLicense, index);
				this.activationDate = activationDate;
				break;

			case DemoKey:
				index = this.byteCopy(keyBytes, agentIdLeft, index);
				index = this.byteCopy(keyBytes, agentIdRight, index);
				index = this.byteCopy(keyBytes, numberOfLicesenses, index);
				index = this.byteCopy(keyBytes, runtimeUnitLicense, index);
				index = this.byteCopy(keyBytes, activationDateBytes, index);
				// Header 5 plus 21 field bytes gives 26; these two bytes bring it to 28, so the
				// four-byte checksum fills 32 bytes exactly. The parser never reads them.
				index = this.byteCopy(keyBytes, new byte[]{1, 2}, index);
				this.activationDate = activationDate;
				break;

			case SupportKey:
				index = this.byteCopy(keyBytes, runtimeUnitSupportSupport, index);
				index = this.byteCopy(keyBytes, licenseDateBytes, index);
				index = this.byteCopy(keyBytes, numberOfLicesenses, index);
				index = this.byteCopy(keyBytes, baseLicenseId, index);
				this.licenseDate = licenseDate;
				break;

			case ProductKey:
				index = this.byteCopy(keyBytes, numberOfLicesenses, index);
				index = this.byteCopy(keyBytes, runtimeUnitSupportSupport, index);
				index = this.byteCopy(keyBytes, licenseDateBytes, index);
				index = this.byteCopy(keyBytes, runtimeUnitLicense, index);
				// The product payload is 11 bytes; this filler byte makes it 12, so the checksum
				// completes one 16-byte block. The parser skips it.
				index = this.byteCopy(keyBytes, new byte[]{1}, index);
				this.licenseDate = licenseDate;
				break;
			case ProductExtensionKey:
				index = this.byteCopy(keyBytes, runtimeUnitSupportSupport, index);
				index = this.byteCopy(keyBytes, licenseDateBytes, index);
				index = this.byteCopy(keyBytes, runtimeUnitLicense, index);
				index = this.byteCopy(keyBytes, baseLicenseId, index);
				index = this.byteCopy(keyBytes, new byte[]{1}, index);
				this.licenseDate = licenseDate;
				break;
		}

		// The checksum covers the header, fields and filler written so far, and goes last, where
		// the parser expects its final four bytes.
		byte[] crc = Arrays.copyOf(keyBytes, index);
		crc = LicenseCRC32.byte2crc32sum_bytes(crc);
		index = this.byteCopy(keyBytes, crc, index);

		byte[] decodeKeyBytes = Arrays.copyOf(keyBytes, index);
		return decodeKeyBytes;

	}

	/**
	 * Verifies the trailing four-byte checksum before reading any field, then walks the layout
	 * getDecodedKeyBytes writes. The fields are cleared first, so a failed check leaves them
	 * reset.
	 */
	private void parseDecodedKeyBytes(byte[] decodedKeyBytes) throws Exception {

		this.clear();

		int crcLength = 4;

		int index = 0;

		boolean crcOk = true;
		int length = decodedKeyBytes.length;

		byte[] crcOriginal = new byte[crcLength];
		// Takes the last four bytes, the stored checksum, into the start of crcOriginal.
		index = this.byteCopy(crcOriginal, decodedKeyBytes, length - crcLength, crcLength);

		byte[] crcCheck = Arrays.copyOf(decodedKeyBytes, length - crcLength);
		crcCheck = LicenseCRC32.byte2crc32sum_bytes(crcCheck);

		// All four bytes are compared before deciding, so crcOk ends false if any one of them
		// differs.
		for (int i = 0; i < crcLength; i++) {
			crcOk &= crcOriginal[i] == crcCheck[i];
		}

		if (!crcOk) {
			throw new Exception("Invalid License Key", new Throwable("CRC Error"));
		}

		index = 0;

		// Splits the type byte back into its key-type and product-type nibbles.
		this.keyType = (byte) (decodedKeyBytes[index] >> 4);
		this.productType = (byte) (decodedKeyBytes[index] & 0xF);
		index++;

		this.licenseId = ByteUtils.bytesToChar(decodedKeyBytes, index);
		index += 2;

		this.dealerNo = ByteUtils.bytesToChar(decodedKeyBytes, index);
		index += 2;

		switch (this.getKeyType()) {
			case ActivationKey:
				long lsb = ByteUtils.bytesToLong(decodedKeyBytes, index);
				index += 8;
				long msb = ByteUtils.bytesToLong(decodedKeyBytes, index);
				index += 8;

				this.agentId = new UUID(msb, lsb);
				this.baseLicenseId = ByteUtils.bytesToChar(decodedKeyBytes, index);
				index += 2;
				this.numberOfLicesenses = ByteUtils.bytesToChar(decodedKeyBytes, index);
				index += 2;

				this.activationDate = ByteUtils.bytesToPDate(decodedKeyBytes, index);
				index += 2;

				// Shifting the signed byte right by 7 gives 0 or -1, and masking with 1 turns that
				// into the unit bit 0 or 1.
				this.runtimeUnitLicense = (byte) (decodedKeyBytes[index] >> 7 & 0x1);
				this.runtimeLicense = (byte) (decodedKeyBytes[index] & 0x7f);
				index += 1;

				break;
			case MacActivationKey:
				lsb = ByteUtils.bytesToLong(decodedKeyBytes, index);
				index += 8;
				msb = ByteUtils.bytesToLong(decodedKeyBytes, index);
				index += 8;

				this.agentId = new UUID(msb, lsb);
				this.baseLicenseId = ByteUtils.bytesToChar(decodedKeyBytes, index);
				index += 2;
				this.numberOfLicesenses = ByteUtils.bytesToChar(decodedKeyBytes, index);
				index += 2;

				this.activationDate = ByteUtils.bytesToPDate(decodedKeyBytes, index);
				index += 2;

				this.runtimeUnitLicense = (byte) (decodedKeyBytes[index] >> 7 & 0x1);
				this.runtimeLicense = (byte) (decodedKeyBytes[index] & 0x7f);
				index += 1;

				break;

			// Demo keys put the runtime byte before the activation date, the reverse of the
			// activation layouts.
			case DemoKey:
				lsb = ByteUtils.bytesToLong(decodedKeyBytes, index);
				index += 8;
				msb = ByteUtils.bytesToLong(decodedKeyBytes, index);
				index += 8;

				this.agentId = new UUID(msb, lsb);
				this.numberOfLicesenses = ByteUtils.bytesToChar(decodedKeyBytes, index);
				index += 2;

				this.runtimeUnitLicense = (byte) (decodedKeyBytes[index] >> 7 & 0x1);
				this.runtimeLicense = (byte) (decodedKeyBytes[index] & 0x7f);
				index += 1;

				this.activationDate = ByteUtils.bytesToPDate(decodedKeyBytes, index);
				index += 2;

				break;

			case SupportKey:
				this.runtimeUnitSupport = (byte) (decodedKeyBytes[index] >> 7 & 0x1);
				this.runtimeSupport = (byte) (decodedKeyBytes[index] & 0x7f);
				index += 1;

				this.licenseDate = ByteUtils.bytesToPDate(decodedKeyBytes, index);
				index += 2;

				this.numberOfLicesenses = ByteUtils.bytesToChar(decodedKeyBytes, index);
				index += 2;

				this.baseLicenseId = ByteUtils.bytesToChar(decodedKeyBytes, index);
				index += 2;

				break;

			case ProductKey:

				this.numberOfLicesenses = ByteUtils.bytesToChar(decodedKeyBytes, index);
				index += 2;

				this.runtimeUnitSupport = (byte) (decodedKeyBytes[index] >> 7 & 0x1);
				this.runtimeSupport = (byte) (decodedKeyBytes[index] & 0x7f);
				index += 1;

				this.licenseDate = ByteUtils.bytesToPDate(decodedKeyBytes, index);
				index += 2;

				this.runtimeUnitLicense = (byte) (decodedKeyBytes[index] >> 7 & 0x1);
				this.runtimeLicense = (byte) (decodedKeyBytes[index] & 0x7f);
				index += 1;

				break;

			case ProductExtensionKey:
				this.runtimeUnitSupport = (byte) (decodedKeyBytes[index] >> 7 & 0x1);
				this.runtimeSupport = (byte) (decodedKeyBytes[index] & 0x7f);
				index += 1;

				this.licenseDate = ByteUtils.bytesToPDate(decodedKeyBytes, index);
				index += 2;

				this.runtimeUnitLicense = (byte) (decodedKeyBytes[index] >> 7 & 0x1);
				this.runtimeLicense = (byte) (decodedKeyBytes[index] & 0x7f);
				index += 1;

				this.baseLicenseId = ByteUtils.bytesToChar(decodedKeyBytes, index);
				index += 2;

				break;
		}
	}

	/**
	 * Writes src at dest[index] and returns the next free offset, which lets the layout code chain
	 * calls.
	 */
	private int byteCopy(byte[] dest, byte[] src, int index) {
		System.arraycopy(src, 0, dest, index, src.length);
		index += src.length;
		return index;
	}

	/**
	 * Copies length bytes from src, starting at index, to the start of dest.
	 */
	private int byteCopy(byte[] dest, byte[] src, int index, int length) {
		System.arraycopy(src, index, dest, 0, length);
		index += src.length;
		return index;
	}

	/**
	 * Prints keyType, productType and the runtime fields as raw numbers rather than enum names.
	 */
	@Override
	public String toString() {
		return "LicenseKey [licenseId=" + this.getLicenseId() + ", baseLicenseId=" + this.getBaseLicenseId()
				+ ", keyType=" + keyType + ", productType=" + productType + ", "
				+ (agentId != null ? "agentId=" + agentId + ", " : "") + "dealerNo=" + this.getDealerNo()
				+ ", numberOfLicesenses=" + this.getNumberOfLicesenses() + ", runtimeUnitSupport=" + runtimeUnitSupport
				+ ", runtimeSupport=" + runtimeSupport + ", , runtimeUnitLicense=" + runtimeUnitLicense
				+ ", runtimeLicense=" + runtimeLicense + ", "
				+ (activationDate != null ? "activationDate=" + activationDate : "")
				+ (licenseDate != null ? "licenseDate=" + licenseDate : "") + "]";
	}

	/**
	 * Returns null, meaning no limit, for support keys, for product keys of the SCAgent product
	 * and when runtimeLicense is 0. Otherwise it adds the runtime to licenseDate for product and
	 * extension keys, and to activationDate for the others; a unit that is neither Days nor Months
	 * leaves the start date unchanged. For example, 31 January plus 1 month gives the last day of
	 * February because Calendar clamps the day, and 1 March plus 30 days gives 31 March.
	 */
	@XmlJavaTypeAdapter(DateAdapter.class)
	public Date getLicenseUntil() {

		if (!((this.getKeyType() == LicenseKeyTypes.DemoKey)
				|| (this.getKeyType() == LicenseKeyTypes.ActivationKey)
				|| (this.getKeyType() == LicenseKeyTypes.MacActivationKey)
				|| (this.getKeyType() == LicenseKeyTypes.ProductKey)
				|| (this.getKeyType() == LicenseKeyTypes.ProductExtensionKey))) {
			return null;
		}

		if ((this.getKeyType() == LicenseKeyTypes.ProductKey)
				&& (this.getProductType() == ProductTypes.SCAgent)) {
			return null;
		}

		Date licensUntil = null;

		if (this.runtimeLicense > 0) {

			Calendar c = new GregorianCalendar();

			if ((this.getKeyType() == LicenseKeyTypes.ProductKey)
					|| (this.getKeyType() == LicenseKeyTypes.ProductExtensionKey)) {
				c.setTime(this.licenseDate);
			} else {
				c.setTime(this.activationDate);
			}

			if (this.getRuntimeUnitLicense() == RuntimeUnits.Days) {
				c.add(Calendar.DAY_OF_YEAR, this.runtimeLicense);
			}
			if (this.getRuntimeUnitLicense() == RuntimeUnits.Months) {
				c.add(Calendar.MONTH, this.runtimeLicense);
			}
			licensUntil = c.getTime();
		}

		return licensUntil;
	}

	/**
	 * Demo keys reuse their licence end date, and activation and MAC activation keys get null,
	 * which isSupportActive treats as unlimited. For the remaining types the support runtime is
	 * added to licenseDate with no zero check, so a runtime of 0 makes support end on licenseDate
	 * itself.
	 */
	@XmlJavaTypeAdapter(DateAdapter.class)
	public Date getSupportUntil() {

		if (this.getKeyType() == LicenseKeyTypes.DemoKey) {
			return this.getLicenseUntil();
		}

		if (!((this.getKeyType() == LicenseKeyTypes.ProductKey)
				|| (this.getKeyType() == LicenseKeyTypes.ProductExtensionKey)
				|| (this.getKeyType() == LicenseKeyTypes.SupportKey))) {
			return null;
		}

		Date supportUntil = null;
		Calendar c = new GregorianCalendar();

		if ((this.getKeyType() == LicenseKeyTypes.ProductKey)
				|| (this.getKeyType() == LicenseKeyTypes.ProductExtensionKey)
				|| (this.getKeyType() == LicenseKeyTypes.SupportKey)) {
			c.setTime(this.licenseDate);
		} else {
			c.setTime(this.activationDate);
		}

		if (this.getRuntimeUnitSupport() == RuntimeUnits.Days) {
			c.add(Calendar.DAY_OF_YEAR, this.runtimeSupport);
		}
		if (this.getRuntimeUnitSupport() == RuntimeUnits.Months) {
			c.add(Calendar.MONTH, this.runtimeSupport);
		}
		supportUntil = c.getTime();

		return supportUntil;

	}

	/**
	 * Each setParams overload sets keyType to its own type and copies fields from the request; any
	 * field an overload does not set keeps its earlier value and is encoded that way.
	 */
	public void setParams(DemoKeyParams params) {

		this.numberOfLicesenses = (char) params.getNumberOfLicesenses();
		this.productType = (byte) params.getProductType().getValue();
		this.dealerNo = (char) params.getDealerNo();
		this.keyType = (byte) LicenseKeyTypes.DemoKey.getValue();
		this.runtimeUnitLicense = (byte) params.getRuntimeUnitLicense().getValue();
		this.runtimeLicense = (byte) params.getRuntimeLicense();
		this.activationDate = params.getActivationDate();
		this.agentId = UUID.fromString(params.getAgentId().substring(0, 36));
	}

	public void setParams(ProductKeyParams params) {

		this.numberOfLicesenses = (char) params.getNumberOfLicesenses();
		this.productType = (byte) params.getProductType().getValue();
		this.dealerNo = (char) params.getDealerNo();
		this.keyType = (byte) LicenseKeyTypes.ProductKey.getValue();
		this.runtimeUnitLicense = (byte) params.getRuntimeUnitLicense().getValue();
		this.runtimeLicense = (byte) params.getRuntimeLicense();
		this.runtimeUnitSupport = (byte) params.getRuntimeUnitSupport().getValue();
		this.runtimeSupport = (byte) params.getRuntimeSupport();
		this.licenseDate = params.getLicenseDate();

	}

	public void setParams(ProductExtensionKeyParams params) {

		this.numberOfLicesenses = (char) params.getNumberOfLicesenses();
		this.productType = (byte) params.getProductType().getValue();
		this.dealerNo = (char) params.getDealerNo();
		this.keyType = (byte) LicenseKeyTypes.ProductExtensionKey.getValue();
		this.runtimeUnitLicense = (byte) params.getRuntimeUnitLicense().getValue();
		this.runtimeLicense = (byte) params.getRuntimeLicense();
		this.runtimeUnitSupport = (byte) params.getRuntimeUnitSupport().getValue();
		this.runtimeSupport = (byte) params.getRuntimeSupport();
		this.licenseDate = params.getLicenseDate();

	}

	/**
	 * Leaves productType, licenseId, dealerNo, baseLicenseId and the licence runtime untouched,
	 * although the activation layout encodes all of them.
	 */
	public void setParams(ActivationKeyParams params) {
		this.numberOfLicesenses = (char) params.getNumberOfLicesenses();
		this.keyType = (byte) LicenseKeyTypes.ActivationKey.getValue();
		this.activationDate = params.getActivationDate();
		this.agentId = UUID.fromString(params.getAgentId().substring(0, 36));
	}

	public void setParams(SupportKeyParams params) {
		this.numberOfLicesenses = (char) params.getNumberOfLicesenses();
		this.keyType = (byte) LicenseKeyTypes.SupportKey.getValue();
		this.licenseDate = params.getLicenseDate();
		this.runtimeUnitSupport = (byte) params.getRuntimeUnitSupport().getValue();
		this.runtimeSupport = (byte) params.getRuntimeSupport();
	}

	/**
	 * Does not set agentId, which the MAC activation layout encodes, so it has to come from
	 * setAgentId or an earlier decode before generateKey.
	 */
	public void setParams(MacActivationKeyParams params) {
		this.keyType = (byte) LicenseKeyTypes.MacActivationKey.getValue();
		this.numberOfLicesenses = (char) params.getNumberOfLicesenses();
		this.activationDate = params.getActivationDate();
	}

	/**
	 * Each setValues overload copies decoded fields into the given result object, turning stored
	 * bytes back into enums and computing end dates through getLicenseUntil and getSupportUntil.
	 */
	public void setValues(ProductKeyValues values) {
		values.setNumberOfLicesenses(this.numberOfLicesenses);
		values.setProductType(ProductTypes.get(this.productType));
		values.setKeyType(LicenseKeyTypes.get(this.keyType));
		values.setDealerNo(this.dealerNo);
		values.setRuntimeUnitLicense(RuntimeUnits.get(this.runtimeUnitLicense));
		values.setRuntimeLicense(this.runtimeLicense);
		values.setRuntimeUnitSupport(RuntimeUnits.get(this.runtimeUnitSupport));
		values.setRuntimeSupport(this.runtimeSupport);
		values.setLicenseDate(this.licenseDate);
		values.setLicenseValidUntil(this.getLicenseUntil());
		values.setSupportValidUntil(this.getSupportUntil());
		values.setLicenseId(this.licenseId);
		values.setBaseLicenseId(this.baseLicenseId);
	}

	public void setValues(ProductExtensionKeyValues values) {
		values.setNumberOfLicesenses(this.numberOfLicesenses);
		values.setProductType(ProductTypes.get(this.productType));
		values.setKeyType(LicenseKeyTypes.get(this.keyType));
		values.setDealerNo(this.dealerNo);
		values.setRuntimeUnitLicense(RuntimeUnits.get(this.runtimeUnitLicense));
		values.setRuntimeLicense(this.runtimeLicense);
		values.setRuntimeUnitSupport(RuntimeUnits.get(this.runtimeUnitSupport));
		values.setRuntimeSupport(this.runtimeSupport);
		values.setLicenseDate(this.licenseDate);
		values.setLicenseValidUntil(this.getLicenseUntil());
		values.setSupportValidUntil(this.getSupportUntil());
		values.setLicenseId(this.licenseId);
		values.setBaseLicenseId(this.baseLicenseId);
	}

	/**
	 * Reports the licence end date as the activation end date; agentId must be non-null here
	 * because toString is called on it.
	 */
	public void setValues(ActivationKeyValues values) {
		values.setNumberOfLicesenses(this.numberOfLicesenses);
		values.setProductType(ProductTypes.get(this.productType));
		values.setKeyType(LicenseKeyTypes.get(this.keyType));
		values.setDealerNo(this.dealerNo);
		values.setRuntimeUnitLicense(RuntimeUnits.get(this.runtimeUnitLicense));
		values.setRuntimeLicense(this.runtimeLicense);
		values.setActivationDate(this.activationDate);
		values.setActivationValidUntil(this.getLicenseUntil());
		values.setAgentId(this.agentId.toString());
		values.setLicenseId(this.licenseId);
		values.setBaseLicenseId(this.baseLicenseId);
	}

	public void setValues(SupportKeyValues values) {
		values.setNumberOfLicesenses(this.numberOfLicesenses);
		values.setProductType(ProductTypes.get(this.productType));
		values.setKeyType(LicenseKeyTypes.get(this.keyType));
		values.setDealerNo(this.dealerNo);
		values.setRuntimeUnitSupport(RuntimeUnits.get(this.runtimeUnitSupport));
		values.setRuntimeSupport(this.runtimeSupport);
		values.setLicenseDate(this.licenseDate);
		values.setSupportValidUntil(this.getSupportUntil());
		values.setLicenseId(this.licenseId);
		values.setBaseLicenseId(this.baseLicenseId);
	}

	public void setValues(MacActivationKeyValues values) {
		values.setNumberOfLicesenses(this.numberOfLicesenses);
		values.setProductType(ProductTypes.get(this.productType));
		values.setKeyType(LicenseKeyTypes.get(this.keyType));
		values.setDealerNo(this.dealerNo);
		values.setRuntimeUnitLicense(RuntimeUnits.get(this.runtimeUnitLicense));
		values.setRuntimeLicense(this.runtimeLicense);
		values.setActivationDate(this.activationDate);
		values.setActivationValidUntil(this.getLicenseUntil());
		values.setAgentId(this.agentId.toString());
		values.setLicenseId(this.licenseId);
		values.setBaseLicenseId(this.baseLicenseId);
	}

	/**
	 * The demo layout carries no base licence id, so none is copied.
	 */
	public void setValues(DemoKeyValues values) {
		values.setNumberOfLicesenses(this.numberOfLicesenses);
		values.setProductType(ProductTypes.get(this.productType));
		values.setKeyType(LicenseKeyTypes.get(this.keyType));
		values.setDealerNo(this.dealerNo);
		values.setRuntimeUnitLicense(RuntimeUnits.get(this.runtimeUnitLicense));
		values.setRuntimeLicense(this.runtimeLicense);
		values.setActivationDate(this.activationDate);
		values.setLicenseValidUntil(this.getLicenseUntil());
		values.setAgentId(this.agentId.toString());
		values.setLicenseId(this.licenseId);
	}
}
