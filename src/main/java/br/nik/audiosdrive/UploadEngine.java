/*
 * Copies a list of audio items into a Drive folder reached through a persisted document-tree URI,
 * choosing for each item whether to skip it, copy it under its own name or copy it under a renamed
 * one. enviar first checks the folder with abrirDestino, then takes a single name-to-size snapshot
 * with listarExistentes. For each item it tries the local sent-registry, then the snapshot, and
 * only then copies. Each confirmed copy is added to the snapshot so that later items in the same
 * list see it. verificarConfirmados re-checks a batch against a fresh snapshot. Both methods
 * mutate the AudioItem flags in place.
 */
package br.nik.audiosdrive;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Envia os áudios escolhidos para a pasta de destino escolhida no Google Drive.
 *
 * Confiabilidade:
 *  - Checa o REGISTRO local de enviados: já enviado → pula (e consulta o Drive se
 *    ele ainda está lá, para refletir na interface e poder reenviar se tiver sumido).
 *  - Sem registro, olha se já existe um arquivo com o MESMO NOME e TAMANHO na
 *    pasta do Drive → considera já enviado (não duplica).
 *  - Arquivos NOVOS são enviados e conferidos (tamanho copiado == tamanho original).
 *  - Mesmo NOME mas tamanho DIFERENTE → não sobrescreve: envia como "nome (1).ext",
 *    garantindo que nenhum áudio é perdido nem trocado.
 */
public class UploadEngine {

    /** Callback para mostrar progresso/avisos na tela. */
    public interface Ouvinte {
        /**
         * Called once per item, before any work on that item, with a 1-based atual; three items
         * give (1,3), (2,3), (3,3). enviar calls both methods without a null check, so its
         * listener must be non-null; only listarExistentes accepts null.
         */
        void progresso(int atual, int total);
        void log(String mensagem);
    }

    /**
     * In enviar each item ends in exactly one of the three counters, so enviados + jaExistentes +
     * erros equals the size of the list passed in.
     */
    public static class Resumo {
        public int enviados;
        public int jaExistentes;
        public int erros;

        /**
         * With 2 sent, 1 already present and 0 errors this gives "Enviados: 2 · Já estavam lá: 1 ·
         * Erros: 0".
         */
        public String texto() {
            return "Enviados: " + enviados + " · Já estavam lá: " + jaExistentes
                    + " · Erros: " + erros;
        }
    }

    /** Erro fatal: nenhuma pasta de destino válida configurada. */
    public static class ErroEnvio extends Exception {
        public ErroEnvio(String msg) { super(msg); }
    }

    /**
     * Returns the destination folder only if it exists, is a directory and is writable. Every
     * failure becomes an ErroEnvio with a user-facing message, so enviar and verificarConfirmados
     * stop before touching any item.
     */
    private static DocumentFile abrirDestino(Context context) throws ErroEnvio {
        Uri destino = new Prefs(context).destinoUri();
        if (destino == null) {
            throw new ErroEnvio("Nenhuma pasta de destino escolhida. Toque em "
                    + "\"Escolher pasta no Google Drive\" e escolha a pasta "
                    + "\"Audios do Celular\".");
        }
        // A URI persistida pode ter sido revogada ou invalidada. Nesse caso
        // fromTreeUri/exists/isDirectory podem lançar exceção; capturar aqui e
        // devolver uma mensagem legível evita que ela vaze para quem chamou.
        DocumentFile pastaPai;
        try {
            pastaPai = DocumentFile.fromTreeUri(context, destino);
        } catch (Exception e) {
            throw new ErroEnvio("Não consegui abrir a pasta de destino escolhida. "
                    + "Escolha a pasta de novo no Google Drive.");
        }
        boolean acessivel;
        boolean ehPasta;
        boolean podeGravar;
        try {
            // A null result from fromTreeUri counts as inaccessible. Each flag short-circuits on
            // the previous one, so isDirectory and canWrite are queried only after the earlier
            // checks pass.
            acessivel = pastaPai != null && pastaPai.exists();
            ehPasta = acessivel && pastaPai.isDirectory();
            podeGravar = ehPasta && pastaPai.canWrite();
        } catch (Throwable t) {
            throw new ErroEnvio("A pasta de destino não está acessível (permissão "
                    + "revogada ou Drive indisponível). Escolha a pasta de novo no Google Drive.");
        }
        // A missing folder and a non-directory share one message; lack of write access is tested
        // separately so the user gets the more specific hint.
        if (!acessivel || !ehPasta) {
            throw new ErroEnvio("A pasta de destino não está disponível agora. Confira se o "
                    + "Google Drive está instalado e com a conta conectada, ou escolha a "
                    + "pasta de novo.");
        }
        if (!podeGravar) {
            throw new ErroEnvio("Não tenho permissão para gravar na pasta escolhida. Escolha "
                    + "a pasta de novo e confirme o acesso.");
        }
        return pastaPai;
    }

