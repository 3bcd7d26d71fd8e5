package ros;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class CCustomerData {

    public long sentMails;
    public static String[] fields_user = new String[]{"syslog_ip", "syslog_user", "syslog_userdomain", "syslog_device", "syslog_ipnat"};
    public static CSyslogParserRules allParserRules = new CSyslogParserRules();
    CSyslogParserDefaultRules defaultParserRules;
    CSyslogDeviceParsers deviceParsers = new CSyslogDeviceParsers();
    public int maxAllowedSeenIPs = 300000;
    //Map src (externalip to user names)
    public ConcurrentHashMap<BigInteger, CUserToIP> usersToIP = new ConcurrentHashMap();
    public ConcurrentHashMap<String, CUserSeen> allUsers = new ConcurrentHashMap();
    public static final Vector<CMail> mailQueue = new Vector(10);
    public ConcurrentHashMap<BigInteger, CDevice> devices;
    public int customerid;
    public ConcurrentHashMap<Long, CMACAddress> allMACs;
    public ConcurrentHashMap<BigInteger, CIPAddress> allIPs;
    public static ROS ros;
    private static final Logger log = Logger.getLogger("CCustomerData");
    public CDNSCache dnsCache;
    public ConcurrentHashMap<Integer, String> fwExitCodes;
    public ConcurrentHashMap<Integer, String> fwEventCodes;
    boolean mailEnabled;
    String mailFrom;
    String mailTo;
    boolean mailTLS;
    String mailUser;
    String mailPass;
    String mailServer;
    int mailPort;
    public void testProxySettings(PrintWriter p, Hashtable params, CUser thisUser) {
        CHomeCaller hc = new CHomeCaller(ros);
        boolean ok = hc.doHTTPTest();
        if (ok) {
            thisUser.addScreenMessage(new CScreenMessage("Test Success", 0));
        } else {
            thisUser.addScreenMessage(new CScreenMessage("Test Failed", 3));
        }
    }

    public void saveMailSettings(Hashtable params, CUser thisUser) {
        for (String s : new String[]{"mailEnabled", "mailFrom", "mailTo", "mailTLS", "mailUser", "mailPass", "mailServer", "mailPort"}) {
            this.addSettingSingle(s, CROSUtils.getParamValue(params, s, ""), false);
        }
    }

    public void saveLogSettings(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("logginglevel")) {
            this.addSettingSingle("logginglevel", CROSUtils.getParamValue(params, "logginglevel", "WARN"), false);
        }
    }

    public void testMailSettings(PrintWriter p, Hashtable params, CUser thisUser) {
        CMail mail = new CMail(mailTo, "Test Mail", "Test message text");
        boolean sent = false;
        String message = "";
        try {
            sent = mail.send(mailServer, mailPort, mailFrom, mailTLS, mailUser, mailPass);
            sentMails++;
        } catch (Exception e) {
            message = e.getMessage();
        }
        if (sent) {
            thisUser.addScreenMessage(new CScreenMessage("Test mail success", 0));
        } else {
            thisUser.addScreenMessage(new CScreenMessage("Test mail failed, see log for detail", 3));
        }
    }

    /**
     * Sends every queued mail, stopping at the first failure.
     */
    public void processMail() {
        int count = mailQueue.size();
        if (count == 0) {
            return;
        }
        long start = System.currentTimeMillis();
        int processed = 0;
        try {
            while (mailQueue.size() > 0) {
                processed++;
                if (this.mailEnabled) {
                    mailQueue.elementAt(0).send(mailServer, mailPort, mailFrom, mailTLS, mailUser, mailPass);
                }
                sentMails++;
                mailQueue.remove(0);

            }
        } catch (Exception e) {
            log.warn(e, e.fillInStackTrace());
        }
        if (processed > 0 && log.isDebugEnabled()) {
            log.debug("Processed " + processed + " mails in " + (System.currentTimeMillis() - start));
        }
    }

    public int addmail(String subject, String message) {
        if (mailEnabled) {
            try {
                mailQueue.add(new CMail(mailTo, subject, message));
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
            return mailQueue.size();
        }
        return -1;
    }

    public int addmail(String mailTo, String subject, String message) {
        if (mailEnabled) {
            try {
                mailQueue.add(new CMail(mailTo, subject, message));
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
            return mailQueue.size();
        }
        return -1;
    }

    public boolean sendMail(String subject, String message) {
        if (mailEnabled) {
            CMail mail = new CMail(mailTo, subject, message);
            boolean sent = false;
            try {
                sent = mail.send(mailServer, mailPort, mailFrom, mailTLS, mailUser, mailPass);
                sentMails++;
            } catch (Exception e) {
                message = e.getMessage();
            }
            return sent;
        }
        return false;
    }

    public boolean sendMail(String thismailTo, String subject, String message) {
        if (mailEnabled) {
            CMail mail = new CMail(thismailTo, subject, message);
            boolean sent = false;
            try {
                sent = mail.send(mailServer, mailPort, mailFrom, mailTLS, mailUser, mailPass);
                sentMails++;
            } catch (Exception e) {
                message = e.getMessage();
            }
            return sent;
        }
        return false;
    }

    public String getLoggingLevel() {
        return Logger.getRootLogger().getLevel().toString();
    }

    JSONObject getCallHomeStats() {
        JSONObject jso = new JSONObject();
        jso.put("id", this.customerid);
        jso.put("macAddresses", allMACs.size());
        jso.put("ipAddresses", allIPs.size());
        jso.put("allowedSeenIPs", this.maxAllowedSeenIPs);
        jso.put("dnsCache", dnsCache.cache.size());
        jso.put("usersSeen", allUsers.size());
        jso.put("usersToIP", usersToIP.size());
        jso.put("eventCodes", this.fwEventCodes.size());
        jso.put("exitCodes", this.fwExitCodes.size());
        jso.put("interfaces", this.getInterfaceCount());
        jso.put("devices", devices.size());
        JSONArray deviceret = new JSONArray();
        long totalflowss = 0;
        for (CDevice d : devices.values()) {
            totalflowss += d.flowsPerSecond();
            deviceret.put(d.getCallHomeStats());
        }
        jso.put("totalFlowsS", totalflowss);
        return jso;
    }

    public List<CSyslogException> getSyslogExceptions() {
        return this.syslogExceptionManager.getAllExceptions();
    }

    public List<CSyslogExceptionGroup> getSyslogExceptionGroups() {
        return this.syslogExceptionManager.getGroups();
    }

    public CSyslogParserRules getAllParserRules() {
        return allParserRules;
    }

    public CSyslogParserDefaultRules getDefaultParserRules() {
        return defaultParserRules;
    }

    public CSyslogDeviceParsers getDeviceParsers() {
        return deviceParsers;
    }

    public void processSyslog(int address, long time, BigInteger srcIP, int srcport, byte buffer[], String string) {
        ROS.syslogParsers[0].processSyslog(time, srcIP, srcport, buffer, string);
    }
    public CSyslogExceptionManager syslogExceptionManager;
    public static long syslogDropped = 0;

    public CSyslogParsers[] getSyslogThreads() {
        return ROS.syslogParsers;
    }

    public static int patternitterationsTotest = 1000;
    HashMap<String, Long> alertedTimes;

    public final void loadAllParserRules() {
        defaultParserRules = new CSyslogParserDefaultRules(this);
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select id, type,name,description,testdata,pattern,tolowercase,fieldsjsa from syslogprocessors where customerid=" + this.customerid);
        log.warn("Loading loadAllParserRules size:" + v.size());
        for (Object[] o : v) {
            try {
                CSyslogMatcher matcher = new CSyslogMatcher(((Number) o[0]).intValue(), ((Number) o[1]).intValue(), (String) o[2], (String) o[3], (String) o[4], (String) o[5], (Boolean) o[6], new JSONArray((String) o[7]));
                allParserRules.add(matcher);
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
        try {
            for (CSyslogMatcher o : allParserRules.matchers) {
                o.testFailures(patternitterationsTotest);
            }
        } catch (Exception e2) {
            log.warn(e2.getMessage());
        }
        loadDefaultParseRules();
        createSyslogParserThreads();
    }

    public void createSyslogParserThreads() {
        log.warn("createSyslogParserThreads " + ROS.syslogThreadModder);
        if (ROS.syslogParsers != null) {
            for (int i = 0; i < ROS.syslogParsers.length; i++) {
                ROS.syslogParsers[i].keepRunning = false;
                ROS.syslogParsers[i] = null;
            }
        }

        CSyslogParsers[] r = new CSyslogParsers[ROS.syslogThreadModder];

        for (int i = 0; i < ROS.syslogThreadModder; i++) {
            r[i] = new CSyslogParsers(i, this.defaultParserRules, this.syslogExceptionManager);
            Thread t = new Thread(r[i]);
            t.setName("Syslog Parser " + i);
            t.start();
        }

        ROS.syslogParsers = r;
    }

    private void loadDefaultParseRules() {
        Vector<Object[]> v = ros.databaseManager.getVectorFromDBKW2("select id from syslogprocessorsdefault where customerid=" + this.customerid + " order by rank asc");
        log.warn("Loading loadDefaultParseRules size:" + v.size());
        for (Object[] o : v) {
            try {
                CSyslogMatcher m = allParserRules.getMatcher(((Number) o[0]).intValue());
                if (m != null) {
                    defaultParserRules.add(new CSyslogMatcherUser(m));
                } else {
                    log.warn("Trying to load a default non existent matcher :" + ((Number) o[0]).intValue());
                }
            } catch (Exception e) {
                log.warn(e, e.fillInStackTrace());
            }
        }
    }

    public void saveKeyStore(KeyStore ks) {
        OutputStream writeStream = null;
        boolean ok = true;
        String newKeystore = ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks_" + System.currentTimeMillis();
        try {
            writeStream = new FileOutputStream(newKeystore);
            try {
                ks.store(writeStream, ros.getRunningArg("keyStorePassword", "KEYSTORE_PASSWORD_PLACEHOLDER").toCharArray());
            } catch (Exception ex) {
                ok = false;
                log.warn(ex, ex.fillInStackTrace());
            }
            try {
                writeStream.close();
            } catch (IOException ex) {
                ok = false;
                log.warn(ex, ex.fillInStackTrace());
            }
        } catch (FileNotFoundException ex) {
            ok = false;
            java.util.logging.Logger.getLogger(CCustomerData.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            if (writeStream != null) {
                try {
                    writeStream.close();
                } catch (IOException ex) {
                    java.util.logging.Logger.getLogger(CCustomerData.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
        //If all good, change the running param
        if (ok) {
            ros.addRunningParam("keyStoreLocation", newKeystore, false);
            log.warn("Saving to new keystore " + newKeystore);
        } else {
            log.warn("Not saving to new keystore " + newKeystore);
        }
    }

    public void removeCertificateAlias(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("alias")) {
            try {
                String alias = CROSUtils.getParamValue(params, "alias", "");
                KeyStore ks = getKeyStore();
                if (ks.containsAlias(alias)) {
                    ks.deleteEntry(alias);
                    thisUser.addScreenMessage(new CScreenMessage("Removal of " + alias + " Successful", 0));
                    this.saveKeyStore(ks);
                } else {
                    thisUser.addScreenMessage(new CScreenMessage("Removal of " + alias + " Failed", 3));
                }
            } catch (Exception ex) {
                log.warn(ex, ex.fillInStackTrace());
                thisUser.addScreenMessage(new CScreenMessage("KeyStoreException Error:" + ex.fillInStackTrace(), 3));
            }
        }
    }

    public KeyStore getKeyStore() {
        KeyStore keystore = null;
        File file = new File(ros.getRunningArg("keyStoreLocation", ros.runningargs.get("resourceLocation") + File.separator + "prepos" + File.separator + "roskeystore.jks"));
        try {
            FileInputStream is = new FileInputStream(file);
            keystore = KeyStore.getInstance(KeyStore.getDefaultType());
            String password = ros.getRunningArg("keyStorePassword", "KEYSTORE_PASSWORD_PLACEHOLDER");
            keystore.load(is, password.toCharArray());
            return keystore;
        } catch (FileNotFoundException ex) {
            log.warn(ex, ex.fillInStackTrace());
            return null;

        } catch (KeyStoreException ex) {
            log.warn(ex, ex.fillInStackTrace());
            return null;
        } catch (IOException ex) {
            log.warn(ex, ex.fillInStackTrace());
            return null;
        } catch (NoSuchAlgorithmException ex) {
            log.warn(ex, ex.fillInStackTrace());
            return null;
        } catch (CertificateException ex) {
            log.warn(ex, ex.fillInStackTrace());
            return null;
        }

    }

    public void syslogRemoveExcpetion(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("signatureHash")) {
            this.syslogExceptionManager.removeGroup(CROSUtils.getParamValue(params, "signatureHash", ""));
        } else if (params.containsKey("id")) {
            int id = CROSUtils.getParamValueInt(params, "id", 0);
            CSyslogException ex = syslogExceptionManager.getSampleById(id);
            if (ex != null && ex.signatureHash != null) {
                syslogExceptionManager.removeGroup(ex.signatureHash);
            }
        } else {
            log.debug("No supplied id or signatureHash");
        }
    }

    public void syslogRemoveAllExcpetion(PrintWriter p, Hashtable params, CUser thisUser) {
        this.syslogExceptionManager.removeAll();
    }

    public CSyslogMatcher syslogGetPattern(int id) {

        for (CSyslogMatcher matcher : this.allParserRules.matchers) {
            if (matcher.id == id) {
                return matcher;
            }
        }
        return null;
    }

    /**
     * Take exception and make a new pattern
     *
     * @param p
     * @param params
     * @param thisUser
     */
    public void syslogNewPatternFromExcpetion(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("id")) {
            int id = CROSUtils.getParamValueInt(params, "id", 0);
            CSyslogException ex = syslogExceptionManager.getSampleById(id);
            if (ex != null) {
                CSyslogMatcher matcher = new CSyslogMatcher(ros.databaseManager.getNewUniqueID(), 0, "", "", ex.exception.trim(), "", false, new JSONArray());
                matcher.save(ros.databaseManager, this.customerid);
                allParserRules.add(matcher);
            } else {
                log.debug("No exception found with id: " + id);
            }
        } else {
            log.debug("No supplied ID.");
        }
    }

    /**
     * Take test data and make a new pattern
     *
     * @param testdata
     * @return the new pattern
     */
    public CSyslogMatcher syslogNewPattern(String testdata) {
        CSyslogMatcher matcher = new CSyslogMatcher(ros.databaseManager.getNewUniqueID(), 0, "", "", testdata.trim(), "", false, new JSONArray());
        matcher.save(ros.databaseManager, this.customerid);
        allParserRules.add(matcher);
        return matcher;
    }

    public void addDefaultSyslogParser(PrintWriter p, Hashtable params, CUser thisUser) {
        int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
        if (parserid != 0) {
            CSyslogMatcher m = allParserRules.getMatcher(parserid);
            CSyslogMatcherUser existing = defaultParserRules.getMatcher(parserid);
            if (existing != null) {
                thisUser.addScreenMessage(new CScreenMessage("Parser already exists: " + existing.matcher.name + " " + existing.id, 2));
                return;
            }
            if (m == null) {
                thisUser.addScreenMessage(new CScreenMessage("Parser does not exist: " + parserid, 3));
            } else {
                //Only insert if it is not stored as a default yet
                if (ros.databaseManager.getLongFromDB("select count(*)::bigint from syslogprocessorsdefault where id =? and customerid =? ", new Object[]{m.id, this.customerid}, 0l) == 0) {
                    ros.databaseManager.executePrepared("insert into syslogprocessorsdefault (id,customerid,rank) values (?,?,?)", new Object[]{m.id, this.customerid, defaultParserRules.matchers.size()});
                }
                defaultParserRules.add(new CSyslogMatcherUser(m));
                thisUser.addScreenMessage(new CScreenMessage("Syslog parser added.", 0));
                saveSyslogDefaultParserRank();
            }
        } else {
            log.warn("No parser supplied");
            thisUser.addScreenMessage(new CScreenMessage("No parser supplied.", 3));
        }

    }

    public void syslogSavePattern(PrintWriter p, Hashtable params, CUser thisUser) {
        if (params.containsKey("syslogeditid")) {
            CSyslogMatcher matcher = this.syslogGetPattern(CROSUtils.getParamValueInt(params, "syslogeditid", 0));
            if (matcher != null) {
                matcher.name = CROSUtils.getParamValue(params, "syslogPatternName", matcher.name);
                matcher.description = CROSUtils.getParamValue(params, "syslogPatternDescription", matcher.description);
                matcher.pattern = CROSUtils.getParamValue(params, "syslogPattern", matcher.pattern);
                matcher.type = CROSUtils.getParamValueInt(params, "syslogPatternType", matcher.type);
                String[] fields = fields_session;
                if (matcher.type == 1) {
                    fields = fields_user;
                }
                JSONArray jsa = new JSONArray();
                Enumeration<String> e = params.keys();
                while (e.hasMoreElements()) {
                    String key = e.nextElement();
                    if (key.startsWith("syslog_field_")) {
                        String fieldIdRaw = key.substring("syslog_field_".length());
                        String fieldValue = CROSUtils.getParamValue(params, key, "");
                        if (fieldValue.length() > 0) {
                            if (matcher.type == 3) {
                                jsa.put(new JSONObject().put("fieldid", fieldIdRaw).put("fieldvalue", fieldValue));
                            } else {
                                int i = Integer.parseInt(fieldIdRaw);
                                jsa.put(new JSONObject().put("fieldid", i).put("fieldvalue", fieldValue));
                            }
                        }
                    }
                }

                matcher.updateSyslogFieldMatcher(jsa);
                matcher.save(ros.databaseManager, this.customerid);
            }
        } else {
            log.debug("No supplied id");
        }
    }

    public void removeDefaultSyslogParser(PrintWriter p, Hashtable params, CUser thisUser) {
        int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
        removeDefaultSyslogParser(p, parserid, thisUser);
    }

    public void removeDefaultSyslogParser(PrintWriter p, int parserid, CUser thisUser) {
        if (parserid != 0) {
            CSyslogMatcherUser existing = defaultParserRules.getMatcher(parserid);
            if (existing == null) {
                thisUser.addScreenMessage(new CScreenMessage("No Such Default Syslog Parser " + parserid, 2));
                return;
            }
            ros.databaseManager.executePrepared("delete from  syslogprocessorsdefault where id=? and customerid=?", new Object[]{existing.id, this.customerid});
            defaultParserRules.remove(existing.id);
            thisUser.addScreenMessage(new CScreenMessage("Default Syslog Parser Removed", 0));
        }
    }

    public void removeAllSyslogParser(PrintWriter p, int parserid, CUser thisUser) {
        if (parserid != 0) {
            CSyslogMatcher existing = allParserRules.getMatcher(parserid);
            if (existing == null) {
                thisUser.addScreenMessage(new CScreenMessage("No Such Parser " + parserid, 2));
                return;
            }
            ros.databaseManager.executePrepared("delete from  syslogprocessors where id=? and customerid=?", new Object[]{existing.id, this.customerid});
            allParserRules.remove(existing.id);
            thisUser.addScreenMessage(new CScreenMessage("All Syslog Parser Removed", 0));
        }
    }

    public void removeAllSyslogParser(PrintWriter p, Hashtable params, CUser thisUser) {
        int parserid = CROSUtils.getParamValueInt(params, "parserid", 0);
        //remove default from list
        removeDefaultSyslogParser(p, parserid, thisUser);
        //remove entirely throughout
        removeAllSyslogParser(p, parserid, thisUser);
    }

    public void clearSyslogParserCounters(PrintWriter p, Hashtable params, CUser thisUser) {
        for (CSyslogMatcherUser u : defaultParserRules.matchers) {
            u.clearCounters();
        }
    }

    
}
