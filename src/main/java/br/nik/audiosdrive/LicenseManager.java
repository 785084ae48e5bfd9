/*
 * Decides whether sending is allowed. Either a stored license key verifies as an ECDSA signature
 * over a text built from this device's code, or a 7-day trial has time left; the trial starts on
 * first check and is stored in Prefs. The device code is the first ten Base32 characters of a
 * SHA-256 hash of ANDROID_ID and the package name. The key is Base32 text that is decoded back to
 * signature bytes. ativar stores a key only after it verifies, and licenciado verifies the stored
 * key again on each call.
 */
package br.nik.audiosdrive;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;

/**
 * Chave de ativação offline, amarrada a este aparelho.
 * A chave é uma assinatura ECDSA, em Base32, de "prefixo + código do aparelho sem traços".
 * O app valida só com a chave pública embutida.
 */
public class LicenseManager {

    /**
     * 7 × 24 × 60 × 60 × 1000 = 604800000 ms.
     */
    public static final long DURACAO_TESTE_MS = 7L * 24L * 60L * 60L * 1000L;

    private static final String CHAVE_PUBLICA_B64 =
            "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAE4a5j1Cf++9j6KgOdq9ZQreq8LgNE9XCCe8V5HaY2iPE0LTJih3wzFP7WJkD9JSEYdPLEUq0P+80CM+JOVDde+w==";
    private static final String ALFABETO_BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    private final Context ctx;
    private final Prefs prefs;

    public LicenseManager(Context ctx) {
        this.ctx = ctx.getApplicationContext();
        this.prefs = new Prefs(this.ctx);
    }

    /**
     * Records the start only when none is stored (0 or less), so later calls leave the trial
     * window unchanged.
     */
    public void garantirInicioDoTeste() {
        try {
            if (prefs.inicioTesteMs() <= 0L) {
                prefs.salvarInicioTesteMs(System.currentTimeMillis());
            }
        } catch (Throwable ignored) {
            // falha de prefs não pode derrubar o app
        }
    }

    /** Código estável do aparelho, ex.: AB12-CD34-EF; deriva do ANDROID_ID e do pacote. */
    public String codigoDoAparelho() {
        String id = null;
        try {
            id = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {
        }
        // Falls back to a fixed marker when ANDROID_ID cannot be read, so a code is still
        // computed.
        String base = (id == null ? "sem-id" : id) + "|" + ctx.getPackageName();
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(base.getBytes(StandardCharsets.UTF_8));
            String s = base32(h);
            // 32 hash bytes are 256 bits, which Base32 turns into 52 characters, so taking the
            // first 10 is always in range. They are grouped 4-4-2 with dashes.
            String bruto = s.substring(0, 10);
            return bruto.substring(0, 4) + "-" + bruto.substring(4, 8) + "-" + bruto.substring(8, 10);
        } catch (Exception e) {
            // Returned only if hashing or encoding throws.
            return "XXXX-XXXX-XX";
        }
    }

    public boolean licenciado() {
        String chave = prefs.chaveLicenca();
        return chave != null && verificar(chave, codigoDoAparelho());
    }

    public long restanteTesteMs() {
        // The start is ensured first, so a missing start becomes now and gives the full 7 days
        // rather than a window counted from epoch 0.
        garantirInicioDoTeste();
        long fim = prefs.inicioTesteMs() + DURACAO_TESTE_MS;
        return Math.max(0L, fim - System.currentTimeMillis());
    }

    public int diasRestantes() {
        long r = restanteTesteMs();
        if (r <= 0L) return 0;
        // Rounds up to whole days and caps at 7; e.g. 1 ms left gives (1 + 86399999) / 86400000 =
        // 1 day.
        return (int) Math.min(7L, (r + 86_399_999L) / 86_400_000L);
    }

    public boolean emTeste() {
        return restanteTesteMs() > 0L;
    }

    public boolean podeEnviar() {
        return licenciado() || emTeste();
    }

    /** Salva a chave se ela for válida para este aparelho; senão devolve false. */
    public boolean ativar(String chave) {
        if (chave == null) return false;
        // The trimmed key is what gets verified and stored.
        String limpa = chave.trim();
        if (!verificar(limpa, codigoDoAparelho())) return false;
        prefs.salvarChaveLicenca(limpa);
        return true;
    }

    /** Texto cuja assinatura é a chave de licença. */
    static String textoAssinado(String codigo) {
        // Removes dashes, uppercases and trims, so "ab12-cd34-ef" and "AB12CD34EF" produce the
        // same signed text.
        String semTraco = codigo.replace("-", "").toUpperCase(Locale.ROOT).trim();
        return "AUDIOS-PARA-O-DRIVE|v1|" + semTraco + "|perpetua";
    }

    public static boolean verificar(String chave, String codigoAparelho) {
        try {
            byte[] assinatura = base32Decodificar(chave);
            // Null from the decoder means empty input or an invalid character; both reject the
            // key.
            if (assinatura == null || assinatura.length == 0) return false;
            PublicKey pub = KeyFactory.getInstance("EC").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(CHAVE_PUBLICA_B64, Base64.DEFAULT)));
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(pub);
            s.update(textoAssinado(codigoAparelho).getBytes(StandardCharsets.UTF_8));
            // Any exception, such as one from building the public key or parsing the signature,
            // falls to the catch and counts as invalid.
            return s.verify(assinatura);
        } catch (Exception e) {
            return false;
        }
    }

    // --- Base32 (alfabeto A-Z, 2-7), sem padding ---

    static String base32(byte[] dados) {
        StringBuilder sb = new StringBuilder();
        int bits = 0;
        int valor = 0;
        for (byte b : dados) {
            // Pushes each byte into a bit buffer and emits one character per 5 buffered bits,
            // highest first. Bits shifted out of the int are never read again, since at most 12
            // bits are pending.
            valor = (valor << 8) | (b & 0xFF);
            bits += 8;
            while (bits >= 5) {
                bits -= 5;
                sb.append(ALFABETO_BASE32.charAt((valor >> bits) & 0x1F));
            }
        }
        if (bits > 0) {
            // The last 1 to 4 bits are padded with zeros on the right to form the final character.
            sb.append(ALFABETO_BASE32.charAt((valor << (5 - bits)) & 0x1F));
        }
        return sb.toString();
    }

    static byte[] base32Decodificar(String entrada) {
        // Strips dashes, spaces, line breaks and padding and ignores case, so a key pasted in
        // groups still decodes.
        String limpo = entrada.toUpperCase(Locale.ROOT)
                .replace("-", "").replace(" ", "")
                .replace("\n", "").replace("\r", "").replace("=", "");
        if (limpo.isEmpty()) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int bits = 0;
        int valor = 0;
        for (int i = 0; i < limpo.length(); i++) {
            int v = ALFABETO_BASE32.indexOf(limpo.charAt(i));
            if (v < 0) return null;
            valor = (valor << 5) | v;
            bits += 5;
            // Emits a byte whenever 8 bits are buffered; fewer than 8 leftover bits at the end are
            // dropped.
            if (bits >= 8) {
                bits -= 8;
                out.write((valor >> bits) & 0xFF);
            }
        }
        return out.toByteArray();
    }
}
