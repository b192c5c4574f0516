package androidx.fragment.app;

/**
 * Stand-in for androidx.fragment.app.Fragment: hands on to android.app.Fragment, by way of
 * android.app.DialogFragment so that the androidx DialogFragment can be an androidx Fragment.
 * Added to a container, the framework DialogFragment acts as a plain fragment
 * (mShowsDialog = containerId == 0).
 */
public class Fragment extends android.app.DialogFragment {

    public FragmentManager getParentFragmentManager() {
        // Unattached, this wraps null; androidx throws IllegalStateException.
        return new FragmentManager(getFragmentManager());
    }
}
