/*
 * Parcelable holder for member credentials and optional class details, written to a Parcel and
 * rebuilt from it field by field.
 */
package com.ef.evc.classroom.main;

import android.os.Parcel;
import android.os.Parcelable;

@SuppressWarnings("unused")
public class EnterClassParams implements Parcelable {

    public String memberId;
    public String accessKey;
    public String attendanceToken;

    public String classId;
    public String classType;
    public String academicLevel;
    public String evcServerCode;

    /**
     * Leaves the four class fields null; the longer constructor fills them.
     */
    public EnterClassParams(String memberId, String accessKey, String attendanceToken) {
        this.memberId = memberId;
        this.accessKey = accessKey;
        this.attendanceToken = attendanceToken;
    }

    public EnterClassParams(String memberId, String accessKey, String attendanceToken, String classId, String classType, String academicLevel, String evcServerCode) {
        this(memberId, accessKey, attendanceToken);
        this.classId = classId;
        this.classType = classType;
        this.academicLevel = academicLevel;
        this.evcServerCode = evcServerCode;
    }

    /**
     * Reads in exactly the order writeToParcel writes, with accessKey first and memberId third;
     * changing one order without the other shifts every later field into the wrong slot.
     */
    protected EnterClassParams(Parcel in) {
        accessKey = in.readString();
        attendanceToken = in.readString();
        memberId = in.readString();
        classId = in.readString();
        classType = in.readString();
        academicLevel = in.readString();
        evcServerCode = in.readString();
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Null strings are written as null markers and come back as null.
        dest.writeString(accessKey);
        dest.writeString(attendanceToken);
        dest.writeString(memberId);
        dest.writeString(classId);
        dest.writeString(classType);
        dest.writeString(academicLevel);
        dest.writeString(evcServerCode);
    }

    /**
     * Required by Android's Parcelable contract to rebuild instances and typed arrays from a
     * Parcel.
     */
    public static final Creator<EnterClassParams> CREATOR = new Creator<EnterClassParams>() {
        @Override
        public EnterClassParams createFromParcel(Parcel in) {
            return new EnterClassParams(in);
        }

        @Override
        public EnterClassParams[] newArray(int size) {
            return new EnterClassParams[size];
        }
    };
}
