package com.galravia.main;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galravia.core.HubSession;

import gpp.remote.control.R;

public class SignUpActivity extends AppCompatActivity implements HubSession.OnSignUpListener, HubSession.OnHubSessionListener, View.OnClickListener {

    private GalraViaApplication mApplication;
    private HubSession mHubSession = null;

    private Button mSignUpBtn = null;
    private EditText mLoginTxt = null;
    private EditText mPassTxt = null;
    private EditText mConfirmPassTxt = null;
    private EditText mEmailTxt = null;
    private EditText mConfirmEmailTxt = null;

    private SignUpDialog mSingUpDialog = null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        getSupportActionBar().setElevation(0);

        mLoginTxt = (EditText) findViewById(R.id.login);
        mPassTxt = (EditText) findViewById(R.id.password);
        mConfirmPassTxt = (EditText) findViewById(R.id.confirmPassword);
        mEmailTxt = (EditText) findViewById(R.id.email);
        mConfirmEmailTxt = (EditText) findViewById(R.id.confirmEmail);

        mSignUpBtn = (Button) findViewById(R.id.btnSignUp);
        mSignUpBtn.setOnClickListener(this);

        mApplication = (GalraViaApplication) getApplication();
        mHubSession = mApplication.getCurrentHubSession();
        if(mHubSession == null)
            mHubSession = mApplication.getNewHubSession();
        
        if(savedInstanceState != null){
            mSingUpDialog = (SignUpDialog) getSupportFragmentManager().findFragmentByTag("sign_up_progress");
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        mHubSession.setOnHubSessionListener(this);
        mHubSession.setOnSignUpListener(this);
    }

    private void signUp(final String login, String password, final String email){
        mSingUpDialog = SignUpDialog.newInstance();
        mSingUpDialog.show(getSupportFragmentManager(), "sign_up_progress");
        
        mHubSession.signUp(login, HubSession.MD5Pass(password), email);
    }

    public boolean checkPass(String password, String confirm)
    {
        if (confirm.length() == 0) return false;
        if (confirm.length() < 6) return false;
        if (password.length() == 0) return false;
        if (password.length() < 6) return false;
        if (!password.equals(confirm)) return false;
        return true;
    }

    private boolean validateData(){
        if(mLoginTxt.getText().toString().trim().length() == 0)
            Toast.makeText(this, R.string.loginEmpyText, Toast.LENGTH_SHORT).show();
        else if(mPassTxt.getText().toString().length() == 0)
            Toast.makeText(this, R.string.passwordEmpyText, Toast.LENGTH_SHORT).show();
        else if(!checkPass(mPassTxt.getText().toString(), mConfirmPassTxt.getText().toString()))
            Toast.makeText(this, R.string.passwordNotMatchText, Toast.LENGTH_SHORT).show();
        else if(mEmailTxt.getText().toString().trim().length() == 0)
            Toast.makeText(this, R.string.emailEmpyText, Toast.LENGTH_SHORT).show();
        else if(!mEmailTxt.getText().toString().equals(mConfirmEmailTxt.getText().toString()))
            Toast.makeText(this, R.string.emailNotMatchText, Toast.LENGTH_SHORT).show();
        else return true;

        return false;
    }

    @Override
    public void onSignUp() {
        if(mSingUpDialog != null) {
            mSingUpDialog.dismiss();
            mSingUpDialog = null;
        }

        Intent resultIntent = new Intent();
        resultIntent.putExtra("LOGIN_DATA", new String[] {mLoginTxt.getText().toString(), mConfirmPassTxt.getText().toString()});
        setResult(RESULT_OK, resultIntent);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnSignUp:
                if(validateData()){
                    signUp(mLoginTxt.getText().toString(), mPassTxt.getText().toString(), mEmailTxt.getText().toString());
                }
        }
    }

    @Override
    public void onDisconnected() {
        if(mSingUpDialog != null) {
            mSingUpDialog.dismiss();
            mSingUpDialog = null;
        }
    }

    @Override
    public void onUnableToConnect() {
        if(mSingUpDialog != null) {
            mSingUpDialog.dismiss();
            mSingUpDialog = null;
        }
    }
}
