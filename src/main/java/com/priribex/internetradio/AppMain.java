/*
 * Acts as the application object and as the shared logger: onCreate stores this instance in
 * LoggerHolder.log before the superclass runs, and onTerminate clears it. Log calls go to
 * Crashlytics, and errors are also passed to AppUtils. Account checks go through Firebase.
 * executeWithCallback signs in by email and hands the outcome to SignInListener, which may create
 * the account. runWithCallback asks Firestore whether that email's activation flag is set.
 */
package com.priribex.internetradio;

import android.content.Intent;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.Source;
import com.priribex.commonmobile.AppLogger;
import com.priribex.commonmobile.CommonApplication;
import com.priribex.commonmobile.DownloadListener;
import com.priribex.commonmobile.LoggerHolder;
import com.priribex.commonmobile.StatusCallback;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Locale;

import app.support.AppUtils;

public class AppMain extends CommonApplication implements AppLogger {

    /**
     * Action of the local broadcast sent by sendActivationBroadcast; receivers must register for
     * this exact string.
     */
    static String activationAction="com.example.internetradio.a";

    @Override
    public void logException(Exception ex) {
        FirebaseCrashlytics.getInstance().recordException(ex);
        AppUtils.logError(ex,null);
    }
    @Override
    public void logInfo(String format, Object... argList) {
                // Locale.US keeps number formatting the same whatever the device language; the
                // same text goes to logcat through AppUtils and to the Crashlytics breadcrumb log.
                String messageToLog = String.format(Locale.US,format,argList);
                AppUtils.logInfo(messageToLog);
        FirebaseCrashlytics.getInstance().log(String.format(Locale.US,format,argList));
    }

    @Override
    public void runWithCallback(final String email, final StatusCallback callback) {
        // Source.SERVER skips the local cache, so the answer comes from the server and the task
        // fails when the server cannot be reached; the email is used as the document id under
        // ActivatedUsers.
        FirebaseFirestore.getInstance().document(String.format(Locale.US,"/ActivatedUsers/%s",email)).get(Source.SERVER).addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                //ignore the result when the application context is gone
                if(getApplicationContext()==null)
                    return;

                if(task.isSuccessful()){
                    DocumentSnapshot documentSnapshot = task.getResult();
                    if(documentSnapshot!=null){
                        // Only a stored true activates; false or a missing field both give
                        // ErrorCode-1, while a null snapshot gives ErrorCode-2.
                        Boolean result = documentSnapshot.getBoolean("isActivated");
                        if(result!=null && result)
                            callback.onDone();
                        else
                            callback.onError("ErrorCode-1");
                    }else{
                        callback.onError("ErrorCode-2");
                    }
                }else {
                    // A failed read reports, for example, "Error: ServerError : <exception
                    // message>", or just the prefix when the task carries no exception.
                    String result = "Error: ServerError";

                    if (task.getException() != null)
                        result = String.format(Locale.US, "%s : %s", result, task.getException().getMessage());

                    callback.onError(result);
                }
            }
        });
    }

    @Override
    public void logDebug(String tag) {
        // The tag becomes the Analytics event name, sent with no parameters.
        FirebaseAnalytics.getInstance(this).logEvent(tag, null);
    }

    @Override
    public void executeWithCallback(String email, final DownloadListener listener) {
        // A null or empty email returns at once, and the listener is never called.
        if(email==null || email.length()==0)
            return;

        // Signs in with a fixed password shared by every account; SignInListener reports success,
        // or creates the account when the user is unknown or the credentials are rejected.
        FirebaseAuth.getInstance().signInWithEmailAndPassword(email,"AAAAAA").addOnCompleteListener(new SignInListener(this,listener,email));

    }

    @Override
    public Class getMainActivityClass() {
        return ActivityMain.class;
    }

    @Override
    public boolean isLoggingEnabled() {
        // Logging counts as enabled only while a Firebase user is signed in.
        return FirebaseAuth.getInstance().getCurrentUser() != null;
    }
    @Override
    public void logDetails(Exception ex, ArrayList<String> entryNames, ArrayList<String> entryValues) {

        StringBuilder names = new StringBuilder();
        StringBuilder values = new StringBuilder();

        // Each name and each value is followed by a dash, so names [a, b] and values [1, 2] give
        // "a-b- ::::: 1-2-"; both lists must be non-null.
        for (int i=0;i<entryNames.size();i++){
            names.append(entryNames.get(i));
            names.append("-");
        }

        for (int i=0;i<entryValues.size();i++){
            values.append(entryValues.get(i));
            values.append("-");
        }

        logWarning(ex,String.format(Locale.US,"%s ::::: %s",names.toString(),values.toString()));

    }

    @Override
    public void logWarning(Exception ex, String message) {
        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();

        // The message is logged before the exception is recorded, so it is in the breadcrumb log
        // sent with that report.
        crashlytics.log(message);
        crashlytics.recordException(ex);
        AppUtils.logError(ex,null);
    }

    @Override
    public void setUserId(String email) {
        // The same email becomes the user id for both Crashlytics reports and Analytics.
        FirebaseCrashlytics.getInstance().setUserId(email);
        FirebaseAnalytics.getInstance(this).setUserId(email);

    }

    @Override
    public void onCreate() {
        // Assigned before super.onCreate, so any logging done during the superclass's startup
        // already reaches this instance.
        LoggerHolder.log=this;
        super.onCreate();
    }

    @Override
    public void onTerminate() {
        LoggerHolder.log=null;
        super.onTerminate();
    }

    /**
     * Sends a local broadcast with {@link #activationAction}.
     */
    @Override
    public void sendActivationBroadcast() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(activationAction));
    }
}
