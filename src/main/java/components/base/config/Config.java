/*
 * Abstract base for settings objects that persist themselves as XML files in a given directory.
 * Subclasses supply currentVersion, and the file names come from the subclass's simple class name.
 * The load methods fill this same instance in place through XMLMapper, optionally reading through
 * AES decryption. The save methods stamp the version, can refresh the timestamp and can also write
 * a ".ori" backup. For encrypted files, one key is derived from a fixed password, cached
 * statically and shared by every subclass.
 */
package components.base.config;

import components.base.cipher.AESFile;
import components.base.cipher.Utils;
import components.base.log.LogManager;
import components.base.mapper.TimestampAdapter;
import components.base.mapper.XMLMapper;
import components.base.utils.FileUtils;
import components.base.utils.StringUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.bind.DatatypeConverter;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
public abstract class Config {

	/**
	 * True only while XMLMapper is writing this object in either save method. It goes back to
	 * false only when the write returns normally.
	 */
	@XmlTransient
	protected boolean inSerialize = false;

	@XmlTransient
	private static final char[] defPwd = { 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R' };

	/**
	 * Filled lazily by getKey and then reused for every encrypted read and write by any subclass
	 * instance.
	 */
	@XmlTransient
	private static Key cachedKey = null;

	@XmlTransient
	public final static String pwdDummy = "############";

	/**
	 * Schema version of the concrete subclass. Every save copies it into version, and update
	 * rewrites the file only when it is greater than the stored version.
	 */
	protected abstract int currentVersion();

	protected Timestamp recordTimestamp;

	public Config() {
	}

	@XmlJavaTypeAdapter(TimestampAdapter.class)
	synchronized public Timestamp getRecordTimestamp() {
		return recordTimestamp;
	}

	synchronized public void setRecordTimestamp(Timestamp value) {
		this.recordTimestamp = value;
	}

	/**
	 * Not synchronized, unlike the timestamp accessors. It takes the current wall-clock time in
	 * milliseconds.
	 */
	public void updateTimestamp() {
		this.recordTimestamp = new Timestamp(new Date().getTime());
	}

	/**
	 * Keeps the later of the stored and given timestamps. If both are null, it becomes now. If
	 * stored is null and the argument is T, it becomes T. If the argument is null, the stored
	 * value stays. Stored T1 with argument T2 after T1 yields T2.
	 */
	public void updateMaxTimestamp(Timestamp timestamp) {
		if (this.recordTimestamp == null && timestamp == null)
			updateTimestamp();
		if (this.recordTimestamp == null)
			this.recordTimestamp = timestamp;
		if (timestamp == null)
			timestamp = this.recordTimestamp;
		if (this.recordTimestamp.before(timestamp))
			this.recordTimestamp = timestamp;
	}

	/**
	 * Static and unsynchronized. The first call derives the key from the fixed password, and later
	 * calls return the cached instance.
	 */
	public static Key getKey()
			throws NoSuchAlgorithmException, InvalidKeySpecException {
		if (cachedKey == null)
			cachedKey = AESFile.generateKeyFromPassword(defPwd);
		return cachedKey;
	}

	/**
	 * Checks existence without following links and returns false when the file is absent. A parse
	 * failure is logged as severe and rethrown, leaving whatever fields were already set.
	 */
	synchronized public boolean load(String path) throws Exception {
		String fileName = path + "/" + buildConfigFile();
		if (Files.exists(Paths.get(fileName, ""),
				LinkOption.NOFOLLOW_LINKS)) {
			try {
				XMLMapper.updateFromXMLFile(fileName, this);
				return true;
			} catch (Exception ex) {
				LogManager.logger.getLog()
						.severe("Failed to load Configfile: " + fileName);
				throw ex;
			}
		}
		return false;
	}

	/**
	 * Same as load(String), but reads the ".ori" backup name from buildConfigBakFile.
	 */
	synchronized public boolean loadBak(String path) throws Exception {
		String fileName = path + "/" + buildConfigBakFile();
		if (Files.exists(Paths.get(fileName, ""),
				LinkOption.NOFOLLOW_LINKS)) {
			try {
				XMLMapper.updateFromXMLFile(fileName, this);
				return true;
			} catch (Exception ex) {
				LogManager.logger.getLog()
						.severe("Failed to load Configfile: " + fileName);
				throw ex;
			}
		}
		return false;
	}

	/**
	 * Reverses encodePassword: Base64-decodes, then decrypts with the fixed passphrase. Null or
	 * empty input is returned unchanged. If decryption fails, the stack trace is printed and the
	 * still-encoded input is returned.
	 */
	protected String decodePassword(String pwd) {
		if (!StringUtils.isNullOrEmpty(pwd)) {
			byte[] encoded = DatatypeConverter.parseBase64Binary(pwd);
			try {
				byte[] decoded = Utils.passwordDecrypt("PASSWORD_PLACEHOLDER", encoded);
				return new String(decoded);
			} catch (Exception x) {
				x.printStackTrace();
			}
		}
		return pwd;
	}

	/**
	 * Encrypts with the fixed passphrase and Base64-encodes. Null and empty both become "". If
	 * encryption fails, the stack trace is printed and the plain text is returned unchanged.
	 */
	protected String encodePassword(String pwd) {
		if (!StringUtils.isNullOrEmpty(pwd)) {
			byte[] decoded = pwd.getBytes();
			try {
				byte[] encoded = Utils.passwordEncrypt("PASSWORD_PLACEHOLDER", decoded);
				pwd = DatatypeConverter.printBase64Binary(encoded);
			} catch (Exception x) {
				x.printStackTrace();
			}

		} else
			pwd = ""; // don't save null values
		return pwd;
	}

	/**
	 * When encrypted, the decrypting stream wraps fileIn. The finally block closes the wrapper
	 * first and then the file stream, whether parsing succeeds or not.
	 */
	synchronized public boolean load(String path, boolean encrypted)
			throws Exception {
		String fileName = path + "/" + buildConfigFile();
		if (Files.exists(Paths.get(fileName, ""),
				LinkOption.NOFOLLOW_LINKS)) {
			InputStream fileIn = null;
			InputStream in = null;
			fileIn = new FileInputStream(fileName);
			if (encrypted)
				in = AESFile.decryptInputStream(fileIn, getKey());
			else
				in = fileIn;
			try {
				XMLMapper.updateFromXMLStream(in, this);
			} catch (Exception ex) {
				LogManager.logger.getLog()
						.severe("Failed to load Configfile: " + fileName);
				throw ex;
			} finally {
				in.close();
				fileIn.close();
			}
			return true;
		}
		return false;
	}

	/**
	 * Same as load(String, boolean), but for the ".ori" backup file.
	 */
	synchronized public boolean loadBak(String path, boolean encrypted)
			throws Exception {
		String fileName = path + "/" + buildConfigBakFile();
		if (Files.exists(Paths.get(fileName, ""),
				LinkOption.NOFOLLOW_LINKS)) {
			InputStream fileIn = null;
			InputStream in = null;
			fileIn = new FileInputStream(fileName);
			if (encrypted)
				in = AESFile.decryptInputStream(fileIn, getKey());
			else
				in = fileIn;
			try {
				XMLMapper.updateFromXMLStream(in, this);
			} catch (Exception ex) {
				LogManager.logger.getLog()
						.severe("Failed to load Configfile: " + fileName);
				throw ex;
			} finally {
				in.close();
				fileIn.close();
			}
			return true;
		}
		return false;
	}

	/**
	 * Example: if currentVersion is 3 and the loaded file held 2, the file is saved and now
	 * carries 3. If the versions are equal or the stored one is newer, nothing is written.
	 */
	synchronized public void update(String path, boolean newTimestamp,
			boolean bak) throws Exception {
		if (currentVersion() > version)
			save(path, newTimestamp, bak); // save and set version to
											// currentVersion
	}

	/**
	 * Here the backup is a copy of the existing main file taken before it is overwritten, so
	 * ".ori" holds the previous contents. No copy is made when the main file does not exist yet.
	 */
	synchronized public void save(String path, boolean newTimestamp, boolean bak)
			throws Exception {
		// writes unencrypted
		version = currentVersion();
		String fileName = path + "/" + buildConfigFile();
		String bakFileName = path + "/" + buildConfigBakFile();

		if (newTimestamp)
			updateTimestamp();

		inSerialize = true;
		if (bak && FileUtils.exists(fileName))
			FileUtils.copy(fileName, bakFileName, true);
		XMLMapper.toXMLFile(this, fileName);
		inSerialize = false;
	}

	synchronized public void save(String path, boolean encrypted,
			boolean newTimestamp, boolean bak) throws Exception {

		version = currentVersion();
		if (newTimestamp)
			updateTimestamp();
		String fileName = path + "/" + buildConfigFile();
		String bakFileName = path + "/" + buildConfigBakFile();

		OutputStream bakOut = null;
		// Opening the stream truncates the main file before any XML is written. In this variant
		// the backup receives the same new contents, not the previous file.
		FileOutputStream fileOut = new FileOutputStream(fileName);
		FileOutputStream bakfileOut = null;

		OutputStream out;

		if (encrypted)
			out = AESFile.encryptOutputStream(fileOut, getKey());
		else
			out = fileOut;

		if (bak) {
			bakfileOut = new FileOutputStream(bakFileName);
			if (encrypted)
				bakOut = AESFile.encryptOutputStream(bakfileOut, getKey());
			else
				bakOut = bakfileOut;
		}
		inSerialize = true;

		XMLMapper.toXMLStream(this, out);
		if (bak)
			XMLMapper.toXMLStream(this, bakOut);

		inSerialize = false;

		// Only the plain-file streams are synced to disk. A failed sync is logged as a warning and
		// the close still goes ahead.
		if (encrypted) {
			out.flush();
			out.close();
		} else {
			fileOut.flush();
			// !!! flush to OS isn't enough, sync to disk
			try {
				fileOut.getFD().sync();
			} catch (Exception ex) {
				LogManager.logger.getLog().warning("sync to disk failed");
			}
			fileOut.close();

		}
		if (bak) {
			if (encrypted) {
				bakOut.flush();
				bakOut.close();
			} else {
				bakfileOut.flush();
				// !!! flush to OS isn't enough, sync to disk
				try {
					bakfileOut.getFD().sync();
				} catch (Exception ex) {
					LogManager.logger.getLog()
							.warning("sync to disk failed");
				}
				bakfileOut.close();
			}

		}

	}

	/**
	 * Example: "UserConfig" gives "UserConfig.xml". "Config" is found at 4, so "User" is
	 * lowercased, giving "userConfig.xml". If the name starts with "Config" or lacks it, only the
	 * first character is lowercased, for example "AppSettings" gives "appSettings.xml".
	 */
	protected String buildConfigFile() {
		// UserConfig -> userConfig.xml
		String fileName = this.getClass().getSimpleName() + ".xml";
		int inx = fileName.indexOf("Config");
		if (inx <= 0)
			inx = 1;
		fileName = fileName.substring(0, inx).toLowerCase()
				+ fileName.substring(inx);
		return fileName;
	}

	/**
	 * Uses the same lowercasing rule as buildConfigFile, with the ".ori" suffix, for example
	 * "userConfig.ori".
	 */
	protected String buildConfigBakFile() {
		String fileName = this.getClass().getSimpleName() + ".ori";
		int inx = fileName.indexOf("Config");
		if (inx <= 0)
			inx = 1;
		fileName = fileName.substring(0, inx).toLowerCase()
				+ fileName.substring(inx);
		return fileName;
	}

	/**
	 * Holds the version read from the file, or the one written by the last save. update compares
	 * it with currentVersion.
	 */
	protected int version;

	synchronized public int getVersion() {
		return version;
	}

	synchronized public void setVersion(int value) {
		this.version = value;
	}
}
