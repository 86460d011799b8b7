/*
 * Process-wide holder for SDK state: the application context, a main-thread Handler, storage,
 * interceptors, tagging environment, session manager and the SDK version. Both init methods wrap
 * the caller's listener and submit the wrapper to the TaskExecutor. When the wrapper's onInit
 * runs, initComponents fills the shared fields before the caller's onInit is called. The lifecycle
 * wrapper also runs shutdownComponents once the caller's logout completes, and release once the
 * caller has been told of a release. Fields set by initComponents stay null until an init has run,
 * which is why pause, resume and release check for null.
 */
package com.evdedex.infra;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evdedex.infra.callbacks.ExecutorListener;
import com.evdedex.infra.callbacks.InitListener;
import com.evdedex.infra.callbacks.LifecycleListener;
import com.evdedex.infra.configuration.LptagEnvironment;
import com.evdedex.infra.database.DatabaseManager;
import com.evdedex.infra.handlers.ConnectionHandler;
import com.evdedex.infra.handlers.ErrorHandler;
import com.evdedex.infra.log.Logger;
import com.evdedex.infra.log.remote.registry.InterceptorRegistry;
import com.evdedex.infra.network.http.HttpClient;
import com.evdedex.infra.network.socket.SocketManager;
import com.evdedex.infra.preferences.PreferenceStore;
import com.evdedex.infra.storage.DataStorage;
import com.evdedex.infra.tasks.TaskExecutor;
import com.evdedex.infra.tasks.config.SdkConfig;
import com.evdedex.infra.tasks.connect.CompletionCallback;
import com.evdedex.infra.tasks.logout.LogoutCallback;
import com.evdedex.infra.utils.Utils;

public enum Infra {

    /**
     * The single enum constant makes Infra a singleton reached as Infra.instance.
     */
    instance;

    private static final String TAG = Infra.class.getSimpleName();

    /**
     * Set through setContext from getApplicationContext, so the caller's own context is never kept
     * here.
     */
    private Context appContext;
    private InterceptorRegistry interceptors;
    private LptagEnvironment lptagEnvironment;

    private Handler mainHandler;
    private DataStorage storage;

    private String sdkVersion;
    private SessionManager lifecycleManager;

    /**
     * Created in the constructor and used by initSdk and initWithLifecycle to run their wrapped
     * listeners.
     */
    TaskExecutor executor = null;

    public void onInit() {
        // Does nothing.
    }

    /**
     * Sets up HttpClient interceptors only when the lp_interceptors_enabled resource is true and
     * config supplies interceptors. With that flag on, config must be non-null because
     * getInterceptors is called on it.
     */
    public void initSdk(Context context, SdkConfig config, InitListener callback) {

        InitListener listener = new InitListenerWrapper(context, config, callback);

        // Init HttpClient with Interceptors to be added, if enabled:
        boolean useInterceptors = context.getResources().getBoolean(R.bool.lp_interceptors_enabled);
        Logger.debug(TAG, "init: Interceptors enabled: " + useInterceptors);
        if (useInterceptors && config.getInterceptors() != null) {
            HttpClient.setInterceptors(config.getInterceptors().getInterceptorList());
        }
        // Initialisation itself happens later, when the submitted wrapper's onInit runs, not
        // during this call.
        executor.submit(listener);
    }


    /**
     * Runs once, when the enum constant is created. Binding the Handler to the main Looper lets
     * postToMain hand work to the UI thread from any thread.
     */
    Infra() {
        mainHandler = new Handler(Looper.getMainLooper());
        ensureExecutor();

    }

    /**
     * @return true if the executor exists and is initialized.
     */
    public boolean isReady() {
        return executor != null && executor.isInitialized();
    }


    /**
     * Called from both wrappers' onInit. setSdkVersion runs before the other fields are built, so
     * if it throws, the registry, environment, storage and session manager are not built.
     * Registry, environment and session manager are rebuilt on every init, while existing storage
     * is kept.
     */
    private void initComponents(Context context, SdkConfig config) {
        this.setContext(context);
        setSdkVersion(config != null ?
                config.getSdkVersion() :
                null);

        interceptors = new InterceptorRegistry();

        lptagEnvironment = new LptagEnvironment();

        // Initialize the data storage if it is not already there:
        if (storage == null) {
            storage = new DataStorage(null);
        }

        lifecycleManager = new SessionManager();
    }

    /**
     * Unlike release, this leaves appContext, storage and preferences in place. It calls
     * lifecycleManager directly, so it relies on an earlier initComponents having set it.
     */
    private void shutdownComponents() {
        ConnectionManager.getInstance().shutdown();

        SocketManager.getInstance().shutdown();

        Utils.reset();

        DatabaseManager.getInstance().clear();

        lifecycleManager.shutdown();

        // A null token removes every pending callback and message queued on the main handler.
        mainHandler.removeCallbacksAndMessages(null);

        sdkVersion = null;
    }

    /**
     * @return the application context.
     */
    public Context getContext() {
        return appContext;
    }

