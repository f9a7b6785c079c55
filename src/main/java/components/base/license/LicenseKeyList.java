package components.base.license;

import java.util.ArrayList;

/**
 * Represents a collection of LicenseKey objects. Contains only utility and
 * convenience methods.
 */
@SuppressWarnings("serial")
public class LicenseKeyList extends ArrayList<LicenseKey>
{	
	/**
	 * Return the license key with the corresponding id. Returns a reference
	 * to the actual object instead of new object. Null if no such object found.
	 * 
	 * @param licenseId
	 * @return a references to the license key (if found), else null
	 */
	public LicenseKey getById(int licenseId)
	{
		// This is a linear scan. If ids repeat, the first match in list order wins.
		for (LicenseKey license : this)
		{
			if( license.getLicenseId() == licenseId )
			{
				return license;
			}
		}
		
		return null;
	}

	
	/**
	 * Return the license key with the corresponding key string. Returns a 
	 * reference to the actual object instead of new object. Null if no such 
	 * object found.
	 * 
	 * @param licenseKey
	 * @return a references to the license key (if found), else null.
	 */
	public LicenseKey getByKey(String licenseKey)
	{
		// Matching ignores case. A null argument never matches, so it returns null.
		for (LicenseKey license : this)
		{
			if( license.getLicenseKey().equalsIgnoreCase(licenseKey) )
			{
				return license;
			}
		}
		
		return null;
	}


	/**
	 * Checks whether a key with the given key string (ignoring case) exists.
	 * 
	 * @param licenseKey
	 * @return true if such a key is found, else false.
	 */
	public boolean containsKey(String licenseKey)
	{
		for (LicenseKey license : this)
		{
			if( license.getLicenseKey().equalsIgnoreCase(licenseKey) )
			{
				return true;
			}
		}
		
		return false;
	}

	
	/**
	 * Return a list of 0 or more keys with the provided baseLicenseId.
	 * 
	 * @param baseLicenseId
	 * @return LicenseKeyList with 0 or more entries.
	 */
	public LicenseKeyList getByBaseId(int baseLicenseId)
	{
		// The new list holds the same LicenseKey objects, so changes made through it also show in
		// this list.
		LicenseKeyList resultList = new LicenseKeyList(); 
		
		for (LicenseKey license : this)
		{
			if( license.getBaseLicenseId() == baseLicenseId )
			{
				resultList.add(license);
			}
		}
		
		return resultList;
	}
	
	
	/**
	 * Return a list of keys with the specified key type.
	 * 
	 * @param keyType
	 * @return LicenseKeyList of keys with the specified type
	 */
	public LicenseKeyList getByType(LicenseKeyTypes keyType)
	{
		LicenseKeyList resultList = new LicenseKeyList(); 
		
		for (LicenseKey license : this)
		{
			if( license.getKeyType() == keyType )
			{
				resultList.add(license);
			}
		}
		
		return resultList;
	}
	
	
	/**
	 * Return a list of keys with the specified product and key type.
	 * 
	 * @param keyType
	 * @param productType
	 * @return LicenseKeyList of keys with the specified type
	 */
	public LicenseKeyList getByTypeAndProduct(LicenseKeyTypes keyType, ProductTypes productType)
	{
		LicenseKeyList resultList = new LicenseKeyList(); 
		
		for (LicenseKey license : this)
		{
			if( license.getKeyType() == keyType && license.getProductType() == productType )
			{
				resultList.add(license);
			}
		}
		
		return resultList;
	}
	
	
	/**
	 * Return a list of 0 or more keys with the provided baseLicenseId and 
	 * the provided keyType
	 * 
	 * @param keyType
	 * @param baseLicenseId
	 * @return LicenseKeyList with 0 or more entries.
	 */
	public LicenseKeyList getByTypeAndBaseId(LicenseKeyTypes keyType, int baseLicenseId)
	{
		LicenseKeyList resultList = new LicenseKeyList(); 
		
		for (LicenseKey license : this)
		{
			if( license.getBaseLicenseId() == baseLicenseId )
			{
				if( license.getKeyType() == keyType )
					resultList.add(license);
			}
		}
		
		return resultList;
	}

	
	/**
	 * Return a list of 0 or more keys with the provided licenseId and 
	 * the provided keyType
	 * 
	 * @param keyType
	 * @param licenseId
	 * @return LicenseKeyList with 0 or more entries.
	 */
	public LicenseKeyList getByTypeAndId(LicenseKeyTypes keyType, int licenseId)
	{
		LicenseKeyList resultList = new LicenseKeyList(); 
		
		for (LicenseKey license : this)
		{
			if( license.getLicenseId() == licenseId )
			{
				if( license.getKeyType() == keyType )
					resultList.add(license);
			}
		}
		
		return resultList;
	}
	
	
	/**
	 * Marks all license keys invalid.
	 */
	public void setAllInvalid()
	{
		// Iterates over a snapshot array of the current elements.
		for( LicenseKey key : toArray(new LicenseKey[this.size()]) )
		{
			key.setInvalid(true);
		}
	}

	
	/**
	 * Marks all license keys valid.
	 */
	public void setAllValid()
	{
		for( LicenseKey key : toArray(new LicenseKey[this.size()]) )
		{
			key.setInvalid(false);
		}
	}
		
		
	/**
	 * Remove all demo keys.
	 */
	public void removeDemoKeys()
	{
		// getByType builds a separate list, so removing from this one does not disturb the loop.
		// The array is sized by a first call and filled by a second.
		LicenseKey[] demoKeys = new LicenseKey[getByType(LicenseKeyTypes.DemoKey).size()]; 
		
		for( LicenseKey key : getByType(LicenseKeyTypes.DemoKey).toArray(demoKeys) )
		{
			// ArrayList.remove(Object) removes the first element equal to key on each call.
			remove(key);
		}	
	}


