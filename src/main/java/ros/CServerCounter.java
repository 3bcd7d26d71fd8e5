package ros;

/**
 * Per-server entry of CDevice.srcServers and dstServers.
 */
public class CServerCounter {
}
