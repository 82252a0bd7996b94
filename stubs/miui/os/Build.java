// Stand-in for the vendor framework's miui.os.Build: this is no alpha build.
package miui.os;

public class Build {
    public static final boolean IS_ALPHA_BUILD = false;
}
