package net.welnebex.android.ui;

/**
 * Account-setup screen; WelneBexActivity hides the options menu for it. Nothing starts it.
 */
public class GoogleAccountSetup extends WelneBexActivity {
}
