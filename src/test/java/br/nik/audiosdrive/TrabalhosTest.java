/*
 * Runs each user task once through the screen: granting permission, choosing the folder, scanning,
 * the show-all switch, checking copies, selecting, sending, moving to the trash, the scheduled
 * automatic send and the unlock key. doisAudiosEOutros seeds two recorder files, Novo (5 minutes
 * old, 300 bytes) and Antigo (60 minutes old, 200 bytes). It adds a WhatsApp voice note and a
 * Music file, so ordering, sizes and the excluded counts can be told apart.
 */
package br.nik.audiosdrive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import br.nik.audiosdrive.stubs.PastaDoDrive;

/** Um teste por trabalho do app, pela tela, como o usuário faria. */
public class TrabalhosTest extends TesteDoApp {

    private void doisAudiosEOutros() throws Exception {
        audio("Recordings/Novo.m4a", 300, 5);
        audio("Recordings/Antigo.m4a", 200, 60);
        audio("WhatsApp/Media/WhatsApp Voice Notes/PTT-1.opus", 100, 1);
        audio("Music/Musica.mp3", 400, 2);
    }

    @Test
    public void permissaoConcedidaEscondeOBotaoEProcura() throws Exception {
        doisAudiosEOutros();
        abrir("btnPermissao");
        assertEquals("Permissão para ler os áudios: concedida ✓", texto(R.id.txtPermissao));
        assertEquals(View.GONE, tela.findViewById(R.id.btnPermissao).getVisibility());
        // The list fills right after permission is granted, with no tap on btnAtualizar.
        assertTrue(host.tela().contains("linha 1: [ ] Antigo.m4a"));
    }

    @Test
    public void pastaEscolhidaFicaSalvaComONome() throws Exception {
        abrir("btnDestino");
        assertEquals(PastaDoDrive.uriDaArvore(), prefs().destinoUri());
        assertEquals("Pasta de destino no Drive: Audios do Celular", texto(R.id.txtDestino));
    }

    @Test
    public void procuraListaOGravadorDoMaisNovoEContaOsOutros() throws Exception {
        doisAudiosEOutros();
        abrir("btnPermissao", "btnAtualizar");
        String t = host.tela();
        assertTrue(t, t.contains("linha 0: [ ] Novo.m4a") && t.contains("Pasta: Recordings/"));
        assertTrue(t.contains("linha 1: [ ] Antigo.m4a"));
        // Only the two recorder files are listed, newest first.
        assertFalse(t.contains("linha 2:"));
        assertTrue(t.contains("1 áudio(s) de outras pastas ficaram fora do filtro"));
        assertTrue(t.contains("1 áudio(s) do WhatsApp ficam sempre de fora."));
    }

    @Test
    public void mostrarTodosIncluiOutrasPastasMasNaoOWhatsApp() throws Exception {
        doisAudiosEOutros();
        abrir("btnPermissao", "swTodos");
        assertTrue(prefs().incluirTodos());
        String t = host.tela();
        // Musica is 2 minutes old, newer than Novo, so it heads the widened list.
        assertTrue(t, t.contains("linha 0: [ ] Musica.mp3"));
        assertTrue(t.contains("Filtro atual: todos os áudios do celular."));
        assertFalse(t.contains("PTT-1"));
    }

    @Test
    public void conferirMarcaACopiaDeMesmoTamanho() throws Exception {
        doisAudiosEOutros();
        abrir("btnPermissao", "btnDestino");
        Files.write(new File(drive, "Novo.m4a").toPath(), new byte[300]);
        // Novo's copy matches at 300 bytes and Antigo's is one byte short, so only one file is
        // marked, and marking does not select it.
        Files.write(new File(drive, "Antigo.m4a").toPath(), new byte[199]);
        host.tocar("btnConferir");
        String t = host.tela();
        assertTrue(t, t.contains("linha 0: [ ] Novo.m4a") && t.contains("✓ Já enviado — cópia conferida"));
        assertTrue(t.contains("1 áudio(s) já enviado(s) e conferido(s) no Drive, marcados"));
    }

    @Test
    public void selecaoEResumo() throws Exception {
        doisAudiosEOutros();
        abrir("btnPermissao", "btnSelecionarTodos");
        // 300 plus 200 bytes gives 500 B.
        assertTrue(texto(R.id.txtResumo).endsWith("Selecionados: 2 (500 B)"));
        host.tocar("btnLimparSelecao");
        // Row taps and checkboxes both toggle. Row 0 selects Novo, chk:1 selects Antigo and the
        // row 1 tap unselects it again, leaving one item of 300 B.
        host.tocar("linha:0");
        host.tocar("chk:1");
        host.tocar("linha:1");
        assertEquals("2 áudio(s) encontrado(s) · 0 já enviado(s) e conferido(s) · 2 ainda não enviado(s)"
                + " · Selecionados: 1 (300 B)", texto(R.id.txtResumo));
    }

