// Stand-in for the maker's promotion library, which no registry serves.
package net.fenvaro.android.xmlparser;

import java.util.ArrayList;

public interface AppInfoLoadedListener {
    boolean onAppInfoLoaded(ArrayList<AppInfo> arrayList);
}