    /**
     * Tenta listar o que já existe na pasta do Drive: nome → tamanho.
     *
     * Retorna:
     *  - Map de nomes → tamanhos, para confiar no que o Drive mostrou.
     *  - Map VAZIO → pasta acessível e vazia.
     *  - null → NÃO consigo confiar no Drive agora (o provedor devolveu erro).
     *
     * Falha ao listar vira null + log de aviso, e o envio segue confiando no
     * registro local.
     */
    private static Map<String, Long> listarExistentes(DocumentFile pastaPai, Ouvinte ouvinte) {
        // Directories and entries without a name are left out. If two files share a name, the
        // later one's size overwrites the earlier in the map.
        Map<String, Long> existentes = new HashMap<>();
        try {
            for (DocumentFile f : pastaPai.listFiles()) {
                // The per-entry try means one unreadable entry is only omitted (it then looks
                // absent) instead of turning the whole listing into null.
                try {
                    if (f.isFile() && f.getName() != null) {
                        existentes.put(f.getName(), f.length());
                    }
                } catch (Throwable ignored) {}
            }
        } catch (Exception e) {
            if (ouvinte != null) {
                ouvinte.log("Aviso: não consegui listar o que já existe na pasta de destino; "
                        + "vou confiar no registro local de enviados.");
            }
            return null;
        }
        return existentes;
    }

