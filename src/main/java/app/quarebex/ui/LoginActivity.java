package app.quarebex.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import app.quarebex.R;

/**
 * Launcher activity. Its layout hosts the sign-in navigation graph, which starts at the splash
 * screen; ProfileFragment returns here on logout.
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }
}
