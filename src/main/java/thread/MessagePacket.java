/*
 * Mutable carrier for one command: a type code, a byte buffer and the count of valid bytes in it.
 * Each setter returns this, so a packet can be built in one chained expression.
 */
package thread;

public class MessagePacket {

    private int type;
    private byte[] data;
    /**
     * Readers decode only data[0, length), so length must be between 0 and data.length or the
     * String constructor throws.
     */
    private int length;

    public byte[] getData() {
        return data;
    }

    public int getType() {
        return type;
    }

    public int getLength() {
        return length;
    }

    public MessagePacket setData(byte[] data) {
        this.data = data;
        return this;
    }

    public MessagePacket setType(int type) {
        this.type = type;
        return this;
    }

    public MessagePacket setLength(int length) {
        this.length = length;
        return this;
    }
}
