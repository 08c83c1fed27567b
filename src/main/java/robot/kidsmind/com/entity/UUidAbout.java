/*
 * Pairs a service UUID string with a characteristic UUID string and makes the pair Parcelable, so
 * it can be written to and rebuilt from a Parcel.
 */
package robot.kidsmind.com.entity;

import android.os.Parcel;
import android.os.Parcelable;

public class UUidAbout implements Parcelable {
    private String serviceUUID;
    private String characterUUID;

    public UUidAbout() {
    }

    public UUidAbout(String serviceUUID, String characterUUID) {

        this.serviceUUID = serviceUUID;
        this.characterUUID = characterUUID;
    }

    public String getServiceUUID() {
        return serviceUUID;
    }

    public String getCharacterUUID() {
        return characterUUID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(serviceUUID);
        out.writeString(characterUUID);
    }

    /**
     * createFromParcel reads the two strings back in the order writeToParcel wrote them, service
     * first; changing one order without the other would swap the fields.
     */
    public static final Parcelable.Creator<UUidAbout> CREATOR = new Parcelable.Creator<UUidAbout>() {
        @Override
        public UUidAbout createFromParcel(Parcel source) {
            UUidAbout m = new UUidAbout();
            m.serviceUUID = source.readString();
            m.characterUUID = source.readString();
            return m;
        }

        @Override
        public UUidAbout[] newArray(int size) {
            return new UUidAbout[size];
        }
    };
}
