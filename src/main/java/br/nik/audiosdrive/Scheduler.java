/*
 * Turns the periodic automatic upload on or off as a single named WorkManager job that runs
 * UploadWorker every 6 hours when a network connection is present.
 */
package br.nik.audiosdrive;

import android.content.Context;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** Liga/desliga o envio automático agendado (a cada 6 h, com internet). */
public class Scheduler {

    private static final String NOME_TRABALHO = "envio_automatico_audios";

    public static void aplicar(Context ctx, boolean ligado) {
        WorkManager wm = WorkManager.getInstance(ctx);
        if (!ligado) {
            // Cancelling by the unique name removes any queued job with that name.
            wm.cancelUniqueWork(NOME_TRABALHO);
            return;
        }
        Constraints restricoes = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        // A cada 6 h, só com internet.
        PeriodicWorkRequest pedido = new PeriodicWorkRequest.Builder(
                UploadWorker.class, 6, TimeUnit.HOURS)
                .setConstraints(restricoes)
                .build();
        // KEEP leaves an already-queued job with this name untouched, so repeated calls do not
        // restart its 6-hour period.
        wm.enqueueUniquePeriodicWork(NOME_TRABALHO, ExistingPeriodicWorkPolicy.KEEP, pedido);
    }
}
