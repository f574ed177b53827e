// Stand-in for Google Play services' TelemetryData: a versioned set of values sent in a Parcel.
package internal;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public final class TelemetryRecord implements Parcelable {
    public final int version;
    public final Bundle values;

    public TelemetryRecord(int version, Bundle values) {
        this.version = version;
        this.values = values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(version);
        dest.writeBundle(values);
    }

    public static final Creator<TelemetryRecord> CREATOR = new Creator<TelemetryRecord>() {
        @Override
        public TelemetryRecord createFromParcel(Parcel source) {
            return new TelemetryRecord(source.readInt(), source.readBundle(TelemetryRecord.class.getClassLoader()));
        }

        @Override
        public TelemetryRecord[] newArray(int size) {
            return new TelemetryRecord[size];
        }
    };
}
