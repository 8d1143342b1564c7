package com.belrazo.example;

import android.app.Application;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.Me;
import com.belrazo.binder.model.entity.UserBinder;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.LoginInteractorImpl;
import com.belrazo.binder.model.interactor.MyProfileInteractorImpl;
import com.belrazo.binder.model.interactor.UserBindersInteractorImpl;
import com.belrazo.core.MEPCoreManager;
import com.belrazo.isdk.BinderSdkConfig;
import com.belrazo.isdk.MxBinderSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collection;

/**
 * The host app's part: Android (played by Robolectric) starts it; it creates and inits the SDK
 * against this machine, signs up and in, builds the core managers and prints what it reaches.
 * Run it with: mvn -q test -Dtest=ExampleApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    private static final String EMAIL = "ada@example.com";
    private static final String PASSWORD = "analytical-engine";

    /** Creates the SDK with SdkFactory and inits it with a config whose domain is this machine. */
    public static MxBinderSdk startSdk(Application app) {
        BinderSdkConfig config = new BinderSdkConfig();
        config.appName = "example";
        config.domainUrl = "https://localhost";
        config.domainWss = "wss://localhost";
        config.cachePath = app.getCacheDir().getAbsolutePath();
        if (SdkFactory.getBinderSdk() != null) {
            // The new SDK replaces the previous one: the profile built on that one goes with it.
            MyProfileInteractorImpl.getInstance().release();
        }
        MxBinderSdk sdk = SdkFactory.createBinderSdk();
        sdk.init(app, config);
        return sdk;
    }

    /**
     * Starts the SDK, registers an account, signs in with LoginInteractorImpl and builds the
     * managers on the signed-in user with MEPCoreManager.
     */
    public static MxBinderSdk signIn(Application app, String email, String firstName, String lastName, String password) {
        MxBinderSdk sdk = startSdk(app);
        System.out.println("connection state: " + sdk.getConnectionState());
        System.out.println("user state: " + sdk.getUserState());
        LoginInteractorImpl login = new LoginInteractorImpl();
        login.register(email, firstName, lastName, password, "UTC", print("register"));
        login.loginWithEmail(email, password, print("sign in"));
        System.out.println("user state: " + sdk.getUserState());
        MEPCoreManager.getInstance().init(app, "example-api-key");
        return sdk;
    }

    /** A callback that prints its outcome under a label. */
    public static <T> Interactor.Callback<T> print(final String label) {
        return new Interactor.Callback<T>() {
            @Override
            public void onCompleted(T response) {
                System.out.println(label + ": done");
            }

            @Override
            public void onError(int errorCode, String message) {
                System.out.println(label + ": error " + errorCode + " " + message);
            }
        };
    }

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        signIn(app, EMAIL, "Ada", "Lovelace", PASSWORD);
        Me me = MyProfileInteractorImpl.getInstance().getCurrentUser();
        System.out.println("signed in as: " + me.getName());

        new UserBindersInteractorImpl().retrieveBinders(false, new Interactor.Callback<Collection<UserBinder>>() {
            @Override
            public void onCompleted(Collection<UserBinder> binders) {
                System.out.println("binders: " + binders.size());
                for (UserBinder binder : binders) {
                    System.out.println("  " + binder.getName());
                }
            }

            @Override
            public void onError(int errorCode, String message) {
                System.out.println("binders: error " + errorCode + " " + message);
            }
        });
    }
}
