/*
 * Wraps a private SharedPreferences file holding the chosen destination, the include-all and
 * schedule switches, the last automatic-run text, the trial start and the license key. Every
 * getter catches any Throwable and returns its default, so reads never throw. Setters use apply,
 * which updates memory at once and writes to disk in the background.
 */
package br.nik.audiosdrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

/** Guarda o que precisa sobreviver entre inicializações do app. */
public class Prefs {

    /**
     * Name of the preferences file; changing it would leave every stored value behind in the old
     * file.
     */
    private static final String NOME = "audios_para_drive";
    private static final String K_DESTINO = "destino_uri";
    private static final String K_TODOS = "incluir_todos";
    private static final String K_AGENDAMENTO = "agendamento_ligado";
    private static final String K_ULTIMO_AUTO = "ultimo_envio_automatico";
    private static final String K_INICIO_TESTE = "inicio_teste_ms";
    private static final String K_CHAVE_LICENCA = "chave_licenca";

    private final SharedPreferences sp;

    public Prefs(Context ctx) {
        sp = ctx.getSharedPreferences(NOME, Context.MODE_PRIVATE);
    }

    /** URI de destino escolhido. Null se ainda não foi escolhido. */
    public Uri destinoUri() {
        try {
            String s = sp.getString(K_DESTINO, null);
            // Stored as the URI's string form and parsed back here; null means no destination
            // chosen.
            return s == null ? null : Uri.parse(s);
        } catch (Throwable t) {
            return null;
        }
    }

    public void salvarDestino(Uri uri) {
        // The uri must be non-null, since its string form is what gets stored.
        sp.edit().putString(K_DESTINO, uri.toString()).apply();
    }

    /** Modo "enviar todos": desligado por padrão (só o gravador de voz). */
    public boolean incluirTodos() {
        try {
            return sp.getBoolean(K_TODOS, false);
        } catch (Throwable t) {
            return false;
        }
    }

    public void salvarIncluirTodos(boolean v) {
        sp.edit().putBoolean(K_TODOS, v).apply();
    }

    /** Agendamento automático: ligado por padrão. */
    public boolean agendamentoLigado() {
        try {
            // Default true, so scheduling counts as on until it is turned off.
            return sp.getBoolean(K_AGENDAMENTO, true);
        } catch (Throwable t) {
            return true;
        }
    }

    public void salvarAgendamento(boolean v) {
        sp.edit().putBoolean(K_AGENDAMENTO, v).apply();
    }

    /** Texto sobre o último envio automático. */
    public void salvarUltimoAutomatico(String texto) {
        sp.edit().putString(K_ULTIMO_AUTO, texto).apply();
    }

    public String ultimoAutomatico() {
        try {
            return sp.getString(K_ULTIMO_AUTO, null);
        } catch (Throwable t) {
            return null;
        }
    }

    public long inicioTesteMs() {
        try {
            // 0 means no trial start recorded; LicenseManager treats 0 or less as unset.
            return sp.getLong(K_INICIO_TESTE, 0L);
        } catch (Throwable t) {
            return 0L;
        }
    }

    /** Grava o instante de início do teste. */
    public void salvarInicioTesteMs(long ms) {
        sp.edit().putLong(K_INICIO_TESTE, ms).apply();
    }

    public String chaveLicenca() {
        try {
            // Null when no key was saved; LicenseManager.ativar writes here only after the key
            // verifies.
            return sp.getString(K_CHAVE_LICENCA, null);
        } catch (Throwable t) {
            return null;
        }
    }

    public void salvarChaveLicenca(String chave) {
        sp.edit().putString(K_CHAVE_LICENCA, chave).apply();
    }
}
