/*
 * Pairs a listed package name with a detected flag that starts false. Only SdkRegistry can set the
 * flag, and only to true, so each run gets fresh SdkInfo objects from setSdks.
 */
package belnodor.support;

/**
 * An SDK of the run's SDK list, and whether the app's dex files hold it.
 */
public final class SdkInfo
{
    private final String packageName;
    private boolean detected;

    SdkInfo(String packageName)
    {
        this.packageName = packageName;
    }

    public String getPackageName()
    {
        return packageName;
    }

    /**
     * True when the app holds a class in the SDK's package or below it.
     */
    public boolean isDetected()
    {
        return detected;
    }

    void setDetected()
    {
        detected = true;
    }
}
