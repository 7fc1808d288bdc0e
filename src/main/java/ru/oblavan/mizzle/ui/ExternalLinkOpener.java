/*
 * Opens a URI with ACTION_VIEW in another app, never this app. It queries the activities that can
 * handle the URI, builds one package-targeted intent per distinct package, and then either
 * launches the only target or shows a chooser. It returns false when no other app can handle the
 * URI or when launching throws.
 */
package ru.oblavan.mizzle.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ExternalLinkOpener {
    private ExternalLinkOpener() {
    }

    public static boolean open(Context context, Uri uri) {
        if (context == null || uri == null) return false;
        Intent base = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resolved = packageManager.queryIntentActivities(base, 0);
        List<Intent> targets = new ArrayList<>();
        Set<String> packages = new HashSet<>();
        for (ResolveInfo info : resolved) {
            if (info.activityInfo == null) continue;
            String pkg = info.activityInfo.packageName;
            // Skips this app's own package and any package already collected, so each app appears
            // at most once.
            if (context.getPackageName().equals(pkg) || !packages.add(pkg)) continue;
            Intent intent = new Intent(base).setPackage(pkg);
            // A context that is not an Activity cannot start an activity without
            // FLAG_ACTIVITY_NEW_TASK.
            if (!(context instanceof Activity))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            targets.add(intent);
        }
        if (targets.isEmpty()) return false;
        try {
            if (targets.size() == 1) {
                context.startActivity(targets.get(0));
            } else {
                // The chooser takes the first target as its main intent, and the remaining targets
                // are passed as EXTRA_INITIAL_INTENTS. With three apps, for example, one becomes
                // the chooser intent and two become extras.
                Intent chooser = Intent.createChooser(targets.remove(0), null);
                chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                        targets.toArray(new Parcelable[targets.size()]));
                if (!(context instanceof Activity))
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(chooser);
            }
            return true;
        } catch (RuntimeException ex) {
            return false;
        }
    }
}
