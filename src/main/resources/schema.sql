-- Schema of the collection server (PostgreSQL), run by CDatabaseManager.prime() when serverparams is missing.
-- Addresses are numeric(39), MACs bigint, times bigint epoch ms, JSON text. Time partitions (events_<start>,
-- arps_0_<day>, cams_<cid>_<day>, summarydscp_<start>, interfacestats_<day>, capacitystats_<week>_604800000,
-- summaryinterfaces_<start>, summaryfpr_<start>, netflowrt_0_<ver>_<dev>_<start>_<win>) are made by the code
-- as children of the parents below.

create table serverparams (key text primary key, value text);
create table customersettings (id serial primary key, customerid int, key text, settings text);
create table customerdevicesettings (customerid int, device numeric(39), key text, settings text);
create table users (name text, email text primary key, password text, salt text, settings text default '{}', status int default 1, dagid int default 0);
create table userldapsettings (email text, settings text);
create table userevents (firstseen bigint, userid text, source text, category text, type text, params text);
create table ldapgroups (name text, settings text default '{}', dagid int default 0, addedby text, added bigint);
create table ldapnestedgroups (name text, addedby text, added bigint);
create table permissionroles (name text, permissions text);
create table portalusers (id int primary key, ipregex text, userregex text);
create table reportlinks (url text, display text, popout boolean);
create table macvendors (prefix text, name text, prefixlength int);
create table dataaccessgroups (dataccessroupid int, name text, description text);
create table dataaccessgroupmembers (dataccessroupid int, type int, entryid bigint);
create table multiservertargets (id int, host text, port text, dbname text, username text, password text, created bigint, userid text);
create table loadedarchives (serverid text, userid text, filename text, loaded bigint, size bigint, memoryname text);
create table queryfielderservers (id serial, added bigint, addedby text, params text);
create table gigastors (url text, settings text);
create table integrations (id serial, name text, type text, target text, torun text, inputfields text);
create table statnames (statname text, id int, checkperiod bigint, storeperiod bigint, storeage bigint, capacity int);
create table statvalues (id int, firstseen bigint, value double precision);
create table stattypes (stattype text, id int, titlecode text, yaxislabelcode text, yaxistranslatecode text);
create table stresstestresults (description text, firstseen bigint, duration bigint, devices int, flows bigint, iterations int, runperiod bigint, dbdrops bigint, receiverdrops bigint, results text, details text);
create table eventrunners (id int, customerid int, name text, descr text, script text, userid text, created bigint, triggertype int);
create table eventrunners_versioned (like eventrunners);

-- devices and their interfaces
create table devices (uniquedeviceid serial, device numeric(39), customerid int, ip text, display text, snmpcommunity text,
  snmpversion int, snmpretries int, snmptimeout int, sysdescr text, sysobjectid text, sysname text, syslocation text,
  device_state text, interfaces int, snmpstate boolean, flowspers bigint, flows bigint, arps int, cams int, lldps int,
  storedmb bigint, statssaved bigint, visual text, aws_connection text, aws_instanceid text, aws_interfaceid text);
create table deviceinterfaces (customerid int, uniquedeviceid int, device numeric(39), ifindex bigint, ifip numeric(39),
  ifmask numeric(39), name text, alias text, descr text, fixedname text, type int, speedin bigint, speedout bigint,
  physaddress bigint, manualspeed boolean, manualalias boolean, manualname boolean, manualdesc boolean, interfacealarmprofile int default 999999);
create table portparams (port text, collectortype text, settings text, customerid int, certname text, passphrase text, certdetails text);
create table interfacealertsettings (id int, settings text);
create table interfacetypes (type int, value text);
create table interfacefilters (id int, added bigint, addedby text, displayname text, settings text);
create table netflowignores (version int, ip bigint);
create table serversubnets (customerid int, id bigint, subnetaddress numeric(39), subnetmask numeric(39));
create table serversubnetport (customerid int, serversubnetid bigint, port text, description text);

