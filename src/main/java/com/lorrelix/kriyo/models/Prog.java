/*
 * Carries one audit entry of a record through an Android Parcel. The nested Updated class writes
 * its two strings in writeToParcel and reads them back in the same order in its Parcel
 * constructor.
 */
package com.lorrelix.kriyo.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Prog {

    /** One entry of a record's audit trail: who changed it ("p_<id>") and when (epoch ms). */
    public static class Updated implements Parcelable {
        private String updatedBy;
        private String updatedTime;

        public String getUpdatedBy() { return updatedBy; }
        public String getUpdatedTime() { return updatedTime; }

        /**
         * The only constructor: reads updatedBy before updatedTime, the order writeToParcel writes
         * them.
         */
        protected Updated(Parcel in) {
            updatedBy = in.readString();
            updatedTime = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(updatedBy);
            dest.writeString(updatedTime);
        }

        @Override
        public int describeContents() { return 0; }

        public static final Creator<Updated> CREATOR = new Creator<Updated>() {
            @Override
            public Updated createFromParcel(Parcel in) { return new Updated(in); }

            @Override
            public Updated[] newArray(int size) { return new Updated[size]; }
        };
    }
}
