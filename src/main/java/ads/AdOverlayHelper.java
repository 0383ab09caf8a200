package ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.content.res.AppCompatResources;

import com.google.android.gms.ads.internal.overlay.AdOverlayInfoParcel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.regex.Pattern;

import util.StringCipher;

import app.util.kg;
import app.util.ky1;
import app.util.p01;
import app.util.ql1;
import app.util.y31;

import q2.s_2;

import r2.e_2;

import s2.g1_2;

import strings.StringDecoder;

public class AdOverlayHelper implements kg
{
    public static final void launchOverlay(Context context, AdOverlayInfoParcel info, boolean shouldCallOnOverlayOpened){
        if (info.m == 4 && info.e == null){
            ky1 listener = info.d;
            if (listener != null) {
                listener.E();
            }

            Activity activity = info.f.g();
            e_2 config = info.c;
            Context launchContext = config != null && config.l && activity != null ? activity : context;
            s_2.B.a.j(launchContext, config, info.k, config != null ? config.k : null);
            return;
        }

        Intent i = new Intent();
        i.setClassName(context, "com.google.android.gms.ads.AdActivity");
        i.putExtra("com.google.android.gms.ads.internal.overlay.useClientJar", info.o.f);
        i.putExtra("shouldCallOnOverlayOpened", shouldCallOnOverlayOpened);
        
        Bundle bundle = new Bundle(1);
        bundle.putParcelable("com.google.android.gms.ads.inernal.overlay.AdOverlayInfo", info);
        i.putExtra("com.google.android.gms.ads.inernal.overlay.AdOverlayInfo", bundle);

        if(!(context instanceof Activity)) {
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        g1_2.k(context, i);
    }

    @Override
    public void b(Throwable error, String message, float value){

    }

    @Override
    public void a(Throwable error, String message){

    }
    
    public static final int detectAbi(Context context, p01 adCallback) {
        int libAbi;
        File file = new File(new File(context.getApplicationInfo().dataDir), "lib");
        if (!file.exists()) {
            if (adCallback != null) {
                adCallback.e(5017, "No lib/");
            }
            libAbi = 6;
        } else {
            File[] libFiles = file.listFiles(new y31(Pattern.compile("", Pattern.CASE_INSENSITIVE)));
            if (libFiles == null || libFiles.length == 0) {
                if (adCallback != null) {
                    adCallback.e(5017, "");
                }
                libAbi = 6;
            } else {
                try (FileInputStream fileInputStream = new FileInputStream(libFiles[0])) {
                    byte[] header = new byte[20];
                    libAbi = 1;
                    if (fileInputStream.read(header) == 20) {
                        byte[] machineBytes = new byte[2];
                        if (header[5] == 2) {
                            AdOverlayHelper.logArchInfo(header, null, context, adCallback);
                        } else {
                            // e_machine field of the ELF header, stored little-endian
                            machineBytes[0] = header[19];
                            machineBytes[1] = header[18];
                            short machine = ByteBuffer.wrap(machineBytes).getShort();
                            if (machine == 3) {
                                libAbi = 3;
                            } else if (machine == 40) {
                                libAbi = 2;
                            } else if (machine == 62) {
                                libAbi = 5;
                            } else if (machine == 183) {
                                libAbi = 4;
                            } else {
                                AdOverlayHelper.logArchInfo(header, null, context, adCallback);
                            }
                        }
                    }
                }
                catch (IOException e) {
                    libAbi = 1;
                    AdOverlayHelper.logArchInfo(null, e.toString(), context, adCallback);
                }
            }
        }

        int abi = 1;
        if (libAbi == 6) {
            HashSet<String> knownArchs = new HashSet<>(Arrays.asList("", ""));
            String arch = System.getProperty("os.arch");
            if (TextUtils.isEmpty(arch) || !knownArchs.contains(arch)) {
                try {
                    String[] supportedAbis = (String[]) Build.class.getField("SUPPORTED_ABIS").get(null);
                    if (supportedAbis != null && supportedAbis.length > 0) {
                        arch = supportedAbis[0];
                    } else {
                        arch = Build.CPU_ABI;
                        if (arch == null) {
                            arch = Build.CPU_ABI2;
                        }
                    }
                }
                catch (NoSuchFieldException e) {
                    if (adCallback != null) {
                        adCallback.c(2024, 0L, e);
                    }
                    arch = Build.CPU_ABI;
                    if (arch == null) {
                        arch = Build.CPU_ABI2;
                    }
                }
                catch (IllegalAccessException e) {
                    if (adCallback != null) {
                        adCallback.c(2024, 0L, e);
                    }
                    arch = Build.CPU_ABI;
                    if (arch == null) {
                        arch = Build.CPU_ABI2;
                    }
                }
            }
            if (TextUtils.isEmpty(arch)) {
                AdOverlayHelper.logArchInfo(null, "Empty dev arch", context, adCallback);
            } else if (arch.equalsIgnoreCase("") || arch.equalsIgnoreCase("")) {
                abi = 3;
            } else if (arch.equalsIgnoreCase("")) {
                abi = 5;
            } else if (arch.equalsIgnoreCase("")) {
                abi = 4;
            } else if (arch.equalsIgnoreCase("armeabi-v7a") || arch.equalsIgnoreCase("")) {
                abi = 2;
            } else {
                AdOverlayHelper.logArchInfo(null, arch, context, adCallback);
            }
        } else {
            abi = libAbi;
        }
        if (adCallback != null) {
            adCallback.e(5018, ql1.b(abi));
        }
        return abi;
    }

    public static final void logArchInfo(byte[] header, String detail, Context context, p01 adCallback) {  

        if (adCallback == null) {
            return;
        }

        StringBuilder stringBuilder = new StringBuilder();
        
        stringBuilder.append("os.arch:");
        stringBuilder.append(System.getProperty("os.arch"));
        stringBuilder.append(";");

        try
        {
            String[] supportedAbis = (String[]) Build.class.getField("SUPPORTED_ABIS").get(null);
            if (supportedAbis != null)
            {
                stringBuilder.append("supported_abis:");
                stringBuilder.append(Arrays.toString(supportedAbis));
                stringBuilder.append(";");
            }

        }
        catch(NoSuchFieldException e)
        {

        }
        catch(IllegalAccessException e)
        {

        }

        stringBuilder.append("");
        stringBuilder.append(Build.CPU_ABI);
        stringBuilder.append("");
        stringBuilder.append(Build.CPU_ABI2);
        stringBuilder.append(";");


        if (header != null)
        {
            stringBuilder.append("");
            stringBuilder.append(Arrays.toString(header));
            stringBuilder.append(";");
        }
        
        if (detail != null)
        {
            stringBuilder.append("");
            stringBuilder.append(detail);
            stringBuilder.append(";");
        }

        adCallback.e(4007, stringBuilder.toString());
    }
    
    public static String lookupText(String key) {
        return StringCipher.apply(key, StringDecoder.decode("", ""));
    }   
    
    /**
     * Returns the color state list at the given index of the typed array, resolving a
     * referenced color resource first and falling back to
     * {@link TypedArray#getColorStateList(int)}.
     */
    public static ColorStateList getColorStateListCompat(
        Context context,
        TypedArray attrs,
        int index) {
        if (attrs.hasValue(index)) {
            int resourceId = attrs.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList cls = AppCompatResources.getColorStateList(context, resourceId);
                if (cls != null) {
                    return cls;
                }
            }
        }
        return attrs.getColorStateList(index);
    }  
    