    /**
     * Envia a lista informada.
     *
     * Regra principal: a cópia só vira "confirmada" depois de existir no destino com o
     * mesmo tamanho do original. Assim que cada arquivo confirma, gravamos:
     *  - AudioItem.jaEnviado/confirmadoNoDestino em memória;
     *  - SentStore: o nome final usado no destino.
     */
    public static Resumo enviar(Context context, List<AudioItem> lista, Ouvinte ouvinte) throws ErroEnvio {
        // The snapshot is taken once here and then kept current by this method itself, not re-read
        // from Drive for each item.
        DocumentFile pastaPai = abrirDestino(context);
        Map<String, Long> existentes = listarExistentes(pastaPai, ouvinte);

        SentStore registro = new SentStore(context);
        Resumo resumo = new Resumo();
        int total = lista.size();
        int atual = 0;

        for (AudioItem item : lista) {
            atual++;
            ouvinte.progresso(atual, total);

            // 1) Registro local: nome final (pode ter sido "(1)").
            String nomeRegistrado = registro.nomeFinal(item);
            // A registered name exists. It may differ from item.nome when an earlier run renamed
            // the copy to "nome (1).ext".
            if (nomeRegistrado != null) {
                // Without a listing the registry is the only evidence: the item counts as already
                // present, but confirmadoNoDestino is left as it was.
                if (existentes == null) {
                    // Não deu pra listar: confio no registro, mas não marco como
                    // confirmado no destino.
                    item.jaEnviado = true;
                    resumo.jaExistentes++;
                    ouvinte.log("Já enviado antes, pulando: " + item.nome);
                    continue;
                }
                Long tamanhoSalvo = existentes.get(nomeRegistrado);
                // The copy is accepted only when the registered name is present in the snapshot
                // and its size equals item.tamanho exactly. Any other case falls through to step
                // 3, because step 2 needs nomeRegistrado to be null.
                if (tamanhoSalvo != null && tamanhoSalvo == item.tamanho) {
                    // Já está no destino com o mesmo tamanho. Reforça o registro.
                    registro.marcarEnviado(item, nomeRegistrado);
                    item.jaEnviado = true;
                    item.confirmadoNoDestino = true;
                    resumo.jaExistentes++;
                    ouvinte.log("Já está no Drive, conferido: " + nomeRegistrado);
                    continue;
                }
                // Registro diz que foi enviado, mas o Drive não tem a cópia com o mesmo
                // tamanho. Não confirmo pelo registro; tento copiar de novo.
                ouvinte.log("O registro dizia que já foi enviado, mas não achei a cópia conferida no destino; vou enviar de novo: " + item.nome);
            }

            // 2) Tamanho + nome original batendo no Drive.
            if (existentes != null && nomeRegistrado == null) {
                Long tamanhoDrive = existentes.get(item.nome);
                if (tamanhoDrive != null && tamanhoDrive == item.tamanho) {
                    registro.marcarEnviado(item, item.nome);
                    item.jaEnviado = true;
                    item.confirmadoNoDestino = true;
                    resumo.jaExistentes++;
                    ouvinte.log("Já existe na pasta com o mesmo tamanho, conferido: " + item.nome);
                    continue;
                }
            }

            // 3) Nome que vou tentar gravar no destino (manter "nome" ou virar "nome (1)").
            String nomeFinal = item.nome;
            // If the listing failed (null), the original name is used even if Drive already holds
            // a file with that name.
            if (existentes != null && existentes.containsKey(nomeFinal)) {
                // If "gravacao.m4a" is taken with another size, this gives "gravacao (1).m4a", or
                // "gravacao (2).m4a" when "(1)" is also in the snapshot.
                nomeFinal = nomeLivre(item.nome, existentes);
                ouvinte.log("Já existe um arquivo com esse nome e outro tamanho; vou enviar como: " + nomeFinal);
            }

            // 4) Copia o conteúdo do áudio para o Drive.
            DocumentFile destino = null;
            try {
                destino = pastaPai.createFile(mimeDe(item), nomeFinal);
                if (destino == null) {
                    throw new IOException("o Drive não criou o arquivo");
                }
                long copiado = copiar(context, item, destino.getUri());
                // The check is skipped when item.tamanho is 0 or negative, so any byte count is
                // then accepted. With tamanho 1000 and 900 bytes copied, it throws "cópia
                // incompleta (900 de 1000 bytes)", the created file is deleted and one error is
                // counted.
                if (item.tamanho > 0 && copiado != item.tamanho) {
                    throw new IOException("cópia incompleta (" + copiado + " de " + item.tamanho + " bytes)");
                }

                // Adding the new name lets a later item with the same name in this list be renamed
                // instead of reusing this one.
                if (existentes != null) existentes.put(nomeFinal, item.tamanho);
                // 5) Só agora o registro consegue dizer: existe no destino, tamanho conferido.
                registro.marcarEnviado(item, nomeFinal);
                item.jaEnviado = true;
                item.confirmadoNoDestino = true;
                resumo.enviados++;
                ouvinte.log("Enviado: " + nomeFinal + " (" + Format.tamanho(item.tamanho) + ")");
            } catch (FileNotFoundException e) {
                apagarParcial(destino);
                resumo.erros++;
                ouvinte.log("Erro: o arquivo sumiu do celular ou a pasta do Drive ficou indisponível: " + item.nome);
            } catch (SecurityException e) {
                // Permissão revogada no meio do envio: conta o erro, registra uma
                // mensagem clara e segue para o próximo áudio.
                apagarParcial(destino);
                resumo.erros++;
                ouvinte.log("Erro: sem permissão para ler o áudio ou gravar na pasta: " + item.nome
                        + ". Confira a permissão de áudios e escolha a pasta de novo.");
            } catch (Exception e) {
                apagarParcial(destino);
                resumo.erros++;
                // Some exceptions have no message; in that case their toString (the class name) is
                // logged instead.
                String detalhe = e.getMessage() == null ? e.toString() : e.getMessage();
                ouvinte.log("Erro ao enviar " + item.nome + ": " + detalhe);
            }
        }
        return resumo;
    }

