/*
 * Turns syslog lines into flow, user-identity or event records by trying an ordered list of user
 * parser rules against each line. match takes the first rule whose pattern matches and, based on
 * the rule's type and how many fields it maps, calls createFlowRecord, createUserRecord or
 * createEventRecord. createFlowRecord finds the reporting device and fills a CFlowRecord from the
 * captured fields, with defaults where fields are absent. It also registers the IPs, users and
 * interfaces it sees, flags blacklisted endpoints, adds metadata and profiles the record. It then
 * hands the record to the device, together with a NAT-translated copy when NAT fields exist. The
 * rule list and a scratch string are instance state that every call shares.
 */
package ros;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.servers.CFlowRecord;
import ros.servers.CNetflow;

public class CSyslogParserDefaultRules {
    private static final Logger log = Logger.getLogger("CSyslogParserDefaultRules");

    /**
     * Rules in priority order: match stops at the first rule that matches. add appends
     * replacements at the end, so re-adding an existing id also moves that rule to the lowest
     * priority.
     */
    Vector<CSyslogMatcherUser> matchers = new Vector<CSyslogMatcherUser>();

    CCustomerData customerData;

    /**
     * Scratch string that createFlowRecord reuses for protocol names, interface names and event or
     * exit strings. Each use writes it before reading it, so no value is carried from one call to
     * the next.
     */
    String tempForFlowRecord;

    /**
     * customerData is the store for devices, IP addresses, users and events that the
     * record-building methods write into.
     */
    CSyslogParserDefaultRules(CCustomerData c) {
        customerData = c;
    }

    /**
     * Replaces at most one existing rule with the same id, then appends. For example, with rules
     * [7, 9, 12], adding a new 9 gives [7, 12, 9].
     */
    public void add(CSyslogMatcherUser matcher) {
        for (CSyslogMatcherUser amatcher : matchers)
            if (matcher.id == amatcher.id) {
                matchers.remove(amatcher);
                // Leaving the loop right after the removal means the for-each iterator is never
                // advanced over the changed Vector.
                break;
            }
        matchers.add(matcher);
    }

    /**
     * True when any whitelist entry matches this device and address. The blacklist checks in
     * createFlowRecord call this for both endpoints before raising an event.
     */
    private boolean whiteListHit(CDevice device,BigInteger ip) {
        // Stream & anyMatch for white-list lookup
        return CCustomerData.ros_2.whitelist.entrySet().stream().anyMatch(entry -> entry.getValue().match(device, ip));
    }

