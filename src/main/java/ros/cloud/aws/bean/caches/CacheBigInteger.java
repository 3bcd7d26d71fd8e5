/*
 * Wraps a non-null BigInteger, as stored in the interface-to-virtual-IP map of AwsS3Context, with
 * creation and last-use times. Two wrappers are equal when their BigInteger values are equal,
 * whatever their timestamps.
 */
package ros.cloud.aws.bean.caches;

import java.math.BigInteger;

import ros.cloud.aws.interfaces.CacheableItem;

public class CacheBigInteger implements CacheableItem<BigInteger>
{
	public BigInteger value;
	public long createdOn;
	public long lastUse;

	public CacheBigInteger(BigInteger value)
	{
		// Rejecting null here lets equals and hashCode use value without a null check.
		if(value==null)
			throw new RuntimeException("CacheBigInteger.value cannot be null");
		this.value = value;
		this.createdOn = this.lastUse = System.currentTimeMillis();
	}

	@Override
	public BigInteger getValue()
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
	public CacheBigInteger updateLastUse()
	{
		lastUse = System.currentTimeMillis();
		// Returning this lets a caller mark the entry used and read it in one expression, e.g.
		// entry.updateLastUse().getValue().
		return this;
	}

	public boolean equals(Object o)
	{
		if(o==null)
			return false;
		if(!(o instanceof CacheBigInteger))
			return false;
		return value.equals(((CacheBigInteger) o).value);
	}

	public int hashCode()
	{
		return value.hashCode();
	}
}
