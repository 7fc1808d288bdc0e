/*
 * Launching MainActivity with no account signed in must show the login screen. This means a
 * visible login field, password field and sign-in button labelled with the sign_in string.
 */
package ru.oblavan.mizzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import ru.oblavan.mizzle.ui.MainActivity;

public class LoginScreenTest extends AppTestBase {
    @Test
    public void startsOnTheLoginScreenWithoutAnAccount() {
        // launch is called without signIn, so no session exists yet.
        MainActivity activity = launch().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_input).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.password_input).getVisibility());
        TextView signIn = activity.findViewById(R.id.sign_in_button);
        assertTrue(signIn.isShown());
        assertEquals(activity.getString(R.string.sign_in), signIn.getText().toString());
    }
}