-- reports
create table savedreports (id serial, created bigint, userid text, name text, description text, filter text, appliedfilter text, public int default 0, source text);
create table savedreportdata (id serial, userid text, runtime bigint, duration bigint, request text, data text);
create table reportnameoverrides (reportname text, alias text, groupname text, displayorder int, description text);
create table forensicsreports (customerid int, name text, tablequery text, reporttablesortfield text, graphquery text, graphkeyfield text, graphvaluefield text, graphtimefield text);
create table sqlreports (id serial, created bigint, userid text, name text, query text);

-- traffic groups
create table trafficgroups (id int, created bigint, userid text, name text, description text, startip numeric(39), endip numeric(39), natted boolean);
create table trafficgroupsubnets (id int, startip numeric(39), endip numeric(39));
create table trafficgroupsdeployed (id int, device numeric(39), created bigint, ifindex int);

-- threat lists
create table blacklistslocal (id serial, display text, severity int, confidence int);
create table blacklistslocalentries (list int, address numeric(39));
create table blacklistsources (url text, display text, updateperiod bigint, customerprovided boolean, severity int, confidence int);
create table whitelist (address numeric(39), mask numeric(39), username text, reason text, entered bigint);
create table geoips (startip text, endip text, iso text, region text, lat numeric, longd numeric, sourceid int);

-- per-customer flow classification
create table attributecategories (id serial, customerid int, attribtype int, categoryname text, isunique boolean, lifetime bigint, choices text, url text);
create table attributevalues_1 (customerid int, attribcategory int, attribvalue text, lastseen bigint, key1 numeric(39));
create table attributevalues_4 (customerid int, attribcategory int, attribvalue text, lastseen bigint, key1 bigint);
create table attributevalues_5 (customerid int, attribcategory int, attribvalue text, lastseen bigint, key1 numeric(39));
create table attributevalues_2 (customerid int, attribcategory int, attribvalue text, lastseen bigint, key1 numeric(39), key2 bigint);
create table attributevalues_6 (customerid int, attribcategory int, attribvalue text, lastseen bigint, key1 text, key2 text);
create table fwevent (customerid int, id int, display text);
create table fwextcode (customerid int, id int, display text);
create table fwextcodestoappids (id int, display text);
create table standardapplications (customerid int, portprotocol int, name text);
create table flowobjects (customerid int, id int, name text, descr text, type int, value text, negate boolean);
create table definedapplications (customerid int, id int, rank int, name text, descr text, flowobject int);
create table definedservers (id int, rank int, name text, descr text, ips text, ports text, protocol text);
create table profilers (customerid int, id int, rank int, name text, descr text, alertentry boolean, alertexit boolean);
create table profilerstoentryprofiles (customerid int, profilerid int, entryprofileid int, rank int);
create table profilerstoallowedprofiles (customerid int, profilerid int, allowedprofileid int, rank int);
create table syslogprocessors (id int, type int, name text, description text, testdata text, pattern text, tolowercase boolean, customerid int, fieldsjsa text);
create table syslogprocessorsdefault (id int, customerid int, rank int);

-- cloud collection
create table awsconnections (connectiontype text, name text, api_secret text, api_region text, ignore_unknown bigint, vip_start bigint, last_virtual_ip bigint,
  created bigint, userid text, api_key text, is_role_based boolean, role_arn text);
create table aws_s3_bucket_config (fk_config_id text, bucket_name text, bucket_state text, delete_logs_after text);
create table cloudinstancetoip (instanceid text, ip numeric(39));

-- seen addresses, ARP and CAM tables (parents of the time partitions)
create table searchips (ip numeric(39), firstseen bigint, device numeric(39), ifindex bigint, flows bigint, userid text, userdomain text);
create table searchips_0 () inherits (searchips);
create table alliplocations (customerid int, ip numeric(39), device numeric(39), ifindex bigint, mac bigint, vlan int, firstseen bigint, lastseen bigint);
create table arps (customerid int, device numeric(39), ip numeric(39), mac bigint, userid text, domain text, ifindex bigint, firstseen bigint, lastseen bigint);
create table arps_0 () inherits (arps);
create table cams (customerid int, device numeric(39), mac bigint, vlan int, ifindex bigint, firstseen bigint, lastseen bigint);
create table cams_0 () inherits (cams);

