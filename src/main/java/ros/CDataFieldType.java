/*
 * Describes one typed data column and turns stored or missing values into Java objects and JSON. A
 * field carries a type code (0 to 7, per the comment above isString), a column name and defaults.
 * getValue maps a raw value, or null, to an object of the class for that type. reportJSON renders
 * a value as a JSON string with a "raw" entry and, for some columns, a "display" entry from
 * getTrafficPath, getSourceType or CROSUtils.inet_btoa. The static datafields table lists rows for
 * codes 0 to 6, and no method here changes an instance after construction, though all fields are
 * public.
 */
package ros;

import java.math.BigDecimal;
import java.math.BigInteger;

import org.json.JSONObject;

public class CDataFieldType {
    public int id;
    public String name;
    /**
     * When true, a null value for a string field (type 4) stays null in getValue instead of
     * becoming defaultstring.
     */
    public boolean defaultnullstring;
    public String defaultstring;
    public int maxstringlength;
    /**
     * Default for the numeric types when the value is null; getValue narrows it with byteValue,
     * shortValue or intValue, so a default of 300 on a byte field (type 0) comes back as 44.
     */
    public Long defaultnumber;
    public String description;
    /**
     * Type code that selects the conversion in getValue and reportJSON; the codes are listed above
     * isString.
     */
    public int type;
    /**
     * Also written as "fieldtype" by reportJSON, and compared with "ctrafficpath" and
     * "csourcetype" there to pick a display label.
     */
    public String columnname;
    public String columndef;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isDefaultnullstring() {
        return defaultnullstring;
    }

    public String getDefaultstring() {
        return defaultstring;
    }

    public int getMaxstringlength() {
        return maxstringlength;
    }

    /**
     * Unboxes the stored Long into a primitive long.
     */
    public long getDefaultnumber() {
        return defaultnumber;
    }

    public String getDescription() {
        return description;
    }    
    
    public CDataFieldType(int id,int type, String columnname,String columndef,String name,boolean defaultnullstring,String defaultstring,int maxstringlength,long defaultnumber,String description) {
        this.id=id;
        this.columndef = columndef;
        this.columnname = columnname;
        this.type = type;
        this.name = name;
        this.defaultnullstring = defaultnullstring;
        this.defaultstring = defaultstring;
        this.maxstringlength = maxstringlength;
        this.defaultnumber = defaultnumber;
        this.description = description;
        
    }
    public int getType(){
        return type;
    }

    public String getColumnname() {
        return columnname;
    }

    public String getColumndef() {
        return columndef;
    }

    public static Object[][] getDatafields() {
        return datafields;
    }

    // type codes: 0 byte, 1 short, 2 integer, 3 long, 4 string, 5 IPv4, 6 IPv6, 7 boolean
    public boolean isString(){
        return type==4;
    }

    public boolean isBoolean(){
        return type==7;
    }

    /**
     * Codes 5 and 6 both hold addresses as BigInteger values.
     */
    public boolean isIP(){
        return type==5||type==6;
    }
    
    /**
     * Returns value converted for this field's type, or the type's default when value is null. For
     * null, a string field gives null if defaultnullstring is set and defaultstring otherwise, IP
     * fields give BigInteger.ZERO, boolean gives false, and codes 0 to 3 give defaultnumber
     * narrowed to byte, short, int or long. A non-null value must already be the boxed class for
     * its type, or the cast throws ClassCastException; an unknown code returns value unchanged.
     */
    public  Object getValue(Object value){
        if(value==null){
            if(type==4) {
                if(defaultnullstring)
                    return null;
                else
                    return defaultstring;
            }
            
            if(type==5 ||type==6) return BigInteger.ZERO;
            if(type==7) return false;
                // Codes 4 to 7 have already returned above, so this switch serves codes 0 to 3;
                // any other code falls through and returns the null value.
                switch(type){
                    case(0):
                        return defaultnumber.byteValue();
                    case(1):
                        return defaultnumber.shortValue();
                    case(2):
                        return defaultnumber.intValue();
                    case(3):
                        return defaultnumber;
                    case(4):
                        return defaultstring;
                    case(5):
                        return BigInteger.ZERO;
                    case(6):
                        return BigInteger.ZERO;
                    case(7):
                        return false;
                }
            return value;
        }
            // Each cast unboxes and the result is boxed again as Object, so the returned class
            // matches the type code; for example, a Short passed to a type-2 field fails the
            // Integer cast.
            switch(type){
                case(0):
                    return ((Byte)value).byteValue();
                case(1):
                    return ((Short)value).shortValue();
                case(2):
                    return ((Integer)value).intValue();
                case(3):
                    return ((Long)value).longValue();
                case(4):
                    return (String)value;
                case(5):
                    return (BigInteger)value;
                case(6):
                    return (BigInteger)value;
                case(7):
                    return  ((Boolean)value).booleanValue();
            }
        
            return value;
    }

