/*
 * Holds an instance's license and support end dates, license type and a validity flag, each read
 * and written through methods synchronized on the instance so that threads see consistent values.
 */
package components.base.license;

import java.util.Date;

/**********************************************************
 * Used to store extra information regarding the license 
 * rights of an instance. 
 */

public class LicenseInfo
{
	private Date licenseUntil;
	
	private Date supportUntil;
	
	private String licenseType;
	
	private boolean licenseValid;
	
	public synchronized Date getLicenseUntil()
	{
		return licenseUntil;
	}
	public synchronized void setLicenseUntil(Date licenseUntil)
	{
		this.licenseUntil = licenseUntil;
	}
	public synchronized Date getSupportUntil()
	{
		return supportUntil;
	}
	public synchronized void setSupportUntil(Date supportUntil)
	{
		this.supportUntil = supportUntil;
	}
	public synchronized String getLicenseType()
	{
		return licenseType;
	}
	public synchronized void setLicenseType(String licenseType)
	{
		this.licenseType = licenseType;
	}
	public synchronized boolean isLicenseValid()
	{
		return licenseValid;
	}
	public synchronized void setLicenseValid(boolean licenseValid)
	{
		this.licenseValid = licenseValid;
	}
	
	/**
	 * Support counts as present when no end date is set, or when the end date lies after the
	 * current time; a date equal to or before now gives false.
	 */
	public synchronized boolean isHasSupport()
	{
		boolean isValid = false;
		
		if(supportUntil != null)
		{
			if(supportUntil.after(new Date()))
			{
				isValid = true;
			}
		}
		else
		{
			isValid = true;
		}

		return isValid;
	}	
}
