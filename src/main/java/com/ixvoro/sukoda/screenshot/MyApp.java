/*
 * Stores the Application in a static field when it is created, so getContext can return the
 * application context from anywhere in the process.
 */
package com.ixvoro.sukoda.screenshot;

import android.app.Application;
import android.content.Context;

public class MyApp extends Application {

    public static MyApp instance;

    @Override
    public void onCreate(){
        super.onCreate();
        instance = this;
    }

    public static Context getContext(){
        return instance.getApplicationContext();

    }
}
