package ros;

/**
 * The syslog parser rules per sending device; the customer holds one, no rule is bound to a device yet.
 */
public class CSyslogDeviceParsers {
}
