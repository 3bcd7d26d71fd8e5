/*
 * Records a login name with when it was first and last seen and, once update is called, the
 * address it was last seen at, and renders it as JSON or text.
 */
package ros;

import java.math.BigInteger;

import org.json.JSONObject;

public class CUserSeen extends CAttribSearch
{	String[] stringArray;
	
	public int getSource()
	{
		return source;
	}
	
	public String sourceText = "";
	public int source;
	
	public String getSourceText()
	{
		return sourceText;
	}

	public CUserSeen(String user, long firstSeen, long lastSeen, int source, String sourceText)
	{
		this.sourceText = sourceText;
		this.source = source;
		// Type 6 is also the key toJSON uses to fetch the attribute categories.
		this.attribType = 6;
		this.firstSeen = firstSeen;
		this.lastSeen = lastSeen;
		this.user = user;
		// Splitting on ___ turns user1___CORP into user1 and CORP; any other count of parts keeps
		// only the first with an empty domain, and a name of separators only, whose split is
		// empty, gives two empty strings.
		String[] s = user.split("___");
		if (s.length > 0)
		{	if (s.length == 2)
			{	stringArray = new String[]{s[0],s[1]};
			}else
			{	stringArray = new String[]{s[0],""};
			}
		}
		else
		{	stringArray = new String[]{"",""};
		}
	}
	
	/**
	 * ip is written only after update has set an address; attributes only when some are present.
	 */
	JSONObject toJSON(CCustomerData customerData)
	{	JSONObject jso = new JSONObject();
		if (currentIP != null)
		{	jso.put("ip", CROSUtils.inet_btoa(currentIP));
		}
		jso.put("firstseen",firstSeen);
		jso.put("lastseen", lastSeen);
		jso.put("name", stringArray[0]);
		jso.put("domain", stringArray[1]);
		jso.put("type", "user");
		
		if (attribs != null && attribs.length > 0)
		{	jso.put("attributes", toJSONTags(CCustomerData.categories.get(Integer.valueOf(6))));
		}
		
		return jso;
	}
	
	String user;

	public String getUserDomain()
	{	return stringArray[1];
	}

	public String getUserName()
	{	return stringArray[0];
	}

	public String getUser()
	{
		return user;
	}

	public long getFirstSeen()
	{
		return firstSeen;
	}

	public long getLastSeen()
	{
		return lastSeen;
	}

	public BigInteger getCurrentIP()
	{
		return currentIP;
	}

	long		firstSeen;
	public long		lastSeen;
	BigInteger	currentIP;

	public void update(long lastSeen, BigInteger currentIP)
	{
		this.lastSeen = lastSeen;
		this.currentIP = currentIP;
	}

	public String toString()
	{
		if (currentIP != null)
		{
			return user + ":" + CROSUtils.inet_btoa(currentIP) + ":"+ CROSUtils.getDateLong(firstSeen) + ":" + CROSUtils.getDateLong(lastSeen) + " userName:" + stringArray[0] + " userDomain:" + stringArray[1];
		} else
			return user + ":No IP Recorded:"+ CROSUtils.getDateLong(firstSeen) + ":" + CROSUtils.getDateLong(lastSeen) + " userName:" + stringArray[0] + " userDomain:" + stringArray[1];
	}
	// 4 hours
	public boolean tooOld(long now)
	{
		// 1000 * 3600 * 4 is 14,400,000 ms, which fits in an int; a record last seen longer ago
		// than that counts as stale.
		return now - lastSeen > 1000 * 3600 * 4;
	}
}
