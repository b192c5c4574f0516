package androidx.loader.app;

import android.os.Bundle;

import androidx.loader.content.Loader;

/**
 * Stand-in for androidx.loader.app.LoaderManager: hands on to android.app.LoaderManager, with an
 * adapter from the framework callbacks to these.
 */
public class LoaderManager {

    public interface LoaderCallbacks<D> {
        Loader<D> onCreateLoader(int id, Bundle args);

        void onLoadFinished(Loader<D> loader, D data);

        void onLoaderReset(Loader<D> loader);
    }

    private final android.app.LoaderManager manager;

    public LoaderManager(android.app.LoaderManager manager) {
        this.manager = manager;
    }

    public <D> Loader<D> initLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        Callbacks<D> callbacks = new Callbacks<>(callback);
        return callbacks.wrap(manager.initLoader(id, args, callbacks));
    }

    public <D> Loader<D> restartLoader(int id, Bundle args, LoaderCallbacks<D> callback) {
        Callbacks<D> callbacks = new Callbacks<>(callback);
        return callbacks.wrap(manager.restartLoader(id, args, callbacks));
    }

    private static class Callbacks<D> implements android.app.LoaderManager.LoaderCallbacks<D> {

        private final LoaderCallbacks<D> callbacks;
        private Loader<D> loader;

        Callbacks(LoaderCallbacks<D> callbacks) {
            this.callbacks = callbacks;
        }

        /** The androidx loader onCreateLoader gave for this framework loader. */
        Loader<D> wrap(android.content.Loader<D> frameworkLoader) {
            if (loader == null || loader.loader != frameworkLoader) {
                // A loader kept from before gets a new plain Loader, never the CursorLoader made
                // first; androidx returns that same instance.
                loader = new Loader<>(frameworkLoader);
            }
            return loader;
        }

        @Override
        public android.content.Loader<D> onCreateLoader(int id, Bundle args) {
            loader = callbacks.onCreateLoader(id, args);
            return loader.loader;
        }

        @Override
        public void onLoadFinished(android.content.Loader<D> frameworkLoader, D data) {
            callbacks.onLoadFinished(wrap(frameworkLoader), data);
        }

        @Override
        public void onLoaderReset(android.content.Loader<D> frameworkLoader) {
            callbacks.onLoaderReset(wrap(frameworkLoader));
        }
    }
}
