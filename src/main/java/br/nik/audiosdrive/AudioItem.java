/*
 * Holds one audio file's MediaStore metadata as immutable fields, plus three mutable flags that
 * the list screen and the sent-record lookup set later.
 */
package br.nik.audiosdrive;

import android.net.Uri;

/** Um arquivo de áudio encontrado no aparelho. "Selecionado" é o estado da checkbox na lista. */
public class AudioItem {
    /**
     * MediaStore row id. It is also the id appended to the collection URI in uri and the first
     * part of chaveEnviado.
     */
    public final long id;
    /** Nome de exibição do arquivo. */
    public final String nome;
    /** Pasta do arquivo; nunca null (vazio se desconhecida). */
    public final String caminhoRelativo;
    /**
     * Size in bytes, read from the SIZE column.
     */
    public final long tamanho;
    public final long duracaoMs;
    /** Data de modificação do arquivo em segundos (epoch). */
    public final long modificadoSeg;
    public final String mimeType;
    public final Uri uri;
    public boolean selecionado;
    /** true quando o item foi confirmado no destino. */
    public boolean confirmadoNoDestino;
    /** true se existe um registro de envio para este item. */
    public boolean jaEnviado;

    public AudioItem(long id, String nome, String caminhoRelativo, long tamanho,
                     long duracaoMs, long modificadoSeg, String mimeType, Uri uri) {
        this.id = id;
        this.nome = nome;
        // Null becomes an empty string so callers can run string checks on the folder without null
        // tests.
        this.caminhoRelativo = caminhoRelativo == null ? "" : caminhoRelativo;
        this.tamanho = tamanho;
        this.duracaoMs = duracaoMs;
        this.modificadoSeg = modificadoSeg;
        this.mimeType = mimeType;
        this.uri = uri;
    }

    /** Chave do registro de envio: id + tamanho + data de alteração. */
    public String chaveEnviado() {
        // For id 42, size 1000 and modified 1600 this yields "42|1000|1600", so a file edited in
        // place gets a new key.
        return id + "|" + tamanho + "|" + modificadoSeg;
    }
}
