/*
 * Scheduled job that, each time it fires, asks Android to start SocketService and then registers
 * itself on the app-wide Otto bus held in AppController. It reports that no work remains, so the
 * dispatcher treats each run as finished straight away.
 */
package com.pelririx.app.service;

import android.content.Intent;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;
import com.pelririx.app.AppController;
import com.pelririx.app.prefs.SessionPrefs;
import com.pelririx.app.utils.URLFactory;
import com.squareup.otto.Bus;

public class SocketPersistentService extends JobService {
    private static Bus eventBus;
    private static String messageSocketUrl=URLFactory.getWebSocketProtocolSecurityType()+ SessionPrefs.getIpToBePointed(AppController.getInstance().getApplicationContext())+"/message/";
    private static String eventSocketUrl=URLFactory.getWebSocketProtocolSecurityType()+ SessionPrefs.getIpToBePointed(AppController.getInstance().getApplicationContext())+"/event/";
    private static boolean started=false;
    private boolean serviceStarted=false;
    @Override
    public boolean onStartJob(JobParameters jobParameters) {

        Intent serviceIntent=new Intent(this, SocketService.class);
        // Any exception from startService is caught and dropped, so the bus registration below
        // still runs.
        try{
            startService(serviceIntent);
        }catch (Exception ex){

        }
        eventBus=AppController.bus;
        eventBus.register(this);
        // Returning false tells JobService that no work goes on in the background, so no later
        // jobFinished call is expected.
        return false;
    }


    @Override
    public boolean onStopJob(JobParameters job) {
        return false;
    }
}
