/*
 * Holds a service's state as a short code and a byte of flags and converts it to and from a
 * three-byte stream form. The code is written first as two big-endian bytes, then the flags byte.
 * readFrom expects that same order. Both methods report I/O failures as a returned TagConstant
 * instead of throwing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Class used to encapsulate the state of services.
 */
public final class ServiceState {

	public short stateCode;
	public byte stateFlags;

	private LogCanvas logger = LogCanvas.getInstance();

	public ServiceState() {
		this.stateCode = 0;
		this.stateFlags = (byte) 0;
	}

	public ServiceState(final short code, final byte flags) {
		this.stateCode = code;
		this.stateFlags = flags;
	}

	/**
	 * Write the states to the stream.
	 */
	public final TagConstant writeTo(final OutputStream stream) {
		DataOutputStream output = new DataOutputStream(stream);
		TagConstant result = TagConstant.zeroValue;
		try {
			output.writeShort(this.stateCode);
			output.writeByte(this.stateFlags);
		} catch (IOException e) {
			// The exception is logged and turned into category2Sub3, so callers must check the
			// returned value.
			this.logger.infoWithCause("error serializing Z7ServiceState", e);
			result = TagConstant.category2Sub3;
		}
		return result;
	}

	/**
	 * Reads the serialized states from the stream.
	 */
	public final TagConstant readFrom(final InputStream stream) {
		DataInputStream input = new DataInputStream(stream);
		TagConstant result = TagConstant.zeroValue;
		try {
			// If the stream ends after the short is read but before the flags byte, stateCode is
			// already updated while stateFlags keeps its old value and category2Sub4 is returned.
			this.stateCode = input.readShort();
			this.stateFlags = input.readByte();
		} catch (IOException e) {
			this.logger.infoWithCause("error deserializing Z7ServiceState", e);
			result = TagConstant.category2Sub4;
		}
		return result;
	}
}