    /**
     * The runnable is queued and runs later on the main thread, not inline, even when called from
     * the main thread.
     */
    public void postToMain(Runnable runnable) {
        if (mainHandler != null) {
            mainHandler.post(runnable);
        }
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public String getSdkVersion() {
        return sdkVersion;
    }

    // Lifecycle Events

    public void pause() {
        // Does nothing until an init has created lifecycleManager; resume follows the same rule.
        if (lifecycleManager != null) {
            lifecycleManager.pause();
        }
    }

    public void resume() {
        if (lifecycleManager != null) {
            lifecycleManager.resume();
        }
    }

    /**
     * Only acts if a context was set during init. Storage, when there is one, is closed and set to
     * null, so later getStorage calls return null until the next init creates it again.
     */
    public void release() {
        if (appContext != null) {
            // Clear the preferences
            PreferenceStore.getInstance().clearAll();
            DatabaseManager.getInstance().close();
            if (storage != null) {
                storage.close();
                storage = null;
            }
        }
    }

    public DataStorage getStorage() {
        return storage;
    }

    public InterceptorRegistry getInterceptors() {
        return interceptors;
    }

    public LptagEnvironment getLptagEnvironment() {
        return lptagEnvironment;
    }

    /**
     * Wraps the caller's InitListener so the SDK's components are set up before the caller is
     * told; error handling is delegated to the caller unchanged.
     */
    private class InitListenerWrapper extends InitListener {
        private final Context context;
        private final SdkConfig config;
        private final InitListener callback;

        public InitListenerWrapper(Context context, SdkConfig config, InitListener callback) {
            this.context = context;
            this.config = config;
            this.callback = callback;
        }

        @Override
        public void onInit() {
            Logger.debug(TAG, "Initializing!");
            initComponents(context, config);

            // Reached only after initComponents returns, so the callback sees context, version and
            // storage already set.
            callback.onInit();
        }

        @Override
        public ErrorHandler getErrorHandler() {
            return callback.getErrorHandler();
        }
    }

    /**
     * Like initSdk but without interceptor setup; the wrapper also hooks connect, logout and
     * release.
     */
    public void initWithLifecycle(Context context, SdkConfig config, LifecycleListener callback) {

        LifecycleListener listener = new LifecycleListenerWrapper(context, config, callback);

        executor.submit(listener);
    }

    /**
     * Wraps the caller's LifecycleListener, adding SDK init before onInit, shutdown on logout and
     * release on release.
     */
    private class LifecycleListenerWrapper extends LifecycleListener {
        private final Context context;
        private final LifecycleListener callback;
        private final SdkConfig config;

        public LifecycleListenerWrapper(Context context, SdkConfig config, LifecycleListener callback) {
            this.context = context;
            this.callback = callback;
            this.config = config;
        }

        @Override
        public void onInit() {
            initComponents(context, config);

            callback.onInit();
        }

        @Override
        public void onConnect(final CompletionCallback listener) {
            // The completion callback is re-wrapped and success and errors are passed through
            // unchanged.
            callback.onConnect(new CompletionCallback() {
                @Override
                public void onSuccess() {
                    listener.onSuccess();
                }

                @Override
                public void onError(Exception e) {
                    listener.onError(e);
                }
            });
        }

        @Override
        public void onLogout(final LogoutCallback listener) {
            // Shutdown waits for the caller's logout to complete and finishes before the original
            // listener is told.
            callback.onLogout(new LogoutCallback() {
                @Override
                public void onComplete() {
                    Logger.debug(TAG, "Shutting down for logout...");

                    shutdownComponents();

                    listener.onComplete();
                }
            });
        }

        @Override
        public void onRelease() {
            // The caller is notified first, then Infra releases preferences, database and storage.
            callback.onRelease();
            Infra.this.release();
        }

        @Override
        public ConnectionHandler getConnectionHandler() {
            return callback.getConnectionHandler();
        }
    }

    /**
     * A null context is logged and ignored, keeping any earlier context.
     */
    public void setContext(Context context) {
        if (context != null) {
            this.appContext = context.getApplicationContext();
        } else {
            Logger.warn(TAG, "setContext: The context cannot be null!");
        }
    }

    /**
     * Creates the executor only once and submits an ExecutorListener built from the executor's own
     * controller.
     */
    private void ensureExecutor() {
        if (executor == null) {
            executor = new TaskExecutor();
            executor.submit(new ExecutorListener(executor.getController(), executor));
        }
    }

    /**
     * A non-empty version is kept and persisted under SDK_VERSION. An empty one is read back from
     * that key, so a second init without a version reuses the saved value. If none was saved, it
     * throws IllegalStateException.
     */
    private void setSdkVersion(String version) {
        if (TextUtils.isEmpty(version)) {

            // Version number not passed-in, try to load it:
            sdkVersion = PreferenceStore.getInstance().getStringValue("SDK_VERSION", "", "");

            if (TextUtils.isEmpty(sdkVersion)) {
                throw new IllegalStateException("must have a value for sdk-version!");
            }
        } else {

            sdkVersion = version;

            PreferenceStore.getInstance().setStringValue("SDK_VERSION",
                    "", sdkVersion);
        }
    }

    public static String getProviderPrefix() {
        return "com.evdedex.infra.provider.";
    }
}
