// Stand-in for the maker's promotion library, which no registry serves.
package net.fenvaro.android.xmlparser;

/**
 * One promoted app of the app list.
 */
public class AppInfo {

    public final String name;
    public final String packageName;
    public final String description;

    public AppInfo(String name, String packageName, String description) {
        this.name = name;
        this.packageName = packageName;
        this.description = description;
    }
}
