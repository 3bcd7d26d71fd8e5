/*
 * Groups three CDefinedServers references with an int position for each; reset returns them all to
 * null and zero so one instance can be reused.
 */
package ros;

public class CDefinedServerMatcher {
    CDefinedServers serverIPPort;
    CDefinedServers serverIP;
    CDefinedServers serverPort;  
    int serverIPPortPos;
    int serverIPPos;
    int serverPortPos;    
    
    public void reset(){
        serverIPPort = null;
        serverIP = null;
        serverPort = null;  
        serverIPPortPos=0;
        serverIPPos=0;
        serverPortPos=0;            
    }

}
