/*
 * Tests LicenseKey end to end: generating a key from each params type, decoding it and reading it
 * back through the matching values class, refusing altered keys, deriving end dates and activity
 * flags, and decoding in a separate JVM. Product, extension and support keys use the short format;
 * activation, MAC activation and demo keys use the long one. Dates are compared at day precision
 * through day, and expected end dates are built with plus or Calendar from the same start date, so
 * the tests do not depend on the time of day.
 */
package components.base.license;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.ForkedJvm;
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

import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class LicenseKeyTest {

	/**
	 * Four groups of 5 and one of 6 characters give 26 characters and 4 dashes, 30 in all. The
	 * long format has 6 + 8 × 5 + 6 = 52 characters and 9 dashes, 61 in all.
	 */
	static final String SHORT_FORMAT = "[A-Z0-9]{5}(-[A-Z0-9]{5}){3}-[A-Z0-9]{6}";
	static final String LONG_FORMAT = "[A-Z0-9]{6}(-[A-Z0-9]{5}){8}-[A-Z0-9]{6}";

	/**
	 * Null-safe; formats in the default time zone, so only the calendar day is compared.
	 */
	static String day(Date d) {
		return d == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(d);
	}

	/**
	 * The current time shifted by a calendar amount; for example, plus(MONTH, -3) is three months
	 * before now.
	 */
	static Date plus(int field, int amount) {
		Calendar c = Calendar.getInstance();
		c.add(field, amount);
		return c.getTime();
	}

	/**
	 * Fills any ProductKeyParams, including subclasses, with fixed values: 25 licences, dealer
	 * 10001 and 90 days of support. It returns p so it can be used inline.
	 */
	static ProductKeyParams productParams(ProductKeyParams p, ProductTypes product, Date licenseDate,
			RuntimeUnits unit, int runtime) {
		p.setNumberOfLicesenses(25);
		p.setProductType(product);
		p.setDealerNo(10001);
		p.setRuntimeUnitLicense(unit);
		p.setRuntimeLicense(runtime);
		p.setRuntimeUnitSupport(RuntimeUnits.Days);
		p.setRuntimeSupport(90);
		p.setLicenseDate(licenseDate);
		return p;
	}

	/** A product key made from parameters, with the key string set. */
	static LicenseKey productKey(ProductTypes product, Date licenseDate, RuntimeUnits unit, int runtime)
			throws Exception {
		LicenseKey lk = new LicenseKey();
		lk.setParams(productParams(new ProductKeyParams(), product, licenseDate, unit, runtime));
		lk.generateKey();
		return lk;
	}

	/**
	 * decodeKey throws on a key it refuses, so decode does too.
	 */
	static LicenseKey decode(String key) throws Exception {
		LicenseKey lk = new LicenseKey();
		lk.decodeKey(key);
		return lk;
	}

	@Test
	public void productKeyRoundTrip() throws Exception {
		Date licenseDate = plus(Calendar.DAY_OF_YEAR, -10);
		LicenseKey lk = new LicenseKey();
		// The licence id is set on the key, not in the params, and still comes back from decoding,
		// so the key string carries it.
		lk.setLicenseId(4711);
		lk.setParams(productParams(new ProductKeyParams(), ProductTypes.SCServer, licenseDate, RuntimeUnits.Months, 12));
		String key = lk.generateKey();
		assertTrue(key.matches(SHORT_FORMAT), key);

		ProductKeyValues v = new ProductKeyValues();
		LicenseKey decoded = decode(key);
		// setValues copies the decoded fields into the given values object.
		decoded.setValues(v);
		assertEquals(LicenseKeyTypes.ProductKey, decoded.getKeyType());
		assertEquals(LicenseKeyTypes.ProductKey, v.getKeyType());
		assertEquals(ProductTypes.SCServer, v.getProductType());
		assertEquals(25, v.getNumberOfLicesenses());
		assertEquals(10001, v.getDealerNo());
		assertEquals(4711, v.getLicenseId());
		assertEquals(RuntimeUnits.Months, v.getRuntimeUnitLicense());
		assertEquals(12, v.getRuntimeLicense());
		assertEquals(RuntimeUnits.Days, v.getRuntimeUnitSupport());
		assertEquals(90, v.getRuntimeSupport());
		assertEquals(day(licenseDate), day(v.getLicenseDate()));
		Calendar until = Calendar.getInstance();
		until.setTime(licenseDate);
		// The licence ends 12 months after the licence date; support ends 90 days after it.
		until.add(Calendar.MONTH, 12);
		assertEquals(day(until.getTime()), day(v.getLicenseValidUntil()));
		until.setTime(licenseDate);
		until.add(Calendar.DAY_OF_YEAR, 90);
		assertEquals(day(until.getTime()), day(v.getSupportValidUntil()));
	}

	@Test
	public void productExtensionKeyRoundTrip() throws Exception {
		Date licenseDate = plus(Calendar.DAY_OF_YEAR, -3);
		ProductExtensionKeyParams p = new ProductExtensionKeyParams();
		productParams(p, ProductTypes.SCAgentFlat, licenseDate, RuntimeUnits.Days, 100);
		LicenseKey lk = new LicenseKey();
		lk.setBaseLicenseId(321);
		lk.setParams(p);
		String key = lk.generateKey();
		assertTrue(key.matches(SHORT_FORMAT), key);

		ProductExtensionKeyValues v = new ProductExtensionKeyValues();
		decode(key).setValues(v);
		assertEquals(LicenseKeyTypes.ProductExtensionKey, v.getKeyType());
		assertEquals(ProductTypes.SCAgentFlat, v.getProductType());
		assertEquals(10001, v.getDealerNo());
		assertEquals(321, v.getBaseLicenseId());
		assertEquals(RuntimeUnits.Days, v.getRuntimeUnitLicense());
		assertEquals(100, v.getRuntimeLicense());
		assertEquals(90, v.getRuntimeSupport());
		assertEquals(day(licenseDate), day(v.getLicenseDate()));
		// Licence date 3 days ago plus 100 days gives an end 97 days from today.
		assertEquals(day(plus(Calendar.DAY_OF_YEAR, 97)), day(v.getLicenseValidUntil()));
	}

	@Test
	public void supportKeyRoundTrip() throws Exception {
		Date licenseDate = plus(Calendar.DAY_OF_YEAR, -1);
		SupportKeyParams p = new SupportKeyParams();
		p.setNumberOfLicesenses(7);
		p.setLicenseDate(licenseDate);
		p.setRuntimeUnitSupport(RuntimeUnits.Months);
		p.setRuntimeSupport(24);
		LicenseKey lk = new LicenseKey();
		// The base licence id set on the key survives decoding.
		lk.setBaseLicenseId(99);
		lk.setParams(p);
		String key = lk.generateKey();
		assertTrue(key.matches(SHORT_FORMAT), key);

		SupportKeyValues v = new SupportKeyValues();
		LicenseKey decoded = decode(key);
		decoded.setValues(v);
		assertEquals(LicenseKeyTypes.SupportKey, v.getKeyType());
		assertEquals(7, v.getNumberOfLicesenses());
		assertEquals(99, v.getBaseLicenseId());
		assertEquals(RuntimeUnits.Months, v.getRuntimeUnitSupport());
		assertEquals(24, v.getRuntimeSupport());
		assertEquals(day(licenseDate), day(v.getLicenseDate()));
		Calendar until = Calendar.getInstance();
		until.setTime(licenseDate);
		until.add(Calendar.MONTH, 24);
		// Support runs 24 months from the licence date.
		assertEquals(day(until.getTime()), day(v.getSupportValidUntil()));
		// a support key carries no licence end
		assertNull(decoded.getLicenseUntil());
	}

	@Test
	public void activationKeyRoundTrip() throws Exception {
		String agentId = UUID.randomUUID().toString();
		Date activationDate = plus(Calendar.DAY_OF_YEAR, -20);
		ActivationKeyParams p = new ActivationKeyParams();
		p.setNumberOfLicesenses(3);
		p.setActivationDate(activationDate);
		p.setAgentId(agentId);
		LicenseKey lk = new LicenseKey();
		lk.setBaseLicenseId(17);
		lk.setParams(p);
		String key = lk.generateKey();
		assertTrue(key.matches(LONG_FORMAT), key);

		ActivationKeyValues v = new ActivationKeyValues();
		decode(key).setValues(v);
		assertEquals(LicenseKeyTypes.ActivationKey, v.getKeyType());
		assertEquals(agentId, v.getAgentId());
		assertEquals(3, v.getNumberOfLicesenses());
		assertEquals(17, v.getBaseLicenseId());
		assertEquals(day(activationDate), day(v.getActivationDate()));
	}

	@Test
	public void macActivationKeyRoundTrip() throws Exception {
		String agentId = UUID.randomUUID().toString();
		Date activationDate = plus(Calendar.DAY_OF_YEAR, -2);
		MacActivationKeyParams p = new MacActivationKeyParams();
		p.setNumberOfLicesenses(4);
		p.setActivationDate(activationDate);
		LicenseKey lk = new LicenseKey();
		lk.setParams(p);
		// The agent id and the runtime are set on the key itself rather than in the params, and
		// decoding still returns them.
		lk.setAgentId(agentId);
		lk.setRuntimeLicense(30);
		lk.setRuntimeUnitLicense(RuntimeUnits.Days);
		String key = lk.generateKey();
		assertTrue(key.matches(LONG_FORMAT), key);

		MacActivationKeyValues v = new MacActivationKeyValues();
		decode(key).setValues(v);
		assertEquals(LicenseKeyTypes.MacActivationKey, v.getKeyType());
		assertEquals(agentId, v.getAgentId());
		assertEquals(4, v.getNumberOfLicesenses());
		assertEquals(30, v.getRuntimeLicense());
		assertEquals(day(activationDate), day(v.getActivationDate()));
		// Activation 2 days ago plus 30 days gives an end 28 days from today.
		assertEquals(day(plus(Calendar.DAY_OF_YEAR, 28)), day(v.getActivationValidUntil()));
	}

	@Test
	public void demoKeyRoundTrip() throws Exception {
		String agentId = UUID.randomUUID().toString();
		Date activationDate = new Date();
		DemoKeyParams p = new DemoKeyParams();
		p.setNumberOfLicesenses(2);
		p.setProductType(ProductTypes.SCAgent);
		p.setDealerNo(55);
		p.setRuntimeUnitLicense(RuntimeUnits.Days);
		p.setRuntimeLicense(30);
		p.setActivationDate(activationDate);
		p.setAgentId(agentId);
		LicenseKey lk = new LicenseKey();
		lk.setParams(p);
		String key = lk.generateKey();
		assertTrue(key.matches(LONG_FORMAT), key);

		DemoKeyValues v = new DemoKeyValues();
		LicenseKey decoded = decode(key);
		decoded.setValues(v);
		assertEquals(LicenseKeyTypes.DemoKey, v.getKeyType());
		assertEquals(ProductTypes.SCAgent, v.getProductType());
		assertEquals(agentId, v.getAgentId());
		assertEquals(2, v.getNumberOfLicesenses());
		assertEquals(55, v.getDealerNo());
		assertEquals(RuntimeUnits.Days, v.getRuntimeUnitLicense());
		assertEquals(30, v.getRuntimeLicense());
		assertEquals(day(activationDate), day(v.getActivationDate()));
		// Activation today plus 30 days gives the licence end.
		assertEquals(day(plus(Calendar.DAY_OF_YEAR, 30)), day(v.getLicenseValidUntil()));
		// a demo key's support ends with its licence
		assertEquals(day(decoded.getLicenseUntil()), day(decoded.getSupportUntil()));
	}

	@Test
	public void damagedKeyIsRefused() throws Exception {
		String key = productKey(ProductTypes.SCServer, new Date(), RuntimeUnits.Months, 12).getLicenseKey();
		// Changes the first character, one inside the second group and the last one. 'A' becomes
		// 'B' and any other char becomes 'A', so the key always differs, and each variant must
		// fail with the same message.
		for (int i : new int[] { 0, 7, key.length() - 1 }) {
			char c = key.charAt(i) == 'A' ? 'B' : 'A';
			String damaged = key.substring(0, i) + c + key.substring(i + 1);
			Exception ex = assertThrows(Exception.class, () -> decode(damaged));
			assertEquals("Invalid License Key", ex.getMessage());
		}
		// Dropping the first group and its dash also fails; the message is not checked there.
		String missingGroup = key.substring(6);
		assertThrows(Exception.class, () -> decode(missingGroup));
	}

	@Test
	public void endDatesAndActivity() throws Exception {
		// expired: licence date 3 months ago, 1 month runtime
		LicenseKey expired = productKey(ProductTypes.SCServer, plus(Calendar.MONTH, -3), RuntimeUnits.Months, 1);
		// Licence date 3 months ago plus 1 month gives an end 2 months ago.
		assertEquals(day(plus(Calendar.MONTH, -2)), day(expired.getLicenseUntil()));
		assertFalse(expired.isLicenseActive());
		assertTrue(expired.isLicenseRunout());
		// Marking the key extended clears the runout flag but does not make it active.
		expired.setLicenseExtended(true);
		assertFalse(expired.isLicenseRunout());
		// support of 90 days from 3 months ago has ended too
		assertFalse(expired.isSupportActive());

		LicenseKey running = productKey(ProductTypes.SCServer, new Date(), RuntimeUnits.Days, 10);
		assertTrue(running.isLicenseActive());
		assertTrue(running.isSupportActive());
		assertFalse(running.isLicenseRunout());
		// The invalid flag turns off both licence and support activity; after it is reset,
		// deactivateKey turns them off as well.
		running.setInvalid(true);
		assertFalse(running.isLicenseActive());
		assertFalse(running.isSupportActive());
		running.setInvalid(false);
		running.deactivateKey();
		assertTrue(running.isDeactivated());
		assertFalse(running.isLicenseActive());
		assertFalse(running.isSupportActive());

		// no end: runtime 0, and any SCAgent product key
		LicenseKey unlimited = productKey(ProductTypes.SCServer, plus(Calendar.YEAR, -5), RuntimeUnits.Months, 0);
		assertNull(unlimited.getLicenseUntil());
		assertTrue(unlimited.isLicenseActive());
		LicenseKey agent = productKey(ProductTypes.SCAgent, plus(Calendar.YEAR, -5), RuntimeUnits.Months, 1);
		assertNull(agent.getLicenseUntil());
		assertTrue(agent.isLicenseActive());
		assertFalse(agent.isLicenseRunout());
	}

	/** Decodes the key given as argument and prints its values. */
	public static class DecodeMain {
		/**
		 * Runs in a fresh JVM. It decodes args[0] as a product key and prints its product type,
		 * its licence count and its licence day.
		 */
		public static void main(String[] args) throws Exception {
			ProductKeyValues v = new ProductKeyValues();
			decode(args[0]).setValues(v);
			System.out.println(v.getProductType() + " " + v.getNumberOfLicesenses() + " " + day(v.getLicenseDate()));
		}
	}

	@Test
	public void productKeyDecodesInAnotherJvm(@TempDir Path dir) throws Exception {
		Date licenseDate = new Date();
		LicenseKey lk = productKey(ProductTypes.SCServerFlat, licenseDate, RuntimeUnits.Months, 6);
		// The forked JVM shares no static state with this one, so the decode it performs depends
		// only on the key string.
		String out = ForkedJvm.run(dir, DecodeMain.class, lk.getLicenseKey());
		assertEquals("SCServerFlat 25 " + day(licenseDate), out.trim());
		// and the same parameters give the same key
		assertEquals(lk.getLicenseKey(),
				productKey(ProductTypes.SCServerFlat, licenseDate, RuntimeUnits.Months, 6).getLicenseKey());
		// Changing only the runtime from 6 to 7 months yields a different key.
		assertNotEquals(lk.getLicenseKey(),
				productKey(ProductTypes.SCServerFlat, licenseDate, RuntimeUnits.Months, 7).getLicenseKey());
	}
}
