package apps.jimdavislabs.battlepal;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
