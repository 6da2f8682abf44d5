/*
 * A scheduled job that initializes LaunchDarkly off the main thread and reports the outcome back
 * to the job scheduler. onStartJob logs, writes a Crashlytics note, starts the init and returns
 * true, because the work finishes later. The init runs on an io thread and the observer runs on
 * the main thread. Success finishes the job without rescheduling, while an error finishes it with
 * a request to reschedule. onStopJob clears the pending subscription and asks for a reschedule.
 */
package com.pelvaro.browser.launchdarkly;

import android.app.job.JobParameters;
import android.app.job.JobService;

import com.pelvaro.Log;
import com.pelvaro.browser.MobileBrowserApplication;
import com.pelvaro.util.Util;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.observers.DisposableCompletableObserver;
import io.reactivex.schedulers.Schedulers;

public class LDJobService extends JobService
{
    private static final String TAG = "LDJobService";
    /**
     * Holds the in-flight init subscription so that onStopJob can cancel it.
     */
    private CompositeDisposable mDisposable = new CompositeDisposable();

    private static String  ON_START_CALLED = "onStartJob called on LDJobService";
    private static String  ON_STOP_CALLED = "onStopJob called on LDJobService";
    private static String LD_JOB_FINISHED = "LDJobService job finished";

    @Override
    public boolean onStartJob(final JobParameters params)
    {
        Log.i(TAG, ON_START_CALLED);
        Util.writeToCrashlytics(TAG, ON_START_CALLED, (MobileBrowserApplication) MobileBrowserApplication.getCurrentApplicationContext());
        initializeLaunchDarkly(params);
        // Returning true keeps the job active until jobFinished is called or the system stops the
        // job.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params)
    {
        Log.i(TAG, ON_STOP_CALLED);
        Util.writeToCrashlytics(TAG, ON_STOP_CALLED, (MobileBrowserApplication) MobileBrowserApplication.getCurrentApplicationContext());
        // Clearing cancels the running init but keeps the CompositeDisposable usable, so this
        // instance can run another init.
        if (!mDisposable.isDisposed())
        {
            mDisposable.clear();
        }

        // Returning true asks the scheduler to run the stopped job again later.
        return true;
    }

    private void initializeLaunchDarkly(final JobParameters params)
    {
        // Any exception thrown by LaunchDarkly.init inside create is routed to onError, which
        // turns a failed init into a rescheduled job.
        mDisposable.add(Completable.create(new CompletableOnSubscribe() {
            @Override
            public void subscribe(CompletableEmitter emitter) throws Exception
            {
                LaunchDarkly.init(getApplicationContext(), false);
                // Once onStopJob has cleared the subscription, the emitter is disposed, so a
                // late-finishing init signals nothing and jobFinished is not called.
                if (!emitter.isDisposed()) {
                    emitter.onComplete();
                }
            }
        })
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableCompletableObserver()
                {

                    @Override
                    public void onComplete()
                    {
                        Log.d(TAG, LD_JOB_FINISHED + " : OnComplete called ");
                        // Passing false means no reschedule, because the init succeeded.
                        jobFinished(params, false);
                    }

                    @Override
                    public void onError(Throwable e)
                    {
                        Log.d(TAG, LD_JOB_FINISHED + " : Error received. Re-scheduling task" + e.getLocalizedMessage());
                        // this will reschedule the task
                        jobFinished(params, true);
                    }
                }));
    }
}
