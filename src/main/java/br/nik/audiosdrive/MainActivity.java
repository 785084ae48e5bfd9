/*
 * Runs the app's single screen. It finds audio recordings on the phone and copies the selected
 * ones to a folder the user picks through the document-tree picker. It can then check which copies
 * exist in that folder and move checked originals to the Android trash, but only after two
 * confirmations. Each long task follows the same path: a button handler checks preconditions, sets
 * ocupado and operacaoAtual, shows the progress bar, hands the work to one background executor,
 * and posts the outcome back through naTela, which clears ocupado and redraws. The audios list
 * itself is replaced or trimmed only on the main thread. LicenseManager trial and key state gate
 * sending and the trash, while searching, checking and selecting stay available.
 */
package br.nik.audiosdrive;

import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.documentfile.provider.DocumentFile;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Tela principal.
 *
 * Toda leitura do celular e envio ao Drive rodam em uma thread própria, e tudo que
 * mexe na tela volta para a thread principal por naTela.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult, so
     * answers to any other request are ignored there.
     */
    private static final int PEDIDO_PERMISSAO = 10;
    /**
     * One worker thread, so background tasks run one after another. onDestroy shuts it down, and
     * any later submission is rejected, which executarEmFundo catches.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private Prefs prefs;
    private LicenseManager licenca;
    /**
     * Items shown on screen in scan order. The list is replaced after each search, trimmed after a
     * confirmed trash move, and read by the selection buttons, the summary and the redraw.
     */
    private final List<AudioItem> audios = new ArrayList<>();
    /**
     * Set while a search, check, send or trash check runs. The four operation entry points return
     * early while it is true, and atualizarBotoes disables their buttons.
     */
    private boolean ocupado;
    /** Quantos itens mostrar de uma vez; cresce em lotes de LOTE_LISTA. */
    private static final int LOTE_LISTA = 100;
    /**
     * Starts at one batch and is put back to one batch after every search; the "show more" button
     * raises it by LOTE_LISTA.
     */
    private int itensMostrados = LOTE_LISTA;

    private LinearLayout listaAudiosContainer;
    private TextView txtTeste, txtCodigoAparelho, txtPermissao, txtDestino;
    private TextView txtResumo, txtFiltro, txtVazio, txtLog;
    private EditText edtChave;
    private View secaoDesbloqueio;
    private Button btnPermissao, btnAtualizar, btnConferir, btnSelecionarEnviados;
    private Button btnSelecionarTodos, btnLimparSelecao;
    private Button btnDestino, btnEnviar, btnLixeira;
    private ProgressBar progresso;
    private Switch swTodos, swAgendamento;
    /** Qual operação está rodando agora ("procurar", "conferir", "enviar", "lixeira")
     *  — para os botões mostrarem o que está acontecendo. */
    private String operacaoAtual = "";

    /** Itens que aguardam a confirmação do Android para a lixeira. */
    private List<AudioItem> aguardandoLixeira = new ArrayList<>();

    /**
     * Handles the folder picker result. A cancelled pick or a missing Uri only logs. Otherwise the
     * tree Uri is persisted, saved in Prefs and shown, and a new search starts.
     */
    private final ActivityResultLauncher<Intent> escolherPasta = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), resultado -> {
                if (resultado.getResultCode() != RESULT_OK || resultado.getData() == null
                        || resultado.getData().getData() == null) {
                    log("Escolha de pasta cancelada.");
                    return;
                }
                Uri uri = resultado.getData().getData();
                // Keeps only the read and write grant bits that came back with the result, so
                // takePersistableUriPermission asks for exactly what was granted and nothing more.
                int permissao = resultado.getData().getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                try {
                    // Persisting lets the saved Uri keep working after a restart. If it throws,
                    // the Uri is still saved and may stop working later, which the log tells the
                    // user.
                    getContentResolver().takePersistableUriPermission(uri, permissao);
                } catch (SecurityException e) {
                    log("Aviso: o Android não deixou guardar a permissão da pasta; pode ser preciso escolhê-la de novo depois.");
                }
                prefs.salvarDestino(uri);
                mostrarDestino();
                log("Pasta de destino escolhida.");
                // Depois de escolher a pasta, volta a procurar: com ela salva, dá para dizer
                // quais áudios já foram enviados conferidos.
                if (AudioScanner.temPermissao(this)) procurarAudios();
            });

    /**
     * Handles the result of the system trash prompt started by pedirConfirmacaoDoSistema.
     * aguardandoLixeira holds the items that request covered.
     */
    private final ActivityResultLauncher<IntentSenderRequest> confirmarLixeira = registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(), resultado -> {
                if (resultado.getResultCode() == RESULT_OK) {
                    // Counted before removeAll, which compares items with AudioItem equals and
                    // drops only the confirmed ones from the visible list.
                    int movidos = aguardandoLixeira.size();
                    // Itens confirmados saem da lista.
                    // Não saem do conjunto de enviados: voltando da lixeira, o áudio não duplica.
                    audios.removeAll(aguardandoLixeira);
                    log(movidos + " áudio(s) movido(s) para a lixeira do Android. Eles ficam "
                            + "recuperáveis por um tempo na lixeira e a cópia no Drive permanece. "
                            + "O registro de enviados foi mantido: se um áudio voltar da lixeira, "
                            + "ele não será reenviado nem duplicado.");
                    Toast.makeText(this, "Movidos para a lixeira.", Toast.LENGTH_LONG).show();
                } else {
                    log("Você cancelou a confirmação do Android. Nada foi movido para a lixeira.");
                }
                // Reset in both branches, so a later request starts from an empty set whatever the
                // outcome of this one.
                aguardandoLixeira = new ArrayList<>();
                redesenharLista();
                atualizarResumo();
            });

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        // Se algo der errado montando a tela, o app NÃO fecha na cara do usuário:
        // mostra uma mensagem clara na tela em vez de crashar.
        try {
            setContentView(R.layout.activity_main);
            inicializar();
        } catch (Throwable e) {
            mostrarErroDeAbertura(e);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Volta das Configurações do Android: atualiza permissão, teste e chave.
        try {
            // If onCreate failed before inicializar assigned these fields, mostrarPermissao and
            // mostrarTeste would hit nulls, so the refresh is skipped.
            if (prefs != null && txtPermissao != null) {
                mostrarPermissao();
                mostrarTeste();
            }
        } catch (Throwable e) {
            log("Aviso ao atualizar a tela: " + detalhe(e));
        }
    }

    /**
     * Builds a short error label: the simple class name, plus ": message" when the message is not
     * empty. For example, an IllegalStateException with message "x" gives "IllegalStateException:
     * x", and with a null message just "IllegalStateException".
     */
    private static String detalhe(Throwable e) {
        if (e == null) return "erro desconhecido";
        String mensagem = e.getMessage();
        return e.getClass().getSimpleName() + (mensagem == null || mensagem.isEmpty() ? "" : ": " + mensagem);
    }

    /** Mostra o diagnóstico mesmo se a tela principal nem chegou a ser montada. */
    private void mostrarErroDeAbertura(Throwable e) {
        String mensagem = "O app abriu, mas houve um erro ao montar a tela: " + detalhe(e)
                + "\n\nFeche e abra o app de novo. Se continuar, anote esta mensagem."
                + " Nenhum áudio foi apagado e nada foi enviado.";
        try {
            // If inicializar got as far as txtLog, the normal layout is already on screen, and the
            // message goes into its log area instead of replacing the screen.
            if (txtLog != null) {
                log(mensagem);
                return;
            }
        } catch (Throwable ignorado) {
            // cai na tela improvisada abaixo
        }
        try {
            // Otherwise builds a minimal scrolling text view in code, with no dependence on the
            // layout file that may have failed. If even that throws, a toast is the last way left
            // to show the message.
            android.widget.ScrollView scroll = new android.widget.ScrollView(this);
            TextView texto = new TextView(this);
            texto.setText("Áudios para o Drive\n\n" + mensagem);
            texto.setTextSize(17);
            // Converts 20 dp to pixels: at density 2.0 that gives 40 px, and fractions are dropped
            // by the int cast.
            int margem = (int) (20 * getResources().getDisplayMetrics().density);
            texto.setPadding(margem, margem, margem, margem);
            scroll.addView(texto);
            setContentView(scroll);
        } catch (Throwable ignorado) {
            Toast.makeText(this, mensagem, Toast.LENGTH_LONG).show();
        }
    }

    /** Enfileira trabalho no executor sem deixar a recusa derrubar o app: se o
     *  executor já tiver sido encerrado (caso raro, ex.: janela em encerramento)
     *  solta o aviso e reativa os botões em vez de fechar o aplicativo. */
    private void executarEmFundo(Runnable trabalho) {
        try {
            // Callers set ocupado and show the progress bar before calling here. On rejection
            // those must be undone in the catch, or every operation button would stay disabled.
            executor.execute(trabalho);
        } catch (Throwable e) {
            ocupado = false;
            try {
                if (progresso != null) progresso.setVisibility(View.GONE);
                atualizarBotoes();
            } catch (Throwable ignorado) {
                // a tela pode estar morrendo; o log dá conta do recado
            }
            log("Não consegui iniciar a operação: " + detalhe(e) + ". Toque no botão de novo.");
        }
    }

    /** Entrega um bloco à tela principal sem derrubar o app em um estado transitório. */
    private void naTela(Runnable bloco) {
        // The finishing and destroyed checks run twice: once before posting, and again when the
        // block actually runs, since the activity can finish between those two moments.
        if (isFinishing() || isDestroyed()) return;
        try {
            // runOnUiThread runs the block at once when already on the main thread, and otherwise
            // queues it on the main thread.
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                try {
                    bloco.run();
                } catch (Throwable erro) {
                    // A failing result block would otherwise leave ocupado true and the buttons
                    // disabled, so both are reset before the error is logged.
                    ocupado = false;
                    try {
                        if (progresso != null) progresso.setVisibility(View.GONE);
                        atualizarBotoes();
                    } catch (Throwable ignorado) {
                        // a tela pode estar morrendo; o log dá conta do recado
                    }
                    log("Erro ao mostrar o resultado: " + detalhe(erro)
                            + ". O app continua aberto; toque em \"Procurar áudios\" para"
                            + " tentar de novo.");
                }
            });
        } catch (Throwable ignorado) {
            // a janela morreu enquanto o trabalho terminava; não há tela para atualizar
        }
    }

    private void inicializar() {
        prefs = new Prefs(this);
        licenca = new LicenseManager(this);
        // Runs before mostrarTeste further down, which reads the trial state this sets up.
        licenca.garantirInicioDoTeste();

        View raiz = findViewById(android.R.id.content);
        listaAudiosContainer = findViewById(R.id.listaAudios);
        txtTeste = raiz.findViewById(R.id.txtTeste);
        secaoDesbloqueio = raiz.findViewById(R.id.secaoDesbloqueio);
        txtCodigoAparelho = raiz.findViewById(R.id.txtCodigoAparelho);
        edtChave = raiz.findViewById(R.id.edtChave);
        txtPermissao = raiz.findViewById(R.id.txtPermissao);
        txtDestino = raiz.findViewById(R.id.txtDestino);
        txtResumo = raiz.findViewById(R.id.txtResumo);
        txtFiltro = raiz.findViewById(R.id.txtFiltro);
        txtVazio = raiz.findViewById(R.id.txtVazio);
        txtLog = raiz.findViewById(R.id.txtLog);
        btnPermissao = raiz.findViewById(R.id.btnPermissao);
        btnAtualizar = raiz.findViewById(R.id.btnAtualizar);
        btnConferir = raiz.findViewById(R.id.btnConferir);
        btnSelecionarEnviados = raiz.findViewById(R.id.btnSelecionarEnviados);
        btnSelecionarTodos = raiz.findViewById(R.id.btnSelecionarTodos);
        btnLimparSelecao = raiz.findViewById(R.id.btnLimparSelecao);
        btnDestino = raiz.findViewById(R.id.btnDestino);
        btnEnviar = raiz.findViewById(R.id.btnEnviar);
        btnLixeira = raiz.findViewById(R.id.btnLixeira);
        progresso = raiz.findViewById(R.id.progresso);
        swTodos = raiz.findViewById(R.id.swTodos);
        swAgendamento = raiz.findViewById(R.id.swAgendamento);

        // Only the unlock button is wired without a field, since nothing else in the class
        // enables, disables or relabels it.
        raiz.findViewById(R.id.btnDesbloquear).setOnClickListener(v -> desbloquear());
        btnPermissao.setOnClickListener(v -> pedirPermissao());
        btnDestino.setOnClickListener(v -> abrirSeletorDePasta());
        btnAtualizar.setOnClickListener(v -> procurarAudios());
        btnConferir.setOnClickListener(v -> conferirEnviados());
        // Replaces any earlier marks: each item becomes selected exactly when confirmadoNoDestino
        // is set, so unconfirmed items are unselected and the count reflects the whole list, not
        // just the shown batch.
        btnSelecionarEnviados.setOnClickListener(v -> {
            int marcados = 0;
            for (AudioItem a : audios) {
                a.selecionado = a.confirmadoNoDestino;
                if (a.selecionado) marcados++;
            }
            redesenharLista();
            atualizarResumo();
            log(marcados == 0
                    ? "Nenhum áudio com cópia conferida para selecionar. Toque em"
                        + " \"Conferir já enviados no Drive\" primeiro."
                    : "Selecionados " + marcados + " áudio(s) já enviado(s) e conferido(s)."
                        + " Agora toque em \"Mover enviados para a lixeira\".");
        });
        // Marks every item in audios, including those beyond the batch currently drawn.
        btnSelecionarTodos.setOnClickListener(v -> {
            for (AudioItem a : audios) a.selecionado = true;
            redesenharLista();
            atualizarResumo();
            log("Selecionados todos os " + audios.size() + " áudio(s) da lista.");
        });
        btnLimparSelecao.setOnClickListener(v -> {
            for (AudioItem a : audios) a.selecionado = false;
            redesenharLista();
            atualizarResumo();
        });
        btnEnviar.setOnClickListener(v -> enviarSelecionados());
        btnLixeira.setOnClickListener(v -> prepararLixeira());

        // The saved value is set before the listener is attached, so restoring it does not save it
        // again or start a search.
        swTodos.setChecked(prefs.incluirTodos());
        swTodos.setOnCheckedChangeListener((botao, ligado) -> {
            prefs.salvarIncluirTodos(ligado);
            mostrarFiltro();
            log(ligado
                    ? "Agora a lista inclui todos os áudios do celular (WhatsApp continua fora)."
                    : "Agora a lista mostra só os áudios do gravador.");
            // procurarAudios returns early while busy or without permission. A toggle during
            // another operation still saves the filter, but the list keeps its old results until
            // the next search.
            procurarAudios();
        });

        // As with swTodos, the state is restored before the listener exists, so the listener does
        // not apply the schedule at start.
        swAgendamento.setChecked(prefs.agendamentoLigado());
        swAgendamento.setOnCheckedChangeListener((botao, ligado) -> {
            prefs.salvarAgendamento(ligado);
            aplicarAgendamentoSeguro(ligado);
            log(ligado
                    ? "Envio automático ligado: a cada 6 horas, com rede, só áudios novos do gravador."
                    : "Envio automático desligado.");
        });
        // Because the listener is not triggered at start, the saved schedule is applied explicitly
        // here on every launch.
        aplicarAgendamentoSeguro(prefs.agendamentoLigado());

        mostrarTeste();
        mostrarPermissao();
        mostrarFiltro();
        mostrarDestino();

        String resultadoAuto = prefs.ultimoAutomatico();
        // ultimoAutomatico returns null when there is nothing to report, and then no line is
        // logged.
        if (resultadoAuto != null) log("Último envio automático: " + resultadoAuto);

        if (AudioScanner.temPermissao(this)) {
            log("Procurando os áudios…");
            // Procura depois de um instante; se a tela morrer nesse meio tempo, não procura.
            if (raiz != null) {
                // Posted to the root view, so procurarAudios runs on the main thread after a 700
                // ms delay, where it must run because it touches views and ocupado.
                raiz.postDelayed(() -> {
                    try {
                        if (!isFinishing() && !isDestroyed()) procurarAudios();
                    } catch (Throwable e) {
                        log("Erro na procura automática: " + detalhe(e)
                                + ". Toque em \"Procurar áudios\".");
                    }
                }, 700);
            }
        } else {
            log("Para começar, toque em \"Permitir leitura dos áudios\"."
                    + " O app só lê os áudios para copiá-los para a pasta que você escolher.");
        }
    }

    /**
     * Liga/desliga o envio automático em outra thread, protegido contra falhas.
     *
     * Se o agendamento der erro, o app NÃO fecha: o usuário apenas vê uma
     * mensagem e pode usar "Enviar agora os selecionados" normalmente.
     */
    private void aplicarAgendamentoSeguro(boolean ligar) {
        // Uses the application context, which stays valid if the activity is destroyed before the
        // thread ends. Errors come back through naTela, which drops them if the screen is gone.
        android.content.Context appCtx = getApplicationContext();
        // Uses a plain named thread instead of the executor, so applying the schedule does not
        // wait behind a long scan or send, and onDestroy's shutdownNow does not affect it.
        new Thread(() -> {
            try {
                Scheduler.aplicar(appCtx, ligar);
            } catch (Throwable erro) {
                naTela(() -> log("Aviso: não consegui " + (ligar ? "ligar" : "desligar")
                        + " o envio automático de 6 horas (" + detalhe(erro)
                        + "). O envio manual continua funcionando."));
            }
        }, "agendamento").start();
    }

    /**
     * Redesenha a lista de áudios do zero a partir de {@code audios}.
     * Mostra os primeiros {@code itensMostrados}; se restarem mais, um botão embaixo
     * pede um novo lote. Quem muda o que aparece é quem chama aqui depois de mexer.
     */
    private void redesenharLista() {
        // Returns quietly when the layout never loaded, since the error paths can reach here after
        // a failed start.
        if (listaAudiosContainer == null) return;
        listaAudiosContainer.removeAllViews();
        // For example, with 250 items and itensMostrados at 100, 100 rows are drawn and the button
        // says 150 remain. One tap raises it to 200 and the next to 300, where min gives 250 and
        // the button disappears.
        int mostrar = Math.min(itensMostrados, audios.size());

        for (int i = 0; i < mostrar; i++) {
            AudioItem a = audios.get(i);
            // Inflated with attachToRoot false, because addView attaches the row only after its
            // fields are filled.
            View linha = getLayoutInflater().inflate(R.layout.item_audio, listaAudiosContainer, false);
            CheckBox chk = linha.findViewById(R.id.chkAudio);
            TextView txtNome = linha.findViewById(R.id.txtNome);
            TextView txtDetalhes = linha.findViewById(R.id.txtDetalhes);
            TextView txtEstado = linha.findViewById(R.id.txtEstado);

            txtNome.setText(a.nome);
            txtDetalhes.setText(Format.data(a.modificadoSeg) + " · " + Format.tamanho(a.tamanho)
                    + " · " + Format.duracao(a.duracaoMs) + "\nPasta: "
                    + (a.caminhoRelativo.isEmpty() ? "(raiz)" : a.caminhoRelativo));
            // A confirmed copy takes priority over the local sent mark. jaEnviado alone comes from
            // the SentStore record set during the search.
            txtEstado.setText(a.confirmadoNoDestino
                    ? "✓ Já enviado — cópia conferida no Drive (pode selecionar para a lixeira)"
                    : a.jaEnviado
                    ? "✓ Já enviado (toque em Conferir já enviados no Drive)"
                    : "Ainda não enviado");

            // Clears any listener before setChecked, so applying the stored value does not run
            // atualizarResumo. The new listener then writes user taps back into the item.
            chk.setOnCheckedChangeListener(null);
            chk.setChecked(a.selecionado);
            chk.setEnabled(!ocupado);
            chk.setOnCheckedChangeListener((botao, marcado) -> {
                a.selecionado = marcado;
                atualizarResumo();
            });

            // Tocar em qualquer parte da linha marca/desmarca (alvo grande = fácil de tocar).
            linha.setOnClickListener(v -> {
                // Row taps go through chk.setChecked, so the checkbox listener updates the item
                // and the summary just as a direct tap would.
                if (!ocupado) chk.setChecked(!chk.isChecked());
            });

            listaAudiosContainer.addView(linha);

            // Linha divisória fina entre os itens.
            View divisoria = new View(this);
            divisoria.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1));
            // Each row is followed by a 1 px opaque light-grey view that acts as a divider.
            divisoria.setBackgroundColor(0xFFDDDDDD);
            listaAudiosContainer.addView(divisoria);
        }

        // The footer button and note appear only when items remain beyond the current batch.
        if (audios.size() > mostrar) {
            int restantes = audios.size() - mostrar;
            Button maisAudios = new Button(this);
            maisAudios.setText("Mostrar mais áudios (restam " + restantes + ")");
            maisAudios.setMinHeight((int) (56 * getResources().getDisplayMetrics().density));
            maisAudios.setTextSize(16);
            maisAudios.setOnClickListener(v -> {
                // Grows by one batch and redraws everything. Selection marks live on the items, so
                // they survive the redraw.
                itensMostrados += LOTE_LISTA;
                try {
                    redesenharLista();
                } catch (Throwable e) {
                    log("Erro ao mostrar mais áudios: " + detalhe(e));
                }
            });
            listaAudiosContainer.addView(maisAudios);
            TextView aviso = new TextView(this);
            // Tells the user the two bulk-select buttons walk the whole list, since they loop over
            // audios rather than the drawn rows.
            aviso.setText("Mostrando " + mostrar + " de " + audios.size() + " áudios. "
                    + "\"Selecionar todos\" e \"Selecionar já enviados conferidos\" valem "
                    + "para a lista inteira.");
            aviso.setTextSize(13);
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            aviso.setPadding(padding, padding / 2, padding, padding);
            listaAudiosContainer.addView(aviso);
        }
    }

    @Override
    protected void onDestroy() {
        // shutdownNow interrupts a running task and drops queued ones. Results still posted
        // afterwards are discarded by naTela's isDestroyed check.
        executor.shutdownNow();
        super.onDestroy();
    }

    // ===== Permissão =====

    private void mostrarPermissao() {
        boolean tem = AudioScanner.temPermissao(this);
        txtPermissao.setText(tem
                ? "Permissão para ler os áudios: concedida ✓"
                : "Permissão para ler os áudios: ainda não concedida. Sem ela o app não consegue procurar as gravações.");
        // The request button is hidden once permission is granted and shown again if it is later
        // revoked, since onResume calls this.
        btnPermissao.setVisibility(tem ? View.GONE : View.VISIBLE);
    }

    private void pedirPermissao() {
        // Asks for the single permission named by AudioScanner.permissaoNecessaria. The answer
        // arrives in onRequestPermissionsResult under PEDIDO_PERMISSAO.
        ActivityCompat.requestPermissions(this,
                new String[]{AudioScanner.permissaoNecessaria()}, PEDIDO_PERMISSAO);
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] permissoes,
                                           int[] resultados) {
        super.onRequestPermissionsResult(codigo, permissoes, resultados);
        if (codigo != PEDIDO_PERMISSAO) return;
        mostrarPermissao();
        // Re-reads the actual permission state instead of inspecting the resultados array, so a
        // grant made some other way is also picked up.
        if (AudioScanner.temPermissao(this)) {
            log("Permissão concedida. Procurando os áudios…");
            procurarAudios();
        } else {
            log("Permissão negada. Sem ela não dá para procurar os áudios. Você pode permitir depois em Configurações > Aplicativos > Áudios para o Drive > Permissões.");
            Toast.makeText(this, "Sem permissão para ler os áudios.", Toast.LENGTH_LONG).show();
        }
    }

    // ===== Pasta de destino =====

    private void abrirSeletorDePasta() {
        // ACTION_OPEN_DOCUMENT_TREE lets the user pick a folder from a document provider. The
        // flags ask for read, write and persistable access, which the result handler then keeps.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
        log("No seletor, abra o Google Drive, entre na pasta \"Audios do Celular\""
                + " (crie a pasta antes no app do Drive, se ainda não existir) e toque"
                + " em \"Usar esta pasta\" / \"Permitir\".");
        try {
            // launch can throw when no activity handles the intent, which the catch reports
            // instead of closing the app.
            escolherPasta.launch(intent);
        } catch (Exception e) {
            log("Erro: não consegui abrir o seletor de pastas do Android.");
        }
    }

    /**
     * Lê o nome real da pasta escolhida. Consulta o provedor, por isso roda fora da
     * thread principal: mostrarDestino chama daqui de outra thread e entrega o nome
     * à tela por naTela.
     */
    private String nomeDaPasta(Uri uri) {
        try {
            DocumentFile arvore = DocumentFile.fromTreeUri(getApplicationContext(), uri);
            if (arvore != null && arvore.getName() != null) return arvore.getName();
        } catch (Throwable ignorando) {
            // nome sempre enfeite: a operação vale pelo uri, nunca pelo nome lido
        }
        // Fallback label used when the provider returns no name or the lookup throws.
        return "pasta escolhida";
    }

    private void mostrarDestino() {
        Uri uri;
        // A failure reading the saved Uri is treated the same as no folder chosen.
        try {
            uri = prefs.destinoUri();
        } catch (Throwable e) {
            uri = null;
        }
        if (uri == null) {
            txtDestino.setText("Pasta de destino no Drive: nenhuma escolhida ainda."
                    + " Escolha a pasta \"Audios do Celular\" no Google Drive.");
            return;
        }
        // A placeholder is shown at once while the real name is read on a separate thread.
        txtDestino.setText("Pasta de destino no Drive: pasta escolhida (conferindo o nome…)");
        Uri destino = uri;
        new Thread(() -> {
            String nome = nomeDaPasta(destino);
            naTela(() -> {
                try {
                    // The name is applied only if the saved folder is still this same Uri. This
                    // way a slow lookup for an older folder cannot overwrite the label of a newer
                    // choice.
                    if (destino.equals(prefs.destinoUri())) {
                        txtDestino.setText("Pasta de destino no Drive: " + nome);
                    }
                } catch (Throwable ignorando) {
                    // a tela pode ter morrido enquanto o nome era lido
                }
            });
        }, "nome-pasta").start();
    }

    // ===== Procura de áudios =====

    private void procurarAudios() {
        if (ocupado) return;
        if (!AudioScanner.temPermissao(this)) {
            mostrarPermissao();
            log("Falta a permissão para ler os áudios.");
            return;
        }
        // ocupado and the progress bar are set on the main thread before the work is handed off.
        // Every path of the background task ends in the naTela block that clears them.
        ocupado = true;
        operacaoAtual = "procurar";
        atualizarBotoes();
        progresso.setVisibility(View.VISIBLE);
        progresso.setIndeterminate(true);

        // The filter is read once here and captured, so the scan and the final message use the
        // same value even if the saved preference changes in between.
        boolean todos = prefs.incluirTodos();
        android.content.Context appCtx = getApplicationContext();
        executarEmFundo(() -> {
            List<AudioItem> achados;
            String erro = null;
            // enviadosContagem doubles as a state code: -1 means no check was tried (no folder
            // chosen or nothing found), -2 means the check threw, and 0 or more is the number of
            // confirmed copies.
            int fora, zap, enviadosContagem = -1;
            try {
                AudioScanner.Resultado r = AudioScanner.vasculharDetalhado(appCtx, todos);
                achados = r.audios;
                fora = r.foraDoGravador;
                zap = r.whatsapp;

                // Marca quais já foram enviados, pelo registro guardado no celular.
                SentStore sent = new SentStore(appCtx);
                // Each item is marked from the local record kept on the phone, before and
                // independently of any check against the folder.
                for (AudioItem a : achados) {
                    a.jaEnviado = sent.jaEnviado(a);
                }

                // Já escolheu a pasta? Confere também no Drive quais estão lá.
                if (prefs.destinoUri() != null && !achados.isEmpty()) {
                    try {
                        enviadosContagem = UploadEngine.verificarConfirmados(appCtx, achados).size();
                    } catch (Throwable ignorado) {
                        enviadosContagem = -2; // pasta ficou indisponível (conferência perdida)
                    }
                }
            } catch (SecurityException semPermissao) {
                achados = new ArrayList<>();
                fora = 0;
                zap = 0;
                erro = "Sem permissão para ler os áudios do celular.";
            } catch (Throwable falha) {
                achados = new ArrayList<>();
                fora = 0;
                zap = 0;
                erro = "Erro ao procurar os áudios: " + detalhe(falha)
                        + ". O app continua aberto.";
            }

            // Copied into final locals because the lambda can capture only effectively final
            // variables, and achados, erro and the counts are assigned in several branches.
            List<AudioItem> encontrados = achados;
            String erroFinal = erro;
            int zapFinal = zap;
            int foraFinal = fora;
            int enviadosFinal = enviadosContagem;
            naTela(() -> {
                ocupado = false;
                progresso.setVisibility(View.GONE);
                // The new results replace the whole list, so the previous items and their
                // selection marks are dropped.
                audios.clear();
                audios.addAll(encontrados);
                // Volta para o primeiro lote: a lista recém-procurada começa do topo.
                itensMostrados = LOTE_LISTA;
                redesenharLista();
                atualizarBotoes();
                if (erroFinal != null) {
                    log(erroFinal);
                    atualizarResumo();
                } else {
                    atualizarResumo();
                    StringBuilder msg = new StringBuilder(todos
                            ? "Procura concluída (todos os áudios, sem WhatsApp)."
                            : "Procura concluída (só áudios do gravador).");
                    if (enviadosFinal >= 0) {
                        msg.append(" ").append(enviadosFinal)
                                .append(" áudio(s) já enviado(s) e conferido(s) no Drive.");
                    } else if (enviadosFinal == -2) {
                        msg.append(" Não consegui conferir a pasta do Drive agora"
                                + " (pode ter sido revogada ou estar indisponível); toque em"
                                + " \"Conferir já enviados no Drive\" ou escolha a pasta de novo.");
                    } else if (prefs.destinoUri() == null) {
                        msg.append(" Escolha a pasta do Drive e toque em"
                                + " \"Conferir já enviados no Drive\" para marcar os que"
                                + " já foram enviados antes.");
                    }
                    if (!todos && foraFinal > 0) {
                        msg.append(" ").append(foraFinal)
                                .append(" áudio(s) de outras pastas ficaram fora do filtro do"
                                        + " gravador; ligue \"Mostrar todos os áudios\" para vê-los.");
                    }
                    if (zapFinal > 0) {
                        msg.append(" ").append(zapFinal)
                                .append(" áudio(s) do WhatsApp ficam sempre de fora.");
                    }
                    log(msg.toString());
                    // Runs only after a successful search. After an error the empty-list message
                    // keeps whatever state it had.
                    mostrarVazio(todos, foraFinal, zapFinal);
                }
            });
        });
    }

    /** Se o teste terminou, atualiza a tela e avisa o usuário para desbloquear. Retorna true se acabou. */
    private boolean testeTerminado() {
        // When sending is still allowed this returns false at once without touching the screen.
        // Otherwise it refreshes the trial display, which also disables send and trash.
        if (licenca.podeEnviar()) return false;
        mostrarTeste();
        log("O teste gratuito de 7 dias terminou. Para continuar enviando e usando a"
                + " lixeira, desbloqueie o app com a chave da taxa única. Suas configurações"
                + " e seus áudios continuam salvos.");
        Toast.makeText(this, "Teste terminado. Desbloqueie para continuar.", Toast.LENGTH_LONG).show();
        return true;
    }

    private List<AudioItem> selecionados() {
        List<AudioItem> sel = new ArrayList<>();
        // Returns a new list of the selected items in list order. Later changes to the audios list
        // do not change this one.
        for (AudioItem a : audios) if (a.selecionado) sel.add(a);
        return sel;
    }

    /**
     * ainda counts items without the local sent mark. tamanho sums the sizes of selected items,
     * counting negative sizes as zero, so selected sizes 1000, -1 and 500 give 1500.
     */
    private void atualizarResumo() {
        int selecionados = 0;
        long tamanho = 0;
        long ainda = 0;
        for (AudioItem a : audios) {
            if (!a.jaEnviado) ainda++;
            if (a.selecionado) {
                selecionados++;
                tamanho += Math.max(0, a.tamanho);
            }
        }
        long jaEnviados = 0;
        // Confirmed copies are counted separately from jaEnviado. With 10 items, 6 marked sent and
        // 4 of those confirmed, the text reads 4 sent and 4 not sent, and the 2 sent but unchecked
        // items appear in neither count.
        for (AudioItem a : audios) if (a.confirmadoNoDestino) jaEnviados++;
        txtResumo.setText(audios.size() + " áudio(s) encontrado(s) · "
                + jaEnviados + " já enviado(s) e conferido(s) · "
                + ainda + " ainda não enviado(s) · Selecionados: " + selecionados
                + " (" + Format.tamanho(tamanho) + ")");
        // Esconde a mensagem "lista vazia" assim que houver algo na lista.
        if (!audios.isEmpty()) txtVazio.setVisibility(View.GONE);
    }

    /** Diz ao usuário que filtro está ativo, para ele saber por que some áudio. */
    private void mostrarFiltro() {
        txtFiltro.setText(prefs.incluirTodos()
                ? "Filtro atual: todos os áudios do celular. Os áudios do WhatsApp ficam sempre de fora."
                : "Filtro atual: só áudios da pasta do gravador."
                        + " Ligue o interruptor acima para ver todos os áudios do celular."
                        + " Os áudios do WhatsApp ficam sempre de fora.");
    }

    private void mostrarVazio(boolean todos, int fora, int zap) {
        if (!audios.isEmpty()) {
            txtVazio.setVisibility(View.GONE);
            return;
        }
        StringBuilder msg = new StringBuilder("Nenhum áudio apareceu na lista. ");
        // Picks one hint, in this order: missing permission, then items hidden by the recorder
        // filter, then a generic hint. The WhatsApp count is appended to whichever hint applies.
        if (!AudioScanner.temPermissao(this)) {
            msg.append("Toque em \"Permitir leitura dos áudios\" e depois em \"Procurar áudios\".");
        } else if (!todos && fora > 0) {
            msg.append("Há ").append(fora).append(" áudio(s) em outras pastas, fora do filtro"
                    + " do gravador. Ligue \"Mostrar todos os áudios do celular\" acima para vê-los.");
        } else {
            msg.append("Confira se há gravações no aplicativo do gravador e toque em \"Procurar áudios\" de novo.");
        }
        if (zap > 0) {
            msg.append(" Áudios do WhatsApp (").append(zap).append(") ficam sempre de fora neste app.");
        }
        txtVazio.setText(msg.toString());
        txtVazio.setVisibility(View.VISIBLE);
    }

    // ===== Conferir o que já foi enviado ao Drive =====

    /** Pergunta à pasta do Drive quais áudios da lista já foram enviados
     *  e marca ✓. Não exclui nada; só confere e deixa o usuário marcar para a lixeira. */
    private void conferirEnviados() {
        if (ocupado) return;
        if (audios.isEmpty()) {
            log("A lista está vazia. Toque em \"Procurar áudios\" primeiro.");
            return;
        }
        if (prefs.destinoUri() == null) {
            log("Escolha primeiro a pasta de destino no Google Drive (\"Audios do Celular\"),"
                    + " a mesma para onde os áudios foram enviados.");
            Toast.makeText(this, "Escolha a pasta do Drive primeiro.", Toast.LENGTH_LONG).show();
            return;
        }
        ocupado = true;
        operacaoAtual = "conferir";
        atualizarBotoes();
        progresso.setVisibility(View.VISIBLE);
        progresso.setIndeterminate(true);

        // copia is a new list holding the same AudioItem objects. The check therefore reads a list
        // that main-thread changes to audios cannot alter, and anything it records on the items is
        // seen by the redraw afterwards.
        List<AudioItem> copia = new ArrayList<>(audios);
        android.content.Context appCtx = getApplicationContext();
        log("Conferindo no Drive quais áudios já foram enviados…");
        executarEmFundo(() -> {
            String erro = null;
            int total = -1;
            try {
                List<AudioItem> ok = UploadEngine.verificarConfirmados(appCtx, copia);
                total = ok.size();
            } catch (UploadEngine.ErroEnvio e) {
                erro = e.getMessage();
            } catch (Throwable falha) {
                erro = "Erro ao conferir no Drive: " + detalhe(falha)
                        + ". O app continua aberto.";
            }
            int totalFinal = total;
            String erroFinal = erro;
            naTela(() -> {
                ocupado = false;
                progresso.setVisibility(View.GONE);
                atualizarBotoes();
                redesenharLista();
                atualizarResumo();
                if (erroFinal != null) {
                    log(erroFinal);
                } else {
                    log(totalFinal + " áudio(s) já enviado(s) e conferido(s)"
                            + " no Drive, marcados com ✓ na lista. Toque em"
                            + " \"Selecionar já enviados conferidos\" e depois em"
                            + " \"Mover enviados para a lixeira\" para excluir os originais"
                            + " do telefone.");
                }
            });
        });
    }

    // ===== Envio para o Drive =====

    private void enviarSelecionados() {
        // The order matters: the || short-circuits, so while busy testeTerminado is not called and
        // no trial warning or toast appears.
        if (ocupado || testeTerminado()) return;
        if (!AudioScanner.temPermissao(this)) {
            log("Falta a permissão para ler os áudios.");
            mostrarPermissao();
            return;
        }
        if (prefs.destinoUri() == null) {
            log("Escolha primeiro a pasta de destino no Google Drive (\"Audios do Celular\").");
            Toast.makeText(this, "Escolha a pasta de destino no Drive.", Toast.LENGTH_LONG).show();
            return;
        }
        List<AudioItem> escolhidos = selecionados();
        if (escolhidos.isEmpty()) {
            log("Nenhum áudio selecionado para enviar. Marque pelo menos um ou toque em"
                    + " \"Selecionar todos\". Dica: no primeiro teste, envie um áudio só"
                    + " e confira no Drive.");
            return;
        }
        ocupado = true;
        operacaoAtual = "enviar";
        atualizarBotoes();
        progresso.setVisibility(View.VISIBLE);
        // Switches the bar to determinate mode starting at 0. The Ouvinte progress callbacks drive
        // it from there.
        progresso.setIndeterminate(false);
        progresso.setProgress(0);

        android.content.Context appCtx = getApplicationContext();
        log("Enviando " + escolhidos.size() + " áudio(s) para a pasta escolhida…");
        executarEmFundo(() -> {
            UploadEngine.Resumo resumo = null;
            String erro = null;
            try {
                // Ouvinte callbacks arrive on the background thread, so each one is posted to the
                // main thread through naTela before touching views.
                resumo = UploadEngine.enviar(appCtx, escolhidos, new UploadEngine.Ouvinte() {
                    @Override
                    public void log(String msg) {
                        MainActivity.this.naTela(() -> MainActivity.this.log(msg));
                    }

                    @Override
                    public void progresso(int feitos, int total) {
                        MainActivity.this.naTela(() -> {
                            // Computes a percentage with integer division: 3 of 8 done gives 300 /
                            // 8 = 37. A total of 0 is skipped, so no division by zero happens.
                            if (total > 0) MainActivity.this.progresso.setProgress(feitos * 100 / total);
                        });
                    }
                });
            } catch (UploadEngine.ErroEnvio e) {
                erro = e.getMessage();
            } catch (Throwable falha) {
                erro = "Erro inesperado no envio: " + detalhe(falha)
                        + ". O app continua aberto.";
            }

            UploadEngine.Resumo resumoFinal = resumo;
            String erroFinal = erro;
            naTela(() -> {
                ocupado = false;
                progresso.setVisibility(View.GONE);
                // Redraws in every outcome. The summary and the completion message run only when a
                // summary came back without an error.
                redesenharLista();
                atualizarBotoes();
                if (erroFinal != null) {
                    log(erroFinal);
                } else if (resumoFinal != null) {
                    atualizarResumo();
                    log("Envio terminado. " + resumoFinal.texto()
                            + ". O upload para a nuvem é feito pelo app do Google Drive;"
                            + " confira os áudios no Drive antes de mover os originais"
                            + " para a lixeira.");
                }
            });
        });
    }

    // ===== Lixeira =====

    private void prepararLixeira() {
        if (ocupado || testeTerminado()) return;
        // MediaStore.createTrashRequest exists only from API 30, so older versions get an
        // explanatory dialog and nothing is removed.
        if (Build.VERSION.SDK_INT < 30) {
            new AlertDialog.Builder(this)
                    .setTitle("Lixeira não disponível")
                    .setMessage("Esta versão do Android não tem a lixeira do MediaStore,"
                            + " então o app não vai excluir nada por segurança. Se quiser"
                            + " liberar espaço, apague manualmente pelo aplicativo do"
                            + " gravador ou de arquivos, depois de conferir a cópia no Drive.")
                    .setPositiveButton("Entendi", null)
                    .show();
            return;
        }
        List<AudioItem> escolhidos = selecionados();
        if (escolhidos.isEmpty()) {
            log("Selecione primeiro os áudios já enviados que você quer mover para a lixeira.");
            return;
        }
        // Checked after the selection, so an empty selection is reported first even when no folder
        // is set.
        if (prefs.destinoUri() == null) {
            log("Escolha a pasta de destino no Drive e envie os áudios antes de usar a lixeira."
                    + " Sem conferir a cópia, nada é excluído.");
            return;
        }

        // Antes da lixeira, confere no Drive a cópia de cada item selecionado;
        // só depois vem a confirmação do Android.
        ocupado = true;
        operacaoAtual = "lixeira";
        atualizarBotoes();
        progresso.setVisibility(View.VISIBLE);
        progresso.setIndeterminate(true);
        android.content.Context appCtx = getApplicationContext();
        log("Conferindo no Drive a cópia dos " + escolhidos.size()
                + " áudio(s) selecionado(s) antes da lixeira…");
        executarEmFundo(() -> {
            List<AudioItem> comCopia = new ArrayList<>();
            String erroConferencia = null;
            try {
                // Only the items this check returns go on to the dialog. If the check throws,
                // erroConferencia stops the flow before the initial empty list is used.
                comCopia = UploadEngine.verificarConfirmados(appCtx, escolhidos);
            } catch (UploadEngine.ErroEnvio e) {
                erroConferencia = e.getMessage();
            } catch (Throwable falha) {
                erroConferencia = "Erro ao conferir a cópia no destino: " + detalhe(falha) + ".";
            }
            List<AudioItem> comCopiaFinal = comCopia;
            String erroFinal = erroConferencia;
            naTela(() -> {
                ocupado = false;
                progresso.setVisibility(View.GONE);
                atualizarBotoes();
                redesenharLista();
                atualizarResumo();
                if (erroFinal != null) {
                    log(erroFinal + " Nada foi movido para a lixeira.");
                    return;
                }
                // For example, with 5 selected and 3 confirmed, semCopia is 2, and the dialog says
                // those 2 stay on the phone.
                int semCopia = escolhidos.size() - comCopiaFinal.size();
                if (comCopiaFinal.isEmpty()) {
                    log("Nenhum dos áudios selecionados tem cópia conferida no Drive."
                            + " Envie primeiro, confira no Drive e só depois use a lixeira."
                            + " Nada foi excluído.");
                    return;
                }
                long tamanho = 0;
                // The total shown in the dialog counts only confirmed items, with negative sizes
                // treated as zero, as in atualizarResumo.
                for (AudioItem a : comCopiaFinal) tamanho += Math.max(0, a.tamanho);
                String msg = "Mover " + comCopiaFinal.size() + " áudio(s) ("
                        + Format.tamanho(tamanho) + ") do celular para a lixeira do Android?\n\n"
                        + "• Só entram áudios cuja cópia foi conferida no Drive (nome e tamanho).\n"
                        + (semCopia > 0 ? "• " + semCopia + " selecionado(s) sem cópia conferida"
                        + " ficam no celular.\n" : "")
                        + "• Eles vão para a lixeira, recuperáveis por um tempo, e não"
                        + " são apagados na hora.\n"
                        + "• A cópia no Google Drive permanece; nada é apagado do Drive.\n"
                        + "\nConfira no Drive antes de confirmar.";
                // This app dialog is the first confirmation. Its positive button leads to the
                // system's own trash prompt, so nothing moves until both are accepted.
                new AlertDialog.Builder(this)
                        .setTitle("Mover para a lixeira?")
                        .setMessage(msg)
                        .setNegativeButton("Cancelar",
                                (d, w) -> log("Lixeira cancelada. Nada foi movido."))
                        .setPositiveButton("Mover para a lixeira",
                                (d, w) -> pedirConfirmacaoDoSistema(comCopiaFinal))
                        .show();
            });
        });
    }

    private void pedirConfirmacaoDoSistema(List<AudioItem> itens) {
        // Repeats the API check because createTrashRequest is not available below API 30.
        if (Build.VERSION.SDK_INT < 30) return;
        List<Uri> uris = new ArrayList<>();
        for (AudioItem a : itens) uris.add(a.uri);
        try {
            // The true argument asks for the items to be trashed rather than restored. The system
            // shows its own prompt through the returned PendingIntent.
            PendingIntent pedido = MediaStore.createTrashRequest(getContentResolver(), uris, true);
            // Stored before launching, so the result callback knows which items the request
            // covered. It is reset in the catch if the request cannot be built.
            aguardandoLixeira = new ArrayList<>(itens);
            confirmarLixeira.launch(new IntentSenderRequest.Builder(pedido.getIntentSender()).build());
            log("O Android vai pedir a confirmação dele para mover " + itens.size()
                    + " áudio(s) para a lixeira.");
        } catch (RuntimeException e) {
            aguardandoLixeira = new ArrayList<>();
            log("Erro ao pedir a lixeira ao Android: "
                    + (e.getMessage() == null ? e.toString() : e.getMessage())
                    + ". Nada foi movido.");
        }
    }

    // ===== Ajustes finos de tela =====

    private void atualizarBotoes() {
        boolean podeEnviar = true;
        try {
            podeEnviar = licenca == null || licenca.podeEnviar();
        } catch (Throwable ignorando) {
            podeEnviar = true; // licença ilegível nunca pode trancar o usuário do lado de fora
        }
        // Send and trash need the screen to be idle and sending to be allowed by the license or
        // trial. The other buttons only need the screen to be idle.
        boolean habilitado = !ocupado && podeEnviar;
        if (btnEnviar != null) btnEnviar.setEnabled(habilitado);
        if (btnLixeira != null) btnLixeira.setEnabled(habilitado);
        // "Procurar" e seleção podem rodar/refletir mesmo depois do teste acabar.
        if (btnAtualizar != null) btnAtualizar.setEnabled(!ocupado);
        if (btnConferir != null) btnConferir.setEnabled(!ocupado);
        if (btnDestino != null) btnDestino.setEnabled(!ocupado);
        if (btnSelecionarEnviados != null) btnSelecionarEnviados.setEnabled(!ocupado);
        if (btnSelecionarTodos != null) btnSelecionarTodos.setEnabled(!ocupado);
        if (btnLimparSelecao != null) btnLimparSelecao.setEnabled(!ocupado);
        // Durante uma operação, o botão mostra o que está acontecendo — não some a ação.
        if (btnAtualizar != null) btnAtualizar.setText(ocupado && "procurar".equals(operacaoAtual)
                ? "⏳ Procurando áudios…" : "🔍 Procurar áudios");
        if (btnConferir != null) btnConferir.setText(ocupado && "conferir".equals(operacaoAtual)
                ? "⏳ Conferindo no Drive…" : "Conferir já enviados no Drive");
        if (btnEnviar != null) btnEnviar.setText(ocupado && "enviar".equals(operacaoAtual)
                ? "⏳ Enviando…" : "Enviar agora os selecionados");
        if (btnLixeira != null) btnLixeira.setText(ocupado && "lixeira".equals(operacaoAtual)
                ? "⏳ Conferindo cópias…" : "Mover enviados para a lixeira");
        // Cleared only when idle, so the running operation's label stays on its button until the
        // result arrives.
        if (!ocupado) operacaoAtual = "";
    }

    // ===== Teste de 7 dias e chave =====

    private void mostrarTeste() {
        txtCodigoAparelho.setText("Código deste aparelho: " + licenca.codigoDoAparelho());
        // There are three states, checked in order. If licensed, the unlock section is hidden. If
        // in trial, the remaining days are shown, with the singular for 1 day. Otherwise the trial
        // has ended and the unlock section stays visible.
        if (licenca.licenciado()) {
            txtTeste.setText("App desbloqueado ✓ Taxa única ativada neste aparelho. Obrigado por apoiar os Apps do Ravi!");
            secaoDesbloqueio.setVisibility(View.GONE);
        } else if (licenca.emTeste()) {
            int dias = licenca.diasRestantes();
            txtTeste.setText("Teste gratuito: " + (dias == 1 ? "resta 1 dia" : "restam " + dias + " dias")
                    + ". Todas as funções estão liberadas.");
            secaoDesbloqueio.setVisibility(View.VISIBLE);
        } else {
            txtTeste.setText("Teste gratuito terminado. O envio e a lixeira estão pausados, mas"
                    + " suas configurações, a pasta escolhida e seus áudios continuam salvos."
                    + " Desbloqueie com a chave da taxa única para continuar.");
            secaoDesbloqueio.setVisibility(View.VISIBLE);
        }
        // Button states depend on podeEnviar, so they are refreshed every time the license display
        // changes.
        atualizarBotoes();
    }

    private void desbloquear() {
        // The key is passed to ativar untrimmed; only the empty check trims it.
        String chave = edtChave.getText().toString();
        if (chave.trim().isEmpty()) {
            Toast.makeText(this, "Cole a chave de desbloqueio primeiro.", Toast.LENGTH_LONG).show();
            return;
        }
        if (licenca.ativar(chave)) {
            // The field is cleared only on success, so a rejected key stays in place for the user
            // to correct.
            edtChave.setText("");
            mostrarTeste();
            log("Desbloqueio ativado neste aparelho. Obrigado!");
            Toast.makeText(this, "App desbloqueado. Obrigado!", Toast.LENGTH_LONG).show();
        } else {
            log("Chave inválida para este aparelho. Confira se colou a chave inteira e"
                    + " se ela foi gerada para o código " + licenca.codigoDoAparelho() + ".");
            Toast.makeText(this, "Chave inválida para este aparelho.", Toast.LENGTH_LONG).show();
        }
    }

    private void log(String msg) {
        // Returns silently when there is no log view or no message, which lets early error paths
        // call it before the layout exists.
        if (txtLog == null || msg == null) return; // a tela pode estar incompleta
        try {
            String atual = txtLog.getText().toString();
            // Appends the new message on its own line after the existing text.
            if (!atual.isEmpty()) msg = atual + "\n" + msg;
            // Mantém só os últimos 8000 caracteres do log.
            if (msg.length() > 8000) msg = "…" + msg.substring(msg.length() - 8000);
            txtLog.setText(msg);
        } catch (Throwable ignorando) {
            // o log nunca derruba o app
        }
    }
}
