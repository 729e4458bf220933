/*
 * Runs DataManager.sync in the background. schedule enqueues one unique periodic request named
 * "sync" every 15 minutes, allowed to run only while a network is connected.
 */
package com.example.entregaoracullos10

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import unnamed.DataManager

/** Fills the local database with the trips from the backend; runs periodically while online. */
class SyncWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    /**
     * Any exception asks WorkManager to retry later, including the IOException that sync throws on
     * a non-200 reply.
     */
    override fun doWork(): Result = try {
        DataManager(applicationContext).sync()
        Result.success()
    } catch (e: Exception) {
        e.printStackTrace()
        Result.retry()
    }

    companion object {
        fun schedule(context: Context) {
            val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // KEEP leaves an already enqueued "sync" request untouched, so repeated calls do not
            // restart its period.
            WorkManager.getInstance(context)
                .enqueueUniquePeriodicWork("sync", ExistingPeriodicWorkPolicy.KEEP, request)
        }
    }
}
