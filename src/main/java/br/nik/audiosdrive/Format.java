/*
 * Turns byte counts, millisecond durations and epoch seconds into pt-BR display text, with fixed
 * placeholders for zero or negative durations and dates.
 */
package br.nik.audiosdrive;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Formatação de tamanho, duração e data para a tela. */
public class Format {

    private static final Locale PT_BR = new Locale("pt", "BR");

    /**
     * Divides by 1024 per step. E.g. 1536 bytes is 1.5 KB, printed "2 KB", and 1048576 bytes
     * prints "1,0 MB" with the pt-BR decimal comma.
     */
    public static String tamanho(long bytes) {
        if (bytes < 1024) return bytes + " B";
        double kb = bytes / 1024.0;
        if (kb < 1024) return String.format(PT_BR, "%.0f KB", kb);
        double mb = kb / 1024.0;
        if (mb < 1024) return String.format(PT_BR, "%.1f MB", mb);
        double gb = mb / 1024.0;
        return String.format(PT_BR, "%.2f GB", gb);
    }

    public static String duracao(long ms) {
        if (ms <= 0) return "duração desconhecida";
        // Truncates to whole seconds: 3725000 ms gives "1 h 02 min", while 65000 ms gives "1:05".
        long segundos = ms / 1000;
        long horas = segundos / 3600;
        long minutos = (segundos % 3600) / 60;
        long seg = segundos % 60;
        if (horas > 0) return String.format(PT_BR, "%d h %02d min", horas, minutos);
        return String.format(PT_BR, "%d:%02d", minutos, seg);
    }

    public static String data(long epochSeg) {
        if (epochSeg <= 0) return "data desconhecida";
        // A new formatter is built per call because SimpleDateFormat is not thread-safe; seconds
        // are multiplied by 1000 for Date.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", PT_BR);
        return sdf.format(new Date(epochSeg * 1000));
    }

    public static String agora() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm", PT_BR);
        return sdf.format(new Date());
    }
}