    public static String formatBytes(long bytes){
        float value = bytes;
        String suffix;
        float unitSize;

        if (value >= 1E12F) {
            suffix = StringDecoder.decode("", "");
            unitSize = 1.0995116E12F;
        } else if (value >= 1E09F) {
            suffix = StringDecoder.decode("", "");
            unitSize = 1.0737418E09F;
        } else if (value >= 1E06F) {
            suffix = StringDecoder.decode("", "");
            unitSize = 1.048576E06F;
        } else if (value >= 1000.0f) {
            suffix = StringDecoder.decode("", "");
            unitSize = 1024.0f;
        } else {
            // Below 1000: the value is formatted unscaled
            return String.format(StringDecoder.decode("", ""), value);
        } 

        // Scale by the chosen unit size and append its suffix
        return String.format(StringDecoder.decode("", ""), (value / unitSize), suffix);    
    }
    
    public static boolean isValidType(int type) {
        if (type != 0) {
            int p = type - 1;
            return p == 1 || p == 2 || p == 3 || p == 4;
        }
        throw null;
    }
    
    public static void requireValue(Object object, Class objectClass) {
        if (object == null) {
            String canonicalName = objectClass.getCanonicalName();
            throw new IllegalStateException(String.valueOf(canonicalName).concat(" must be set"));
        }
    }
}
