/*
 * Wraps a non-null BigDecimal with creation and last-use timestamps for cache use. Equality and
 * hashing follow the wrapped value only and ignore both timestamps.
 */
package ros.cloud.aws.bean.caches;

import java.math.BigDecimal;

import ros.cloud.aws.interfaces.CacheableItem;

public class CacheBigDecimal implements CacheableItem<BigDecimal>
{
	public BigDecimal value;
	public long createdOn;
	public long lastUse;

	public CacheBigDecimal(BigDecimal value)
	{
		if(value==null)
			throw new RuntimeException("CacheBigDecimal.value cannot be null");
		this.value = value;
		// Both timestamps start equal, and only updateLastUse advances lastUse afterwards.
		this.createdOn = this.lastUse = System.currentTimeMillis();
	}

	@Override
	public BigDecimal getValue()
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
	public CacheBigDecimal updateLastUse()
	{
		lastUse = System.currentTimeMillis();
		return this;
	}

	public boolean equals(Object o)
	{
		if(o==null)
			return false;
		if(!(o instanceof CacheBigDecimal))
			return false;
		// BigDecimal.equals also compares scale, so wrappers of 1.0 and 1.00 are not equal.
		return value.equals(((CacheBigDecimal) o).value);
	}

	public int hashCode()
	{
		return value.hashCode();
	}
}
