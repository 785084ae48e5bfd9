/*
 * Checks that the screen's error paths only report and change nothing they should not: refused
 * system prompts, taps made before their preconditions, a list longer than one page, an ended
 * trial, and automatic runs that lack permission or a folder. Each test seeds files with audio,
 * taps through abrir, then asserts on the log, the screen text from host.tela(), stored
 * preferences and the files left on disk.
 */
package br.nik.audiosdrive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

/** Os caminhos de erro e as regras da tela: enganos do usuário, recusas e o teste terminado. */
public class EnganosTest extends TesteDoApp {

    /**
     * Returns the whole log so far, so contains matches any earlier message and endsWith matches
     * only the latest one.
     */
    private String log() {
        return texto(R.id.txtLog);
    }

    @Test
    public void recusasDoSistemaSoAvisam() throws Exception {
        audio("Recordings/A.m4a", 10, 1);
        // Each recusar token comes before a tap that raises a system prompt. The assertions below
        // expect both the permission request and the folder picker to have been refused.
        abrir("recusar", "btnPermissao", "recusar", "btnDestino");
        assertTrue(log().contains("Permissão negada."));
        assertTrue(host.tela().contains("=== aviso: Sem permissão para ler os áudios."));
        assertTrue(log().contains("Escolha de pasta cancelada."));
        assertEquals(null, prefs().destinoUri());
        host.tocar("btnPermissao");
        host.tocar("btnDestino");
        host.tocar("btnSelecionarTodos");
        host.tocar("btnEnviar");
        host.tocar("btnSelecionarEnviados");
        host.tocar("btnLixeira");
        // Here recusar comes after the app's own trash step and before its confirm button, so the
        // refused prompt is the Android trash confirmation. The audio must stay on disk and its
        // row must stay checked.
        host.tocar("recusar");
        host.tocar("Mover para a lixeira");
        assertTrue(log().contains("Você cancelou a confirmação do Android. Nada foi movido para a lixeira."));
        assertTrue(new File(audios, "Recordings/A.m4a").exists());
        assertTrue(host.tela().contains("linha 0: [x] A.m4a"));
    }

    @Test
    public void semSelecaoSemPastaOuListaVaziaOAppExplica() throws Exception {
        audio("Music/Fora.mp3", 10, 1);
        abrir("btnPermissao", "btnConferir");
        assertTrue(log().contains("A lista está vazia. Toque em \"Procurar áudios\" primeiro."));
        // Fora.mp3 sits under Music, outside the recorder filter, so the list is empty but the
        // hidden file is still counted.
        assertTrue(texto(R.id.txtVazio).contains("Há 1 áudio(s) em outras pastas, fora do filtro do gravador."));
        host.tocar("swTodos");
        host.tocar("btnConferir");
        assertTrue(log().contains("Escolha primeiro a pasta de destino no Google Drive (\"Audios do Celular\"), a mesma"));
        host.tocar("btnSelecionarTodos");
        host.tocar("btnEnviar");
        assertTrue(log().endsWith("Escolha primeiro a pasta de destino no Google Drive (\"Audios do Celular\")."));
        host.tocar("btnDestino");
        // All items were selected before the folder was chosen, yet sending now is expected to
        // find no selection.
        host.tocar("btnEnviar");
        assertTrue(log().contains("Nenhum áudio selecionado para enviar."));
        host.tocar("btnLixeira");
        assertTrue(log().endsWith("Selecione primeiro os áudios já enviados que você quer mover para a lixeira."));
        host.tocar("btnSelecionarTodos");
        host.tocar("btnLixeira");
        assertTrue(log().contains("Nenhum dos áudios selecionados tem cópia conferida no Drive."));
        assertTrue(new File(audios, "Music/Fora.mp3").exists());
    }

    @Test
    public void listaGrandeMostraDeCemEmCem() throws Exception {
        // Each file is modified i minutes ago, so G0 is newest and row i shows Gi. The 103 files
        // fill the first page of 100 and leave 3, the count the more button shows.
        for (int i = 0; i < 103; i++) audio("Recordings/G" + i + ".m4a", 1, i);
        abrir("btnPermissao");
        assertTrue(host.tela().contains("linha 99: [ ] G99.m4a"));
        assertFalse(host.tela().contains("linha 100:"));
        host.tocar("Mostrar mais áudios (restam 3)");
        assertTrue(host.tela().contains("linha 102: [ ] G102.m4a"));
    }

    @Test
    public void testeTerminadoPausaEnvioLixeiraEAutomaticoMasNaoAProcura() throws Exception {
        audio("Recordings/A.m4a", 10, 1);
        abrir("btnPermissao", "btnDestino");
        // Puts the trial start one second beyond the full trial length in the past, so the trial
        // has ended. reiniciar recreates the activity, which is why tela is fetched again.
        prefs().salvarInicioTesteMs(System.currentTimeMillis() - LicenseManager.DURACAO_TESTE_MS - 1000);
        host.tocar("reiniciar");
        tela = host.atividade();
        assertTrue(texto(R.id.txtTeste).startsWith("Teste gratuito terminado."));
        assertFalse(tela.findViewById(R.id.btnEnviar).isEnabled());
        assertFalse(tela.findViewById(R.id.btnLixeira).isEnabled());
        host.tocar("btnAtualizar");
        host.tocar("btnSelecionarTodos");
        assertTrue(host.tela().contains("linha 0: [x] A.m4a"));
        host.tocar("executar-agendado");
        assertTrue(prefs().ultimoAutomatico().endsWith(" — envio automático pausado: teste gratuito de 7 dias"
                + " terminado. Desbloqueie o app com a chave da taxa única."));
        assertEquals(0, drive.list().length);
    }

    @Test
    public void envioAutomaticoPulaSemPermissaoOuSemPasta() throws Exception {
        audio("Recordings/A.m4a", 10, 1);
        abrir("executar-agendado");
        assertTrue(prefs().ultimoAutomatico().endsWith(" — envio automático pulado: falta permissão para ler os áudios."));
        host.tocar("btnPermissao");
        host.tocar("executar-agendado");
        assertTrue(prefs().ultimoAutomatico().endsWith(" — envio automático pulado: nenhuma pasta do Drive escolhida."));
        host.tocar("btnDestino");
        host.tocar("executar-agendado");
        // Runs twice in a row: the first run copies A.m4a and the second finds nothing new. A
        // single file in Drive shows nothing was copied twice.
        host.tocar("executar-agendado");
        assertTrue(prefs().ultimoAutomatico().endsWith(" — envio automático: nenhum áudio novo do gravador."));
        assertEquals(1, drive.list().length);
    }
}
