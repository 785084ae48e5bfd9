/*
 * Exercises the rules under the screen by calling UploadEngine, AudioScanner, SentStore and
 * LicenseManager directly with the application context. Phone files are seeded with audio, and
 * Drive files with noDrive, which writes zero-filled files of a chosen size. The listener ignores
 * progress and collects every log message in avisos, so tests can assert on the messages.
 */
package br.nik.audiosdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Build;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import br.nik.audiosdrive.stubs.PastaDoDrive;

/** As regras em que os trabalhos se apoiam: envio, varredura, registro de enviados e licença. */
public class RegrasTest extends TesteDoApp {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final List<String> avisos = new ArrayList<>();
    private final UploadEngine.Ouvinte ouvinte = new UploadEngine.Ouvinte() {
        @Override public void progresso(int atual, int total) {}
        @Override public void log(String mensagem) { avisos.add(mensagem); }
    };

    /**
     * Passing true widens the scan beyond the recorder folders, as the scan test below shows with
     * Music/M.mp3.
     */
    private List<AudioItem> vasculhar() {
        return AudioScanner.vasculhar(ctx, true);
    }

    private void noDrive(String nome, int bytes) throws Exception {
        Files.write(new File(drive, nome).toPath(), new byte[bytes]);
    }

    @Test
    public void envioConfereNomeETamanhoNoDestino() throws Exception {
        audio("Recordings/Igual.m4a", 100, 1);
        audio("Recordings/Outro.m4a", 100, 2);
        noDrive("Igual.m4a", 100);
        noDrive("Outro.m4a", 50);
        prefs().salvarDestino(PastaDoDrive.uriDaArvore());
        UploadEngine.Resumo r = UploadEngine.enviar(ctx, vasculhar(), ouvinte);
        assertEquals("Enviados: 1 · Já estavam lá: 1 · Erros: 0", r.texto());
        // Outro.m4a in Drive has 50 bytes against 100 on the phone, so the copy goes to a numbered
        // name and the existing file is kept. Igual matches in both name and size, so it counts as
        // already there.
        assertEquals(100, new File(drive, "Outro (1).m4a").length());
        assertEquals(50, new File(drive, "Outro.m4a").length());
        assertTrue(avisos.contains("Já existe na pasta com o mesmo tamanho, conferido: Igual.m4a"));
    }

    @Test
    public void nomeRegistradoAchadoOuSumido() throws Exception {
        audio("Recordings/Nota.m4a", 100, 1);
        audio("Recordings/Sumiu.m4a", 80, 2);
        prefs().salvarDestino(PastaDoDrive.uriDaArvore());
        List<AudioItem> itens = vasculhar();
        SentStore registro = new SentStore(ctx);
        // Nota is recorded under a numbered final name whose copy exists with the right size, so
        // it counts as already there. Sumiu is recorded as sent but has no copy, so it is sent
        // again.
        registro.marcarEnviado(itens.get(0), "Nota (1).m4a");
        registro.marcarEnviado(itens.get(1));
        noDrive("Nota (1).m4a", 100);
        UploadEngine.Resumo r = UploadEngine.enviar(ctx, vasculhar(), ouvinte);
        assertEquals("Enviados: 1 · Já estavam lá: 1 · Erros: 0", r.texto());
        assertFalse(new File(drive, "Nota.m4a").exists());
        assertEquals(80, new File(drive, "Sumiu.m4a").length());
        // Both audios now have a checked copy, one of them under its numbered name.
        assertEquals(2, UploadEngine.verificarConfirmados(ctx, vasculhar()).size());
    }

    @Test
    public void copiaQueFalhaNaoDeixaArquivoPelaMetade() throws Exception {
        File encolheu = audio("Recordings/Encolheu.m4a", 100, 1);
        File apagado = audio("Recordings/Apagado.m4a", 100, 2);
        prefs().salvarDestino(PastaDoDrive.uriDaArvore());
        List<AudioItem> itens = vasculhar();
        // The items were scanned at 100 bytes each; then one shrinks to 60 and the other is
        // deleted. Both copies must fail, leave nothing in Drive and stay unrecorded.
        Files.write(encolheu.toPath(), new byte[60]);
        assertTrue(apagado.delete());
        UploadEngine.Resumo r = UploadEngine.enviar(ctx, itens, ouvinte);
        assertEquals("Enviados: 0 · Já estavam lá: 0 · Erros: 2", r.texto());
        assertEquals(0, drive.list().length);
        assertTrue(avisos.contains("Erro ao enviar Encolheu.m4a: cópia incompleta (60 de 100 bytes)"));
        assertTrue(avisos.contains("Erro: o arquivo sumiu do celular ou a pasta do Drive ficou indisponível: Apagado.m4a"));
        assertFalse(new SentStore(ctx).jaEnviado(itens.get(0)));
    }