    /**
     * Confere novamente um lote já enviado contra a pasta do Drive. É a segunda
     * camada de segurança: só retorna os itens que batem por nome registrado + tamanho.
     */
    public static List<AudioItem> verificarConfirmados(Context context, List<AudioItem> lote) throws ErroEnvio {
        // If the listing fails, only items already flagged confirmadoNoDestino are returned.
        // Otherwise every item, flagged or not, is checked against the folder again.
        DocumentFile pastaPai = abrirDestino(context);
        Map<String, Long> existentes = listarExistentes(pastaPai, null);
        SentStore registro = new SentStore(context);
        List<AudioItem> ok = new ArrayList<>();
        for (AudioItem item : lote) {
            boolean confirmado = existentes == null && item.confirmadoNoDestino;
            if (existentes != null) {
                String nomeRegistrado = registro.nomeFinal(item);
                if (nomeRegistrado != null) {
                    Long tamanho = existentes.get(nomeRegistrado);
                    confirmado = tamanho != null && tamanho == item.tamanho;
                }
                if (!confirmado) {
                    // Falls back to the original name. A size match here also repairs the registry
                    // so it points to that name.
                    Long tamanhoPorNomeOriginal = existentes.get(item.nome);
                    if (tamanhoPorNomeOriginal != null && tamanhoPorNomeOriginal == item.tamanho) {
                        registro.marcarEnviado(item, item.nome);
                        confirmado = true;
                    }
                }
            }
            // Items that stay unconfirmed get the flag false; jaEnviado is only ever set, never
            // cleared, here.
            item.confirmadoNoDestino = confirmado;
            if (confirmado) {
                item.jaEnviado = true;
                ok.add(item);
            }
        }
        return ok;
    }

    /** Copia bytes do stream do áudio para a URI de destino no Drive, sob recurso fechável. */
    private static long copiar(Context context, AudioItem item, Uri destino) throws IOException {
        // Returns the number of bytes actually written, which enviar compares with the item's
        // expected size.
        long copiados = 0;
        // Try-with-resources garante que os streams são fechados mesmo se
        // openOutputStream ou write lançarem.
        try (InputStream in = context.getContentResolver().openInputStream(item.uri);
             OutputStream out = context.getContentResolver().openOutputStream(destino, "wt")) {
            if (in == null) {
                throw new FileNotFoundException("áudio não encontrado");
            }
            if (out == null) {
                throw new IOException("não consegui abrir o arquivo no destino");
            }
            // The copy uses a 64 KiB buffer. read returns -1 only at end of stream, so zero-byte
            // reads just loop again.
            byte[] buf = new byte[64 * 1024];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                copiados += n;
            }
            out.flush();
        }
        return copiados;
    }

    /**
     * Deletes the file created by createFile after a failed copy, so a partial file does not stay
     * in the folder under the chosen name.
     */
    private static void apagarParcial(DocumentFile arquivo) {
        if (arquivo == null) return;
        // Qualquer falha ao desfazer o arquivo parcial não deve mascarar o erro real
        // já logado pelo catch que nos chamou.
        try { arquivo.delete(); } catch (Exception ignored) {}
    }

    /** Gera um nome livre na pasta: "arquivo.m4a" vira "arquivo (1).m4a", "(2)", ... */
    private static String nomeLivre(String nome, Map<String, Long> existentes) {
        // The name is split at the last dot only when that dot is not at index 0. "a.b.m4a" gives
        // "a.b (1).m4a", while ".nota" and "gravacao" get " (1)" appended to the whole name.
        int ponto = nome.lastIndexOf('.');
        String base = ponto > 0 ? nome.substring(0, ponto) : nome;
        String ext = ponto > 0 ? nome.substring(ponto) : "";
        // Only the snapshot map is consulted. After 999 taken candidates the current time in
        // milliseconds is used as the number instead.
        for (int i = 1; i < 1000; i++) {
            String candidato = base + " (" + i + ")" + ext;
            if (!existentes.containsKey(candidato)) return candidato;
        }
        return base + " (" + System.currentTimeMillis() + ")" + ext;
    }

    /** Define o tipo (MIME) do arquivo: usa o do áudio; se ausente, dá um chute pela extensão. */
    private static String mimeDe(AudioItem item) {
        if (item.mimeType != null && item.mimeType.startsWith("audio/")) return item.mimeType;
        String n = item.nome.toLowerCase();
        if (n.endsWith(".m4a") || n.endsWith(".mp4")) return "audio/mp4";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".wav")) return "audio/wav";
        if (n.endsWith(".ogg") || n.endsWith(".opus")) return "audio/ogg";
        if (n.endsWith(".aac")) return "audio/aac";
        if (n.endsWith(".flac")) return "audio/flac";
        if (n.endsWith(".amr")) return "audio/amr";
        if (n.endsWith(".3gp")) return "audio/3gpp";
        return "audio/*";
    }
}
