/*
 * Wraps a non-null String, such as an id or IP held in the string maps of AwsS3Context, with
 * creation and last-use times. Equality and hashing use the string alone.
 */
package ros.cloud.aws.bean.caches;

import ros.cloud.aws.interfaces.CacheableItem;

/**
 * It implements the raw CacheableItem, so getValue is typed Object and callers must cast the
 * result back to String.
 */
public class CacheString implements CacheableItem
{
	public String value;
	public long createdOn;
	public long lastUse;

	public CacheString(String value)
	{
		if(value==null)
			throw new RuntimeException("CacheString.value cannot be null");
		this.value = value;
		this.createdOn = this.lastUse = System.currentTimeMillis();
	}

	@Override
	public Object getValue()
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
	public CacheString updateLastUse()
	{
		lastUse = System.currentTimeMillis();
		return this;
	}

	public boolean equals(Object o)
	{
		if(o==null)
			return false;
		if(!(o instanceof CacheString))
			return false;
		return value.equals(((CacheString) o).value);
	}

	public int hashCode()
	{
		return value.hashCode();
	}

}
