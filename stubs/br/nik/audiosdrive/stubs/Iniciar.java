/*
 * O início do app no seu hospedeiro, o Robolectric (substitui o celular): registra os dois
 * substitutos (ArmazemDeAudios sobre -Daudios, PastaDoDrive sobre -Ddrive), inicia o WorkManager
 * como o provedor de startup do manifesto faria, abre a MainActivity e faz os toques de -Dtoques
 * (separados por ";"), imprimindo a tela depois de cada um. Faz a parte do sistema: concede a
 * permissão, devolve a pasta no seletor e confirma a lixeira (o toque "recusar" faz o próximo
 * pedido do sistema ser negado/cancelado). Toques: nome do id (btnEnviar, swTodos…), texto de um
 * botão de diálogo ou da tela, "linha:N", "chk:N", "edtChave=texto", "executar-agendado",
 * "reiniciar". Rodado só pelo comando do README (fica fora do mvn test).
 */
package br.nik.audiosdrive.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import br.nik.audiosdrive.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class Iniciar {

    private Application app;
    public ArmazemDeAudios armazem;
    private ActivityController<MainActivity> controle;
    private boolean recusar;
    private Object ultimaPermissao, ultimoPedidoLixeira;
    private int toastsVistos;

    @Test
    public void iniciar() throws Exception {
        preparar(new File(System.getProperty("audios", "audios")), new File(System.getProperty("drive", "drive")));
        abrir();
        System.out.println(tela());
        for (String toque : System.getProperty("toques", "").split(";")) {
            toque = toque.trim();
            if (toque.isEmpty()) continue;
            System.out.println("\n>>> toque: " + toque);
            tocar(toque);
            System.out.println(tela());
        }
    }

    /** Registra os substitutos sobre as pastas e inicia o WorkManager (também usado pelos testes). */
    public void preparar(File audios, File drive) throws Exception {
        app = RuntimeEnvironment.getApplication();
        drive.mkdirs();
        armazem = Robolectric.setupContentProvider(ArmazemDeAudios.class, "media");
        armazem.usar(audios.getAbsoluteFile());
        PastaDoDrive.registrar(drive.getAbsoluteFile());
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    public MainActivity abrir() throws Exception {
        controle = Robolectric.buildActivity(MainActivity.class).setup();
        esperar();
        return controle.get();
    }

    public MainActivity atividade() {
        return controle.get();
    }

    /** Faz o toque e espera o app terminar o que ele começou. */
    public void tocar(String toque) throws Exception {
        fazerToque(toque);
        esperar();
    }

    private void fazerToque(String toque) throws Exception {
        Activity tela = controle.get();
        if (toque.equals("recusar")) { recusar = true; return; }
        if (toque.equals("reiniciar")) {
            controle.pause().stop().destroy();
            abrir();
            return;
        }
        if (toque.equals("executar-agendado")) { executarAgendado(); return; }
        if (toque.startsWith("linha:") || toque.startsWith("chk:")) {
            LinearLayout lista = tela.findViewById(id("listaAudios"));
            int n = Integer.parseInt(toque.substring(toque.indexOf(':') + 1));
            View linha = null;
            for (int i = 0, k = -1; i < lista.getChildCount() && k < n; i++) {
                if (lista.getChildAt(i).findViewById(id("chkAudio")) != null && ++k == n) linha = lista.getChildAt(i);
            }
            if (linha == null) { System.out.println("(não há a linha " + n + ")"); return; }
            (toque.startsWith("chk:") ? linha.findViewById(id("chkAudio")) : linha).performClick();
            return;
        }
        int igual = toque.indexOf('=');
        if (igual > 0 && id(toque.substring(0, igual)) != 0) {
            ((EditText) tela.findViewById(id(toque.substring(0, igual)))).setText(toque.substring(igual + 1));
            return;
        }
        View alvo = id(toque) != 0 ? tela.findViewById(id(toque)) : null;
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (alvo == null && dialogo != null && dialogo.isShowing()) alvo = porTexto(dialogo.getWindow().getDecorView(), toque);
        if (alvo == null) alvo = porTexto(tela.getWindow().getDecorView(), toque);
        if (alvo == null || !alvo.isShown() || !alvo.isEnabled()) {
            System.out.println("(não dá para tocar em \"" + toque + "\": não está na tela ou está desativado)");
            return;
        }
        alvo.performClick();
    }

    private int id(String nome) {
        return app.getResources().getIdentifier(nome, "id", app.getPackageName());
    }

    private static View porTexto(View v, String texto) {
        if (v instanceof Button && v.isShown() && texto.contentEquals(((Button) v).getText())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View achado = porTexto(g.getChildAt(i), texto);
                if (achado != null) return achado;
            }
        }
        return null;
    }

    /** O sistema roda o envio periódico como se as 6 horas tivessem passado, com internet. */
    private void executarAgendado() throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork("envio_automatico_audios").get();
        TestDriver motorista = WorkManagerTestInitHelper.getTestDriver(app);
        boolean algum = false;
        for (WorkInfo w : infos) {
            if (w.getState().isFinished()) continue;
            algum = true;
            motorista.setAllConstraintsMet(w.getId());
            motorista.setPeriodDelayMet(w.getId());
        }
        System.out.println(algum ? "(sistema: envio automático executado)" : "(sistema: nenhum envio automático agendado)");
    }

    /** Faz a parte do sistema nos pedidos que o app abriu (permissão, seletor, lixeira). */
    private void responderSistema() {
        MainActivity tela = controle.get();
        ShadowActivity sombra = shadowOf(tela);
        ShadowActivity.PermissionsRequest pedido = sombra.getLastRequestedPermission();
        if (pedido != null && pedido != ultimaPermissao) {
            ultimaPermissao = pedido;
            int[] resultados = new int[pedido.requestedPermissions.length];
            if (recusar) {
                shadowOf(app).denyPermissions(pedido.requestedPermissions);
                java.util.Arrays.fill(resultados, PackageManager.PERMISSION_DENIED);
            } else {
                shadowOf(app).grantPermissions(pedido.requestedPermissions);
            }
            System.out.println("(sistema: permissão " + (recusar ? "negada" : "concedida") + ")");
            recusar = false;
            tela.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, resultados);
        }
        ShadowActivity.IntentForResult aberta = sombra.getNextStartedActivityForResult();
        if (aberta != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(aberta.intent.getAction())) {
            Intent dados = new Intent().setData(PastaDoDrive.uriDaArvore()).addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
            System.out.println("(sistema: seletor de pastas " + (recusar ? "cancelado" : "devolveu a pasta") + ")");
            tela.getActivityResultRegistry().dispatchResult(aberta.requestCode,
                    recusar ? Activity.RESULT_CANCELED : Activity.RESULT_OK, recusar ? null : dados);
            recusar = false;
        }
        ShadowActivity.IntentSenderRequest lixeira = sombra.getLastIntentSenderRequest();
        if (lixeira != null && lixeira != ultimoPedidoLixeira) {
            ultimoPedidoLixeira = lixeira;
            if (!recusar) System.out.println("(sistema: lixeira confirmada, " + armazem.confirmarLixeira() + " arquivo(s) movido(s))");
            else System.out.println("(sistema: lixeira cancelada)");
            tela.getActivityResultRegistry().dispatchResult(lixeira.requestCode,
                    recusar ? Activity.RESULT_CANCELED : Activity.RESULT_OK, new Intent());
            recusar = false;
        }
    }

    private boolean ocupado() {
        try {
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField("ocupado");
            f.setAccessible(true);
            return f.getBoolean(controle.get());
        } catch (ReflectiveOperationException e) {
            return false;
        }
    }

    /** Espera o app terminar o que começou (linhas de trabalho e a fila da tela). */
    private void esperar() throws InterruptedException {
        String antes = "";
        for (int i = 0, estavel = 0; i < 1200 && estavel < 5; i++) {
            // o relógio da tela anda 200 ms por volta, para os postDelayed do app chegarem na espera
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            responderSistema();
            shadowOf(Looper.getMainLooper()).idle();
            String agora = texto(controle.get().getWindow().getDecorView(), "");
            estavel = !ocupado() && agora.equals(antes) ? estavel + 1 : 0;
            antes = agora;
            Thread.sleep(40);
        }
    }

    /** Os textos da tela, do diálogo aberto e dos avisos novos. */
    public String tela() {
        StringBuilder s = new StringBuilder("=== tela ===\n");
        s.append(texto(controle.get().getWindow().getDecorView(), ""));
        Dialog dialogo = ShadowDialog.getLatestDialog();
        if (dialogo != null && dialogo.isShowing()) {
            s.append("=== diálogo ===\n").append(texto(dialogo.getWindow().getDecorView(), ""));
        }
        List<android.widget.Toast> toasts = shadowOf(app).getShownToasts();
        for (; toastsVistos < toasts.size(); toastsVistos++) {
            s.append("=== aviso: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return s.toString();
    }

    private String texto(View v, String recuo) {
        if (!v.isShown()) return "";
        String nome = v.getId() > 0 && v.getId() >>> 24 == 0x7f ? app.getResources().getResourceEntryName(v.getId()) : null;
        if ("listaAudios".equals(nome)) {
            StringBuilder s = new StringBuilder();
            ViewGroup g = (ViewGroup) v;
            for (int i = 0, n = 0; i < g.getChildCount(); i++) {
                View filho = g.getChildAt(i);
                CompoundButton chk = filho.findViewById(id("chkAudio"));
                String linha = texto(filho, "").trim();
                if (linha.isEmpty()) continue;
                s.append(chk == null ? "" : "linha " + n++ + ": ")
                        .append(chk == null ? "" : chk.isChecked() ? "[x] " : "[ ] ")
                        .append(linha.replace("\n", " | ")).append('\n');
            }
            return s.toString();
        }
        if (v instanceof ViewGroup) {
            StringBuilder s = new StringBuilder();
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) s.append(texto(g.getChildAt(i), recuo));
            return s.toString();
        }
        if (v instanceof ProgressBar) {
            return "[progresso " + ((ProgressBar) v).getProgress() + "/" + ((ProgressBar) v).getMax() + "]\n";
        }
        if (!(v instanceof TextView)) return "";
        TextView t = (TextView) v;
        if (t instanceof CompoundButton && !(v.getParent() instanceof ViewGroup
                && "chkAudio".equals(nome))) {
            return "[" + (((CompoundButton) t).isChecked() ? "ligado" : "desligado") + "] " + t.getText() + "\n";
        }
        if ("chkAudio".equals(nome)) return "";
        if (t instanceof EditText) return "[campo " + nome + "] " + t.getText() + "\n";
        if (t instanceof Button) return "[" + (nome == null ? "botão" : nome) + (t.isEnabled() ? "" : ", desativado") + "] " + t.getText() + "\n";
        return t.getText().length() == 0 ? "" : t.getText() + "\n";
    }
}
