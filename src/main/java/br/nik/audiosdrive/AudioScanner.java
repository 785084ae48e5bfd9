/*
 * Queries MediaStore's external audio collection newest first and reduces each row's location to a
 * folder. Each row with a name is then counted as WhatsApp, counted as left out, or built into an
 * AudioItem. The folder is matched against two lists of lowercase path fragments by ehWhatsApp and
 * ehGravador, and the WhatsApp test runs first, so it wins when both match. vasculhar returns just
 * the list from vasculharDetalhado, which also carries the two counts in a Resultado. temPermissao
 * reports whether the permission named by permissaoNecessaria is granted.
 */
package br.nik.audiosdrive;

import android.Manifest;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Varre os áudios do aparelho. Os do WhatsApp são só contados, nunca listados;
 * os de fora do gravador de voz também, a não ser que se peça para incluir todos.
 */
public class AudioScanner {

    /** Trechos de caminho que caracterizam o WhatsApp. */
    private static final String[] PASTAS_WHATSAPP = {
            "com.whatsapp",
            "whatsapp/media",
            "/whatsapp/",
            "whatsapp audio",
            "whatsapp voice notes"
    };

    /** Trechos de caminho que caracterizam o gravador de voz. */
    private static final String[] PASTAS_GRAVADOR = {
            "recordings",
            "recording",
            "voice recorder",
            "voice_recorder",
            "sound_recorder",
            "soundrecorder",
            "audio recorder",
            "audiorecorder",
            "gravador",
            "gravacoes",
            "gravações",
            "som gravado",
            "voice notes",
            "miui/sound_recorder"
    };

    /** Permissão necessária para ler os áudios, conforme a versão do Android. */
    public static String permissaoNecessaria() {
        // API 33 and later use the audio-specific media permission; older versions use the general
        // external storage read permission.
        return Build.VERSION.SDK_INT >= 33
                ? Manifest.permission.READ_MEDIA_AUDIO
                : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    public static boolean temPermissao(Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, permissaoNecessaria())
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Case-insensitive substring test, so "WhatsApp/Media/WhatsApp Voice Notes/" matches here even
     * though it also contains the recorder fragment "voice notes". Null returns false.
     */
    public static boolean ehWhatsApp(String caminhoRelativo) {
        if (caminhoRelativo == null) return false;
        String c = caminhoRelativo.toLowerCase(Locale.ROOT);
        for (String pasta : PASTAS_WHATSAPP) {
            if (c.contains(pasta)) return true;
        }
        return false;
    }

    /**
     * Same substring test against the recorder fragments; e.g. "Music/Recordings/" lowercases to
     * "music/recordings/" and matches "recordings".
     */
    public static boolean ehGravador(String caminhoRelativo) {
        if (caminhoRelativo == null) return false;
        String c = caminhoRelativo.toLowerCase(Locale.ROOT);
        for (String pasta : PASTAS_GRAVADOR) {
            if (c.contains(pasta)) return true;
        }
        return false;
    }

    /** Lista apenas os áudios candidatos (gravador, ou qualquer áudio se incluirTodos). */
    public static List<AudioItem> vasculhar(Context ctx, boolean incluirTodos) {
        return vasculharDetalhado(ctx, incluirTodos).audios;
    }

    /**
     * Varre e já conta, em uma passada só: áudios candidatos, áudios vindos do WhatsApp
     * e áudios de outras fontes deixados de fora.
     */
    public static Resultado vasculharDetalhado(Context ctx, boolean incluirTodos) {
        Resultado r = new Resultado();
        Uri colecao = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        // RELATIVE_PATH exists from API 29; before that only the full file path in DATA is
        // available, so both the projection and the path handling branch on this flag.
        boolean usarRelativePath = Build.VERSION.SDK_INT >= 29;
        String[] projecao = usarRelativePath
                ? new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.RELATIVE_PATH,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATE_MODIFIED,
                    MediaStore.Audio.Media.MIME_TYPE
                }
                : new String[]{
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.SIZE,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.DATE_MODIFIED,
                    MediaStore.Audio.Media.MIME_TYPE
                };
        // Newest modification first, so the list comes out in that order.
        String ordem = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";

        // try-with-resources closes the cursor on every exit, including the early return and
        // exceptions.
        try (Cursor cursor = ctx.getContentResolver().query(colecao, projecao, null, null, ordem)) {
            // A null cursor yields an empty Resultado with zero counts.
            if (cursor == null) return r;

            // getColumnIndexOrThrow throws if a projected column is missing, instead of handing
            // back index -1.
            int iId = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
            int iNome = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DISPLAY_NAME);
            int iCaminho = cursor.getColumnIndexOrThrow(
                    usarRelativePath ? MediaStore.Audio.Media.RELATIVE_PATH : MediaStore.Audio.Media.DATA);
            int iTamanho = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.SIZE);
            int iDuracao = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DURATION);
            int iModificado = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATE_MODIFIED);
            int iMime = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.MIME_TYPE);

            while (cursor.moveToNext()) {
                String nome = cursor.getString(iNome);
                // Rows with a null or blank name are skipped entirely and appear in neither count.
                if (nome == null || nome.trim().isEmpty()) continue;

                String caminho = cursor.getString(iCaminho);
                if (caminho == null) caminho = "";
                // Em versões antigas o DATA é o caminho completo; mantém só a pasta.
                if (!usarRelativePath) {
                    // E.g. "/storage/emulated/0/Recordings/a.mp3" becomes
                    // "/storage/emulated/0/Recordings/"; a path with no slash after index 0 is
                    // kept whole.
                    int barra = caminho.lastIndexOf('/');
                    caminho = barra > 0 ? caminho.substring(0, barra + 1) : caminho;
                }

                // Áudios do WhatsApp só são contados, não entram na lista.
                if (ehWhatsApp(caminho)) { r.whatsapp++; continue; }

                // With incluirTodos false, a folder matching no recorder fragment is counted in
                // foraDoGravador instead of listed.
                if (!incluirTodos && !ehGravador(caminho)) { r.foraDoGravador++; continue; }

                long id = cursor.getLong(iId);
                // Content URI for the row, built from the collection URI plus the id.
                Uri uri = ContentUris.withAppendedId(colecao, id);
                AudioItem item = new AudioItem(id, nome, caminho,
                        cursor.getLong(iTamanho),
                        cursor.getLong(iDuracao),
                        cursor.getLong(iModificado),
                        cursor.getString(iMime),
                        uri);
                r.audios.add(item);
            }
        }
        return r;
    }

    /** Contagens da varredura: o que foi encontrado de cada fonte. */
    public static class Resultado {
        /** Filled in query order, newest first. */
        public final List<AudioItem> audios = new ArrayList<>();
        /**
         * Rows whose folder matched a WhatsApp fragment.
         */
        public int whatsapp;
        /**
         * Rows left out because incluirTodos was false and no recorder fragment matched.
         */
        public int foraDoGravador;
    }
}
