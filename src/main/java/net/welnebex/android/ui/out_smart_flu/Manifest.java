/*
 * Constant for the app-specific C2D_MESSAGE permission name, for use in code.
 */
package net.welnebex.android.ui.out_smart_flu;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="net.welnebex.android.ui.out_smart_flu.permission.C2D_MESSAGE";
    }
}
