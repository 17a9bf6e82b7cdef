package ca.lantebex.way.whereareyou.Service;

/**
 * Stand-in for the user's sign-in (not rebuilt here): the user is signed out unless a test's own
 * call signs in, so tile packs are not synced to cloud storage.
 */
public class AuthManager {

    private boolean signedIn = false;

    public boolean isSignedIn() {
        return signedIn;
    }

    public void signIn() {
        signedIn = true;
    }
}
