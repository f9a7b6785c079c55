/*
 * Tests LicenseKeyList lookups and removals over a mix of key types, how a current product
 * extension keeps a run-out flat product active, and LicenseInfo's support check. Keys are built
 * from params with generateKey, reusing the productKey, productParams and plus helpers from
 * LicenseKeyTest.
 */
package components.base.license;

import static components.base.license.LicenseKeyTest.plus;
import static components.base.license.LicenseKeyTest.productKey;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.base.license.params.DemoKeyParams;
import components.base.license.params.ProductExtensionKeyParams;
import components.base.license.params.SupportKeyParams;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

import org.junit.jupiter.api.Test;

public class LicenseKeyListTest {

	/**
	 * A 30-day demo key starting today with a random agent id, so each call yields a different
	 * key.
	 */
	static LicenseKey demoKey(ProductTypes product) throws Exception {
		DemoKeyParams p = new DemoKeyParams();
		p.setProductType(product);
		p.setRuntimeUnitLicense(RuntimeUnits.Days);
		p.setRuntimeLicense(30);
		p.setActivationDate(new Date());
		p.setAgentId(UUID.randomUUID().toString());
		LicenseKey lk = new LicenseKey();
		lk.setParams(p);
		lk.generateKey();
		return lk;
	}

	static LicenseKey extensionKey(Date licenseDate, int months) throws Exception {
		ProductExtensionKeyParams p = new ProductExtensionKeyParams();
		// The extension params are filled through productParams, so they are a ProductKeyParams
		// subtype; the extension always names SCAgentFlat.
		LicenseKeyTest.productParams(p, ProductTypes.SCAgentFlat, licenseDate, RuntimeUnits.Months, months);
		LicenseKey lk = new LicenseKey();
		lk.setParams(p);
		lk.generateKey();
		return lk;
	}

	@Test
	public void findAndRemove() throws Exception {
		LicenseKey product = productKey(ProductTypes.SCServer, new Date(), RuntimeUnits.Months, 12);
		product.setLicenseId(1);
		LicenseKey agentDemo = demoKey(ProductTypes.SCAgent);
		LicenseKey serverDemo = demoKey(ProductTypes.SCServer);
		SupportKeyParams sp = new SupportKeyParams();
		sp.setLicenseDate(new Date());
		sp.setRuntimeUnitSupport(RuntimeUnits.Months);
		LicenseKey support = new LicenseKey();
		support.setParams(sp);
		support.setBaseLicenseId(1);
		support.generateKey();
		// The activation key is set up with only its type and base id, and the clear key with only
		// its key string; neither is generated.
		LicenseKey activation = new LicenseKey(LicenseKeyTypes.ActivationKey);
		activation.setBaseLicenseId(1);
		LicenseKey clear = new LicenseKey();
		clear.setLicenseKey(LicenseKey.clearLicensesKey);

		LicenseKeyList list = new LicenseKeyList();
		list.addAll(Arrays.asList(product, agentDemo, serverDemo, support, activation, clear));

		assertSame(product, list.getById(1));
		assertNull(list.getById(2));
		// Lower-cased copies of generated keys, which are upper case, are still found, so key
		// lookups ignore case.
		assertSame(support, list.getByKey(support.getLicenseKey().toLowerCase()));
		assertTrue(list.containsKey(product.getLicenseKey().toLowerCase()));
		assertFalse(list.containsKey("no key"));
		// Results keep the order in which the keys were added.
		assertEquals(Arrays.asList(support, activation), list.getByBaseId(1));
		assertEquals(Arrays.asList(agentDemo, serverDemo), list.getByType(LicenseKeyTypes.DemoKey));
		assertEquals(Arrays.asList(serverDemo), list.getByTypeAndProduct(LicenseKeyTypes.DemoKey, ProductTypes.SCServer));
		assertEquals(Arrays.asList(support), list.getByTypeAndBaseId(LicenseKeyTypes.SupportKey, 1));
		assertTrue(list.hasClearKey());

		// Given a product, only that product's demo keys are removed. After the three calls that
		// follow, the support key is gone as well, leaving only the product key.
		list.removeDemoKeys(ProductTypes.SCServer);
		assertEquals(Arrays.asList(agentDemo), list.getByType(LicenseKeyTypes.DemoKey));
		list.removeDemoKeys();
		list.removeActivationKeys();
		list.removeClearKeys();
		assertEquals(Arrays.asList(product), list);
		list.removeAllKeys();
		assertTrue(list.isEmpty());
	}

	@Test
	public void flatProductIsKeptActiveByAnExtension() throws Exception {
		// Both products started three months ago with one month of runtime, so they ran out two
		// months ago; the extension with the same dates has ended too.
		LicenseKey flat = productKey(ProductTypes.SCServerFlat, plus(Calendar.MONTH, -3), RuntimeUnits.Months, 1);
		LicenseKey plain = productKey(ProductTypes.SCServer, plus(Calendar.MONTH, -3), RuntimeUnits.Months, 1);
		LicenseKey expiredExtension = extensionKey(plus(Calendar.MONTH, -3), 1);
		LicenseKeyList list = new LicenseKeyList();
		list.addAll(Arrays.asList(flat, plain, expiredExtension));

		assertFalse(list.isLicenseActive(flat));
		assertFalse(flat.isLicenseExtended());

		// A running 12-month extension makes the flat product active and marks it extended, which
		// also clears its runout flag. This happens even though the extension names SCAgentFlat
		// and the product names SCServerFlat. The plain SCServer key stays inactive.
		list.add(extensionKey(new Date(), 12));
		assertTrue(list.isLicenseActive(flat));
		assertTrue(flat.isLicenseExtended());
		assertFalse(flat.isLicenseRunout());
		assertFalse(list.isLicenseActive(plain));
		assertFalse(plain.isLicenseExtended());

		// This key is not in the list; it is active through its own runtime and is not marked
		// extended.
		LicenseKey running = productKey(ProductTypes.SCServerFlat, new Date(), RuntimeUnits.Months, 1);
		assertTrue(list.isLicenseActive(running));
		assertFalse(running.isLicenseExtended());
	}

	@Test
	public void licenseInfoHasSupport() {
		LicenseInfo info = new LicenseInfo();
		// Without a support end date, support counts as present; a date one day ahead keeps it,
		// and one day back removes it.
		assertTrue(info.isHasSupport());
		info.setSupportUntil(plus(Calendar.DAY_OF_YEAR, 1));
		assertTrue(info.isHasSupport());
		info.setSupportUntil(plus(Calendar.DAY_OF_YEAR, -1));
		assertFalse(info.isHasSupport());
	}
}