-- events
create table events (id bigserial, customerid int, device numeric(39), firstseen bigint, eventtype int, eventsrctype int,
  eventsrc text, message text, datatype int, data text, datasource text, category text, confidence int, severity int,
  target text, country_src text, division_src text, latit_src double precision, longd_src double precision, country_dst text,
  division_dst text, latit_dst double precision, longd_dst double precision, country text, division text,
  latit double precision, longd double precision, vendor text, testid text, appid int);
create table eventtypes (eventtype int, name text);
create table summaryevents (firstseen bigint, eventtype int, eventcount bigint, category text, severity int, customerid int, device numeric(39),
  eventsrctype int, eventsrc text, target text, country_src text, country_dst text);

-- per-minute summaries
create table summaryinterfaces (device numeric(39), ifindex bigint, firstseen bigint, bytesin bigint, bytesout bigint, pktsin bigint, pktsout bigint, flowsin bigint, flowsout bigint, customerid int default 0);
create table interfacestats (device numeric(39), ifindex bigint, firstseen bigint, bpsin bigint, bpsout bigint, pktsin bigint, pktsout bigint, errorsin bigint, errorsout bigint, status int, duration bigint, pctin double precision, pctout double precision);
create table capacitystats (device numeric(39), ifindex bigint, firstseen bigint, c0 bigint, c1 bigint, c2 bigint, c3 bigint, c4 bigint, c5 bigint, c6 bigint, c7 bigint, c8 bigint, avgin double precision, avgout double precision);
create table summarydscp (device numeric(39), firstseen bigint, inif bigint, outif bigint, tos int, bytes bigint, pkts bigint, flows bigint);
create table summaryfpr (device numeric(39), firstseen bigint, server numeric(39), port int, min bigint, max bigint, avg bigint, clients int, flows bigint);
create table summarytraffic (device numeric(39), firstseen bigint, type int, key numeric(39), bytes bigint, packets bigint, flows bigint);
create table summarytrafficinterfacein (device numeric(39), ifindex bigint, firstseen bigint, type int, key numeric(39), bytes bigint, packets bigint, flows bigint);
create table summarytrafficinterfaceout (device numeric(39), ifindex bigint, firstseen bigint, type int, key numeric(39), bytes bigint, packets bigint, flows bigint);
create table summarygroup (tgid int, firstseen bigint, type int, key numeric(39), bytes bigint, packets bigint, flows bigint);
create table summarytrafficgroups (tgid int, srcsyn bigint, dstsyn bigint, srcflows bigint, dstflows bigint, srcpkts bigint, dstpkts bigint, srcbytes bigint, dstbytes bigint, firstseen bigint);
create table profilingstats (customerid int, firstseen bigint, profiler int, hits bigint, exceptions bigint, clients bigint);
create table flowsec (srcadd numeric(39), dstadd numeric(39), srcport int, dstport int, pkts bigint, bytes bigint, firstseen bigint, device numeric(39));

-- flow forensics: netflow (rolled up) and netflowrt (recent) parents, in the column order of CDevice.store,
-- the extra columns in the slot order of ROS.newForensicsFields (CDatabaseManager.fillNewForensicsFields)
create table netflow (customerid int, device numeric(39), engineid int, srcadd numeric(39), dstadd numeric(39), nexthop numeric(39),
  inif bigint, outif bigint, pkts bigint, bytes bigint, firstseen bigint, duration bigint, srcport int, dstport int, flags int,
  proto int, tos int, appid int, srcas bigint, dstas bigint, userid text, userdomain text, srcmac bigint, dstmac bigint,
  postureid int, spare bigint, url text, fwextcode int, fwevent int, meta text, sessionid text,
  csrcvlan smallint, cdstvlan smallint, cregion text, csrcaccountid text, cdstaccountid text, csourcetype smallint,
  ctrafficpath smallint, cserverisdst boolean, csrcnetwork text, cdstnetwork text, csubnetid text, cinstanceid text,
  cpktsrcaddr numeric(39), cpktdstaddr numeric(39), cazid text, csublocationtype text, csublocationid text,
  cpktsrcservice text, cpktdstservice text, nattype int);
create table netflowrt (like netflow);
create table netflow_0_5 () inherits (netflow);
create table netflowrt_0_5 () inherits (netflowrt);
