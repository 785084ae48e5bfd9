/*
 * Background job that runs its checks in order: the schedule flag, then the license, the audio
 * permission and the destination folder. After that it scans for recordings, keeps only those not
 * yet in the sent-registry, and passes them to UploadEngine.enviar with a listener that does
 * nothing. Each outcome except the disabled schedule is written as a timestamped line through
 * salvarUltimoAutomatico, and every path returns success().
 */
package br.nik.audiosdrive;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.ArrayList;
import java.util.List;

/**
 * Trabalho em segundo plano disparado pelo WorkManager quando o agendamento
 * automático está ligado.
 *
 * Regras:
 *  - pula silenciosamente se o agendamento está desligado, se o teste terminou sem
 *    desbloqueio, se não há permissão de áudios ou se ainda não escolheu a pasta do
 *    Drive (não estoura erro na cara);
 *  - só envia os áudios achados pela varredura que ainda não estão no registro de
 *    enviados;
 *  - deixa um recado via Prefs.salvarUltimoAutomatico para a tela principal mostrar.
 *
 * Sempre devolve success() ao WorkManager.
 */
public class UploadWorker extends Worker {

    public UploadWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context ctx = getApplicationContext();
        Prefs prefs = new Prefs(ctx);

        // Se o usuário desligou o agendamento depois que a tarefa já tinha sido
        // enfileirada, não processa nada.
        if (!prefs.agendamentoLigado()) {
            // Unlike the other early exits, this one writes no status line, so the previous
            // message stays on screen.
            return Result.success();
        }

        // O envio automático também respeita o bloqueio: depois do teste gratuito,
        // usuário sem chave não continua copiando áudio em segundo plano.
        LicenseManager licenca = new LicenseManager(ctx);
        licenca.garantirInicioDoTeste();
        if (!licenca.podeEnviar()) {
            prefs.salvarUltimoAutomatico(Format.agora()
                    + " — envio automático pausado: teste gratuito de 7 dias terminado. "
                    + "Desbloqueie o app com a chave da taxa única.");
            return Result.success();
        }

        // Sem permissão de áudios o scanner não acha nada — avisa e sai limpo,
        // sem insistir com retry (o usuário tem que conceder na tela principal).
        if (!AudioScanner.temPermissao(ctx)) {
            prefs.salvarUltimoAutomatico(Format.agora()
                    + " — envio automático pulado: falta permissão para ler os áudios.");
            return Result.success();
        }

        // Sem pasta de destino no Google Drive escolhida, não tem para onde enviar.
        if (prefs.destinoUri() == null) {
            prefs.salvarUltimoAutomatico(Format.agora()
                    + " — envio automático pulado: nenhuma pasta do Drive escolhida.");
            return Result.success();
        }

        try {
            // Só entram no envio os áudios que ainda não estão no registro de enviados.
            List<AudioItem> todos = AudioScanner.vasculhar(ctx, false);
            SentStore registro = new SentStore(ctx);
            List<AudioItem> novos = new ArrayList<>();
            // Items already in the registry never reach enviar, so this job does not resend a
            // registered recording whose Drive copy has disappeared.
            for (AudioItem a : todos) {
                if (!registro.jaEnviado(a)) novos.add(a);
            }

            if (novos.isEmpty()) {
                prefs.salvarUltimoAutomatico(Format.agora()
                        + " — envio automático: nenhum áudio novo do gravador.");
                return Result.success();
            }

            // The empty listener satisfies enviar's need for a non-null listener. Per-item logs
            // are dropped and only the summary text is kept.
            UploadEngine.Resumo resumo = UploadEngine.enviar(ctx, novos, new UploadEngine.Ouvinte() {
                @Override public void progresso(int atual, int total) {}
                @Override public void log(String mensagem) {}
            });
            prefs.salvarUltimoAutomatico(Format.agora() + " — envio automático: " + resumo.texto() + ".");
        } catch (UploadEngine.ErroEnvio e) {
            prefs.salvarUltimoAutomatico(Format.agora() + " — envio automático não feito: " + e.getMessage());
        } catch (Throwable t) {
            // Captura tudo, inclusive Error, e registra o motivo para a tela mostrar.
            String detalhe = t.getMessage() == null ? t.toString() : t.getMessage();
            prefs.salvarUltimoAutomatico(Format.agora() + " — envio automático falhou: " + detalhe);
        }
        // Failures are reported only through the saved message, never through a failure or retry
        // result.
        return Result.success();
    }
}
