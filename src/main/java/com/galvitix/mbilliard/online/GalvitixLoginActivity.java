/*
 * Login screen for name-and-password accounts. It fills both fields from saved settings on every
 * start and hands the typed values to the inherited LoginActivity login flow, which runs the
 * request and opens the room list. The other buttons either replace this screen with the profile
 * or registration screen, or just close it.
 */
package com.galvitix.mbilliard.online;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.galvitix.billiards.pool.R;
import com.galvitix.mbilliard.MBilliard;
import com.galvitix.mbilliard.MBilliardSettings;

public class GalvitixLoginActivity extends LoginActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login);

    findViewById(R.id.loginbtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MBilliard.playClickSound();
        // No local checks are made, so empty fields are sent as they are and the background task
        // reports the outcome.
        handleSubmit();
      }
    });
    
    findViewById(R.id.logincancelbtn).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MBilliard.playClickSound();
        // This screen finishes after starting the next one, so Back from the profile screen does
        // not return here.
        Intent loginOptionsIntent = new Intent(GalvitixLoginActivity.this, PlayerProfileActivity.class);
        startActivity(loginOptionsIntent);
        finish();
      }
    });

    findViewById(R.id.loginregbtn).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        MBilliard.playClickSound();
        Intent registrationIntent = new Intent(GalvitixLoginActivity.this, RegistrationActivity.class);
        startActivity(registrationIntent);
        finish();
      }
    });

    findViewById(R.id.loginbacktomm).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MBilliard.playClickSound();
        // Only finishes, which returns to whatever activity is below this one on the back stack.
        finish();
      }
    });
  }

  @Override
  protected void onStart() {
    super.onStart();
    // This runs on each onStart, so coming back to the screen overwrites any half-typed values
    // with the saved ones.
    String login = MBilliardSettings.getSettings().lastUserName;  
    // The private "lastPassword" preference wins, and the settings object's lastPassword is used
    // only when that key is absent.
    String password = getSettings().getString("lastPassword", MBilliardSettings.getSettings().lastPassword);
    EditText loginnameEditTxt = (EditText) findViewById(R.id.loginname);
    EditText loginpassEditTxt = (EditText) findViewById(R.id.loginpass);
    
    loginnameEditTxt.setText(login);
    loginpassEditTxt.setText(password);
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    finish();
  }

  private void handleSubmit() {
    String userName = ((EditText) findViewById(R.id.loginname)).getText().toString();
    String password = ((EditText) findViewById(R.id.loginpass)).getText().toString();
    // The order matters: LoginActivity.startLoginTask reads index 0 as the user name and index 1
    // as the password.
    login(userName, password);
  }
}
