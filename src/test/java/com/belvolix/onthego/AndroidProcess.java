package com.belvolix.onthego;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import org.robolectric.Robolectric;

/** Android's part of a process start that Robolectric skips: the start and the tests take it. */
public final class AndroidProcess {
    private AndroidProcess() {
    }

    /** Creates every content provider the manifest declares, as Android does when the process starts. */
    @SuppressWarnings("unchecked")
    public static void createProviders(Context app) throws Exception {
        ProviderInfo[] providers = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        for (ProviderInfo info : providers) {
            Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(info.name)).create(info);
        }
    }
}
