/*
 * Remembers which AudioItems were uploaded and the final name each got, persisted in its own
 * SharedPreferences file and mirrored in memory. The constructor loads an old string-set format
 * plus every "enviado:" and "nome_tamanho:" entry. Lookups then read only the in-memory maps, and
 * marcarEnviado updates the maps and storage together. An item counts as sent if its chaveEnviado
 * or its name-plus-size key matches.
 */
package br.nik.audiosdrive;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** O que já foi enviado com sucesso — para não repetir áudio já enviado. */
public class SentStore {

    private static final String NOME = "audios_enviados";
    private static final String K_CHAVES_ANTIGAS = "chaves"; // formato antigo de registro
    private static final String PREFIXO_ITEM = "enviado:";
    private static final String PREFIXO_NOME_TAMANHO = "nome_tamanho:";

    private final SharedPreferences sp;
    /**
     * Keys in the old format, read once; nothing here writes to this set.
     */
    private final Set<String> chavesAntigas;
    /**
     * Maps a chaveEnviado key to the item's final name.
     */
    private final Map<String, String> nomesFinaisPorItem = new HashMap<>();
    /**
     * Maps a "name|size" key to the final name, so a file that returns with a new id or date but
     * the same name and size still matches.
     */
    private final Map<String, String> nomesFinaisPorNomeTamanho = new HashMap<>();

    public SentStore(Context ctx) {
        sp = ctx.getSharedPreferences(NOME, Context.MODE_PRIVATE);
        Set<String> antigas;
        try {
            // Copied into a new set because the set returned by getStringSet must not be modified.
            antigas = new HashSet<>(sp.getStringSet(K_CHAVES_ANTIGAS, new HashSet<>()));
        } catch (Throwable t) {
            antigas = new HashSet<>();
        }
        chavesAntigas = antigas;

        Map<String, ?> tudo;
        try {
            tudo = sp.getAll();
        } catch (Throwable t) {
            tudo = new HashMap<>();
        }
        for (Map.Entry<String, ?> entrada : tudo.entrySet()) {
            // Non-string values are skipped, including the old string set stored under "chaves".
            if (!(entrada.getValue() instanceof String)) continue;
            if (entrada.getKey().startsWith(PREFIXO_ITEM)) {
                nomesFinaisPorItem.put(
                        entrada.getKey().substring(PREFIXO_ITEM.length()),
                        (String) entrada.getValue());
            } else if (entrada.getKey().startsWith(PREFIXO_NOME_TAMANHO)) {
                nomesFinaisPorNomeTamanho.put(
                        entrada.getKey().substring(PREFIXO_NOME_TAMANHO.length()),
                        (String) entrada.getValue());
            }
        }
    }

    private static String chaveNomeTamanho(AudioItem a) {
        return a.nome + "|" + a.tamanho;
    }

    public synchronized boolean jaEnviado(AudioItem a) {
        return chavesAntigas.contains(a.chaveEnviado())
                || nomesFinaisPorItem.containsKey(a.chaveEnviado())
                || nomesFinaisPorNomeTamanho.containsKey(chaveNomeTamanho(a));
    }

    /** Nome final com que um item já enviado foi gravado. Registros antigos usam o nome original. */
    public synchronized String nomeFinal(AudioItem a) {
        // Lookup order is the exact item key, then name-plus-size, then the old format.
        String porItem = nomesFinaisPorItem.get(a.chaveEnviado());
        if (porItem != null) return porItem;
        String porNomeTamanho = nomesFinaisPorNomeTamanho.get(chaveNomeTamanho(a));
        if (porNomeTamanho != null) return porNomeTamanho;
        // Old-format records hold no final name, so the item's own name is returned; null means
        // not sent.
        return chavesAntigas.contains(a.chaveEnviado()) ? a.nome : null;
    }

    public synchronized void marcarEnviado(AudioItem a, String nomeFinal) {
        // Both keys map to the same name; e.g. "a.m4a" of 1000 bytes is stored under
        // "enviado:42|1000|1600" and "nome_tamanho:a.m4a|1000".
        nomesFinaisPorItem.put(a.chaveEnviado(), nomeFinal);
        nomesFinaisPorNomeTamanho.put(chaveNomeTamanho(a), nomeFinal);
        sp.edit()
                .putString(PREFIXO_ITEM + a.chaveEnviado(), nomeFinal)
                .putString(PREFIXO_NOME_TAMANHO + chaveNomeTamanho(a), nomeFinal)
                .apply();
    }

    public synchronized void marcarEnviado(AudioItem a) {
        // Uses the item's own name as its final name.
        marcarEnviado(a, a.nome);
    }
}
