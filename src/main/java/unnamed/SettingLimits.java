/*
 * Adds optional minimum and maximum values to a SyncSetting, written and read with Marshaller
 * right after the base setting fields.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** A setting with a minimum and a maximum value. */
public final class SettingLimits extends SyncSetting {
	public Object minValue = null;
	public Object maxValue = null;

	public SettingLimits() {}

	public SettingLimits(short desClass, int id, int flags, Object min, Object max) {
		super(desClass, id, flags);
		this.minValue = min;
		this.maxValue = max;
	}
	
	public final TagConstant writeTo(OutputStream out) {
		Marshaller m = new Marshaller(out);
		TagConstant status = null;
		try {
			status = super.writeTo(out);
			// The limits are written only when the base write returns a plain status; otherwise
			// that status is returned unchanged. An IOException from either part yields
			// category2Sub3.
			if (TagConstant.isPlain(status)) {
				m.writeObject(minValue);
				m.writeObject(maxValue);
			}
		} catch (IOException ioe) {
			log.infoWithCause("error serializing Z7SettingLimits", ioe);
			status = TagConstant.category2Sub3;
		}
		return status;
	}

	public final TagConstant readFrom(InputStream in) {
		Marshaller m = new Marshaller(in);
		TagConstant status = null;
		try {
			status = super.readFrom(in);
			// Reads the minimum and then the maximum, matching writeTo, and only after a plain
			// base status. An IOException yields category2Sub4.
			if (TagConstant.isPlain(status)) {
				minValue = m.readObject();
				maxValue = m.readObject();
			}
		} catch (IOException ioe) {
			log.infoWithCause("error serializing Z7SettingLimits", ioe);
			status = TagConstant.category2Sub4;
		}
		return status;
	}

}
