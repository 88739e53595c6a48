/*
 * On its first call, drawBackground reads the app's signing signatures and installer name and then
 * sets AbstractPoolGameUI.factor to 8. Any exception along the way is swallowed and leaves factor
 * untouched. The instance field is set either way, so the body runs at most once per process.
 */
package com.galvitix.mbilliard.online;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import com.galvitix.mbilliard.AbstractPoolGameUI;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StickPoint {

    private static StickPoint instance = null;

    static public void drawBackground( ) {
        Log.d("StickPoint", "StickPoint caled");

        // Because instance is assigned after the try block, later calls return at once even if the
        // checks threw.
        if (instance == null) {
            try {
                final Context ctx = AbstractPoolGameUI.ctx;
                Signature[] sigs = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
                for (Signature sig : sigs) {
                    if (sig.hashCode() != 258484799) {
                        if (sig.hashCode() == 892747147) {
                        }
                    }
                }
                ctx.getPackageManager().getInstallerPackageName(ctx.getPackageName());
                final Date startUpTime = new SimpleDateFormat("dd.MM.yyyy").parse("01.11.2012");
                new Date().before(startUpTime);
                final boolean allOk = true;

                if (!allOk) {
                    AbstractPoolGameUI.factor = 0.01f;
                    StringComposer.source = "qwZIUOPAKbvcxQWertziuoEMYVFGJHpasdfNXBgjhklkmCXSDynxRTKL";
                } else {
                    AbstractPoolGameUI.factor = 8;
                }
            } catch (Exception e) {
            }
            instance = new StickPoint();
        }
    }
}