	/**
	 * Removes all keys.
	 */
	public void removeAllKeys()
	{
		// Iterating over a copy lets remove() run without the list's own iterator throwing
		// ConcurrentModificationException.
		for( LicenseKey key : toArray(new LicenseKey[this.size()]) )
		{
			remove(key);
		}
	}
	
	
	/**
	 * Remove all clear keys (all-zero key string).
	 */
	public void removeClearKeys()
	{
		for( LicenseKey key : toArray(new LicenseKey[this.size()]) )
		{
			// This is an exact, case-sensitive match, unlike getByKey. Every matching entry is
			// removed.
			if( key.getLicenseKey().equals("00000-00000-00000-00000-000000") )
				remove(key);
		}
	}
	
	
	/**
	 * Finds a clear key (all-zero key string).
	 * 
	 * @return true if clear key is found, else false
	 */
	public boolean hasClearKey()
	{
		for( LicenseKey key : toArray(new LicenseKey[this.size()]) )
		{
			if( key.getLicenseKey().equals("00000-00000-00000-00000-000000") )
				return true;
		}
		
		return false;
	}


	/**
	 * Remove all demo keys for a certain product level.
	 */
	public void removeDemoKeys(ProductTypes productType)
	{
		LicenseKey[] demoKeys = new LicenseKey[getByType(LicenseKeyTypes.DemoKey).size()]; 
		
		for( LicenseKey key : getByType(LicenseKeyTypes.DemoKey).toArray(demoKeys) )
		{
			if( key.getProductType() == productType )
				remove(key);
		}
		
	}
		
	
	/**
	 * Remove all activation and support keys.
	 */
	public void removeActivationKeys()
	{
		// Support keys are removed too, in a second pass.
		LicenseKey[] activationKeys = new LicenseKey[getByType(LicenseKeyTypes.ActivationKey).size()]; 
		
		for( LicenseKey key : getByType(LicenseKeyTypes.ActivationKey).toArray(activationKeys) )
		{
			remove(key);
		}
		
		LicenseKey[] supportKeys = new LicenseKey[getByType(LicenseKeyTypes.SupportKey).size()]; 
		
		for( LicenseKey key : getByType(LicenseKeyTypes.SupportKey).toArray(supportKeys) )
		{
			remove(key);
		}
		
	}
	
	
	/**
	 * This method checks if the given license is active and/or 
	 * extended by another license.
	 * 
	 * @param lk the license key to check.
	 * @return true if license is active, else false
	 */
	public boolean isLicenseActive( LicenseKey lk )
	{
		boolean retVal = false;
		
		// The flag is cleared first so a true value left by an earlier call cannot remain.
		lk.setLicenseExtended(false);
		
		retVal = lk.isLicenseActive();
		
		// Only flat products can be kept active by an extension. Any active ProductExtensionKey in
		// the list counts, whatever its product or base id.
		if( retVal == false && ( lk.getProductType() == ProductTypes.SCAgentFlat || lk.getProductType() == ProductTypes.SCServerFlat ) )
		{
			for( LicenseKey extension : getByType(LicenseKeyTypes.ProductExtensionKey) )
			{
				retVal = extension.isLicenseActive();
				if( retVal == true )
					break;
			}

			// The flag ends up true only when lk itself is inactive and some extension is active.
			lk.setLicenseExtended(retVal);
		}

		return retVal;
	}
}
