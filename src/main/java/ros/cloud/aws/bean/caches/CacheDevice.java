/*
 * Wraps a non-null CDevice, as stored in the device lookup maps of AwsS3Context, with creation and
 * last-use times. Equality and hashing defer to the CDevice's own equals and hashCode, so
 * timestamps play no part.
 */
package ros.cloud.aws.bean.caches;

import ros.CDevice;
import ros.cloud.aws.interfaces.CacheableItem;

public class CacheDevice implements CacheableItem<CDevice>
{
	public CDevice value;
	public long createdOn;
	public long lastUse;

	public String toString()
	{
		// Builds the text from the device's getIP and getName, giving "CacheDevice <ip> <name>".
		return "CacheDevice "+value.getIP() +" "+value.getName();
	}

	public CacheDevice(CDevice value)
	{
		if(value==null)
			throw new RuntimeException("CacheDevice.value cannot be null");
		this.value = value;
		this.createdOn = this.lastUse = System.currentTimeMillis();
	}

	@Override
	public CDevice getValue()
	{
		return value;
	}

	@Override
	public long getCreated()
	{
		return createdOn;
	}

	@Override
	public long lastUse()
	{
		return lastUse;
	}

	@Override
	public CacheDevice updateLastUse()
	{
		lastUse = System.currentTimeMillis();
		return this;
	}

	public boolean equals(Object o)
	{
		if(o==null)
			return false;
		if(!(o instanceof CacheDevice))
			return false;
		return value.equals(((CacheDevice) o).value);
	}

	public int hashCode()
	{
		return value.hashCode();
	}

}
