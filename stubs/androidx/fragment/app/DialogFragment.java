package androidx.fragment.app;

/**
 * Stand-in for androidx.fragment.app.DialogFragment: hands on to android.app.DialogFragment
 * (dismiss, onCreateDialog, setCancelable are the framework's).
 */
public class DialogFragment extends Fragment {

    public void show(FragmentManager manager, String tag) {
        show(manager.manager, tag);
    }
}
