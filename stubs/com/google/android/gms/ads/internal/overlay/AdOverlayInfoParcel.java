// Stand-in for the ads SDK's AdOverlayInfoParcel: the settings of an ad overlay, handed to the ad activity in a Bundle.
package com.google.android.gms.ads.internal.overlay;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;

import app.util.ky1;

import r2.e_2;

public class AdOverlayInfoParcel implements Parcelable {
    public int m;
    public Object e;
    public ky1 d;
    public ActivityHolder f;
    public e_2 c;
    public Object k;
    public Options o;

    public interface ActivityHolder {
        Activity g();
    }

    public static class Options {
        public boolean f;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes just two ints and declares no CREATOR, unlike the SDK's class.
        dest.writeInt(m);
        dest.writeInt(o != null && o.f ? 1 : 0);
    }
}