    @Test
    public void pastaDeDestinoAusenteOuSumida() throws Exception {
        audio("Recordings/A.m4a", 10, 1);
        try {
            UploadEngine.enviar(ctx, vasculhar(), ouvinte);
            fail();
        } catch (UploadEngine.ErroEnvio e) {
            assertTrue(e.getMessage().startsWith("Nenhuma pasta de destino escolhida."));
        }
        prefs().salvarDestino(PastaDoDrive.uriDaArvore());
        // Deleting the Drive folder after choosing it makes the check fail with a different
        // message than having no folder at all.
        assertTrue(drive.delete());
        try {
            UploadEngine.verificarConfirmados(ctx, vasculhar());
            fail();
        } catch (UploadEngine.ErroEnvio e) {
            assertTrue(e.getMessage().startsWith("A pasta de destino não está disponível agora."));
        }
    }

    @Test
    public void varreduraSeparaWhatsAppGravadorEOutros() throws Exception {
        audio("WhatsApp/Media/WhatsApp Voice Notes/PTT.opus", 10, 1);
        audio("Android/media/com.whatsapp/WhatsApp/Media/WhatsApp Audio/A.m4a", 10, 2);
        audio("Recordings/Voice Recorder/R.m4a", 10, 3);
        audio("Music/M.mp3", 10, 4);
        AudioScanner.Resultado r = AudioScanner.vasculharDetalhado(ctx, false);
        // Both WhatsApp locations are counted in whatsapp. With false, Music/M.mp3 is only counted
        // as outside the filter, and the listed folder keeps its trailing slash.
        assertEquals(2, r.whatsapp);
        assertEquals(1, r.foraDoGravador);
        assertEquals("Recordings/Voice Recorder/", r.audios.get(0).caminhoRelativo);
        r = AudioScanner.vasculharDetalhado(ctx, true);
        // R is 3 minutes old and M is 4, so newest-first order puts R before M.
        assertEquals(Arrays.asList("R.m4a", "M.mp3"), Arrays.asList(r.audios.get(0).nome, r.audios.get(1).nome));
        assertEquals(0, r.foraDoGravador);
    }

    @Test
    public void varreduraAntesDoAndroid10UsaAPastaDoCaminhoCompleto() throws Exception {
        audio("Gravações/G.m4a", 10, 1);
        // Forcing SDK_INT to 28 makes the folder come from the full DATA path and makes the needed
        // permission READ_EXTERNAL_STORAGE.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        List<AudioItem> itens = AudioScanner.vasculhar(ctx, false);
        assertEquals("/storage/emulated/0/Gravações/", itens.get(0).caminhoRelativo);
        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE, AudioScanner.permissaoNecessaria());
    }

    @Test
    public void registroDeEnviadosLeOFormatoAntigoEONomeComTamanho() throws Exception {
        audio("Recordings/Velho.m4a", 10, 1);
        audio("Recordings/Volta.m4a", 20, 2);
        List<AudioItem> itens = vasculhar();
        // Writes the older format directly, a plain set of keys in audios_enviados. That entry
        // must still read as sent, under the audio's own name.
        ctx.getSharedPreferences("audios_enviados", Context.MODE_PRIVATE).edit()
                .putStringSet("chaves", new HashSet<>(Arrays.asList(itens.get(0).chaveEnviado()))).commit();
        SentStore registro = new SentStore(ctx);
        assertEquals("Velho.m4a", registro.nomeFinal(itens.get(0)));
        AudioItem volta = itens.get(1);
        registro.marcarEnviado(volta, "Volta (2).m4a");
        AudioItem outroId = new AudioItem(99, "Volta.m4a", "", 20, 0, 1, null, null);
        AudioItem outroTamanho = new AudioItem(volta.id, "Volta.m4a", "", 21, 0, volta.modificadoSeg, null, null);
        SentStore relido = new SentStore(ctx);
        // A different id with the same name and size still finds the recorded name. The same id
        // with one more byte does not count as sent.
        assertEquals("Volta (2).m4a", relido.nomeFinal(outroId));
        assertFalse(relido.jaEnviado(outroTamanho));
        assertTrue(relido.jaEnviado(itens.get(0)));
    }

    @Test
    public void licencaRecusaChavesETerminaOTeste() {
        LicenseManager licenca = new LicenseManager(ctx);
        // Empty, null, wrongly shaped and non-base32 keys are all refused, and nothing is stored.
        assertFalse(licenca.ativar(""));
        assertFalse(licenca.ativar(null));
        assertFalse(licenca.ativar("ABCD-EFGH-2345"));
        assertFalse(licenca.ativar("não é base32!"));
        assertNull(prefs().chaveLicenca());
        assertEquals(7, licenca.diasRestantes());
        // The expected 6 days after 25 hours, and 1 day with one minute left, fit rounding the
        // remaining time up to whole days. One millisecond past the end gives 0 and blocks
        // sending.
        prefs().salvarInicioTesteMs(System.currentTimeMillis() - 86_400_000L - 3_600_000L);
        assertEquals(6, licenca.diasRestantes());
        prefs().salvarInicioTesteMs(System.currentTimeMillis() - LicenseManager.DURACAO_TESTE_MS + 60_000L);
        assertEquals(1, licenca.diasRestantes());
        assertTrue(licenca.podeEnviar());
        prefs().salvarInicioTesteMs(System.currentTimeMillis() - LicenseManager.DURACAO_TESTE_MS - 1);
        assertEquals(0, licenca.diasRestantes());
        assertFalse(licenca.podeEnviar());
    }
}
