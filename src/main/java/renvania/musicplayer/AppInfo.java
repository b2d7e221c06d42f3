/*
 * Value holder: the three values are set once in the constructor and afterwards only read through
 * getters. iconId is an Android resource id, not an image.
 */
package renvania.musicplayer;

/**
 * One entry of the About grid: icon resource, label and the app's package name.
 */
public class AppInfo
{
    private int iconId;
    private String label;
    private String packageName;

    public AppInfo(int iconResId,String appLabel,String appPackageName)
    {
        iconId=iconResId;
        label=appLabel;
        packageName=appPackageName;
    }

    public int getIconId()
    {
        return iconId;
    }

    public String getLabel()
    {
        return label;
    }

    public String getPackageName()
    {
        return packageName;
    }
}