    /**
     * Returns true when some rule matched, even if no record was built. Returns false when no rule
     * matched or when an unexpected exception escaped the loop. Only the first matching rule acts,
     * so later rules never see a line that an earlier one claimed.
     */
    boolean match(BigInteger deviceIP, String string) {
        try {
            for (CSyslogMatcherUser amatcher : matchers) {
                if (amatcher.match(string)) {
                    // Counts the fields the rule maps: the key-value maps for type 3, the regex
                    // maps otherwise. Example: a type 0 rule with 2 syslog fields, 1 meta field
                    // and no int or num fields gives 2 + 1 + 0 + 0 = 3.
                    int metaCount =  (amatcher.matcher.type == 3
                                    ? amatcher.matcher.kvFieldMatcher.size() + amatcher.matcher.kvMetaFieldMatcher.size()
                                    : amatcher.matcher.syslogFieldMatcher.size() + amatcher.matcher.metaFieldMatcher.size()) 
                                + (amatcher.matcher.type == 3
                                    ? amatcher.matcher.kvMetaIntFieldMatcher.size()
                                    : amatcher.matcher.metaIntFieldMatcher.size())
                                + (amatcher.matcher.type == 3
                                    ? amatcher.matcher.kvMetaNumFieldMatcher.size()
                                    : amatcher.matcher.metaNumFieldMatcher.size());
                    // A rule that maps only one field, or none, builds no flow or user record,
                    // though the line still counts as matched.
                    if (metaCount > 1) {
                        if ((amatcher.matcher.type == 0) || (amatcher.matcher.type == 3)) {
                            try {
                                createFlowRecord(deviceIP, amatcher, System.currentTimeMillis());
                            } catch (Exception e) {
                                // Failures while building a record are stored on the rule itself,
                                // so a bad capture does not stop match from returning true.
                                amatcher.matcher.addRuntimeError(e.getClass().getSimpleName() + ": " + e.getMessage(), string);
                                log.warn(amatcher.id + " " + amatcher.matcher.name + " " + e + " value:" + string, e.fillInStackTrace());
                            }
                        } else if (amatcher.matcher.type == 1) {
                            try {
                                createUserRecord(deviceIP, System.currentTimeMillis(), amatcher);
                            } catch (Exception e) {
                                amatcher.matcher.addRuntimeError(e.getClass().getSimpleName() + ": " + e.getMessage(), string);
                            }
                        }
                    }
                    // Type 2 rules raise an event whatever metaCount is.
                    if (amatcher.matcher.type == 2) // creates events too
                        createEventRecord(amatcher);
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            // Reached only for exceptions outside the per-record try blocks, for example one
            // thrown by amatcher.match itself.
            log.warn(e, e.fillInStackTrace());
        }
        return false;
    }

    /**
     * Returns the live Vector, not a copy, so callers that change it change match's rule order.
     */
    public Vector<CSyslogMatcherUser> getMatchers() {
        return matchers;
    }

    /**
     * Linear scan; returns the first rule with this id, or null when none has it.
     */
    public CSyslogMatcherUser getMatcher(int id) {
        for (CSyslogMatcherUser matcher : matchers) {
            if (matcher.id == id)
                return matcher;
        }
        return null;
    }

    /**
     * Unlike add, this removes every rule with the id. Going through the explicit iterator lets
     * removal happen during the loop.
     */
    void remove(int id) {
        Iterator<CSyslogMatcherUser> itr=matchers.iterator();
        while(itr.hasNext()){
            CSyslogMatcherUser x=itr.next();
            if(x.getId()==id){itr.remove();}
        }
    }

    /**
     * Builds one flow record from the rule's captured fields and feeds it to the device. It runs
     * in a fixed order: defaults, addresses and ports, protocol, app, interfaces, firewall codes,
     * user, blacklist, counters, VLANs, metadata, profile, and finally NAT handling or plain
     * processing. Any parse failure throws out to match, which records it on the rule.
     */
    private void createFlowRecord(BigInteger srcIP, CSyslogMatcherUser m, long now) {
        CDevice d;

        // A device field in the message takes priority over the sending address, so relayed logs
        // are credited to the device they describe.
        if (m.hasField(CCustomerData.syslog_device))
            d = customerData.getDevice(CROSUtils.inet_atob(m.getFieldValue(CCustomerData.syslog_device)), 5, now); // source set to 5
        else
            d = customerData.getDevice(srcIP, 5, now); // source set to 5
        // Marks the device as a firewall-event source.
        d.syslog = true;    // set the device to syslog = we have fw events
        CIPAddress aip = null;

        // Create a flowrecord
        CFlowRecord flowRecordForward = new CFlowRecord();
        // flowSource 1 is also the index into the per-source counters updated in the NAT branch.
        flowRecordForward.flowSource = 1;
        // Protocol starts at 6 and is overwritten only by a protocol number or a protocol name
        // that is known.
        flowRecordForward.proto = 6; // Replace by syslog proto
        flowRecordForward.meta = new JSONObject();
        flowRecordForward.now = now;
        // Zero MACs stand for "unknown" until an address lookup below finds a last-seen L3 MAC.
        flowRecordForward.macsrc = 0L;
        flowRecordForward.macdst = 0L;
        // Set startime and duration
        if (m.hasField(CCustomerData.syslog_duration))
            flowRecordForward.duration = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_duration));
        else
            flowRecordForward.starttime = now - 1;
        // Start time is derived from duration, for example now = 50000 and duration 300 gives
        // 49700.
        flowRecordForward.starttime = now - flowRecordForward.duration;

        // Set the device
        flowRecordForward.device = d;

        // Extract the Netflow parts
        if (m.hasField(CCustomerData.syslog_nexthop))
            flowRecordForward.nexthop = CROSUtils.inet_atob(m.getFieldValue(CCustomerData.syslog_nexthop));
        if (m.hasField(CCustomerData.syslog_srcas))
            flowRecordForward.srcas = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_srcas));
        if (m.hasField(CCustomerData.syslog_dstas))
            flowRecordForward.dstas = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_dstas));
        if (m.hasField(CCustomerData.syslog_fpr))
            flowRecordForward.spare = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_fpr));
        // Byte count precedence: source bytes, then total bytes, then a default of 1000.
        if (m.hasField(CCustomerData.syslog_srcbytes))
            flowRecordForward.bytes = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_srcbytes));
        else if (m.hasField(CCustomerData.syslog_bytes))
            flowRecordForward.bytes = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_bytes));
        else
            flowRecordForward.bytes = 1000;
        // The plain source IP field wins over the combined IP-and-NAT-IP field; only one of the
        // two is used for the original source.
        if (m.hasField(CCustomerData.syslog_srcip)) {
            flowRecordForward.srcadd = CROSUtils.inet_atob(m.getFieldValue(CCustomerData.syslog_srcip));
            aip = customerData.addIPAddress(d.ip, flowRecordForward.inif, flowRecordForward.srcadd, now);
            aip.hasBeenSeenOn(flowRecordForward, flowRecordForward.user, flowRecordForward.domain, flowRecordForward.inif, aip.lastSeen, CCustomerData.ros_2.databaseManager);
            // A zero MAC from the address store leaves macsrc at its default of 0.
            if (aip.lastSeenL3MAC != 0)
                flowRecordForward.macsrc = aip.lastSeenL3MAC;
            // The plain port field wins over the combined port-and-NAT-port field.
            if (m.hasField(CCustomerData.syslog_srcport))
                flowRecordForward.srcport = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_srcport));
            else if (m.hasField(CCustomerData.syslog_srcportandnatsrcport))
                flowRecordForward.srcport = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_srcportandnatsrcport));
        } else if (m.hasField(CCustomerData.syslog_srcipandnatsrcip)) {
            flowRecordForward.srcadd = CROSUtils.inet_atob(m.getFieldValue(CCustomerData.syslog_srcipandnatsrcip));
            aip = customerData.addIPAddress(d.ip, flowRecordForward.inif, flowRecordForward.srcadd, now);
            aip.hasBeenSeenOn(flowRecordForward, flowRecordForward.user, flowRecordForward.domain, flowRecordForward.inif, aip.lastSeen, CCustomerData.ros_2.databaseManager);
            if (aip.lastSeenL3MAC != 0)
                flowRecordForward.macsrc = aip.lastSeenL3MAC;
            if (m.hasField(CCustomerData.syslog_srcport))
                flowRecordForward.srcport = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_srcport));
            else if (m.hasField(CCustomerData.syslog_srcportandnatsrcport))
                flowRecordForward.srcport = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_srcportandnatsrcport));
        }
        if (m.hasField(CCustomerData.syslog_dstip)) {
            flowRecordForward.dstadd = CROSUtils.inet_atob(m.getFieldValue(CCustomerData.syslog_dstip));
            aip = customerData.addIPAddress(d.ip, flowRecordForward.inif, flowRecordForward.dstadd, now);
            // Destination sightings are recorded without a user or domain, so users are only tied
            // to the source side here.
            aip.hasBeenSeenOn(flowRecordForward, "", "", flowRecordForward.inif, aip.lastSeen, CCustomerData.ros_2.databaseManager);
            if (aip.lastSeenL3MAC != 0)
                flowRecordForward.macdst = aip.lastSeenL3MAC;
            if (m.hasField(CCustomerData.syslog_dstport))
                flowRecordForward.dstport = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_dstport));
            else if (m.hasField(CCustomerData.syslog_dstportandnatdstport))
                flowRecordForward.dstport = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_dstportandnatdstport));
        } else if (m.hasField(CCustomerData.syslog_dstipandnatdstip)) {
            flowRecordForward.dstadd = CROSUtils.inet_atob(m.getFieldValue(CCustomerData.syslog_dstipandnatdstip));
            aip = customerData.addIPAddress(d.ip, flowRecordForward.inif, flowRecordForward.dstadd, now);
            aip.hasBeenSeenOn(flowRecordForward, "", "", flowRecordForward.inif, aip.lastSeen, CCustomerData.ros_2.databaseManager);
            if (aip.lastSeenL3MAC != 0)
                flowRecordForward.macdst = aip.lastSeenL3MAC;
            if (m.hasField(CCustomerData.syslog_dstport))
                flowRecordForward.dstport = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_dstport));
            else if (m.hasField(CCustomerData.syslog_dstportandnatdstport))
                flowRecordForward.dstport = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_dstportandnatdstport));
        }
        // A numeric protocol wins; a name is upper-cased before lookup, so "tcp" and "TCP" resolve
        // the same way.
        if (m.hasField(CCustomerData.syslog_protonum))
            flowRecordForward.proto = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_protonum));
        else if (m.hasField(CCustomerData.syslog_protoname)) {
            tempForFlowRecord = m.getFieldValue(CCustomerData.syslog_protoname).toUpperCase();
            // Names missing from the table leave proto at its current value.
            if (CROSUtils.protocolNumbers.containsKey(tempForFlowRecord))
                flowRecordForward.proto = CROSUtils.protocolNumbers.get(tempForFlowRecord);

        }
        // Get the appid
        if (m.hasField(CCustomerData.syslog_appname))
            flowRecordForward.appid = ROS.customerData.addFWEventToAppid(m.getFieldValue(CCustomerData.syslog_appname));
        else
            flowRecordForward.appid = d.getAppID(flowRecordForward);

        // Get interfaces
        if (m.hasField(CCustomerData.syslog_srcint) ) {
            tempForFlowRecord = m.getFieldValue(CCustomerData.syslog_srcint);
            // Interfaces are keyed by the hash of their name, so the same name always maps to the
            // same interface object on this device.
            CInterface inter = d.getInterface(tempForFlowRecord.hashCode());
            // A manually named interface keeps its name; otherwise the name from the log is
            // applied.
            if(!inter.manualname){
            inter.setIfName(tempForFlowRecord, true);
        }
            flowRecordForward.inif = inter.ifindex;
        }
        if (m.hasField(CCustomerData.syslog_dstint)) {
            tempForFlowRecord = m.getFieldValue(CCustomerData.syslog_dstint);
            // The outgoing interface is resolved by a separate device call that takes both the
            // hash and the raw name.
            CInterface inter = d.getInterfaceFromSyslog(tempForFlowRecord.hashCode(), tempForFlowRecord);
            flowRecordForward.outif = inter.ifindex;
        }

        if (m.hasField(CCustomerData.syslog_eventtype)) {
            // Trimmed before lookup so padded values map to the same event or exit code.
            tempForFlowRecord = m.getFieldValue(CCustomerData.syslog_eventtype).trim();
            flowRecordForward.fwevent = customerData.addFWEvent(tempForFlowRecord);
        }
        if (m.hasField(CCustomerData.syslog_exittype)) {
            tempForFlowRecord = m.getFieldValue(CCustomerData.syslog_exittype).trim();
            flowRecordForward.fwextcode = customerData.addFWExit(tempForFlowRecord);
        }
        if (m.hasField(CCustomerData.syslog_url)) {
            flowRecordForward.url = m.getFieldValue(CCustomerData.syslog_url);
        }
        if (m.hasField(CCustomerData.syslog_user)) {
            // Users and domains are trimmed, stripped of tabs and lower-cased so that differently
            // formatted copies of a name compare equal.
            flowRecordForward.user = m.getFieldValue(CCustomerData.syslog_user).trim().replaceAll("\t", "").toLowerCase();
            if (m.hasField(CCustomerData.syslog_userdomain))
                flowRecordForward.domain = m.getFieldValue(CCustomerData.syslog_userdomain).trim().replaceAll("\t", "").toLowerCase();
            // Check if the user is already seen
            if (flowRecordForward.user.isEmpty())
                customerData.getSeenUser(flowRecordForward);
            else {
                // Get if the server is client or server
                if (flowRecordForward.server == 0)
                    flowRecordForward.device.findServer(flowRecordForward);
                // When the device is the server, the user is credited to the destination IP and
                // then cleared from the record. When it is the client, the user is credited to the
                // source IP and stays on the record.
                if(flowRecordForward.server==1){
                    customerData.addUserToIP(flowRecordForward.device, flowRecordForward.dstadd, flowRecordForward.user, flowRecordForward.domain, now, true, 1, "Syslog Parser Rule:" + m.id + ":" + m.matcher.name);
                    // strip the user after attributing it to the IP
                    flowRecordForward.user = "";
                }
                else if (flowRecordForward.server == 2)
                    customerData.addUserToIP(flowRecordForward.device, flowRecordForward.srcadd, flowRecordForward.user, flowRecordForward.domain, now, true, 1, "Syslog Parser Rule:" + m.id + ":" + m.matcher.name);
            }
        } else
            customerData.getSeenUser(flowRecordForward);

        // The source is checked first, so a flow with both ends blacklisted gets posture -11 and a
        // single event, never -12.
        if (CCustomerData.ros_2.allBlacklists.containsKey(flowRecordForward.srcadd))
        {
            // A whitelist hit on either endpoint suppresses the event, which is then only logged
            // at debug level.
            if(!whiteListHit(flowRecordForward.device, flowRecordForward.srcadd) && !whiteListHit(flowRecordForward.device, flowRecordForward.dstadd)) {
                flowRecordForward.posture = -11;
                customerData.addEvent(-11, flowRecordForward);
            }
            else
            {
                log.debug("Whitelist ignored:"+CROSUtils.inet_btoa(flowRecordForward.srcadd));
            }
        }
        else if (CCustomerData.ros_2.allBlacklists.containsKey(flowRecordForward.dstadd)){
            if(!whiteListHit(flowRecordForward.device, flowRecordForward.srcadd) && !whiteListHit(flowRecordForward.device, flowRecordForward.dstadd)) {
                flowRecordForward.posture = -12;
                customerData.addEvent(-12, flowRecordForward);
            }
            else
            {
                log.debug("Whitelist ignored:"+CROSUtils.inet_btoa(flowRecordForward.dstadd));
            }
        }

        // Packet count precedence: source packets, then total packets, then a default of 1.
        if (m.hasField(CCustomerData.syslog_srcpkts))
            flowRecordForward.packets = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_srcpkts));
        else if (m.hasField(CCustomerData.syslog_pkts))
            flowRecordForward.packets = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_pkts));
        else
            flowRecordForward.packets = 1;
        if (m.hasField(CCustomerData.syslog_dstbytes))
            flowRecordForward.bytes_reverse = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_dstbytes));
        if (m.hasField(CCustomerData.syslog_dstpkts))
            flowRecordForward.packets_reverse = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_dstpkts));

        if (m.hasField(CCustomerData.syslog_srcvlan)) {
            // parseVlanId's int is narrowed to short, so a value of -1 (no digits) stays -1.
            flowRecordForward.newForensicsObject[0].value = (short) parseVlanId(m.getFieldValue(CCustomerData.syslog_srcvlan));
        }
        if (m.hasField(CCustomerData.syslog_dstvlan)) {
            flowRecordForward.newForensicsObject[1].value = (short) parseVlanId(m.getFieldValue(CCustomerData.syslog_dstvlan));
        }


        //fill in meta information from the fields
        if (m.matcher.type == 3) {
            // New regex: use named capture groups from kvResult
            for (Map.Entry<String,String> metaEntry : m.matcher.kvMetaFieldMatcher.entrySet()) {
                try {
                    // Key-value rules map a meta name to a capture name in kvResult. A missing
                    // kvResult or an empty value adds no key.
                    String metaValue = (m.kvResult != null) ? m.kvResult.pairs.get(metaEntry.getValue()) : null;
                    if (metaValue != null && !metaValue.isEmpty())
                        flowRecordForward.meta.put(metaEntry.getKey(), metaValue);
                } catch (Exception e) {
                    // Each field has its own try, so one bad value drops only that key and the
                    // other metadata is still filled in.
                    log.debug("KV Meta field extraction failed for " + metaEntry.getKey() + ": " + e.getMessage());
                }
            }
            for (Map.Entry<String,String> metaEntry : m.matcher.kvMetaIntFieldMatcher.entrySet()) {
                try {
                    String metaValue = (m.kvResult != null) ? m.kvResult.pairs.get(metaEntry.getValue()) : null;
                    if (metaValue != null && !metaValue.isEmpty())
                        flowRecordForward.meta.put(metaEntry.getKey(), Integer.parseInt(metaValue.trim()));
                } catch (Exception e) {
                    log.debug("KV Meta int field extraction failed for " + metaEntry.getKey() + ": " + e.getMessage());
                }
            }
            for (Map.Entry<String,String> metaEntry : m.matcher.kvMetaNumFieldMatcher.entrySet()) {
                try {
                    String metaValue = (m.kvResult != null) ? m.kvResult.pairs.get(metaEntry.getValue()) : null;
                    if (metaValue != null && !metaValue.isEmpty())
                        flowRecordForward.meta.put(metaEntry.getKey(), Double.parseDouble(metaValue.trim()));
                } catch (Exception e) {
                    log.debug("KV Meta num field extraction failed for " + metaEntry.getKey() + ": " + e.getMessage());
                }
            }
        } else {
            // Legacy regex: use numeric group indices
            for (Map.Entry<String,Integer> metaEntry : m.matcher.metaFieldMatcher.entrySet()) {
                try {
                    // Legacy rules map a meta name to a numeric group in the regex match; an
                    // invalid group index throws and is caught per field.
                    String metaValue = m.m.group(metaEntry.getValue());
                    if (metaValue != null && !metaValue.isEmpty() )
                        flowRecordForward.meta.put(metaEntry.getKey(), metaValue);
                } catch (Exception e) {
                    log.debug("Meta field extraction failed for "+metaEntry.getKey()+": "+e.getMessage());
                    continue;
                }
            }
            for (Map.Entry<String,Integer> metaEntry : m.matcher.metaIntFieldMatcher.entrySet()) {
                try {
                    String metaValue = m.m.group(metaEntry.getValue());
                    if (metaValue != null && !metaValue.isEmpty() )
                        flowRecordForward.meta.put(metaEntry.getKey(), Integer.parseInt(metaValue.trim()));
                } catch (Exception e) {
                    log.debug("Meta int field extraction failed for "+metaEntry.getKey()+": "+e.getMessage());
                    continue;
                }
            }
            for (Map.Entry<String,Integer> metaEntry : m.matcher.metaNumFieldMatcher.entrySet()) {
                try {
                    String metaValue = m.m.group(metaEntry.getValue());
                    if (metaValue != null && !metaValue.isEmpty() )
                        flowRecordForward.meta.put(metaEntry.getKey(), Double.parseDouble(metaValue.trim()));
                } catch (Exception e) {
                    log.debug("Meta num field extraction failed for "+metaEntry.getKey()+": "+e.getMessage());
                    continue;
                }
            }
        }
        // Profile the flow for anything interesting
        customerData.profile(flowRecordForward);
        // Any separate NAT field or any combined original-and-NAT field moves the flow into NAT
        // handling.
        if (m.hasField(CCustomerData.syslog_srcip_nat) || m.hasField(CCustomerData.syslog_dstip_nat) || m.hasField(CCustomerData.syslog_srcport_nat) || m.hasField(CCustomerData.syslog_dstport_nat) ||
                m.hasField(CCustomerData.syslog_srcipandnatsrcip) || m.hasField(CCustomerData.syslog_dstipandnatdstip) || m.hasField(CCustomerData.syslog_srcportandnatsrcport) || m.hasField(CCustomerData.syslog_dstportandnatdstport)) {
            // Fill in the NAT information then process
            flowRecordForward.device.setNat();
            // The translated endpoints start out equal to the original ones, so a NAT field that
            // is missing leaves that side untranslated.
            BigInteger sip = flowRecordForward.srcadd, dip = flowRecordForward.dstadd;
            int sp = flowRecordForward.srcport, dp = flowRecordForward.dstport;
            // The NAT entry is registered with the originals in both halves of the array, before
            // the translated values below are read.
            flowRecordForward.sessionid = flowRecordForward.device.addNatID(flowRecordForward.now, new long[]{flowRecordForward.srcadd.longValue(), flowRecordForward.dstadd.longValue(), flowRecordForward.srcport, flowRecordForward.dstport, flowRecordForward.proto, sip.longValue(), dip.longValue(), sp, dp, flowRecordForward.device.longVal});
            flowRecordForward.reverseSessionID = flowRecordForward.sessionid;
            if (m.hasField(CCustomerData.syslog_srcip_nat)) {
                sip = CROSUtils.inet_atob(m.getFieldValue(CCustomerData.syslog_srcip_nat));
                aip = customerData.addIPAddress(d.ip, flowRecordForward.inif, sip, now);
                aip.hasBeenSeenOn(flowRecordForward, flowRecordForward.user, flowRecordForward.domain, flowRecordForward.inif, aip.lastSeen, CCustomerData.ros_2.databaseManager);
            } else if (m.hasField(CCustomerData.syslog_srcipandnatsrcip)) {
                // The combined field supplies the same text for both the original and the
                // translated source, so both sides end up equal.
                sip = CROSUtils.inet_atob(m.getFieldValue(CCustomerData.syslog_srcipandnatsrcip));
                aip = customerData.addIPAddress(d.ip, flowRecordForward.inif, sip, now);
                aip.hasBeenSeenOn(flowRecordForward, flowRecordForward.user, flowRecordForward.domain, flowRecordForward.inif, aip.lastSeen, CCustomerData.ros_2.databaseManager);
            }
            if (m.hasField(CCustomerData.syslog_dstip_nat)) {
                dip = CROSUtils.inet_atob(m.getFieldValue(CCustomerData.syslog_dstip_nat));
                aip = customerData.addIPAddress(d.ip, flowRecordForward.inif, dip, now);
                aip.hasBeenSeenOn(flowRecordForward, flowRecordForward.user, flowRecordForward.domain, flowRecordForward.inif, aip.lastSeen, CCustomerData.ros_2.databaseManager);
            } else if (m.hasField(CCustomerData.syslog_dstipandnatdstip)) {
                dip = CROSUtils.inet_atob(m.getFieldValue(CCustomerData.syslog_dstipandnatdstip));
                aip = customerData.addIPAddress(d.ip, flowRecordForward.inif, dip, now);
                aip.hasBeenSeenOn(flowRecordForward, flowRecordForward.user, flowRecordForward.domain, flowRecordForward.inif, aip.lastSeen, CCustomerData.ros_2.databaseManager);
            }
            if (m.hasField(CCustomerData.syslog_srcport_nat))
                sp = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_srcport_nat));
            else if (m.hasField(CCustomerData.syslog_srcportandnatsrcport))
                sp = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_srcportandnatsrcport));
            if (m.hasField(CCustomerData.syslog_dstport_nat))
                dp = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_dstport_nat));
            else if (m.hasField(CCustomerData.syslog_dstportandnatdstport))
                dp = Integer.parseInt(m.getFieldValue(CCustomerData.syslog_dstportandnatdstport));
            // An explicit session id in the log replaces the one returned by addNatID, and the
            // reverse id is made to match it again.
            if(m.hasField(CCustomerData.syslog_session_id))
                flowRecordForward.sessionid=m.getFieldValue(CCustomerData.syslog_session_id);
            flowRecordForward.reverseSessionID=flowRecordForward.sessionid;
            // A non-null translated record is processed before the original one.
            CFlowRecord n = CNetflow.doNat(flowRecordForward.device, flowRecordForward, sip, dip, sp, dp, 1);
            if (n != null)
                d.process(n);
            d.process(flowRecordForward);
            // Two flows are counted here even when doNat returned null.
            d.flowCount += 2;
            d.flowCountBySource[flowRecordForward.flowSource] += 2;
            d.totalFlowsBySource[flowRecordForward.flowSource] += 2;
            d.totalFlows += 2;
        } else {
            if(m.hasField(CCustomerData.syslog_session_id))
                flowRecordForward.sessionid=m.getFieldValue(CCustomerData.syslog_session_id);
            // Without NAT only the single record is processed, and no flow counters are changed in
            // this method.
            d.process(flowRecordForward);
        }

        // Sets the device's first-flow time once, on its first syslog flow.
        if (d.firstFlow == 0)
            d.firstFlow = now;
    }

    /**
     * Credits a user from a log line to one or both of its IP fields. The device's source-2 and
     * total counters rise by one on every call, even when the line has no user field.
     */
    private void createUserRecord(BigInteger srcIP, long now, CSyslogMatcherUser muser) {
        CDevice d;
        String thisuser="",thisdomain="";

        if (muser.hasField(CCustomerData.syslog_device))
            d = customerData.getDevice(CROSUtils.inet_atob(muser.getFieldValue(CCustomerData.syslog_device)), 5, now); // source set to 5
        else
            d = customerData.getDevice(srcIP, 5, now); // source set to 5

        d.flowCountBySource[2] = d.flowCountBySource[2] + 1;
        d.flowCount = d.flowCount + 1;
        d.totalFlows = d.totalFlows + 1;
        d.totalFlowsBySource[2] = d.totalFlowsBySource[2] + 1;
        if (muser.hasField(CCustomerData.syslog_user)) {
            thisuser=muser.getFieldValue(CCustomerData.syslog_user).trim().replaceAll("\t","").toLowerCase();
            if(muser.hasField(CCustomerData.syslog_userdomain))
                thisdomain=muser.getFieldValue(CCustomerData.syslog_userdomain).trim().replaceAll("\t","").toLowerCase();
            // The NAT IP and the plain IP are independent: when both are present the user is
            // attached to both addresses. The domain stays empty when the line has no domain
            // field.
            if (muser.hasField(CCustomerData.syslog_ipnat))
                customerData.addUserToIP(d, CROSUtils.inet_atob(muser.getFieldValue(CCustomerData.syslog_ipnat)), thisuser,thisdomain, System.currentTimeMillis(),true,2,"Syslog Parser Rule:"+muser.id+":"+muser.matcher.name);
            if (muser.hasField(CCustomerData.syslog_ip))
                customerData.addUserToIP(d, CROSUtils.inet_atob(muser.getFieldValue(CCustomerData.syslog_ip)), thisuser,thisdomain, System.currentTimeMillis(),true,2,"Syslog Parser Rule:"+muser.id+":"+muser.matcher.name);
        }
    }

    /**
     * Examples: "vlan 120" gives 120, "1.2" gives 12, and more than ten digits throws
     * NumberFormatException. Callers cast to short, so 70000 becomes 4464.
     */
    static int parseVlanId(String raw) {
        // Strip all characters except digits; -1 if no digits remain.
        String digits = raw.replaceAll("[^0-9]", "");
        return digits.isEmpty() ? -1 : Integer.parseInt(digits);
    }


    /**
     * Raises a syslog-triggered event using the trigger type registered under the name "Syslog",
     * passing along the rule that matched.
     */
    private void createEventRecord(CSyslogMatcherUser amatcher) {
        customerData.addEventSyslog(ROS.triggertypesByName.get("Syslog"), amatcher);
    }

}