    /**
     * Each row holds a type code, a name, a null-string flag, a default string, two zero numbers
     * and a description, covering codes 0 to 6.
     */
    public static  Object[][] datafields =
        new Object[][]{
            new Object[]{0,"Byte", false,"", 0,0,"Used to store data as a single byte value."},
            new Object[]{1,"Short", false,"", 0,0,"Used to store data as a 2 byte value."},
            new Object[]{2,"Integer", false,"", 0,0,"Used to store data as a 4 byte value."},
            new Object[]{3,"Long", false,"", 0,0,"Used to store data as a 16 byte value."},
            new Object[]{4,"Generic String", false,"", 0,0,"Used to store data as a generic string value."},
            new Object[]{5,"IPV4 String as BigInt", false,"", 0,0,"Used to store an IPV4 address."},
            new Object[]{6,"IPV6 String as BigInt", false,"", 0,0,"Used to store an IPV6 address."},
        
    };

    /**
     * Builds a JSON string in which "fieldtype" is the column name and "raw" is the value, or the
     * field default when value is null. Types 0, 1 and 2 expect an Integer, type 3 a Long, type 7
     * a Boolean, and the IP types a BigDecimal, which is emitted as the decimal text of its
     * integer part. For example, a null value in column ctrafficpath with defaultnumber 0 gives
     * raw 0 and display "Default or unset". An unknown type yields only "fieldtype".
     */
    public String reportJSON(Object value){
        JSONObject jso = new JSONObject();
        jso.put("fieldtype", columnname);
        switch(type) {
            case 7:
                jso.put("raw", (value == null) ? false : (boolean) value);
                break;
            case 0:
                // A null value falls back to defaultnumber as a long for "raw", while the display
                // lookups use its int value.
                jso.put("raw", (value == null) ? defaultnumber.longValue() : (int) value);
                if(columnname.equals("ctrafficpath"))
                    jso.put("display",getTrafficPath( (value == null) ? defaultnumber.intValue() : (int) value));
                if(columnname.equals("csourcetype"))
                    jso.put("display",getSourceType( (value == null) ? defaultnumber.intValue() : (int) value));
                break;
            case 2:
                jso.put("raw", (value == null) ? defaultnumber.longValue() : (int) value);
                break;
            case 5:
                // Display text is added only for a non-null value; null gets raw "0" and no
                // display entry.
                jso.put("raw", (value == null) ? "0" : "" + ((BigDecimal)value).toBigInteger());
                if(value != null)
                    jso.put("display", CROSUtils.inet_btoa(((BigDecimal)value).toBigInteger()));
                break;
            case 6:
                jso.put("raw", (value == null) ? "0" : "" + ((BigDecimal)value).toBigInteger());
                if(value != null)
                    jso.put("display", CROSUtils.inet_btoa(((BigDecimal)value).toBigInteger()));
                break;
            case 3:
                jso.put("raw", (value == null) ? defaultnumber.longValue() : (long) value);
                break;
            case 1:
                jso.put("raw", (value == null) ? defaultnumber.longValue() : (int) value);
                break;
            case 4:
                jso.put("raw", (value == null) ? defaultstring : (String) value);
                break;
            default:

        }
        return jso.toString();
    }
    /**
     * Maps source codes 0 to 3 to fixed labels and any other code to an empty string; reportJSON
     * uses it for the csourcetype column.
     */
    public  String getSourceType(int value ) {

        switch (value) {
            case 0:
                return "Flow";
            case 1:
                return "AWS";
            case 2:
                return "Azure";
            case 3:
                return "GCP";
            default:
                return "";
        }
    }

    /**
     * Maps a traffic path code to a label: -128 and unlisted codes give an empty string, -127
     * gives "-", and 0 to 8 and 99 give descriptive text. reportJSON uses it for the ctrafficpath
     * column.
     */
    public  String getTrafficPath(int value) {
        switch (value) {
            case -128:
                return "";
            case -127:
                return "-";
            case 0:
                return "Default or unset";
            case 1:
                return "Resource in VPC";
            case 2:
                return "Internet or VPC endpoint gateway";
            case 3:
                return "Virtual private gateway";
            case 4:
                return "Intra-region VPC peering";
            case 5:
                return "Inter-region VPC peering";
            case 6:
                return "Local gateway";
            case 7:
                return "Gateway VPC endpoint";
            case 8:
                return "Internet gateway";
            case 99:
                return "Public";
            default:
                return "";
        }
    }
}
