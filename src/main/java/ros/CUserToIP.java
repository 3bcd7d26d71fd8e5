/*
 * Links a seen-user record to the time of one sighting and the source that reported it; its JSON
 * takes address, times and names from the linked record.
 */
package ros;

import org.json.JSONObject;

public class CUserToIP
{	CUserSeen seenuser;
	public long seentime, savetime;
	
	
	public String getSourceText()
	{
		return sourceText;
	}
	
	public String sourceText = "";
	

	public int getSource()
	{
		return source;
	}

	public CUserSeen getSeenuser()
	{
		return seenuser;
	}

	public long getSeentime()
	{
		return seentime;
	}

	public int source;

	public CUserToIP(CUserSeen user, long seentime, int source, String sourceText)
	{	this.sourceText = sourceText;
		this.seenuser = user;
		this.seentime = seentime;
		this.source = source;
	}
	
	boolean tooOld(long start)
	{
		// Age is measured from this sighting's seentime, not the user's lastSeen; 14,400,000 ms is
		// four hours.
		return start - seentime > (1000 * 3600 * 4);
	}

	JSONObject toJSON()
	{	JSONObject jso = new JSONObject();
		jso.put("ip", CROSUtils.inet_btoa(seenuser.currentIP));
		jso.put("firstseen",seenuser.firstSeen);
		jso.put("lastseen", seenuser.lastSeen);
		jso.put("name", seenuser.stringArray[0]);
		jso.put("domain", seenuser.stringArray[1]);
		jso.put("type", "userToIP");
		return jso;
	}

}
