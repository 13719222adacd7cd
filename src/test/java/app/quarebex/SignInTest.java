/*
 * Drives LoginActivity's authentication screens under Robolectric: registration checks, email
 * login, Facebook login and the forgotten password flow. It checks dialog texts, toasts, the auth
 * navigation destination, FirebaseAuth's outbox and the started intents. Every test starts through
 * login, which marks the walkthrough done before startApp. For one test, PictureShadow and
 * PictureReflector take over ImageView.setScaleType to record the thread that changes the account
 * picture, and then call the real method so the view still changes.
 */
package app.quarebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import app.quarebex.obj.LoggedUser;
import app.quarebex.ui.LoginActivity;
import app.quarebex.ui.MainActivity;

import com.facebook.Profile;
import com.facebook.login.LoginManager;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Register, log in by email and by Facebook, forgot password.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends Screens {

    private LoginActivity login() {
        walkthroughDone();
        return startApp();
    }

    @Test
    public void registerChecksTheFieldsThenCreatesTheAccount() {
        // The address exists but nobody is signed in when the screen opens, so the used-address
        // check can fail.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("used@mail.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        LoginActivity activity = login();
        click(activity, R.id.registerText);
        assertEquals(R.id.registerFragment, destination(activity, R.id.authNavHost));

        type(activity, R.id.emailRegister, "new@mail.com");
        // Each fix exposes the next check: a short password, then an empty email, a bad format and
        // an address already in use.
        type(activity, R.id.passwordRegister, "short");
        click(activity, R.id.registerConfirm);
        assertTrue(dialogText().contains(string(R.string.password_too_short)));
        type(activity, R.id.passwordRegister, "secret1");
        type(activity, R.id.emailRegister, "");
        click(activity, R.id.registerConfirm);
        assertTrue(dialogText().contains(string(R.string.email_empty)));
        type(activity, R.id.emailRegister, "new@mail");
        click(activity, R.id.registerConfirm);
        assertTrue(dialogText().contains(string(R.string.email_invalid_format)));
        type(activity, R.id.emailRegister, "used@mail.com");
        click(activity, R.id.registerConfirm);
        assertTrue(dialogText().contains(string(R.string.email_is_used)));

        type(activity, R.id.emailRegister, "new@mail.com");
        click(activity, R.id.registerConfirm);
        // Success sends one verification mail and returns to the login fragment.
        assertTrue(dialogText().contains(string(R.string.email_verification_sent)));
        assertEquals("[new@mail.com: Verify your email address]", FirebaseAuth.outbox().toString());
        assertEquals(R.id.loginFragment, destination(activity, R.id.authNavHost));
    }

    @Test
    public void loginChecksTheFieldsThenRoutesThroughTheSplash() {
        signedInUser("ann@mail.com", "Ann", "FEMALE", 30);
        FirebaseAuth.getInstance().signOut();
        LoginActivity activity = login();
        click(activity, R.id.loginButton);
        assertTrue(dialogText().contains(string(R.string.some_fields_empty)));
        type(activity, R.id.emailLogin, "ann@mail");
        type(activity, R.id.passwordLogin, "secret1");
        click(activity, R.id.loginButton);
        assertTrue(dialogText().contains(string(R.string.email_invalid_format)));
        type(activity, R.id.emailLogin, "ann@mail.com");
        type(activity, R.id.passwordLogin, "wrong12");
        click(activity, R.id.loginButton);
        // A wrong password shows the fb_register_error text.
        assertTrue(dialogText().contains(string(R.string.fb_register_error)));

        type(activity, R.id.passwordLogin, "secret1");
        click(activity, R.id.loginButton);
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // A correct login starts MainActivity and loads the user's name into LoggedUser.
        assertEquals("Ann", LoggedUser.getInstance().getName());
    }

    @Test
    public void facebookLoginCancelsWithoutAccountAndElseReachesAccountSetup() {
        LoginActivity activity = login();
        click(activity, R.id.facebookLoginButton);
        // With no account set on LoginManager, the login is cancelled and only a toast appears.
        assertEquals(string(R.string.fb_register_canceled), ShadowToast.getTextOfLatestToast());

        LoginManager.setAccount(new Profile("10001", "Eva", "Novak"));
        click(activity, R.id.facebookLoginButton);
        // With an account set, the user is signed in through the facebook.com provider and reaches
        // account setup, with the name built from first and last name.
        assertEquals("facebook.com", FirebaseAuth.getInstance().getCurrentUser().getProviderData().get(0).getProviderId());
        assertEquals(R.id.accountInformationFragment, destination(activity, R.id.authNavHost));
        assertEquals("Eva Novak", ((EditText) activity.findViewById(R.id.accountName)).getText().toString());
    }

    /** Records the thread that changes the account picture's scale type. */
    @Implements(ImageView.class)
    public static class PictureShadow extends ShadowView {
        /**
         * Static so the test can read it after Robolectric creates the shadow; the test sets it to
         * null first.
         */
        static Thread changedOn;
        @RealObject
        private ImageView picture;

        @Implementation
        protected void setScaleType(ImageView.ScaleType scaleType) {
            // Only the account picture's id is recorded; other ImageViews pass straight through.
            if (picture.getId() == R.id.profilePictureAccount) changedOn = Thread.currentThread();
            // The @Direct reflector calls the real ImageView method, bypassing this shadow, which
            // would otherwise call itself.
            reflector(PictureReflector.class, picture).setScaleType(scaleType);
        }
    }

    @ForType(ImageView.class)
    interface PictureReflector {
        @Direct
        void setScaleType(ImageView.ScaleType scaleType);
    }

    @Test
    @Config(shadows = PictureShadow.class)
    public void facebookPictureViewChangesOnTheMainThread() throws InterruptedException {
        PictureShadow.changedOn = null;
        LoginManager.setAccount(new Profile("10001", "Eva", "Novak"));
        LoginActivity activity = login();
        click(activity, R.id.facebookLoginButton);
        // Polls for at most 50 settle rounds, each at least 300 ms, until the change is recorded.
        for (int i = 0; i < 50 && PictureShadow.changedOn == null; i++) settle();
        assertEquals(Looper.getMainLooper().getThread(), PictureShadow.changedOn);
        ImageView picture = activity.findViewById(R.id.profilePictureAccount);
        // Zero padding and CENTER_CROP are the picture's state after the profile image has been
        // applied.
        assertEquals(0, picture.getPaddingLeft());
        assertEquals(ImageView.ScaleType.CENTER_CROP, picture.getScaleType());
    }

    @Test
    public void forgotPasswordSendsOnceAndFailsForUnknownAddress() {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@mail.com", "secret1");
        FirebaseAuth.getInstance().signOut();
        LoginActivity activity = login();
        click(activity, R.id.forgotPasswordImage);
        // Sending with no address asks for one first.
        click(activity, R.id.sendButton);
        assertTrue(dialogText().contains(string(R.string.password_reset_provide_email)));
        type(activity, R.id.emailForgotPass, "ann@mail.com");
        click(activity, R.id.sendButton);
        assertTrue(dialogText().contains(string(R.string.password_reset_email)));
        assertEquals("[ann@mail.com: Reset your password]", FirebaseAuth.outbox().toString());
        assertEquals(R.id.loginFragment, destination(activity, R.id.authNavHost));
        click(activity, R.id.forgotPasswordImage);
        type(activity, R.id.emailForgotPass, "ann@mail.com");
        click(activity, R.id.sendButton);
        // In the same activity, a second request for the same address reports it was already sent.
        assertTrue(dialogText().contains(string(R.string.password_reset_already_sent)));

        // A fresh LoginActivity for an unknown address shows the error, and the outbox still holds
        // one mail: neither the repeat nor the unknown address sent any.
        activity = login();
        click(activity, R.id.forgotPasswordImage);
        type(activity, R.id.emailForgotPass, "nobody@mail.com");
        click(activity, R.id.sendButton);
        assertTrue(dialogText().contains(string(R.string.password_reset_error)));
        assertEquals(1, FirebaseAuth.outbox().size());
    }
}
