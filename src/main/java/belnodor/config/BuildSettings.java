/*
 * Keeps one minSdkVersion for the whole process; WrapperSetup.run sets it back to 1 at the start
 * of each run, and readManifest replaces it when the manifest's uses-sdk element gives a value.
 */
package belnodor.config;

/**
 * What the app's manifest tells of its build.
 */
public final class BuildSettings
{
    private static final BuildSettings instance = new BuildSettings();

    private int minSdkVersion = 1;

    public static BuildSettings getInstance()
    {
        return instance;
    }

    /**
     * The manifest's minSdkVersion; 1 where none was read, as Android takes it.
     */
    public int getMinSdkVersion()
    {
        return minSdkVersion;
    }

    public void setMinSdkVersion(int minSdkVersion)
    {
        this.minSdkVersion = minSdkVersion;
    }
}
