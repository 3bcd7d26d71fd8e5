/*
 * Caches the reverse-DNS name and geoip JSON for one IP; name starts as the IP itself. resolve
 * sends a PTR query through dnsjava and falls back to getCanonicalHostName when there is no answer
 * or the answer is the IP. It sets resolved to true even after an exception, and in that case name
 * keeps its previous value.
 */
package ros;

import java.net.InetSocketAddress;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.xbill.DNS.DClass;
import org.xbill.DNS.ExtendedResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.ReverseMap;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class CDNSCacheEntry {
	public long lastUsed;
	public String name;
	public String ip;
	public boolean resolved = false;
	
	boolean isRunning = false;
	public JSONObject geoip = new JSONObject();
	private static Logger log = Logger.getLogger("CDNSCacheEntry");

	public CDNSCacheEntry(String ip) {

		this.lastUsed = System.currentTimeMillis();
		this.ip = ip;
		this.name = ip;
	}
	public String resolve() {
		try {
			Resolver res = new ExtendedResolver();
			Name rname = ReverseMap.fromAddress(ip);
			Message response = res.send(Message.newQuery(org.xbill.DNS.Record.newRecord(rname, Type.PTR, DClass.IN)));
			org.xbill.DNS.Record[] answers = response.getSectionArray(Section.ANSWER);
			// Fall back to the system resolver when the PTR lookup gives nothing useful
			if ((answers.length == 0) || (answers[0].rdataToString().equals(ip)))
				name = new InetSocketAddress(ip, 0).getAddress().getCanonicalHostName();
			else
				name = answers[0].rdataToString();
		} catch (Exception e) {
			log.debug(e);
		}
		resolved = true;
		return name;
	}

	public String toJSON() {
		// name and ip are quoted as strings, while geoip is embedded as a JSON object.
		return "{\"hostname\":" + JSONObject.quote(name) + ",\"ip\":" + JSONObject.quote(ip) + ",\"geoip\":" + geoip + "}";
	}
}