    @Test
    public void enviarCopiaOsSelecionadosParaAPasta() throws Exception {
        doisAudiosEOutros();
        abrir("btnPermissao", "btnDestino", "btnSelecionarTodos", "btnEnviar");
        assertTrue(texto(R.id.txtLog).contains("Envio terminado. Enviados: 2 · Já estavam lá: 0 · Erros: 0."));
        assertEquals(300, new File(drive, "Novo.m4a").length());
        assertEquals(200, new File(drive, "Antigo.m4a").length());
        assertTrue(new SentStore(RuntimeEnvironment.getApplication()).jaEnviado(
                AudioScanner.vasculhar(RuntimeEnvironment.getApplication(), false).get(0)));
    }

    @Test
    public void lixeiraMoveOsEnviadosDepoisDasDuasConfirmacoes() throws Exception {
        doisAudiosEOutros();
        abrir("btnPermissao", "btnDestino", "btnSelecionarTodos", "btnEnviar", "btnSelecionarEnviados");
        // a cópia que sumiu do Drive depois do envio segura o original no celular
        assertTrue(new File(drive, "Antigo.m4a").delete());
        host.tocar("btnLixeira");
        assertTrue(host.tela().contains("1 selecionado(s) sem cópia conferida ficam no celular."));
        // Only Novo, whose copy is still in Drive, is moved. Its Drive copy stays, and a new scan
        // lists just Antigo.
        host.tocar("Mover para a lixeira");
        assertFalse(new File(audios, "Recordings/Novo.m4a").exists());
        assertTrue(new File(audios, "Recordings/Antigo.m4a").exists());
        assertTrue(texto(R.id.txtLog).contains("1 áudio(s) movido(s) para a lixeira do Android."));
        host.tocar("btnAtualizar");
        assertTrue(host.tela().contains("linha 0: [ ] Antigo.m4a"));
        assertFalse(host.tela().contains("linha 1:"));
        assertTrue(new File(drive, "Novo.m4a").exists());
    }

    @Test
    public void envioAutomaticoAgendaEnviaOsNovosEDesliga() throws Exception {
        abrir("btnPermissao", "btnDestino");
        WorkManager wm = WorkManager.getInstance(RuntimeEnvironment.getApplication());
        List<WorkInfo> infos = wm.getWorkInfosForUniqueWork("envio_automatico_audios").get();
        // With permission and folder set, the unique automatic work is already queued.
        assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());
        audio("Recordings/Gravacao.m4a", 700, 1);
        // After executar-agendado, the new 700-byte recording is expected in Drive.
        host.tocar("executar-agendado");
        assertEquals(700, new File(drive, "Gravacao.m4a").length());
        host.tocar("reiniciar");
        // After reiniciar the activity is new, so tela is fetched again before reading the log
        // with the last automatic result.
        tela = host.atividade();
        assertTrue(texto(R.id.txtLog).matches("(?s).*Último envio automático: .* — envio automático: "
                + "Enviados: 1 · Já estavam lá: 0 · Erros: 0\\..*"));
        // Turning the switch off cancels the unique work.
        host.tocar("swAgendamento");
        infos = wm.getWorkInfosForUniqueWork("envio_automatico_audios").get();
        assertEquals(WorkInfo.State.CANCELLED, infos.get(0).getState());
    }

    @Test
    public void testeMostraOsDiasEChaveVaziaOuErradaNaoDesbloqueia() throws Exception {
        abrir("btnDesbloquear");
        assertTrue(texto(R.id.txtTeste).startsWith("Teste gratuito: restam 7 dias."));
        assertTrue(host.tela().contains("=== aviso: Cole a chave de desbloqueio primeiro."));
        // The edtChave= token is expected to fill the key field, since the next unlock reports an
        // invalid key instead of the empty-key warning.
        host.tocar("edtChave=ABCDEFGHIJKLMNOP");
        host.tocar("btnDesbloquear");
        assertTrue(texto(R.id.txtLog).contains("Chave inválida para este aparelho."));
        assertFalse(new LicenseManager(tela).licenciado());
    }
}
