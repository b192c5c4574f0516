package androidx.loader.content;

/** Stand-in for androidx.loader.content.Loader: hands on to android.content.Loader. */
public class Loader<D> {

    /** The framework loader that does the work. */
    public final android.content.Loader<D> loader;

    public Loader(android.content.Loader<D> loader) {
        this.loader = loader;
    }

    public int getId() {
        return loader.getId();
    }
}
