/*
 * Substituto (stand-in) do armazém de áudios do celular: um ContentProvider para a autoridade
 * "media" do MediaStore, montado sobre os arquivos reais de uma pasta. Responde à coleção de
 * áudio externa (colunas pedidas, DATE_MODIFIED DESC), abre cada áudio pelo seu Uri e atende ao
 * pedido de lixeira de MediaStore.createTrashRequest: depois que o sistema confirma (o início
 * chama confirmarLixeira), os arquivos vão para <pasta>/.lixeira e saem do armazém.
 */
package br.nik.audiosdrive.stubs;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ArmazemDeAudios extends ContentProvider {

    public static final String LIXEIRA = ".lixeira";
    private static final String RAIZ_ANTIGA = "/storage/emulated/0/";

    private File pasta;
    /** Ids estáveis: caminho relativo do arquivo → _ID. */
    private final Map<String, Long> ids = new HashMap<>();
    private long proximoId = 1;
    private List<Uri> pedidoLixeira = new ArrayList<>();

    public void usar(File pasta) {
        this.pasta = pasta;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Um áudio da pasta, como o MediaStore o descreveria. */
    private static final class Audio {
        long id;
        File arquivo;
        String pastaRelativa;
    }

    private synchronized List<Audio> listar() {
        List<Audio> lista = new ArrayList<>();
        if (pasta != null) juntar(pasta, "", lista);
        return lista;
    }

    private void juntar(File dir, String relativo, List<Audio> lista) {
        File[] filhos = dir.listFiles();
        if (filhos == null) return;
        java.util.Arrays.sort(filhos);
        for (File f : filhos) {
            if (f.getName().startsWith(".")) continue;
            if (f.isDirectory()) {
                juntar(f, relativo + f.getName() + "/", lista);
            } else if (mime(f.getName()) != null) {
                String chave = relativo + f.getName();
                Long id = ids.get(chave);
                if (id == null) ids.put(chave, id = proximoId++);
                Audio a = new Audio();
                a.id = id;
                a.arquivo = f;
                a.pastaRelativa = relativo;
                lista.add(a);
            }
        }
    }

    private Audio achar(Uri uri) {
        long id;
        try {
            id = Long.parseLong(uri.getLastPathSegment());
        } catch (NumberFormatException e) {
            return null;
        }
        for (Audio a : listar()) if (a.id == id) return a;
        return null;
    }

    static String mime(String nome) {
        String n = nome.toLowerCase(Locale.ROOT);
        String ext = n.substring(n.lastIndexOf('.') + 1);
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "m4a": case "aac": return "audio/mp4";
            case "wav": return "audio/x-wav";
            case "ogg": case "opus": return "audio/ogg";
            case "amr": return "audio/amr";
            case "3gp": return "audio/3gpp";
            case "flac": return "audio/flac";
            default: return null;
        }
    }

    /** Duração em ms lida do cabeçalho WAV (RIFF: fmt → byteRate, data → tamanho); 0 se não der. */
    static long duracao(File f) {
        // This stub reads duration only from WAV headers and gives 0 for other formats. The real
        // MediaStore reports a duration for those too.
        if (!f.getName().toLowerCase(Locale.ROOT).endsWith(".wav")) return 0;
        try (RandomAccessFile r = new RandomAccessFile(f, "r")) {
            byte[] cab = new byte[12];
            r.readFully(cab);
            if (!new String(cab, 0, 4, "US-ASCII").equals("RIFF")) return 0;
            long taxa = 0;
            while (r.getFilePointer() + 8 <= r.length()) {
                byte[] b = new byte[8];
                r.readFully(b);
                String tipo = new String(b, 0, 4, "US-ASCII");
                long tam = (b[4] & 0xFF) | (b[5] & 0xFF) << 8 | (b[6] & 0xFF) << 16 | (long) (b[7] & 0xFF) << 24;
                if (tipo.equals("fmt ")) {
                    byte[] fmt = new byte[16];
                    r.readFully(fmt);
                    taxa = (fmt[8] & 0xFF) | (fmt[9] & 0xFF) << 8 | (fmt[10] & 0xFF) << 16 | (long) (fmt[11] & 0xFF) << 24;
                    r.seek(r.getFilePointer() + tam - 16 + (tam & 1));
                } else if (tipo.equals("data")) {
                    long dados = Math.min(tam, r.length() - r.getFilePointer());
                    return taxa > 0 ? dados * 1000 / taxa : 0;
                } else {
                    r.seek(r.getFilePointer() + tam + (tam & 1));
                }
            }
        } catch (IOException e) {
            return 0;
        }
        return 0;
    }

    private Object valor(Audio a, String coluna) {
        switch (coluna) {
            case MediaStore.Audio.Media._ID: return a.id;
            case MediaStore.Audio.Media.DISPLAY_NAME: return a.arquivo.getName();
            case MediaStore.Audio.Media.RELATIVE_PATH: return a.pastaRelativa;
            // This stub always builds the path from a fixed root, whatever the actual folder on
            // disk. The real column holds the file's actual absolute path.
            case MediaStore.Audio.Media.DATA: return RAIZ_ANTIGA + a.pastaRelativa + a.arquivo.getName();
            case MediaStore.Audio.Media.SIZE: return a.arquivo.length();
            case MediaStore.Audio.Media.DURATION: return duracao(a.arquivo);
            case MediaStore.Audio.Media.DATE_MODIFIED: return a.arquivo.lastModified() / 1000;
            case MediaStore.Audio.Media.MIME_TYPE: return mime(a.arquivo.getName());
            default: return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projecao, String selecao, String[] args, String ordem) {
        List<Audio> lista = new ArrayList<>();
        if (uri.getPathSegments().size() > 3) {
            Audio a = achar(uri);
            if (a != null) lista.add(a);
        } else {
            lista = listar();
        }
        if (ordem != null && ordem.startsWith(MediaStore.Audio.Media.DATE_MODIFIED)) {
            boolean desc = ordem.toUpperCase(Locale.ROOT).endsWith("DESC");
            lista.sort((x, y) -> {
                int c = Long.compare(x.arquivo.lastModified() / 1000, y.arquivo.lastModified() / 1000);
                return desc ? -c : c;
            });
        }
        if (projecao == null) projecao = new String[]{MediaStore.Audio.Media._ID,
                MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.RELATIVE_PATH,
                MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION,
                MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.MIME_TYPE};
        MatrixCursor c = new MatrixCursor(projecao);
        for (Audio a : lista) {
            Object[] linha = new Object[projecao.length];
            for (int i = 0; i < projecao.length; i++) linha[i] = valor(a, projecao[i]);
            c.addRow(linha);
        }
        return c;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String modo) throws FileNotFoundException {
        Audio a = achar(uri);
        if (a == null) throw new FileNotFoundException(uri.toString());
        return ParcelFileDescriptor.open(a.arquivo, ParcelFileDescriptor.parseMode(modo));
    }

    @Override
    public Bundle call(String metodo, String arg, Bundle extras) {
        if (!"create_trash_request".equals(metodo)) return super.call(metodo, arg, extras);
        ClipData clip = extras.getParcelable("clip_data");
        List<Uri> uris = new ArrayList<>();
        for (int i = 0; i < clip.getItemCount(); i++) uris.add(clip.getItemAt(i).getUri());
        synchronized (this) {
            pedidoLixeira = uris;
        }
        Intent pedido = new Intent("br.nik.audiosdrive.stubs.CONFIRMAR_LIXEIRA");
        pedido.setClipData(clip);
        Bundle resposta = new Bundle();
        resposta.putParcelable("result", PendingIntent.getActivity(getContext(), 0, pedido,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return resposta;
    }

    /** O sistema confirmou o último pedido: os arquivos vão para a lixeira e saem do armazém. */
    public synchronized int confirmarLixeira() {
        int movidos = 0;
        for (Uri uri : pedidoLixeira) {
            Audio a = achar(uri);
            if (a == null) continue;
            File destino = new File(new File(pasta, LIXEIRA), a.pastaRelativa + a.arquivo.getName());
            destino.getParentFile().mkdirs();
            if (a.arquivo.renameTo(destino)) movidos++;
        }
        pedidoLixeira = new ArrayList<>();
        return movidos;
    }

    @Override
    public String getType(Uri uri) {
        Audio a = achar(uri);
        return a == null ? null : mime(a.arquivo.getName());
    }

    @Override
    public Uri insert(Uri uri, ContentValues valores) {
        // This stub refuses all writes. The real MediaStore accepts inserts, updates and deletes
        // from apps allowed to make them.
        throw new UnsupportedOperationException("somente leitura");
    }

    @Override
    public int delete(Uri uri, String selecao, String[] args) {
        throw new UnsupportedOperationException("somente leitura");
    }

    @Override
    public int update(Uri uri, ContentValues valores, String selecao, String[] args) {
        throw new UnsupportedOperationException("somente leitura");
    }
}
