/*
 * Describes one vendor-specific flow field type and decodes its raw bytes into a JSON object.
 * update() maps the type name from the definition file to a CPEN.decoderType and marks recognised
 * types for Meta storage. addMeta() uses that decoder to read the value at the field's offset and
 * stores it under the name from CNetFlowTemplate.templateFieldIDNameForStorage. Types with an
 * unrecognised name keep the UNKNOWN decoder and are never written.
 */
package ros;

import java.math.BigInteger;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.json.JSONObject;

import ros.servers.CNetFlowTemplate;
import ros.servers.CNetflowIPFIX;

public class CPENType {

    private final static Logger log = Logger.getLogger(CPENType.class.getSimpleName());

    public String getDisplay() {
        return display;
    }

    public String getDescription() {
        return description;
    }

    public int getId() {
        return id;
    }

    public String display;

    public String description;
    int id;

    public int getLength() {
        return length;
    }

    int length;

    public boolean isDecode() {
        return decode;
    }

    public String getType() {
        return type;
    }

    public String getStorageField() {
        return storageField;
    }
    boolean decode = false;

    String type;
    /**
     * Comma-separated storage targets; recognised types get Meta appended.
     */
    String storageField="";
    CPEN.decoderType decoder = CPEN.decoderType.UNKNOWN;

    public CPENType(int id, String display, String type, String description, String storageField) {
        this.id = id;
        update(display,  type, description, storageField);
    }

    /**
     * Adds a comma before Meta only when storageField already holds something: "" becomes "Meta"
     * and "Flow" becomes "Flow,Meta".
     */
    void setStorage() {
        if (! storageField.isEmpty()){
            storageField += ",";
        }
        storageField += "Meta";
    }

    /**
     * set fields and pick the decoder for the type
     */
    final void update(String display, String type, String description, String storageField) {
        // storageField is reset from the argument before the switch, so calling update again
        // appends Meta only once. The method is final because the constructor calls it.
        this.display = display;
        this.type = type;
        this.description = description;
        this.storageField=storageField;

        // Matching is case-insensitive and accepts several spellings per decoder, so UInt32,
        // unsigned32 and unsignedint32 all select UNSIGNEDINT32. Any other name falls to default,
        // which leaves decoder as it was (UNKNOWN for a new object) and adds no Meta.
        switch (type.toLowerCase()) {
            case "string":
                setStorage();
                decoder = CPEN.decoderType.STRING;
                break;
            case "uint64":
            case "unsigned64":
            case "unsignedint64":
                setStorage();
                decoder = CPEN.decoderType.UNSIGNEDINT64;
                break;
            case "uint32":
            case "unsigned32":
            case "unsignedint32":
                setStorage();
                decoder = CPEN.decoderType.UNSIGNEDINT32;
                break;
            case "uint16":
            case "unsigned16":
            case "unsignedint16":
                setStorage();
                decoder = CPEN.decoderType.UNSIGNEDINT16;
                break;
            case "uint8":
            case "unsigned8":
            case "unsignedint8":
                setStorage();
                decoder = CPEN.decoderType.UNSIGNEDINT8;
                break;
            case "signed64":
            case "signedint64":
            case "int64":
                setStorage();
                decoder = CPEN.decoderType.INT64;
                break;
            case "signed32":
            case "signedint32":
            case "int32":
                setStorage();
                decoder = CPEN.decoderType.INT32;
                break;
            case "signed16":
            case "signedint16":
            case "int16":
                setStorage();
                decoder = CPEN.decoderType.INT16;
                break;
            case "signedint8":
            case "signed8":
            case "int8":
                setStorage();
                decoder = CPEN.decoderType.INT8;
                break;
            case "ipv4":
            case "ipv4address":
                setStorage();
                decoder = CPEN.decoderType.IPV4ADDRESS;
                break;
            case "ipv6":
            case "ipv6address":
                setStorage();
                decoder = CPEN.decoderType.IPV6ADDRESS;
                break;
            default:

        }

    }

    /**
     * add meta received from device to obj
     *
     * @param jso
     * @param flowfield
     * @param buffer
     * @param offset
     * @param sequence
     * @param dev
     */
    public void addMeta(JSONObject jso, int[] flowfield, byte[] buffer, int offset, long sequence, CDevice dev) {
        // flowfield[1] is the field length in bytes, and flowfield[2] (type id) with flowfield[3]
        // (PEN) form the JSON key. The numeric cases write only when the length matches the
        // decoder width exactly, so a 2-byte field typed uint32 adds nothing.
        switch (this.decoder) {
            case STRING: 
                // A length of 65535 marks an IPFIX variable-length field, read through
                // getVariableLengthText. It is skipped when its first length byte is 0.
                if (flowfield[1] == 65535) {
                    if (CROSUtils.unsignedByteToInt(buffer[offset]) > 0) { //string length is first byte
                        jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CNetflowIPFIX.getVariableLengthText(buffer, offset, flowfield));
                    }
                } else {
                    // For fixed lengths, the first byte is taken as the text length.
                    // getNullPosition, starting after that byte, gives the number of bytes used,
                    // and the text is then trimmed of surrounding whitespace.
                    int strlen = CNetflowIPFIX.getNullPosition(buffer, offset + 1, CROSUtils.unsignedByteToInt(buffer[offset]));

                    jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), new String(buffer, offset + 1, strlen).trim());
                }
                break;

            case UNSIGNEDINT64:
                if (flowfield[1] == 8) {
                    jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CROSUtils.toLong(buffer, (int) offset));
                }
                break;
            case UNSIGNEDINT32:
                if (flowfield[1] == 4) {
                    jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CROSUtils.toUInt(buffer, (int) offset));
                }
                break;
            case UNSIGNEDINT16:
                if (flowfield[1] == 2) {
                    jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CROSUtils.toUShort(buffer, (int) offset));
                }
                break;
            case UNSIGNEDINT8:
                if (flowfield[1] == 1) {
                    jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CROSUtils.unsignedByteToInt(buffer[offset]));
                }
            case INT64:
                if (flowfield[1] == 8) {
                    jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CROSUtils.toLong(buffer, (int) offset));
                }
                break;
            case INT32:
                if (flowfield[1] == 4) {
                    jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CROSUtils.toInt(buffer, (int) offset));
                }
                break;
            case INT16:
                if (flowfield[1] == 2) {
                    jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CROSUtils.toShort(buffer, (int) offset));
                }
                break;
            case INT8:
                if (flowfield[1] == 1) {
                    // The byte is sign-extended, so 0xFF is stored as -1, while UNSIGNEDINT8
                    // stores it as 255.
                    jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), (int) buffer[offset]);
                }
                break;
            case IPV4ADDRESS:
                // Copies flowfield[1] bytes with no length check and hands them to inet_btoa as a
                // big-endian signed BigInteger. The IPv6 case uses the same path.
                jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CROSUtils.inet_btoa(new BigInteger(Arrays.copyOfRange(buffer, offset, offset + flowfield[1]))));
                break;
            case IPV6ADDRESS:
                jso.put(CNetFlowTemplate.templateFieldIDNameForStorage(flowfield[2], flowfield[3]), CROSUtils.inet_btoa(new BigInteger(Arrays.copyOfRange(buffer, offset, offset + flowfield[1]))));
                break;

            default:

        }

    }

}
